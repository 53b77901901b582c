/*
 * Worker-thread save of an edited page. It renders the page from the edit item and the resource
 * map, stores the returned diff, and updates and saves the relations whose child ids are keys in
 * the map. It then mirrors the diff and md5s onto the selected detail item, persists the page and
 * posts a UI refresh. If the render result is empty, it posts NotifyItemTask and returns before
 * writing anything.
 */
package com.soldelix.growalbum.ui.multiworkedit

import android.text.TextUtils
import com.soldelix.bizalbum.model.EditTextItem
import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.growalbum.model.TextErrorItem
import album.image.AlbumResourceItem
import album.storage.ElementRelationInfo
import app.album.render.AlbumRenderManager
import app.album.render.ElementVisibleManager

/**
 * The position and code are passed back as the adapter position and payload, and flag asks
 * NotifyItemsTask for an extra payload-5 refresh.
 */
class TextSaveTask(val activity: MultiWorkEditActivity,
                   val map: HashMap<String, AlbumResourceItem>,
                   val editItem: EditTextItem,
                   val position: Int,
                   val code: Int,
                   val flag: Boolean) : Runnable {
    override fun run() {
        // Takes a snapshot of the map's values. The keys are child element ids and are matched
        // against elementRelationInfos below.
        val list = ArrayList<AlbumResourceItem>(map.values)
        val diffResult = AlbumRenderManager.renderPage(editItem.albumId, editItem.userId, editItem.orderId,
                editItem.pageInfo.pageId,
                list, editItem.pageInfo.diff, textErrorItem = TextErrorItem())
        if (TextUtils.isEmpty(diffResult)) {
            activity.runOnUiThread(NotifyItemTask(this))
            return
        }
        editItem.pageInfo.diff = diffResult
        var forwardRelationInfo: ElementRelationInfo? = null
        for (info in editItem.elementRelationInfos) {
            if (map.containsKey(info.childElementId)) {
                // Entries mapped to null, and full-type elements, keep their md5 and edited values
                // but are still saved.
                if (null != map[info.childElementId] && !info.isFullType) {
                    info.md5 = map[info.childElementId]!!.md5
                    info.edited = 1
                }
                activity.presenter.saveElementRelation(info)
                // Keeps the last matching photo or group relation, so a later match replaces an
                // earlier one.
                if (ElementVisibleManager.instance.isPhotoType(info.type) || ElementVisibleManager.instance.isGroupType(info.type)) {
                    forwardRelationInfo = info
                }
            }
        }
        // Only relations that already exist on the selected item get md5 updates, and none of them
        // are saved individually here.
        if (activity.presenter.selectIndex < activity.presenter.detailItems.size) {
            val item = activity.presenter.detailItems[activity.presenter.selectIndex] as SingleDetailItem
            item.pageInfo.diff = diffResult
            for (info in item.elementRelationInfos) {
                if (map.containsKey(info.childElementId)) {
                    if (null != map[info.childElementId] && !info.isFullType) {
                        info.md5 = map[info.childElementId]!!.md5
                        info.edited = 1
                    }
                }
            }
        }
        activity.presenter.saveRelationAndPage(editItem.pageInfo, forwardRelationInfo)
        // Group pages are updated only when code is 5 and the kept relation is group-type.
        if (code == 5 && forwardRelationInfo != null) {
            if (ElementVisibleManager.instance.isGroupType(forwardRelationInfo.type)) {
                ElementVisibleManager.instance.updateElementPages(forwardRelationInfo)
            }
        }
        activity.runOnUiThread(NotifyItemsTask(this))

        activity.presenter.saveRelationAndPage(editItem.pageInfo, forwardRelationInfo)
    }
}
