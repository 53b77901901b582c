/*
 * A stateless shared click listener that only dismisses its dialog, used as the submit dialog's
 * cancel button.
 */
package com.soldelix.growalbum.ui.albumcommit;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
