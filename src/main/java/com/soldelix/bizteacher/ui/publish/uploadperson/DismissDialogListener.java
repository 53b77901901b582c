/*
 * Stateless dialog button listener that only dismisses the dialog; its single INSTANCE is the
 * cancel handler of the upload confirmation.
 */
package com.soldelix.bizteacher.ui.publish.uploadperson;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    DismissDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
