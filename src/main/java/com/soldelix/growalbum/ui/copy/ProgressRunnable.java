/*
 * Hands one re-read element row to the view's onProgressChanged, reaching the view through the
 * listener's presenter, and does nothing when the presenter has no view.
 */
package com.soldelix.growalbum.ui.copy;

import album.storage.ElementRelationInfo;

final class ProgressRunnable implements Runnable {
    final ElementRelationInfo element;
    final ProgressListener listener;

    ProgressRunnable(ElementRelationInfo element, ProgressListener listener) {
        this.element = element;
        this.listener = listener;
    }

    @Override
    public final void run() {
        CopyView view = (CopyView) this.listener.presenter.getView();
        if (view != null) {
            view.onProgressChanged(this.element);
        }
    }
}
