/*
 * Shows a message screen with two images: tapping either one opens it full screen, and
 * long-pressing the first offers to save a bundled QR code picture into the public DCIM folder.
 * The views are looked up in onInitData and given listeners in onInitView, so onInitView relies on
 * onInitData having run first. A save goes through a confirm dialog, then a storage permission
 * request, then a background file write whose result is reported on the main thread.
 * saveDisposable keeps two saves from overlapping. The lifecycle overrides only wrap the
 * superclass calls with tracing instrumentation.
 */
package com.soldelix.memory.teacher.ui.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.soldelix.libimage.ZoomableImageView;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.yanzhenjie.permission.runtime.Permission;

import app.model2.NameHolder;
import app.util.AppUtils;

import io.reactivex.Observable;

import java.io.File;
import java.util.List;

@NBSInstrumented
public class MessageActivity extends AppActivity {

    public NBSTraceUnit _nbs_trace;
    private TextView openView;
    private ImageView imageOne;
    private ImageView imageTwo;
    /**
     * Non-null while a save is in flight. saveQrCodeToGallery returns early while it is set, and
     * both result callbacks clear it.
     */
    private io.reactivex.disposables.Disposable saveDisposable;
    /**
     * Full-screen preview overlay. Whether it is visible decides if back closes the preview or
     * leaves the screen.
     */
    private ZoomableImageView previewView;
    private NestedScrollView scrollView;
    /**
     * File of the latest save attempt. writeQrCodeFile sets it on the io thread and onSaveResult
     * reads it on the main thread.
     */
    private File qrCodeFile;

    /**
     * Shows the first drawable in the preview over a black background; onBackPressed reverts both
     * changes.
     */
    private void showImageOne(View view) {
        previewView.setVisibility(View.VISIBLE);
        previewView.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_message_one));
        scrollView.setBackgroundColor(AppUtils.getColor(R.color.black));
    }

    /**
     * Same as showImageOne, but with the second drawable.
     */
    private void showImageTwo(View view) {
        previewView.setVisibility(View.VISIBLE);
        previewView.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_message_two));
        scrollView.setBackgroundColor(AppUtils.getColor(R.color.black));
    }

    /**
     * Storage access was granted, so the save can go ahead.
     */
    private void onPermissionGranted(List<String> permissions) {
        saveQrCodeToGallery();
    }

    private void onPermissionDenied(List<String> permissions) {
        ToastHelper.getInstance().show(this, R.string.str_help_save_no_permission);
    }

    /**
     * Positive-button handler. The dialog is dismissed right after start() without waiting, and
     * the permission outcome arrives later through the granted or denied callback.
     */
    private void onSaveConfirmed(final DialogInterface dialog, int which) {
        com.yanzhenjie.permission.AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.STORAGE)  //需要的权限
                .onGranted(this::onPermissionGranted)          //请求权限成功的回调
                .onDenied(this::onPermissionDenied)        //请求权限失败的回调
                .start();
        dialog.dismiss();
    }

    /**
     * Runs on the io scheduler. It creates DCIM if missing, decodes the bundled QR drawable and
     * writes it as PNG under a fixed name, so each save overwrites the last one. It returns
     * whatever saveBitmap reports.
     */
    private Boolean writeQrCodeFile() throws Exception {
        // 先写入文件
        File dcimFileDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!dcimFileDir.exists()) {
            dcimFileDir.mkdirs();
        }
        qrCodeFile = new File(dcimFileDir, "little_memory_service.png");
        return BitmapUtil.saveBitmap(
                NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_message_qrcode), qrCodeFile, android.graphics.Bitmap.CompressFormat.PNG);
    }

    /**
     * Main-thread result path. If the file exists, it is registered with the media store so
     * galleries list it, whether or not isSuccess is true; the toast follows isSuccess.
     */
    private void onSaveResult(Boolean isSuccess) throws Exception {
        if (qrCodeFile != null && qrCodeFile.exists()) {
            MediaUtils.insertImage(getContentResolver(), qrCodeFile.getPath());
        }
        ToastHelper.getInstance().show(this,
                isSuccess ? R.string.str_help_save_success : R.string.str_help_save_fail);
        // Clearing the guard lets the next long press start a new save.
        saveDisposable = null;
    }

    /**
     * Reached when writeQrCodeFile throws. It shows the fail toast and clears the guard so the
     * user can try again.
     */
    private void onSaveError(Throwable throwable) throws Exception {
        // 出错
        ToastHelper.getInstance().show(this, R.string.str_help_save_fail);
        saveDisposable = null;
    }

    /**
     * Long-click handler. Returning true consumes the press, so the tap handler that opens the
     * preview does not also fire.
     */
    private boolean showSaveDialog(View view) {
        final androidx.appcompat.app.AlertDialog.Builder alertDlgBuilder1 = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDlgBuilder1.setTitle(R.string.str_help_save_to_gallery_title);
        alertDlgBuilder1.setPositiveButton(R.string.str_confirm, this::onSaveConfirmed);
        alertDlgBuilder1.setNegativeButton(R.string.str_cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        alertDlgBuilder1.show();
        return true;
    }

    /**
     * Repeat requests are ignored while a save is pending. The callable runs on the io thread, and
     * both callbacks run on the main thread, where they can show toasts.
     */
    private void saveQrCodeToGallery() {
        if (saveDisposable != null) {
            return;
        }
        saveDisposable = Observable.fromCallable(this::writeQrCodeFile)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onSaveResult, this::onSaveError);
    }

    /**
     * Explicit intent for starting this screen; it carries no extras.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, MessageActivity.class);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);

        // 点击打开
        openView.setOnClickListener(view -> {
            org.greenrobot.eventbus.EventBus.getDefault().post(new NameHolder("/message/list/list?source=App&identity=3&from=batchInvite"));
        });
        // 长按二维码
        imageOne.setOnLongClickListener(this::showSaveDialog);

        // 图片预览
        imageOne.setOnClickListener(this::showImageOne);
        imageTwo.setOnClickListener(this::showImageTwo);
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);

        // The layout is inflated here, so the findViewById lookups below must stay after
        // setContentView.
        setContentView(R.layout.activity_message);
        initToolbar();
        setTitle(R.string.str_tool_message);
        openView = (TextView) findViewById(R.id.tv_open);
        imageOne = (ImageView) findViewById(R.id.view_one);
        imageTwo = (ImageView) findViewById(R.id.view_two);
        previewView = findViewById(R.id.iv_preview);
        scrollView = findViewById(R.id.scrollview);
    }

    /**
     * Back first closes an open preview and restores the white background; it leaves the screen
     * only when no preview is showing.
     */
    @Override
    public void onBackPressed() {
        if (previewView.getVisibility() == View.VISIBLE) {
            scrollView.setBackgroundColor(AppUtils.getColor(R.color.white));
            previewView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and ends after it, so it covers the base class
        // setup.
        NBSTraceEngine.startTracing(MessageActivity.this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Reports the key press to the instrumentation, then falls through to the default key
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, MessageActivity.this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(MessageActivity.this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(MessageActivity.this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(MessageActivity.this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(MessageActivity.this.getClass().getName());
        super.onStop();
    }

}
