/*
 * Shows a customer-service help image and lets the user save it to the public DCIM folder by
 * long-pressing it. A long press opens a confirm dialog, and confirming asks for the storage
 * permission group. Only a grant leads to saveImageAsync, which decodes the drawable and writes it
 * as a PNG on an IO thread, then reports the outcome as a toast on the main thread. The disposable
 * field is shared by the save chain and onDestroy: it is non-null while a save runs, which blocks
 * a second save, and it is cleared by either result handler or disposed when the activity is
 * destroyed. The other lifecycle overrides wrap each super call with NBS agent hooks.
 */
package com.soldelix.appcommon.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.ui.res.DrawableRes;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import io.reactivex.Observable;

import java.io.File;
import java.util.List;

@Route(path = "/appcommon/customerService")
@NBSInstrumented
public class CustomerServiceHelpActivity extends AppActivity {
    public NBSTraceUnit _nbs_trace;
    /**
     * Holds the running save subscription; null means no save is in progress, which is what
     * saveImageAsync checks before starting another.
     */
    private io.reactivex.disposables.Disposable disposable;

    /**
     * Permission callback: the granted list is not inspected, and any grant starts the save.
     */
    private void onStoragePermissionGranted(List list) {
        saveImageAsync();
    }

    private void onStoragePermissionDenied(List list) {
        ToastHelper.getInstance().showShortToast(this, StringRes.storagePermissionDenied);
    }

    /**
     * Positive-button handler. The permission answer comes back through onGranted or onDenied, and
     * the dialog is dismissed right after start() is called, without waiting for that answer.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        com.yanzhenjie.permission.AndPermission.with(this).runtime().permission(com.yanzhenjie.permission.runtime.Permission.Group.STORAGE).onGranted(permission -> {
            onStoragePermissionGranted(permission);
        }).onDenied(permission -> {
            onStoragePermissionDenied(permission);
        }).start();
        dialog.dismiss();
    }

    /**
     * Runs from the chain in saveImageAsync; the Boolean from saveBitmap becomes the success or
     * failure toast.
     */
    private Boolean saveImageToDcim() throws Exception {
        // DCIM is created if absent so that the file below has a parent directory to be written
        // into.
        File rootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        // The name is fixed, so each save targets the same file in DCIM.
        File file = new File(rootFile, "little_memory_helper.png");
        return BitmapUtil.saveBitmap(
                NBSBitmapFactoryInstrumentation.decodeResource(getResources(), DrawableRes.customerServiceHelp), file, android.graphics.Bitmap.CompressFormat.PNG);
    }

    /**
     * Runs on the main thread because of observeOn; resetting the field lets a later long press
     * save again.
     */
    private void onSaveSuccess(Boolean success) throws Exception {
        ToastHelper.getInstance().showShortToast(this, success ? StringRes.saveImageSuccess : StringRes.saveImageFailed);
        disposable = null;
    }

    /**
     * Any exception thrown while decoding or writing ends up here. It shows the same failure toast
     * as a false result from saveBitmap and also frees the guard.
     */
    private void onSaveError(Throwable e) throws Exception {
        ToastHelper.getInstance().showShortToast(this, StringRes.saveImageFailed);
        disposable = null;
    }

    private boolean showSaveDialog(View view) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(StringRes.saveImageMessage);
        builder.setPositiveButton(StringRes.confirm, (dialog, which) -> onSaveConfirmed(dialog, which));
        builder.setNegativeButton(StringRes.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
        // Returning true marks the long click as consumed.
        return true;
    }

    private void saveImageAsync() {
        // Guards against overlapping saves, for example confirming the dialog twice before the
        // first write finishes.
        if (null != disposable) {
            return;
        }
        disposable = Observable.fromCallable(this::saveImageToDcim).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                success -> onSaveSuccess(success), e -> onSaveError(e));
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activityCustomerServiceHelp);
        initToolbar();
        setToolbarTitle(getString(StringRes.customerServiceHelpTitle));
        // 长按保存图片
        findViewById(ViewIds.customerServiceImage).setOnLongClickListener(
                view -> showSaveDialog(view)
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Disposing stops the chain from delivering to onSaveSuccess or onSaveError after the
        // activity is gone.
        if (null != disposable) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroy();
    }
}
