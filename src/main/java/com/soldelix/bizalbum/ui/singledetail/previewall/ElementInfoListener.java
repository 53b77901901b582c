/*
 * Reacts to element-relation changes from the album database. For event code 2 it reloads the
 * changed row by its row id and gives it to the presenter, wrapped in an ElementInfoUpdater, to be
 * applied to the view.
 */
package com.soldelix.bizalbum.ui.singledetail.previewall;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import app.data.base.BaseDao;

import kotlin.jvm.internal.Intrinsics;

final class ElementInfoListener<K, T> implements BaseDao.ChangeListener<Long, ElementRelationInfo> {
    final PreviewAllPresenter presenter;

    ElementInfoListener(PreviewAllPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onChanged(int event, Long localId, int extra) {
        if (event == 2) {
            ElementRelationDao elementRelationDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao();
            Intrinsics.checkNotNullExpressionValue(localId, "localId");
            // A row id that no longer resolves yields null, and the change is dropped without
            // posting anything.
            ElementRelationInfo info = elementRelationDao.findByRowId(localId);
            if (info != null) {
                this.presenter.postIfViewAlive(new ElementInfoUpdater(info, this));
            }
        }
    }
}
