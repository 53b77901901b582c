/*
 * Shared stateless click handler that only dismisses the dialog whose button was pressed;
 * TextInputDialog uses it for a negative button.
 */
package app.person.dialog;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface it, int which) {
        it.dismiss();
    }

    DismissClickListener() {
    }
}
