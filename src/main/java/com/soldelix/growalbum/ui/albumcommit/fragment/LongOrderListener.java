/*
 * Reacts to page-table changes keyed by a Long row id. For change type 2 it reloads that page row,
 * rebuilds its display item through the presenter and posts the result to the view.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;

final class LongOrderListener<K, T> implements BaseDao.ChangeListener<Long, PageRelationInfo> {
   final CommittedPresenter presenter;

   @Override
   public final void onChanged(int type, Long orderId, int extra) {
      if (type == 2) {
         PageRelationDao pageDao = CommittedPresenter.getDatabase(this.presenter);
         PageRelationInfo it = pageDao.findByRowId(orderId);
         if (it != null) {
            WaitCommitDataItem item = CommittedPresenter.convertItem(this.presenter, it);
            // An item whose state no longer matches the presenter's filter is removed; otherwise
            // it is updated in place. Other change types and missing rows are ignored.
            if (this.presenter.getState() != item.getState()) {
               this.presenter.postIfViewAlive(new UpdateLongItemTask(item, this));
            } else {
               this.presenter.postIfViewAlive(new RefreshLongItemTask(item, this));
            }
         }
      }

   }

   LongOrderListener(CommittedPresenter presenter) {
      this.presenter = presenter;
   }
}
