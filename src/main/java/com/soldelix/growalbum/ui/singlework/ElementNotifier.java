/*
 * Runnable that ElementListener hands to the presenter. When it runs, it looks up the presenter's
 * current view and, if one is attached, passes it the captured element through onProgressChanged.
 */
package com.soldelix.growalbum.ui.singlework;

import album.storage.ElementRelationInfo;

final class ElementNotifier implements Runnable {
    final ElementRelationInfo elementInfo;
    final ElementListener listener;

    @Override
    public final void run() {
        SingleWorkView view = listener.presenter.getView();
        if (view != null) {
            view.onProgressChanged(elementInfo);
        }
    }

    ElementNotifier(ElementRelationInfo elementRelationInfo, ElementListener elementListener) {
        super();
        this.elementInfo = elementRelationInfo;
        this.listener = elementListener;
    }
}
