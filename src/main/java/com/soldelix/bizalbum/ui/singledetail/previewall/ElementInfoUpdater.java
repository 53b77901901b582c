/*
 * Runnable that delivers one reloaded element relation to the presenter's current view, and does
 * nothing when no view is attached.
 */
package com.soldelix.bizalbum.ui.singledetail.previewall;

import album.storage.ElementRelationInfo;

final class ElementInfoUpdater implements Runnable {
    final ElementRelationInfo info;
    final ElementInfoListener listener;

    @Override
    public final void run() {
        PreviewAllView view = this.listener.presenter.getView();
        if (view != null) {
            view.updateSuccess(this.info);
        }
    }

    ElementInfoUpdater(ElementRelationInfo info, ElementInfoListener listener) {
        this.info = info;
        this.listener = listener;
    }
}
