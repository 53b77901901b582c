/*
 * Posted by LongOrderListener when a changed page's order still matches the filter; when run, it
 * passes the rebuilt item to the presenter's view, if attached, for an in-place update.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;

final class RefreshLongItemTask implements Runnable {
   final WaitCommitDataItem item;
   final LongOrderListener listener;

   @Override
   public final void run() {
      CommittedView view = (CommittedView)this.listener.presenter.getView();
      if (view != null) {
         view.updateItem(this.item);
      }

   }

   RefreshLongItemTask(WaitCommitDataItem item, LongOrderListener listener) {
      this.item = item;
      this.listener = listener;
   }
}
