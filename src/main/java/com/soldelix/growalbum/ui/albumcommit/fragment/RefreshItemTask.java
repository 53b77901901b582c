/*
 * Posted by OrderListener when an order's state still matches the filter; when run, it asks the
 * presenter's view, if one is attached, to update the item in place.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;

final class RefreshItemTask implements Runnable {
   final WaitCommitDataItem item;
   final OrderListener listener;

   @Override
   public final void run() {
      CommittedView view = (CommittedView)this.listener.presenter.getView();
      if (view != null) {
         view.updateItem(this.item);
      }

   }

   RefreshItemTask(WaitCommitDataItem item, OrderListener listener) {
      this.item = item;
      this.listener = listener;
   }
}
