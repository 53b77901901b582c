/*
 * Confirmation dialog with an optional circular image, a checkbox-style toggle, and confirm and
 * cancel buttons. Views are inflated in onCreate, so the setters and showImage take effect only
 * after the dialog has been created, for example by show(). Before that, the view fields are null
 * and the calls do nothing. Confirm passes the toggle state to the listener, cancel calls
 * onCancel, and both dismiss.
 */
package com.soldelix.bizgroup.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.memory.R;
import com.soldelix.libimage.BaseImageView;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.util.AppUtils;

public class ImageConfirmDialog extends AlertDialog {
    /**
     * titleView is the confirm button and subtitleView is the cancel button, so setTitle and
     * setSubtitle label those buttons. footerTextView is the text_title view.
     */
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Starts false, flips on each tap of imageCheckView, and is passed to onConfirm.
     */
    private boolean checked;
    private BaseImageView imageView;
    private ImageView imageCheckView;
    private TextView descriptionView;
    private TextView extraTextView;
    private LinearLayout extraContainer;
    private TextView footerTextView;
    private Context context;
    private OnImageConfirmListener listener;

    public interface OnImageConfirmListener {
        void onConfirm(boolean checked);
        void onCancel();
    }
    public ImageConfirmDialog(Context context) {
        super(context, R.style.ListenerDialog2);
        this.context = context;
    }

    private void bindListeners() {
        subtitleView.setOnClickListener(view -> onCancelClick(view));
        titleView.setOnClickListener(view -> onConfirmClick(view));
        imageCheckView.setOnClickListener(view -> onCheckToggle(view));
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_image_confirm_dialog, null);
        setContentView(view);
        titleView = view.findViewById(R.id.btn_confirm);
        imageView = view.findViewById(R.id.img_photo);
        subtitleView = view.findViewById(R.id.btn_cancel);
        descriptionView = view.findViewById(R.id.text_description);
        extraTextView = view.findViewById(R.id.text_activity_desc);
        footerTextView = view.findViewById(R.id.text_title);
        imageCheckView = view.findViewById(R.id.image_check);
        extraContainer = view.findViewById(R.id.layout_desc);
        try {
            // Width is 75% of the screen. A failure here is printed and setup continues.
            getWindow().setLayout((int) (AppUtils.getScreenWidth() * 0.75f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * The listener is optional, and the dialog dismisses either way.
     */
    private void onConfirmClick(View view) {
        if (listener != null) {
            listener.onConfirm(checked);
        }
        dismiss();
    }

    private void onCheckToggle(View view) {
        checked = !checked;
        int res = checked ? R.drawable.ic_option_selected : R.drawable.ic_option_unselected;
        imageCheckView.setImageResource(res);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }

    /**
     * Loads the image into imageView through the ImageLoader service with a circle crop. The
     * argument becomes the request's tag.
     */
    public void showImage(Object image) {
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(image);
            ImageDisplayOptions options = new ImageDisplayOptions();
            options.setCircleCrop(true);
            builder.setTransformation(options);
            builder.setTarget(imageView);
            loader.load(builder.build());
        }
    }

    public void setSubtitle(String subtitle) {
        if (subtitleView != null) {
            // An empty subtitle hides the cancel button. A later non-empty value sets the text
            // without changing visibility.
            if (TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(View.GONE);
            }
            subtitleView.setText(subtitle);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setDescription(String description) {
        if (descriptionView != null) {
            // Each call makes the description visible as well as setting its text.
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }
    }

    public void setExtraText(String extraText) {
        // Both the container and its text view must exist, and the container is shown along with
        // the text.
        if (extraContainer != null && extraTextView != null) {
           extraContainer.setVisibility(View.VISIBLE);
           extraTextView.setText(extraText);
        }
    }

    public void setFooterText(String footer) {
        if (footerTextView != null) {
            footerTextView.setText(footer);
        }
    }

    public void setListener(OnImageConfirmListener listener) {
        this.listener = listener;
    }
}
