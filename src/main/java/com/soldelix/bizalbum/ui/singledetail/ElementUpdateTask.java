/*
 * Posted by ElementListener, this hands one element-relation row to the presenter's current view
 * as a progress change, and does nothing if no view is attached when it runs.
 */
package com.soldelix.bizalbum.ui.singledetail;

import album.storage.ElementRelationInfo;

final class ElementUpdateTask implements Runnable {
    final ElementRelationInfo elementInfo;
    final ElementListener listener;

    @Override
    public final void run() {
        SingleDetailView view = (SingleDetailView) listener.presenter.getView();
        if (view != null) {
            view.onProgressChanged(elementInfo);
        }
    }

    ElementUpdateTask(ElementRelationInfo elementInfo, ElementListener listener) {
        this.elementInfo = elementInfo;
        this.listener = listener;
    }
}
