/*
 * Listens for element-relation row changes and reacts only to action 2. It looks up the changed
 * row and, when the row still exists, posts an ElementUpdateTask through the owning presenter so
 * the view receives the fresh element.
 */
package com.soldelix.bizalbum.ui.singledetail;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import app.data.base.BaseDao;

final class ElementListener<K, T> implements BaseDao.ChangeListener<Long, ElementRelationInfo> {
    final SingleDetailPresenter presenter;

    @Override
    public final void onChanged(int action, Long rowId, int count) {
        if (action == 2) {
            final ElementRelationInfo elementInfo = AlbumDatabaseManager.INSTANCE.getElementRelationDao().findByRowId(rowId);
            if (elementInfo != null) {
                presenter.postIfViewAlive(new ElementUpdateTask(elementInfo, this));
            }
        }
    }

    ElementListener(SingleDetailPresenter presenter) {
        this.presenter = presenter;
    }
}
