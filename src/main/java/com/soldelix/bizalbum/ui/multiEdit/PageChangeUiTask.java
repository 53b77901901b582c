/*
 * Moves selectIndex by one in the requested direction, counts forward moves toward the tips,
 * rebinds the page, and then accepts new page taps.
 */
package com.soldelix.bizalbum.ui.multiEdit;

// ---------------------------------------------------------------------------
// PageChangeUiTask：保存 diff 后，在 UI 线程切换页面
// ---------------------------------------------------------------------------
final class PageChangeUiTask implements Runnable {

    final PageChangeTask task;

    public final void run() {
        task.activity.dismissLoadingDialog();
        if (task.forward) {
            task.activity.getEditPresenter().setSelectIndex(task.activity.getEditPresenter().getSelectIndex() + 1);
            task.activity.showTipsAfterClicks();
        } else {
            task.activity.getEditPresenter().setSelectIndex(task.activity.getEditPresenter().getSelectIndex() - 1);
        }
        task.activity.bindCurrentPage();
        // The flag is cleared last, so taps that arrive during the rebind are still ignored.
        task.activity.nextToLast.set(false);
    }

    PageChangeUiTask(PageChangeTask task) {
        this.task = task;
    }
}
