/*
 * Dialog button listener that only dismisses its dialog; it keeps no state and lives in one static
 * instance.
 */
package com.soldelix.growalbum.ui.updaterecord;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
