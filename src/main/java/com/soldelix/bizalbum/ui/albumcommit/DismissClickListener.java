/*
 * Supplies one shared listener with no state that closes the dialog whichever button was pressed;
 * the commit confirmation uses it as its cancel action.
 */
package com.soldelix.bizalbum.ui.albumcommit;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    DismissClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
