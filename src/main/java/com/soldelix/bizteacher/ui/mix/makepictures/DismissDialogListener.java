/*
 * Stateless click listener, shared through INSTANCE, that closes whichever dialog it is attached
 * to, whatever button index it receives.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    DismissDialogListener() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
