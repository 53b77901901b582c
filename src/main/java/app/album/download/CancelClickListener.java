/*
 * Shared stateless click handler that only dismisses the dialog it is attached to, used for cancel
 * buttons.
 */
package app.album.download;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    public final static CancelClickListener INSTANCE = new CancelClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
