/*
 * Small confirm dialog for quick publishing with confirm, cancel and close controls. Each control
 * dismisses the dialog after its own action.
 */
package com.soldelix.bizgroup.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.memory.R;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;

public class QuickPublishDialog extends AlertDialog {
    private Context context;
    private TextView cancelView;
    private TextView titleView;
    private ImageView closeView;
    /**
     * Optional. A null listener just skips the callbacks.
     */
    private OnPublishListener listener;

    public interface OnPublishListener {
        void onConfirm();
        void onCancel();
    }
    public QuickPublishDialog(Context context) {
        super(context, R.style.ListenerDialog2);
        this.context = context;
    }

    private void bindListeners() {
        cancelView.setOnClickListener(v -> onCancelClick(v));
        closeView.setOnClickListener(v -> onCloseClick(v));
        titleView.setOnClickListener(v -> onConfirmClick(v));
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_quick_publish_dialog, null);
        setContentView(view);
        titleView = view.findViewById(R.id.btn_confirm);
        cancelView = view.findViewById(R.id.btn_cancel);
        closeView = view.findViewById(R.id.image_close);
        try {
            // Width is 72% of the screen. A failure here is printed and setup continues.
            getWindow().setLayout((int) (AppUtils.getScreenWidth() * 0.72f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onConfirmClick(View view) {
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    /**
     * Cancel notifies the listener and also records the QuickPublishCloseUnchecked statistics
     * event.
     */
    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancel();
        }
        StatisticsUploader.onEvent("QuickPublishCloseUnchecked");
        dismiss();
    }

    /**
     * Close only dismisses, with no listener callback and no statistics event.
     */
    private void onCloseClick(View view) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }

    public void setListener(OnPublishListener listener) {
        this.listener = listener;
    }
}
