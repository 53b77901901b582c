/*
 * A dialog click handler, shared as one instance, that closes whichever dialog it is attached to,
 * whichever button was pressed.
 */
package com.soldelix.growalbum.ui.singlework;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
