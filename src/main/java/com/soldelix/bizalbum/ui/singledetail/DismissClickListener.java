/*
 * Stateless dialog button listener, shared through INSTANCE, that dismisses the clicked dialog
 * whatever button index arrives.
 */
package com.soldelix.bizalbum.ui.singledetail;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
