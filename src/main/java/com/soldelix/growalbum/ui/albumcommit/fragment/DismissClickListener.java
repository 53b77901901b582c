/*
 * Stateless dialog button listener shared through one static instance; it dismisses the dialog
 * when one is passed and ignores null.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener instance = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
    }
}
