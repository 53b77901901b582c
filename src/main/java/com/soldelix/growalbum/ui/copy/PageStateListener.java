/*
 * Passes page-table changes on to the view. For each change it looks up the changed row's state by
 * row id and, when one is found, posts a PageStateRunnable. Only the row id is used; the code and
 * state arguments are not consulted.
 */
package com.soldelix.growalbum.ui.copy;

import app.album.db.AlbumDatabaseManager;
import app.data.base.BaseDao;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;

import kotlin.Pair;

final class PageStateListener<K, T> implements BaseDao.ChangeListener<Long, PageRelationInfo> {
    final GrowQuickCopyPresenter presenter;

    PageStateListener(GrowQuickCopyPresenter growQuickCopyPresenter) {
        this.presenter = growQuickCopyPresenter;
    }

    @Override
    public final void onChanged(int code, Long localId, int state) {
        PageRelationDao pageDao = AlbumDatabaseManager.INSTANCE.getPageDao();
        Pair<String, Boolean> pageState = pageDao.findByRowIdState(localId);
        if (pageState != null) {
            this.presenter.postIfViewAlive(new PageStateRunnable(pageState, this));
        }
    }
}
