/*
 * Runnable that passes one reloaded page relation to the presenter's view, if a view is still
 * attached.
 */
package com.soldelix.bizalbum.ui.singledetail.previewall;

import album.storage.PageRelationInfo;

final class PageInfoUpdater implements Runnable {
    final PageRelationInfo info;
    final PageInfoListener listener;

    @Override
    public final void run() {
        PreviewAllView view = this.listener.presenter.getView();
        if (view != null) {
            view.updateSuccess(this.info);
        }
    }

    PageInfoUpdater(PageRelationInfo info, PageInfoListener listener) {
        this.info = info;
        this.listener = listener;
    }
}
