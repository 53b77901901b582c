/*
 * Forwards element change events of type 2 to the view, but only while the presenter is in offline
 * mode. The changed element is read by row id on the calling thread, a null result is dropped, and
 * ProgressNotifier delivers the rest through postIfViewAlive.
 */
package com.soldelix.bizalbum.ui.edittext;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import app.data.base.BaseDao;

final class ItemListener<K, T> implements BaseDao.ChangeListener<Long, ElementRelationInfo> {
    final EditTextPresenter presenter;

    ItemListener(EditTextPresenter editTextPresenter) {
        this.presenter = editTextPresenter;
    }

    @Override
    public final void onChanged(int type, Long localId, int extra) {
        if (this.presenter.getOffline() && type == 2) {
            ElementRelationDao elementRelationDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao();
            final ElementRelationInfo findByRowId = elementRelationDao.findByRowId(localId);
            if (findByRowId != null) {
                this.presenter.postIfViewAlive(new ProgressNotifier(findByRowId, this));
            }
        }
    }
}
