/*
 * Runnable posted by ItemListener that passes the changed element to the view's onProgressChanged,
 * doing nothing when getView returns null.
 */
package com.soldelix.bizalbum.ui.edittext;

import album.storage.ElementRelationInfo;

final class ProgressNotifier implements Runnable {
    final ElementRelationInfo info;
    final ItemListener listener;

    ProgressNotifier(ElementRelationInfo info, ItemListener listener) {
        this.info = info;
        this.listener = listener;
    }

    @Override
    public final void run() {
        EditTextView view = (EditTextView) this.listener.presenter.getView();
        if (view != null) {
            view.onProgressChanged(this.info);
        }
    }
}
