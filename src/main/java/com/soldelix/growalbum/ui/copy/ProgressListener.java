/*
 * Passes element-table changes on to the view. Each change's row id is used to re-read that
 * element row, and a found row is posted in a ProgressRunnable. A row id with no row is ignored,
 * and the code and state arguments are not consulted.
 */
package com.soldelix.growalbum.ui.copy;

import app.album.db.AlbumDatabaseManager;
import app.data.base.BaseDao;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;

final class ProgressListener<K, T> implements BaseDao.ChangeListener<Long, ElementRelationInfo> {
    final GrowQuickCopyPresenter presenter;

    ProgressListener(GrowQuickCopyPresenter growQuickCopyPresenter) {
        this.presenter = growQuickCopyPresenter;
    }

    @Override
    public final void onChanged(int code, Long localId, int state) {
        ElementRelationDao elementDao = AlbumDatabaseManager.INSTANCE.getElementDao();
        ElementRelationInfo element = elementDao.findByRowId(localId);
        if (element != null) {
            this.presenter.postIfViewAlive(new ProgressRunnable(element, this));
        }
    }
}
