/*
 * Reacts to an element relation row changing: it reads the changed row, checks whether its order
 * is synced in the page store, and posts a ProgressNotifier carrying both to the view.
 */
package com.soldelix.bizalbum.ui.choosemode.student;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import app.data.base.BaseDao;

final class ProgressListener<K, T> implements BaseDao.ChangeListener<Long, ElementRelationInfo> {
    final StudentModePresenter presenter;
    final StudentModeView view;

    ProgressListener(StudentModePresenter presenter, StudentModeView view) {
        this.presenter = presenter;
        this.view = view;
    }

    @Override // app.lib.common.core.data.dao.BaseDao.ChangeListener
    public final void onChanged(int type, Long localId, int index) {
        ElementRelationInfo info = StudentModePresenter.getProgressStore(presenter).findByRowId(localId);
        PageRelationDao albumStore = StudentModePresenter.getPageCountStore(presenter);
        String orderId = info == null ? null : info.getOrderId();
        // A missing row or order id becomes an empty string, so the sync lookup always gets a
        // non-null key.
        if (orderId == null) {
            orderId = "";
        }
        boolean synced = albumStore.isOrderSynced(orderId);
        // The sync check has already run by this point, but nothing is posted when the row was not
        // found.
        if (info != null) {
            presenter.postIfViewAlive(new ProgressNotifier(info, this, synced));
        }
    }
}
