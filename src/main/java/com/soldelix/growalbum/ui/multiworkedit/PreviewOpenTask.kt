/*
 * Opens the preview screen after PreviewSaveTask has stored the newly encoded diff on the item. It
 * passes the item's order, sheet, album, child and page ids along with that diff.
 */
package com.soldelix.growalbum.ui.multiworkedit

import com.soldelix.growalbum.ui.preview.GrowPreViewActivity

class PreviewOpenTask(val saveTask: PreviewSaveTask) : Runnable {
    override fun run() {
        saveTask.listener.activity.startActivity(GrowPreViewActivity.
                newIntent(saveTask.listener.activity,
                        saveTask.item.orderId,
                        saveTask.item.sheetId,
                        saveTask.item.albumId,
                        saveTask.item.childId,
                        saveTask.item.pageInfo.pageId,
                        saveTask.item.pageInfo.diff))
    }
}
