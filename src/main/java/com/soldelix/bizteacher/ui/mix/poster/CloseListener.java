/*
 * A shared, stateless button listener that only dismisses its dialog. PosterView uses it for the
 * cancel button of the exit prompt.
 */
package com.soldelix.bizteacher.ui.mix.poster;

import android.content.DialogInterface;

final class CloseListener implements DialogInterface.OnClickListener {
    public static final CloseListener INSTANCE = new CloseListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
