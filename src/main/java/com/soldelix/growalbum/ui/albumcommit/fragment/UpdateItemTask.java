/*
 * Posted by OrderListener when an order's state leaves the presenter's filter; when run, it asks
 * the presenter's view, if one is attached, to remove that item.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;

final class UpdateItemTask implements Runnable {
   final WaitCommitDataItem item;
   final OrderListener listener;

   @Override
   public final void run() {
      CommittedView view = (CommittedView)this.listener.presenter.getView();
      if (view != null) {
         view.removeItem(this.item);
      }

   }

   UpdateItemTask(WaitCommitDataItem item, OrderListener listener) {
      this.item = item;
      this.listener = listener;
   }
}
