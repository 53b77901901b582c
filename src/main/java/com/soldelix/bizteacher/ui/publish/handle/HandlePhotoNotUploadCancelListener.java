/*
 * Cancel handler for the not-upload confirmation dialog: it logs a HandlePhotoNotUploadCancel
 * statistics event, then dismisses the dialog. One stateless INSTANCE is shared by every dialog.
 */
package com.soldelix.bizteacher.ui.publish.handle;

import android.content.DialogInterface;

import app.statistics.StatisticsUploader;

final class HandlePhotoNotUploadCancelListener implements DialogInterface.OnClickListener {
    public static final HandlePhotoNotUploadCancelListener INSTANCE = new HandlePhotoNotUploadCancelListener();

    HandlePhotoNotUploadCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        StatisticsUploader.reportUmengEvent("HandlePhotoNotUploadCancel");
        dialogInterface.dismiss();
    }
}
