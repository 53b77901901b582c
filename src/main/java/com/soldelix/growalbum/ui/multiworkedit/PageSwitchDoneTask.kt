/*
 * UI-thread half of a page switch: closes the loading dialog, moves selectIndex by one and loads
 * that page.
 */
package com.soldelix.growalbum.ui.multiworkedit

class PageSwitchDoneTask(val task: PageSwitchTask) : Runnable {
    override fun run() {
        task.activity.dismissLoadingDialog()
        // Tips are checked only when moving forward.
        if (task.next) {
            task.activity.presenter.selectIndex++
            task.activity.showTipsIfNeeded()
        } else {
            task.activity.presenter.selectIndex--
        }
        task.activity.loadCurrentItem()
    }
}
