/*
 * Shows a single button that opens a confirm dialog. Either choice stores a keep-or-delete flag in
 * the database config, flushes the logger, shows a success toast and exports the logs.
 */
package com.soldelix.appcommon.common;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;
import app.logs.LogExporter;
import app.data.local.SysConfigDao;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;

/**
 * 日志上传页
 *
 */
@Deprecated
public class UploadLogActivity extends AppActivity {

    /**
     * Assigned from DataCenter.getDbWriter in onInitData; the dialog callbacks use it, so they
     * rely on that having run.
     */
    private SysConfigDao logManager;

    /**
     * 点击上传日志
     */
    @SuppressLint("CheckResult")
    private void showClearLogDialog(View view) {
        // Lets the base activity handle the right-text action before the dialog is built.
        super.onRightTextAction(view);
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(StringRes.clearLogDialogTitle);
        builder.setMessage(StringRes.clearLogDialogMessage);
        builder.setCancelable(true);
        // The positive button keeps the files (flag false) and the negative button deletes them
        // (flag true); both go through clearLogs.
        builder.setPositiveButton(StringRes.keepLogFiles, this::onKeepLogsClicked);
        builder.setNegativeButton(StringRes.deleteLogFiles, this::onDeleteLogsClicked);
        builder.create().show();
    }

    private void onKeepLogsClicked(DialogInterface dialog, int which) {
        clearLogs(false);
        dialog.dismiss();
    }

    private void onDeleteLogsClicked(DialogInterface dialog, int which) {
        clearLogs(true);
        dialog.dismiss();
    }



    private void clearLogs(boolean deleteFile) {
        // Key 7 is committed before the flush and export, so the stored choice is already saved
        // when they run.
        logManager.setBoolean(7, deleteFile);
        logManager.commit();
        try {
            // Any Throwable from the flush is logged and does not stop the toast or the export.
            com.winom.olog.Log.flush();
        } catch (Throwable e) {
            com.winom.olog.Log.exception("UploadLogActivity", e.getMessage(), e);
        }
        ToastHelper.getInstance().show(this, StringRes.clearLogSuccess);
        LogExporter.exportLogs("gallery.db");
    }



    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activityUploadLog);
        initToolbar();
        setTitle(StringRes.uploadLogTitle);
        TextView clearLogTv = findViewById(ViewIds.uploadLogButton);
        logManager = DataCenter.getDbWriter();
        clearLogTv.setOnClickListener(this::showClearLogDialog);
    }
}
