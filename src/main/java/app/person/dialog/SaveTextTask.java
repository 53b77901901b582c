/*
 * Background half of TextInputDialog's save. saveAndClose runs it on a ThreadManager worker, where
 * PosterRenderManager checks the typed text for the album element. The result is then posted back
 * to the edit text's UI thread.
 */
package app.person.dialog;

import com.soldelix.tonot.uibase.tools.ToastHelper;

import album.storage.ElementRelationInfo;
import app.album.mix.PosterRenderManager;

final class SaveTextTask implements Runnable {
    final ElementRelationInfo relationInfo;
    final TextInputDialog dialog;

    @Override
    public final void run() {
        // A null or empty result means the text passed; anything else is a message to show.
        final String text = PosterRenderManager.INSTANCE.validateText(this.relationInfo.getAlbumId(), String.valueOf(TextInputDialog.getEditText(this.dialog).getText()), this.relationInfo.getChildElementId());
        TextInputDialog.getEditText(this.dialog).post(new Runnable() {
            @Override
            public final void run() {
                SaveTextTask.this.dialog.dismissLoading();
                CharSequence message = text;
                boolean isEmptyMessage;
                if (message != null && message.length() != 0) {
                    isEmptyMessage = false;
                } else {
                    isEmptyMessage = true;
                }

                // If the text passed, the listener gets the current text and the dialog closes.
                // Otherwise the message is toasted and the dialog stays open for editing.
                if (isEmptyMessage) {
                    TextInputDialog.getListener(SaveTextTask.this.dialog).onTextConfirmed(String.valueOf(TextInputDialog.getEditText(SaveTextTask.this.dialog).getText()));
                    SaveTextTask.this.dialog.dismiss();
                } else {
                    ToastHelper.getInstance().showShortMessage(SaveTextTask.this.dialog.getContext(), text);
                }

            }
        });
    }

    SaveTextTask(ElementRelationInfo relationInfo, TextInputDialog dialog) {
        this.relationInfo = relationInfo;
        this.dialog = dialog;
    }
}
