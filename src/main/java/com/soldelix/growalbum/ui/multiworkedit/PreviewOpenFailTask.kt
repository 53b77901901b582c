/*
 * Opens the preview screen when PreviewSaveTask finds no album scene. Nothing is re-encoded on
 * this path, so the intent carries whatever diff the item's pageInfo already holds.
 */
package com.soldelix.growalbum.ui.multiworkedit

import com.soldelix.growalbum.ui.preview.GrowPreViewActivity

class PreviewOpenFailTask(val saveTask: PreviewSaveTask) : Runnable {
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
