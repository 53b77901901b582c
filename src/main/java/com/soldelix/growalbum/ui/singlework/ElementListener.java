/*
 * Connects element-table change events to the single-work screen. When an event arrives with
 * change kind 2, the element is reloaded by its row id. If it still exists, it is wrapped in an
 * ElementNotifier, which the presenter posts so that it runs only while the view is alive.
 */
package com.soldelix.growalbum.ui.singlework;

import album.storage.ElementRelationInfo;
import app.data.base.BaseDao;
import app.album.db.AlbumDatabaseManager;

final class ElementListener<K, T> implements BaseDao.ChangeListener<Long, ElementRelationInfo> {

     final SingleWorkPresenter presenter;

     @Override
     public final void onChanged(int i, Long localId, int refreshFlag) {
          if (i == 2) {
               ElementRelationInfo elementInfo = AlbumDatabaseManager.INSTANCE.getElementDao().findByRowId(localId);
               if (elementInfo != null) {
                    presenter.postIfViewAlive(new ElementNotifier(elementInfo, this));
               }
          }
     }

     ElementListener(SingleWorkPresenter presenter) {
          super();
          this.presenter = presenter;
     }
}
