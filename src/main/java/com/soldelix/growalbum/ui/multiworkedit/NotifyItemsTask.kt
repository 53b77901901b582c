/*
 * UI-thread refresh after a successful text save, using the task's position and code as the
 * payload.
 */
package com.soldelix.growalbum.ui.multiworkedit

class NotifyItemsTask(val task: TextSaveTask) : Runnable {
    override fun run() {
        task.activity.mAdapter.notifyItemChanged(task.position, task.code)
        // If flag is set, a second change with payload 5 follows the first.
        if (task.flag) {
            task.activity.mAdapter.notifyItemChanged(task.position,
                    5)
        }
    }
}
