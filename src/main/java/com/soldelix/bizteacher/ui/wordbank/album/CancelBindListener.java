/*
 * Closes the dialog and does nothing else; the activity shares its single INSTANCE as the cancel
 * button of the tag-switch confirmation.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import android.content.DialogInterface;

final class CancelBindListener implements DialogInterface.OnClickListener {
    public static final CancelBindListener INSTANCE = new CancelBindListener();

    CancelBindListener() {
    }

    @Override
    final public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
