/*
 * A shared, stateless button listener that only dismisses its dialog. PosterView uses it for the
 * negative button of the confirm-poster dialog.
 */
package com.soldelix.bizteacher.ui.mix.poster;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
