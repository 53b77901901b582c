/*
 * A stateless, shared dialog click listener that dismisses whichever dialog it is attached to,
 * whichever button is pressed.
 */
package com.soldelix.bizalbum.ui.listdetail;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener DISMISS_LISTENER = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface it, int which) {
        it.dismiss();
    }
}
