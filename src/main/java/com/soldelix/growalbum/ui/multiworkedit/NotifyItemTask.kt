/*
 * Runs on the UI thread when TextSaveTask's render returns an empty diff: it shows the
 * render-failed toast, then refreshes the item with the task's payload.
 */
package com.soldelix.growalbum.ui.multiworkedit

import com.soldelix.tonot.uibase.tools.ToastHelper
import app.resource2.ResourceIds

class NotifyItemTask(val task: TextSaveTask) : Runnable {
    override fun run() {
        ToastHelper.getInstance().showShortToast(task.activity,
                ResourceIds.pageRenderFailed)
        task.activity.mAdapter.notifyItemChanged(task.position, task.code)
    }
}
