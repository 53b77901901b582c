/*
 * Passes the current text to the audio dialog's listener, then closes the prompt and the audio
 * input dialog, in that order.
 */
package album.theme.dialog;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final DoneClickListener doneClickListener;

    ConfirmClickListener(DoneClickListener doneClickListener) {
        this.doneClickListener = doneClickListener;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // The text is read at click time; in the path that uses this listener it is the empty
        // string.
        AudioInputDialog.getListener(this.doneClickListener.dialog).onTextConfirmed(String.valueOf(AudioInputDialog.getEditText(this.doneClickListener.dialog).getText()));
        dialogInterface.dismiss();
        this.doneClickListener.dialog.dismiss();
    }
}
