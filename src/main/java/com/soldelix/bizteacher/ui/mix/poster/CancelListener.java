/*
 * A shared, stateless button listener that only dismisses its dialog. PosterView uses it for the
 * cancel button of the delete confirmation.
 */
package com.soldelix.bizteacher.ui.mix.poster;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
    public static final CancelListener INSTANCE = new CancelListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
