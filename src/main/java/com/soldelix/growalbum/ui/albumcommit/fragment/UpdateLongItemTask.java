/*
 * Posted by LongOrderListener when a changed page's order leaves the presenter's filter; when run,
 * it asks the presenter's view, if still attached, to remove the rebuilt item.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;

final class UpdateLongItemTask implements Runnable {
   final WaitCommitDataItem item;
   final LongOrderListener listener;

   @Override
   public final void run() {
      CommittedView view = (CommittedView)this.listener.presenter.getView();
      if (view != null) {
         view.removeItem(this.item);
      }

   }

   UpdateLongItemTask(WaitCommitDataItem item, LongOrderListener listener) {
      this.item = item;
      this.listener = listener;
   }
}
