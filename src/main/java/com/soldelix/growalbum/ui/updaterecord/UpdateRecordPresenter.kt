/*
 * Shows and restores the edit history of one album page. loadHistory reads the stored page row and
 * the server's history list on the IO thread, keeps entries whose version is not newer than the
 * local album, orders them newest first and hands them to the view on the main thread.
 * restoreHistory writes a chosen entry back into the page and element tables: in mode 3 it first
 * asks the server to copy the page, otherwise it takes either the insert path or the apply path,
 * and only the apply path can swap in a different layout. Both public calls read the key fields
 * (albumId, classId, childId, bookId, pageKey), so the caller must set them first.
 */
package com.soldelix.growalbum.ui.updaterecord

import android.annotation.SuppressLint
import album.api.AlbumApi
import app.album.label.TypeMappersKt
import album.storage.ElementRelationInfo
import album.storage.PageRelationInfo
import album.batch.AlbumLayoutUtils
import album.batch.AlbumUtils
import album.batch.AlbumZipUtils
import app.album.db.AlbumDatabaseManager
import app.album.render.AlbumRenderManager
import app.album.render.AlbumZipManager
import com.soldelix.bizalbum.model.HistoryItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem
import com.soldelix.tonot.uibase.BasePresenter
import com.winom.olog.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UpdateRecordPresenter(view: UpdateRecordView) : BasePresenter<UpdateRecordView>(view) {

    /**
     * Only the value 3 is tested. It switches restoreHistory to the server copy path and stops
     * loadHistory from prepending the local entry.
     */
    var mode: Int = 0
    /**
     * Written by loadHistory on the IO thread from the album DAO's isOrderAvailable result for
     * albumId.
     */
    var hasLocalHistory = false
    var selectable = false

    var pageCount = 0
    var childId = ""
    var classId = ""
    var pageKey = ""
    var bookId = ""
    var albumId = ""
    /**
     * Page height divided by width, set by loadHistory only when both sides are positive;
     * otherwise it keeps its last value, 1.0 at the start.
     */
    var scale = 1.0f

    /**
     * Retrofit service used for the history query and the audit page copy; each call is made
     * blocking inside the IO-thread callable.
     */
    private val apiService = RetrofitClient.instance().createApiService(AlbumApi::class.java)

    /**
     * 倒序
     */
    private object HistoryTimeComparator : Comparator<HistoryItem> {
        // Returns -1 when o1 is later, so sorting puts the newest time first. For example, times
        // 5, 9 and 7 sort as 9, 7, 5. Items with equal times keep their order, because sortWith is
        // stable.
        override fun compare(o1: HistoryItem, o2: HistoryItem): Int {
            return when {
                o2.time < o1.time -> -1
                o2.time == o1.time -> 0
                else -> 1
            }
        }
    }

    @SuppressLint("CheckResult")
    fun loadHistory() {
        Observable.fromCallable {
            val historyList = mutableListOf<HistoryItem>()
            // The page row must exist; the !! throws otherwise, and the error handler reports
            // loadFail.
            val pageRelationInfo = AlbumDatabaseManager.INSTANCE.getPageDao().findByKeys(albumId, classId, childId, bookId, pageKey)!!
            if (pageRelationInfo.width > 0 && pageRelationInfo.height > 0) {
                // For example, a page 800 wide and 1200 high gives a scale of 1.5.
                scale = pageRelationInfo.height / pageRelationInfo.width
            }
            hasLocalHistory = AlbumDatabaseManager.INSTANCE.getAlbumDao().isOrderAvailable(albumId)
            // A failed query is logged and yields null. The !! further down then throws, so a
            // network failure also ends in loadFail.
            val resp = try {
                apiService.queryHistoryByOrder(AlbumApi.QueryHistoryItem(albumId, childId, pageKey)).blockingFirst()
            } catch (e: Exception) {
                Log.exception(TAG, "fail", e)
                null
            }
            val albumItem = AlbumZipManager.getInstance().getAlbumPath(albumId)
                    ?: throw IllegalArgumentException("albumItem is null")
            val album = AlbumUtils.loadAlbum(albumItem)
                    ?: throw IllegalArgumentException("album is null")
            // Entries whose version is newer than the locally unzipped album are dropped, since
            // the local album could not render them.
            resp!!.data.forEach {
                if (it.version <= album.version) {
                    historyList.add(it)
                }
            }
            historyList.sortWith(HistoryTimeComparator)
            // Outside mode 3, the page's current local diff goes at index 0, ahead of the sorted
            // server entries. It carries the signed-in user's nickname, which may be null, and the
            // row's last modified time.
            if (mode != 3) {
                val firstModifiedContent = pageRelationInfo.diff
                val userName = DataCenter.getAccountStorage()?.getAccount()?.nickname
                historyList.add(0,
                        HistoryItem(content = firstModifiedContent, userName = userName,
                                pid = album.id, time = pageRelationInfo.lastModifiedTime)
                )
            }
            historyList
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            view?.loadSuccess(it)
        }, {
            Log.exception(TAG, "load fail", it)
            view?.loadFail()
        })
    }

    @SuppressLint("CheckResult")
    fun restoreHistory(historyItem: HistoryItem, insert: Boolean) {
        Observable.fromCallable {
            // A null response or a nonzero errCode aborts the restore before any local table is
            // touched.
            if (mode == 3) {
                val response = try {
                    apiService.auditCopyPage(AlbumApi.CopyPageRequest(albumId, historyItem.id)).blockingFirst()
                } catch (e: Exception) {
                    Log.exception(TAG, "copy page error", e)
                    null
                }
                if (response == null || response.errCode != 0) {
                    throw IllegalArgumentException("response is null")
                }
                val pageDao = AlbumDatabaseManager.INSTANCE.getPageDao()
                val pageRelationId = pageDao.getRowIdByKeys(albumId, classId, childId, bookId, pageKey)
                        ?: throw IllegalArgumentException("pageRelationId is null")
                // A fresh row with only these fields set is written over the existing rowId, with
                // state 0. The other two paths use state 1.
                val pageRelationInfo = PageRelationInfo().apply {
                    rowId = pageRelationId
                    lastModifiedUser = historyItem.userName
                    lastModifiedTime = historyItem.time
                    diff = historyItem.content
                    state = 0
                    version = historyItem.version
                }
                pageDao.update(pageRelationInfo)
                // The element rows are rebuilt from the entry's diff content and replaced in one
                // updateElements call.
                val elements = AlbumRenderManager.getElementList(
                        albumId, classId, childId, historyItem.version, historyItem.pid, bookId, pageKey, historyItem.content)
                AlbumDatabaseManager.INSTANCE.getElementDao()
                        .updateElements(elements)
            } else {
                if (insert) {
                    insertHistoryRecord(historyItem)
                } else {
                    applyHistoryRecord(historyItem)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            view?.applySuccess()
        }, {
            Log.exception(TAG, "apply fail", it)
            view?.applyFail()
        })
    }

    /**
     * Overwrites the page row with the entry and keeps the row's existing theme. Each rebuilt
     * element is then updated one by one under that theme, or under an empty string when theme is
     * null.
     */
    private fun insertHistoryRecord(historyItem: HistoryItem) {
        val pageDao = AlbumDatabaseManager.INSTANCE.getPageDao()
        val pageInfo = pageDao.findByKeys(albumId, classId, childId, bookId, pageKey)
                ?: throw IllegalArgumentException("pageRelationInfo is null")
        val pageRelationInfo = PageRelationInfo().apply {
            rowId = pageInfo.rowId
            lastModifiedUser = historyItem.userName
            lastModifiedTime = historyItem.time
            diff = historyItem.content
            state = 1
            version = historyItem.version
            theme = pageInfo.theme
        }
        pageDao.update(pageRelationInfo)
        val elements = AlbumRenderManager.getElementList(
                albumId, classId, childId, historyItem.version, historyItem.pid, bookId, pageKey, historyItem.content)
        val elementDao = AlbumDatabaseManager.INSTANCE.getElementDao()
        // getElementList may return null here, in which case no element is touched.
        elements?.forEach { elementInfo ->
            elementDao.updateElementInfo(pageInfo.theme ?: "", elementInfo)
        }
    }

    /**
     * Restores an entry, and replaces the page's layout when the diff was made on a different one.
     * The fields on pageInfo are changed in memory at once, but they are saved only at the end of
     * the layout-change path; the same-layout path saves a separate row instead.
     */
    private fun applyHistoryRecord(historyItem: HistoryItem) {
        val pageDao = AlbumDatabaseManager.INSTANCE.getPageDao()
        val pageInfo = pageDao.findByKeys(albumId, classId, childId, bookId, pageKey)
                ?: throw IllegalArgumentException("pageRelationInfo is null")

        pageInfo.lastModifiedUser = historyItem.userName
        pageInfo.lastModifiedTime = historyItem.time
        pageInfo.diff = historyItem.content
        pageInfo.state = 1
        pageInfo.version = historyItem.version

        // diff
        val contentByte = historyItem.content?.toByteArray(Charsets.UTF_8)
        // The diff's primary page encodes the layout id and version it was made with. These are
        // compared below against the page's current layout.
        val lqAlbumPageDiff = LQAlbumPageDiff.GenDiff(contentByte) ?: throw IllegalArgumentException("lqAlbumPageDiff is null")
        val lqAlbumPage = lqAlbumPageDiff.primary
        val idInfo = LQAlbumPage.decodeUniqueID(lqAlbumPage.pageUniqueID)
                ?: throw IllegalArgumentException("idInfo is null")
        // The album is loaded through pageInfo.orderId here, while loadHistory uses albumId.
        val facePath = AlbumZipManager.getInstance().getAlbumPath(pageInfo.orderId)
                ?: throw IllegalArgumentException("albumItem is null")
        val album = AlbumUtils.loadAlbum(facePath)
                ?: throw IllegalArgumentException("album is null")

        // find page
        var pageSuccess = false
        var page: LQAlbumPage? = null
        // Walks every sheet, skipping null sheets, and the labeled break leaves both loops at the
        // first page whose id matches pageInfo.pageId.
        loop@ for (sheet in album.sheets) {
            if (pageSuccess) {
                break
            }
            if (sheet == null) {
                continue
            }
            for (i in 0 until sheet.pages.size) {
                val pageItem = sheet.pages[i] as LQAlbumPage
                if (pageInfo.pageId == pageItem.id) {
                    page = pageItem
                    pageSuccess = true
                    break@loop
                }
            }
        }
        if (page == null) {
            throw IllegalArgumentException("page is null")
        }

        if (page.layout == null) {
            throw IllegalArgumentException("page.layout is null")
        }
        // When the layout id and version both match, the diff applies to the current layout. Only
        // the page row and its elements are rewritten, and the album file is left as it is.
        if (idInfo.mLayoutId == page.layout.id
                && page.layout != null && page.layout.version == idInfo.mLayoutVersion) {
            //最简情况，模板统一
            Log.error(TAG, "page.layout==layout")

            // update pageRelationId
            val pageRelationInfo = PageRelationInfo().apply {
                rowId = pageInfo.rowId
                lastModifiedUser = historyItem.userName
                lastModifiedTime = historyItem.time
                diff = historyItem.content
                state = 1
                version = historyItem.version
            }

            pageDao.update(pageRelationInfo)
            // bind element
            val elements = AlbumRenderManager.getElementList(
                    albumId, classId, childId, historyItem.version, historyItem.pid, bookId, pageKey, historyItem.content)
            AlbumDatabaseManager.INSTANCE.getElementDao()
                    .updateElements(elements)
            return
        }

        //如果模板改变，那么用新的模板替换老的模板
        val facePath2 = AlbumUtils.getCachedFacePath(idInfo.mLayoutId, idInfo.mLayoutVersion)
        val resLayout = LQAlbumResLayout.load(facePath2) ?: throw IllegalArgumentException("resLayout is null $facePath2")
        // Puts the cached layout that the diff was made with onto the in-memory page. A false
        // return aborts before any file or table is written.
        pageSuccess = page.setLayout(resLayout)
        if (!pageSuccess) {
            throw IllegalArgumentException("pageSuccess is null")
        }

        // deal layout images
        val group = AlbumZipUtils.inflateImageGroup(resLayout)
                ?: throw IllegalArgumentException("group is null")
        // deal diff group images
        val diffGroup = lqAlbumPageDiff.inflate() ?: throw IllegalArgumentException("diffGroup is null")
        val elementInfoList = mutableListOf<ElementRelationInfo>()
        // One element row is built per image and per label of the new layout. The index is the
        // item's position within its element, and any item that the diff also contains is marked
        // edited = 1.
        for (element in resLayout.elements) {
            element.images.forEachIndexed { index, lqAlbumImage ->
                val elementInfo = ElementRelationInfo(
                        pageInfo.orderId, pageInfo.userId,
                        pageInfo.albumId, pageInfo.sheetId, pageInfo.pageId,
                        element.id, lqAlbumImage.id, index, TypeMappersKt.getType(lqAlbumImage))
                elementInfo.progress = lqAlbumImage.progress.ordinal
                if (diffGroup.findItem(lqAlbumImage.id) != null) {
                    elementInfo.edited = 1
                }
                elementInfoList.add(elementInfo)
            }
            element.labels.forEachIndexed { index, lqAlbumLabel ->
                val elementInfo: ElementRelationInfo = AlbumLayoutUtils.createLabelItem(
                        lqAlbumLabel, pageInfo, element.id, index, group)
                val item = diffGroup.findItem(lqAlbumLabel.id)
                if (item != null && item is LQTextItem) {
                    // For a text item found in the diff, its text is stored in the md5 field.
                    elementInfo.md5 = item.text
                    elementInfo.edited = 1
                }
                elementInfoList.add(elementInfo)
            }
        }
        // The album with the new layout is saved to disk before the tables change, so a failed
        // save leaves the database untouched.
        val encodeSuccess = AlbumLayoutUtils.saveAlbumJson(album, pageInfo, facePath)
        if (!encodeSuccess) {
            throw IllegalArgumentException("encodeSuccess is null")
        }
        val elementDao = AlbumDatabaseManager.INSTANCE.getElementDao()
        // The page's old element rows are deleted before the new list is inserted, so rows from
        // the old layout do not remain. Only after that is the page row updated with the fields
        // set earlier.
        elementDao.deleteByPage(pageInfo)
        elementDao.insertAll(elementInfoList, -1)
        pageDao.update(pageInfo)
    }

    companion object {
        private const val TAG = "UpdateRecordPresenter"
    }

}
