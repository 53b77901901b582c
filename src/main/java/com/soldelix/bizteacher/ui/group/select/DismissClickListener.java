/*
 * Stateless dialog button handler that only dismisses its dialog; the private constructor keeps
 * INSTANCE as the single shared copy.
 */
package com.soldelix.bizteacher.ui.group.select;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    static final DismissClickListener INSTANCE = new DismissClickListener();

    private DismissClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
