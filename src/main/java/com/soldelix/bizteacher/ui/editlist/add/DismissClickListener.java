/*
 * Shared stateless dialog listener that only dismisses the dialog, used for the cancel button of
 * the add confirmation.
 */
package com.soldelix.bizteacher.ui.editlist.add;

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
