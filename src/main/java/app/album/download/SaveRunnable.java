/*
 * Background task that checks a dialog's text for its element through the render manager, then
 * reports the result back on the UI thread.
 */
package app.album.download;

import android.text.TextUtils;

import com.soldelix.tonot.uibase.tools.ToastHelper;

import album.storage.ElementRelationInfo;
import app.album.render.AlbumRenderManager;

class SaveRunnable implements Runnable {

    final ElementRelationInfo elementInfo;

    final AlbumEditDialog dialog;

    @Override
    public void run() {
        // An empty result means the text passed the check; any other string is treated as a
        // message for the user.
        String md5s = AlbumRenderManager.INSTANCE.testText(elementInfo.getAlbumId(), elementInfo.getOrderId(), elementInfo.getPageId(), elementInfo.getChildElementId(), String.valueOf(dialog.getEditText().getText()));
        // Posting through the edit text moves the follow-up onto the main thread. On success the
        // text is delivered and the dialog closes; otherwise a toast shows the message and the
        // dialog stays open for correction.
        dialog.getEditText().post(() -> {
            dialog.dismissLoading();
            if (TextUtils.isEmpty(md5s)) {
                dialog.getSelectListener().onSelected(String.valueOf(dialog.getEditText().getText()));
                dialog.dismiss();
            } else {
                ToastHelper.getInstance().showShortMessage(dialog.getContext(), md5s);
            }
        });
    }

    SaveRunnable(ElementRelationInfo elementInfo, AlbumEditDialog dialog) {
        this.elementInfo = elementInfo;
        this.dialog = dialog;
    }
}
