/*
 * Closes whatever dialog it is attached to; the shared INSTANCE serves as a button handler that
 * does nothing else.
 */
package com.soldelix.growalbum.ui.special.gallery;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
