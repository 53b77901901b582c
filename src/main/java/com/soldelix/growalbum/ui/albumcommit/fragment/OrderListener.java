/*
 * Reacts to order-table changes keyed by order id. For change type 2 it takes the order's first
 * page, rebuilds a display item from it and posts the result to the view.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;
import album.storage.AlbumChildInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;

final class OrderListener<K, T> implements BaseDao.ChangeListener<String, AlbumChildInfo> {
   final CommittedPresenter presenter;

   @Override
   public final void onChanged(int type, String orderId, int extra) {
      if (type == 2) {
         PageRelationDao pageDao = CommittedPresenter.getDatabase(this.presenter);
         PageRelationInfo it = pageDao.findFirstAlbumOrderPage(orderId);
         if (it != null) {
            WaitCommitDataItem item = CommittedPresenter.convertItem(this.presenter, it);
            // A state that differs from the presenter's filter removes the item, and a matching
            // state updates it in place. Other change types and orders without pages are ignored.
            if (this.presenter.getState() != item.getState()) {
               this.presenter.postIfViewAlive(new UpdateItemTask(item, this));
            } else {
               this.presenter.postIfViewAlive(new RefreshItemTask(item, this));
            }
         }
      }

   }

   OrderListener(CommittedPresenter presenter) {
      this.presenter = presenter;
   }
}
