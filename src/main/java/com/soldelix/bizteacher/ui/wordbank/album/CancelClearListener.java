/*
 * Closes the dialog and does nothing else; the activity shares its single INSTANCE as the cancel
 * button of the clear-all confirmation.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import android.content.DialogInterface;

final class CancelClearListener implements DialogInterface.OnClickListener {
    public static final CancelClearListener INSTANCE = new CancelClearListener();

    CancelClearListener() {
    }

    @Override
    final public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
