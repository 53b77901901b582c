/*
 * A reusable dialog button listener whose only action is to dismiss the clicked dialog; INSTANCE
 * is the shared copy.
 */
package com.soldelix.bizalbum.ui.updaterecord;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    DismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
