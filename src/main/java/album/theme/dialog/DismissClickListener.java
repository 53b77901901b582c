/*
 * Stateless click handler that dismisses whichever dialog invokes it; the shared INSTANCE lets any
 * dialog button reuse one object.
 */
package album.theme.dialog;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
