/*
 * Dialog that shows an available update's description and size and drives the download through the
 * shared UpdateManager. onCreate fetches the manager, inflates the views, then binds updateInfo.
 * show registers the dialog as the progress listener and dismiss removes it, so progress only
 * reaches a dialog that is on screen.
 */
package app.update;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import app.util.AppUtils;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

public class UpdateDialog extends AlertDialog implements UpdateManager.ProgressListener {

    private TextView laterButton;
    private TextView updateButton;
    private UpdateManager updateManager;
    private TextView descView;
    private TextView sizeView;
    private View progressLayout;
    private ProgressBar progressBar;
    private TextView percentView;
    private Context context;
    private EntityService.UpdateResponse updateInfo;

    public UpdateDialog(Context context, int themeResId, EntityService.UpdateResponse updateInfo) {
        super(context, themeResId);
        this.context = context;
        this.updateInfo = updateInfo;
    }

    private void bindData() {
        if (updateInfo == null) {
            return;
        }
        if (!TextUtils.isEmpty(updateInfo.d)) {
            descView.setText(updateInfo.d);
        }
        sizeView.setText(AppUtils.formatString(StringRes.updateSizeFormat, updateInfo.s + ""));
        // When ut is 1 the later button is hidden, leaving only the update button.
        laterButton.setVisibility(updateInfo.ut == 1 ? View.GONE : View.VISIBLE);
        laterButton.setOnClickListener(this::onLaterClick);
        updateButton.setOnClickListener(this::onUpdateClick);
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(LayoutRes.dialogUpdate, null);
        setContentView(view);
        updateButton = view.findViewById(ViewIds.updateButtonId);
        laterButton = view.findViewById(ViewIds.closeButtonId);
        descView = view.findViewById(ViewIds.descTextId);
        sizeView = view.findViewById(ViewIds.sizeTextId);
        progressLayout = view.findViewById(ViewIds.progressLayoutId);
        progressBar = progressLayout.findViewById(ViewIds.progressBarId);
        percentView = progressLayout.findViewById(ViewIds.percentTextId);
    }

    private void onLaterClick(View v) {
        // n is parsed as a decimal and rounded up before it is stored, so "3.2" becomes 4. A null
        // or non-numeric n makes parseDouble throw.
        DataCenter.getAccountStorage().getUserConfig().setLongSetting7((long) Math.ceil(Double.parseDouble(updateInfo.n)));
        dismiss();
    }

    private void onUpdateClick(View v) {
        // A second tap during a download only shows a toast, so this dialog never starts a
        // parallel download.
        if (updateManager.isDownloading()) {
            ToastHelper.getInstance().showShortToast(context, StringRes.updateDownloading);
        } else {
            DataCenter.getAccountStorage().getUserConfig().setIntSetting8(0);
            updateManager.startDownload(updateInfo.u, updateInfo.m);
        }
    }

    @Override
    public void onProgress(long offset, long max) {
        progressLayout.setVisibility(View.VISIBLE);
        progressBar.setMax((int) max);
        progressBar.setProgress((int) offset);
        // The percentage is offset divided by max in float, times 100, then truncated. For
        // example, 512 of 2048 gives 25 and 1023 of 2048 gives 49.
        percentView.setText(String.format("%s%%", (int) ((float) offset/max * 100)));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Detaching the listener keeps UpdateManager from updating views of a closed dialog.
        updateManager.setProgressListener(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateManager = UpdateManager.getInstance();
        initViews();
        bindData();
    }

    @Override
    public void show() {
        super.show();
        // On first use super.show creates the dialog and runs onCreate, so updateManager is
        // already set when the listener is registered.
        updateManager.setProgressListener(this);
    }
}
