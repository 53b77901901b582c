/*
 * Reacts to a page relation row changing by looking up that row's string and flag through the
 * presenter's page store. It then hands a PageStateNotifier to postIfViewAlive, and that runnable
 * updates the view.
 */
package com.soldelix.bizalbum.ui.choosemode.student;

import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;

import kotlin.Pair;

final class PageStateListener<K, T> implements BaseDao.ChangeListener<Long, PageRelationInfo> {
    final StudentModePresenter presenter;
    final StudentModeView view;

    PageStateListener(StudentModePresenter presenter, StudentModeView view) {
        this.presenter = presenter;
        this.view = view;
    }

    @Override // app.lib.common.core.data.dao.BaseDao.ChangeListener
    public final void onChanged(int type, Long localId, int index) {
        PageRelationDao pageRelationDao = StudentModePresenter.getPageCountStore(presenter);
        Pair<String, Boolean> pair = pageRelationDao.findByRowIdState(localId);
        // Rows with no state pair produce no notification.
        if (pair != null) {
            presenter.postIfViewAlive(new PageStateNotifier(pair, this));
        }
    }
}
