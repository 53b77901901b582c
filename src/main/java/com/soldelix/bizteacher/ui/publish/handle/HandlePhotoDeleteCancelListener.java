/*
 * Cancel handler for the delete confirmation dialog: it logs a HandlePhotoDeleteCancel statistics
 * event, then dismisses the dialog. One stateless INSTANCE is shared by every dialog.
 */
package com.soldelix.bizteacher.ui.publish.handle;

import android.content.DialogInterface;

import app.statistics.StatisticsUploader;

final class HandlePhotoDeleteCancelListener implements DialogInterface.OnClickListener {
    public static final HandlePhotoDeleteCancelListener INSTANCE = new HandlePhotoDeleteCancelListener();

    HandlePhotoDeleteCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        StatisticsUploader.reportUmengEvent("HandlePhotoDeleteCancel");
        dialogInterface.dismiss();
    }
}
