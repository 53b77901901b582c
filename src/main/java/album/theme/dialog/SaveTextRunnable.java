/*
 * Checks on a worker thread whether the edited text fits the album element. It then returns to the
 * main thread to either confirm the text and close, or show why the text does not fit.
 */
package album.theme.dialog;

import album.image.AlbumRenderManager;
import album.storage.ElementRelationInfo;
import com.soldelix.tonot.uibase.tools.ToastHelper;

final class SaveTextRunnable implements java.lang.Runnable {
    final ElementRelationInfo elementInfo;
    final DoneClickListener doneClickListener;

    SaveTextRunnable(ElementRelationInfo elementRelationInfo, DoneClickListener doneClickListener) {
        this.elementInfo = elementRelationInfo;
        this.doneClickListener = doneClickListener;
    }

    public final void run() {
        // The element's album, sheet, page and child element ids go to checkTextFit together with
        // the current text; a null or empty result means the text fits, and any other result is
        // the message shown to the user.
        final String checkTextFit = AlbumRenderManager.INSTANCE.checkTextFit(this.elementInfo.getAlbumId(), this.elementInfo.getSheetId(), this.elementInfo.getPageId(), this.elementInfo.getChildElementId(), String.valueOf(AudioInputDialog.getEditText(this.doneClickListener.dialog).getText()));
        // post() runs the rest on the main thread through the edit text's handler.
        AudioInputDialog.getEditText(this.doneClickListener.dialog).post(new Runnable() {
            public final void run() {
                // Loading is cleared in both outcomes; on failure the dialog stays open so the
                // text can be edited and done pressed again.
                SaveTextRunnable.this.doneClickListener.dialog.dismissLoading();
                CharSequence errorMessage = checkTextFit;
                if (errorMessage == null || errorMessage.length() == 0) {
                    AudioInputDialog.getListener(SaveTextRunnable.this.doneClickListener.dialog).onTextConfirmed(String.valueOf(AudioInputDialog.getEditText(SaveTextRunnable.this.doneClickListener.dialog).getText()));
                    SaveTextRunnable.this.doneClickListener.dialog.dismiss();
                    return;
                }
                ToastHelper.getInstance().showShortMessage(SaveTextRunnable.this.doneClickListener.dialog.getContext(), checkTextFit);
            }
        });
    }
}
