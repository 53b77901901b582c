/*
 * Closes the dialog and does nothing else; the activity shares its single INSTANCE as the cancel
 * button of the OK confirmation.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import android.content.DialogInterface;

final class CancelOkListener implements DialogInterface.OnClickListener {
    public static final CancelOkListener INSTANCE = new CancelOkListener();

    CancelOkListener() {
    }

    @Override
    final public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
