/*
 * Does the same work as the element listener for page relations: on event code 2 it looks up the
 * changed page row by row id and, when found, posts a PageInfoUpdater through the presenter.
 */
package com.soldelix.bizalbum.ui.singledetail.previewall;

import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;

import kotlin.jvm.internal.Intrinsics;

final class PageInfoListener<K, T> implements BaseDao.ChangeListener<Long, PageRelationInfo> {
    final PreviewAllPresenter presenter;

    PageInfoListener(PreviewAllPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onChanged(int event, Long localId, int extra) {
        if (event == 2) {
            PageRelationDao pageRelationDao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
            Intrinsics.checkNotNullExpressionValue(localId, "localId");
            // Null means the row could not be found, so nothing is posted.
            PageRelationInfo info = pageRelationDao.findByRowId(localId);
            if (info != null) {
                this.presenter.postIfViewAlive(new PageInfoUpdater(info, this));
            }
        }
    }
}
