/*
 * Backs a screen that edits several album pages. It keeps `detailItems`, a list of
 * `SingleDetailItem` pages with their element relations, and `selectIndex`, which points at the
 * page currently shown. Each operation runs its database and render work as a `ThreadManager`
 * task, updates page diffs and element rows through the `AlbumDatabaseManager` DAOs and
 * `AlbumRenderManager`, and reports the result through `postIfViewAlive` callbacks on the view. A
 * page-DAO change listener is registered in `onCreate` and removed in `onDestroy`.
 * `loadPageSprite` must run before `resetPhoto`, which needs `pageSprite`. `commitAlbum` packs the
 * edited pages into a `PublishTask` and moves the local rows to the album id it publishes under.
 */
package com.soldelix.growalbum.ui.multiworkedit

import android.annotation.SuppressLint
import android.graphics.RectF
import android.text.TextUtils
import android.util.SizeF
import android.util.SparseArray
import com.soldelix.bizalbum.model.EditTextItem
import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.bizgroup.model.CheckAlbumItem
import com.soldelix.bizgroup.model.PublishAlbumItem
import com.soldelix.bizgroup.model.PublishListAlbumItem
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.growalbum.model.TextErrorItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.storage.users.publish.PublishResource
import com.soldelix.tonot.common.storage.users.publish.PublishTask
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.common.utils.GsonUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.LQEffectControl
import com.soldelix.tonot.libmediaeffect.LQEffectView
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumPageSprite
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumScene
import com.soldelix.tonot.libmediaeffect.album.selector.LQAlbumLayoutSelector
import com.soldelix.tonot.uibase.BasePresenter
import com.winom.olog.Log
import album.image.AlbumResourceItem
import app.album.check.PublishUserCallback
import album.storage.ElementRelationDao
import album.storage.ElementRelationInfo
import album.storage.PageRelationDao
import album.storage.PageRelationInfo
import app.data.base.BaseDao
import app.data.local.WordBankInfo
import app.util.AppUtils
import app.resource2.ResourceIds
import album.batch.AlbumLayoutUtils
import album.batch.AlbumUtils
import album.batch.AlbumZipUtils
import app.album.db.AlbumDatabaseManager
import app.album.render.AlbumRenderManager
import app.album.render.AlbumZipManager
import app.album.render.ElementVisibleManager
import app.album.render.WordScriptCache
import app.service.ServiceManager
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Most public methods return at once and finish on a `ThreadManager` task, so callers learn the
 * outcome only through the view callbacks.
 */
class MultiWorkEditPresenter(View: MultiWorkEditView) : BasePresenter<MultiWorkEditView>(View) {
    /**
     * Handles change type 2 from the page DAO by reloading the row with that rowId. It calls
     * `updateSuccess(null)` when the row no longer exists, or `updateSuccess(row)` only when the
     * row's `orderId` matches the selected detail item, so changes to other pages are ignored. The
     * bounds check covers an empty `detailItems` list or a `selectIndex` that has gone stale.
     */
    private val dataListener: BaseDao.ChangeListener<Long, PageRelationInfo> = object : BaseDao.ChangeListener<Long, PageRelationInfo> {
        override fun onChanged(type: Int, localId: Long, `value`: Int) {
            if (type == 2) {
                val pageRelationInfo : PageRelationInfo? = AlbumDatabaseManager.INSTANCE.getPageDao().findByRowId(localId)
                if (pageRelationInfo == null) {
                    postIfViewAlive {
                        view?.updateSuccess(pageRelationInfo)
                    }
                } else if (selectIndex >= 0 && selectIndex < detailItems.size) {
                    if (detailItems[selectIndex].orderId == pageRelationInfo.orderId) {
                        postIfViewAlive {
                            view?.updateSuccess(pageRelationInfo)
                        }
                    }
                }
            }
        }
    }

    /**
     * Upper photo count, passed to `AlbumLayoutUtils.addMatchingLayouts` when `modifyPhotoCount`
     * picks a new layout.
     */
    var maxPhotos: Int = 4
    var photoCount: Int = 0
    /**
     * Replaced by the published album id at the end of a successful `commitAlbum`, so a later
     * commit starts from the new id.
     */
    var albumId: String = ""
    var userId: String = ""
    var commiting: Boolean = false
    var scriptId: String = ""
    var bookId: String = ""
    var orderId: String = ""
    /**
     * Row id that `addPageItem` looks up with `findByRowId`.
     */
    var pageId: Long = 0
    var layoutType: Int = 0
    var sheetId: String = ""
    var elementRelation: ElementRelationInfo? = null
    /**
     * Index into `detailItems` of the page on screen. Every method checks it against
     * `detailItems.size` before use, and some callers also check for a negative value.
     */
    var selectIndex : Int = 0
    var pendingIndex: Int = -1
    /**
     * Created once by the first successful `loadPageSprite` call and reused afterwards, including
     * by `toggleVisibleOrGone` when it re-renders.
     */
    var albumScene: LQAlbumScene? = null
    /**
     * Set by `loadPageSprite`. `resetPhoto` fails with `resetPhotoError` while it is still null.
     */
    var pageSprite: LQAlbumPageSprite? = null
    var sceneReady: Boolean = false
    /**
     * Filled and changed inside `ThreadManager` tasks (`addPageItem`, `loadSelectedPage`,
     * `commitAlbum`) and read by the rest of the presenter.
     */
    val detailItems = ArrayList<SingleDetailItem>()

    override fun onCreate() {
        super.onCreate()
        // Registration only happens when the database is initialized. `onDestroy` makes the same
        // check so that it removes only what was added.
        if (AlbumDatabaseManager.INSTANCE.isInitialized) {
            AlbumDatabaseManager.INSTANCE.getPageDao().addChangeListener(2, dataListener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (AlbumDatabaseManager.INSTANCE.isInitialized) {
            AlbumDatabaseManager.INSTANCE.getPageDao().removeChangeListener(2, dataListener)
        }
    }

    /**
     * Looks up the page row whose rowId is `pageId` and, if it exists, appends a new detail item
     * holding that page and its ordered elements. It then calls `reloadPageNames`, which renumbers
     * the pages and notifies the view; this runs even when no row was found.
     */
    fun addPageItem() {
        ThreadManager.getInstance().execute {
            val pageInfo = AlbumDatabaseManager.INSTANCE.getPageDao().findByRowId(pageId)
            if (pageInfo != null) {
                val elementDao = AlbumDatabaseManager.INSTANCE.getElementDao()
                val detailItem = SingleDetailItem().apply {
                    this.pageInfo = pageInfo
                    orderId = pageInfo.orderId
                    sheetId = pageInfo.sheetId
                    albumId = pageInfo.albumId
                    childId = pageInfo.userId
                    // Position 0 is shown as 1, so positions 0 and 1 get the same page name;
                    // position 3 formats as 3.
                    pageName = AppUtils.getFormattedString(ResourceIds.page_name_format, if (this.pageInfo.position == 0) 1 else this.pageInfo.position)
                }
                // Elements of type 3 are dropped here, just as in `loadSelectedPage`, so they
                // never reach the edit or commit paths.
                detailItem.elementRelationInfos = elementDao.findOrderedByPage(pageInfo.orderId, pageInfo.userId, pageInfo.albumId, pageInfo.sheetId, pageInfo.pageId).toMutableList().also {
                    it.removeAll { element -> element.type == 3 }
                }
                detailItems.add(detailItem)
            }
            reloadPageNames()
        }
    }

    /**
     * Applies a word-bank script to one text element and reports to `updateWordSuccess`. With
     * index 0 the same element is also updated on the other pages that `findOtherInAlbumIndex`
     * returns for this position and order. A null element or page returns at once, and the view is
     * not notified.
     */
    fun updateWordBankOnPages(index: Int, info: ElementRelationInfo?, localPageInfo: PageRelationInfo?, wordBankInfo: WordBankInfo) {
        if (info == null || localPageInfo == null) {
            return
        }
        ThreadManager.getInstance().execute {
            val pageDao = AlbumDatabaseManager.INSTANCE.getPageDao()
            val elementDao = AlbumDatabaseManager.INSTANCE.getElementDao()
            var error = false
            //同步修改其他页面中相同的元素
            if (index == 0) {
                pageDao.findOtherInAlbumIndex(localPageInfo.position, localPageInfo.orderId).forEach {
                    val list = elementDao.findByElementKeys(it.orderId, it.userId, it.albumId, it.sheetId, it.pageId, info.elementId)
                    if (list.isNullOrEmpty()) return@forEach
                    // On each other page, the first element with the same `childElementId` is
                    // chosen. The scan ends with no choice as soon as it reaches a full-type
                    // element that has not been edited.
                    var tmp: ElementRelationInfo? = null
                    for (element in list) {
                        if (element.isFullType && !element.isEdited) {
                            break
                        }
                        if (element.childElementId == info.childElementId) {
                            tmp = element
                            break
                        }
                    }
                    // A failure on one page sets the error flag, but the loop goes on to the
                    // remaining pages.
                    if (tmp != null && !updatePageWithWordBank(info.childElementId, wordBankInfo, it, tmp, pageDao, elementDao)) {
                        error = true
                    }
                }
            }
            // The current page is always updated, after all other pages, whatever the other
            // results were.
            if (!updatePageWithWordBank(info.childElementId, wordBankInfo, localPageInfo, info, pageDao, elementDao)) {
                error = true
            }
            // The view receives true when at least one page failed to render and false when every
            // page succeeded.
            postIfViewAlive {
                if (error) {
                    view?.updateWordSuccess(true)
                } else {
                    view?.updateWordSuccess(false)
                }
            }
        }
    }

    /**
     * Queues a single element update on `ThreadManager`. A null element is ignored.
     */
    fun saveElementRelation(info: ElementRelationInfo?) {
        if (info != null) {
            ThreadManager.getInstance().execute {
                AlbumDatabaseManager.INSTANCE.getElementDao().updateElement(info)
            }
        }
    }

    /**
     * Runs on the caller's thread. It re-renders the page diff with a single non-full-type
     * resource carrying the script, stores the new diff with state 1, and saves the page. It then
     * marks the element edited with the script in `md5`, records the `scriptId` in
     * `WordScriptCache`, and saves the element. If the render yields null or an empty string, it
     * returns false before anything is written.
     */
    fun updatePageWithWordBank(childElementId: String, wordBankInfo: WordBankInfo, pageInfo: PageRelationInfo, tempInfo: ElementRelationInfo, pageDao: PageRelationDao, elementRelationDao: ElementRelationDao): Boolean {
        val items: MutableList<AlbumResourceItem> = mutableListOf()
        items.add(AlbumResourceItem(childElementId, false, wordBankInfo.script, null, 0))
        // `renderPage` starts from the page's current diff and applies the given items. The
        // returned JSON string becomes the new diff.
        val jsonStr: String? = AlbumRenderManager.renderPage(pageInfo.albumId, pageInfo.userId, pageInfo.orderId, pageInfo.pageId, items, pageInfo.diff, textErrorItem = TextErrorItem())
        if (TextUtils.isEmpty(jsonStr)) {
            Log.error("MultiWorkEditPresenter", "updateInfo diff failed")
            return false
        }
        pageInfo.diff = jsonStr
        // State 1 lets `commitAlbum` include this page, because pages left at state 0 are skipped
        // there.
        pageInfo.state = 1
        pageDao.update(pageInfo)
        // This version keeps the script id in WordScriptCache (saved below), not on the element.
        tempInfo.md5 = wordBankInfo.script
        tempInfo.edited = 1
        // The old cache entry for this order, page and child element is removed before the new one
        // is saved. The save uses both the presenter's `userId` and the element's own `userId`.
        WordScriptCache.instance.remove(tempInfo.orderId, tempInfo.pageId, tempInfo.childElementId)
        WordScriptCache.instance.saveWordScript(tempInfo.orderId, userId, tempInfo.userId, tempInfo.pageId, tempInfo.childElementId, wordBankInfo.scriptId)
        elementRelationDao.updateElement(tempInfo)
        return true
    }

    /**
     * On a `ThreadManager` task, renames every detail item that has a page. Any page whose diff is
     * empty gets a base diff rendered with no resource items, stored with state 0, so
     * `commitAlbum` skips it until an edit changes the state. Items with a null `pageInfo` are
     * left alone, and `loadSuccess` is posted at the end.
     */
    fun reloadPageNames() {
        var hasPages = false
        ThreadManager.getInstance().execute {
            detailItems.forEach {
                if (it.pageInfo == null) {
                    return@forEach
                }
                if (!hasPages) {
                    hasPages = true
                }
                it.pageName = AppUtils.getFormattedString(ResourceIds.page_name_format, if (it.pageInfo.position == 0) 1 else it.pageInfo.position)
                if (it.pageInfo.diff.isNullOrEmpty()) {
                    val jsonStr: String? = AlbumRenderManager.renderPage(it.albumId, it.childId, it.orderId, it.pageInfo.pageId, ArrayList(), it.pageInfo.diff, textErrorItem = TextErrorItem())
                    if (!TextUtils.isEmpty(jsonStr)) {
                        it.pageInfo.diff = jsonStr
                        it.pageInfo.state = 0
                    }
                }
            }
            postIfViewAlive {
                view?.loadSuccess()
            }
        }
    }

    /**
     * Builds one `PublishTask` from all edited pages and hands it to the `PublishUserCallback`
     * service. It then moves the page, element and album rows to the published album id, marks the
     * sent pages unsynced and deletes the cached word records. Every early failure and any
     * exception goes to `postCommitError`.
     */
    @SuppressLint("CheckResult")
    fun commitAlbum() {
        // Collects the `pageInfo` of each page that is actually published, so that only those
        // pages are marked unsynced afterwards.
        val originPages: MutableList<PageRelationInfo> = mutableListOf()
        ThreadManager.getInstance().execute(Runnable {
            val zipUtils = AlbumZipUtils
            val albumData = zipUtils.createAlbumData(bookId, albumId)
            val albumIds: MutableList<String> = mutableListOf()
            // Without album data or its md5 nothing can be published, so the commit stops with an
            // error.
            if (albumData.data == null || albumData.md5.isNullOrEmpty()) {
                postCommitError()
                Log.error("SingleWorkPresenter", "album is null")
                return@Runnable
            }
            // When the album was modified, it is published under the first id from
            // `queryAlbumIds(1)`. An empty result aborts the commit.
            if (albumData.isHasModifyAlbum) {
                zipUtils.queryAlbumIds(1).let {
                    albumIds.addAll(it)
                    if (albumIds.isEmpty()) {
                        postCommitError()
                        Log.error("SingleWorkPresenter", "albumIds is null")
                        return@Runnable
                    }
                }
            }
            var loadWayStr = ""
            val publishAlbumList: MutableList<PublishAlbumItem> = mutableListOf()
            val wordPath = ArrayList<String>()
            for (detailItem in detailItems) {
                // Pages without a diff cannot be rendered on the receiving side, so they are
                // skipped.
                if (detailItem.pageInfo == null || detailItem.pageInfo.diff.isNullOrEmpty()) {
                    Log.error("MultiWorkEditPresenter", "commit page ==null ")
                    continue
                }
                // State 0 is what `reloadPageNames` stores for a freshly rendered base diff;
                // `updatePageWithWordBank` sets 1.
                if (detailItem.pageInfo.state == 0) {
                    continue
                }
                var validCount = 0.0f
                val list = mutableListOf<PublishResource>()
                for (elementRelationInfo in detailItem.elementRelationInfos) {
                    // Unedited elements are neither counted nor published.
                    if (elementRelationInfo.edited == 0) continue
                    validCount++
                    if (!elementRelationInfo.isFullType) {
                        WordScriptCache.instance.get(elementRelationInfo.orderId, elementRelationInfo.pageId, elementRelationInfo.childElementId)?.let {
                            if (!it.isEmpty() && !wordPath.contains(it)) {
                                wordPath.add(it)
                            }
                        }
                    } else {
                        val resource = PublishResource()
                        if (elementRelationInfo.isFullType) {
                            // A full-type element with neither a path nor an md5 still counts
                            // toward `validCount`, but it is not published.
                            if (elementRelationInfo.path.isNullOrEmpty() && elementRelationInfo.md5.isNullOrEmpty()) {
                                continue
                            }
                            resource.setPath(elementRelationInfo.path)
                        }
                        resource.setEffect(elementRelationInfo.isFullType)
                        resource.setChildElementId(elementRelationInfo.childElementId)
                        resource.setMd5(elementRelationInfo.md5)
                        list.add(resource)
                    }
                }
                // This is overwritten on each published page, so the task's child id list holds
                // only the last page's `childId`.
                loadWayStr = detailItem.childId
                originPages.add(detailItem.pageInfo)
                // Rate is the percentage of edited elements. For example, 3 edited out of 4
                // elements gives 3 / 4 × 100 = 75.0. With an empty element list, `validCount`
                // stays 0, so the rate is 0.
                val rate = if (detailItem.elementRelationInfos.isNullOrEmpty()) validCount else validCount / detailItem.elementRelationInfos.size * 100
                // The page number is shown one-based, so position 0 is published as page 1.
                publishAlbumList.add(PublishAlbumItem(detailItem.pageName, detailItem.pageInfo.position + 1, detailItem.orderId, detailItem.sheetId, detailItem.albumId,
                        detailItem.pageInfo.pageId, detailItem.pageInfo.width, detailItem.pageInfo.height, detailItem.pageInfo.diff,
                        detailItem.pageInfo.version, rate, ArrayList(list), detailItem.pageInfo.userId))
            }
            // When no page qualifies, the view gets `commitSuccess(false)` and no task is sent.
            if (publishAlbumList.isEmpty()) {
                Log.error("MultiWorkEditPresenter", "publishAlbumList is null")
                postIfViewAlive {
                    view?.commitSuccess(false)
                }
                return@Runnable
            }
            // The task fields are fixed values apart from the user id, which is the presenter's
            // `userId`, and the child id list.
            val task = PublishTask().apply {
                setType(10)
                setSubType(12)
                setStatus(0)
                setUserId(this@MultiWorkEditPresenter.userId)
                setTag("smart_id_grow_album")
                setChildIds(listOf(loadWayStr))
            }
            // The publish id is the first queried id when the album was modified, and the current
            // `albumId` otherwise.
            val albumItemId = if (albumData.isHasModifyAlbum) albumIds[0] else albumId
            // Every detail item is retargeted, including pages skipped above, so that later edits
            // work against the published album id.
            for (item in detailItems) {
                item.albumId = albumItemId
                item.pageInfo.albumId = albumItemId ?: ""
            }
            // The page list, album data, old and new album ids, book id, md5 and image quality are
            // serialized with Gson as the task content.
            val item1 = PublishListAlbumItem(ArrayList(publishAlbumList), albumData.data, albumId, albumItemId, bookId, albumData.md5, AlbumUtils.getImageQuality(bookId))
            task.setContent(GsonUtils.getGson().toJson(item1))
            ServiceManager.getInstance().getService(PublishUserCallback::class.java).onUsersPublished(listOf(task))
            // The page, element and album DAOs each receive the new id, the old `albumId` and
            // `bookId`, before the presenter switches its own `albumId`.
            AlbumDatabaseManager.INSTANCE.getPageDao().reassignAlbum(albumItemId, albumId, bookId)
            AlbumDatabaseManager.INSTANCE.getElementDao().replaceAlbumId(albumItemId, albumId, bookId)
            AlbumDatabaseManager.INSTANCE.getAlbumDao().reassignAlbum(albumItemId, albumId, bookId)
            albumId = albumItemId
            if (originPages.isNotEmpty()) {
                AlbumDatabaseManager.INSTANCE.getPageDao().markPagesUnsynced(originPages)
            }
            // Word records are deleted only after the task has been handed to the publish service.
            WordScriptCache.instance.deleteWordRecords(wordPath)
            postIfViewAlive {
                view?.commitSuccess(true)
            }
        }, ThreadManager.ExceptionCallback {
            postCommitError()
            Log.info("MultiWorkEditPresenter", "commit ----> $it")
        })
    }

    /**
     * Puts a photo into every full-type element of the item's page, and puts the photo's date,
     * formatted with each element's format, into type-105 elements. The page is re-rendered with
     * these items, the new diff and element fields are applied, the page is saved, and
     * `getDiffSuccess` or `getDiffError` is posted.
     */
    fun applyPhotoDiff(item: EditTextItem, photoInfo: PhotoInfo, sort: CheckAlbumItem?) {
        ThreadManager.getInstance().execute(Runnable {
            val items = mutableListOf<AlbumResourceItem>()
            var groupType = 1
            val ids = ArrayList<String>()
            val relationInfos = item.elementRelationInfos
            for (element in relationInfos) {
                when {
                    element.isFullType -> {
                        items.add(AlbumResourceItem(element.childElementId, element.isFullType, photoInfo.md5, photoInfo.path, photoInfo.state))
                        ids.add(element.childElementId)
                        groupType = element.type
                    }
                    // Type-105 elements get the photo time formatted with the element's own
                    // format, with no path and state 0.
                    element.type == 105 -> {
                        items.add(AlbumResourceItem(element.childElementId, element.isFullType, DateUtils2.formatDateOrDefault(photoInfo.time, element.format), null, 0))
                        ids.add(element.childElementId)
                    }
                }
            }
            // A page with neither full-type nor type-105 elements has nothing to render, so it
            // reports an error.
            if (items.isEmpty()) {
                postIfViewAlive {
                    view?.getDiffError()
                }
                return@Runnable
            }
            // `groupType` is the type of the last full-type element, or 1 when there is none. Only
            // when it is 1 and `sort` is non-null is `sort.groupId` sent; otherwise -1 is sent. It
            // travels in `renderPage`'s `pageHeight` argument.
            val groupId = if (groupType == 1 && sort != null) sort.groupId else -1
            val modifyPhotoCount = AlbumRenderManager.renderPage(item.albumId, item.userId, item.orderId, item.pageInfo.pageId, items, item.pageInfo.diff, pageHeight = groupId, textErrorItem = TextErrorItem())
            // The returned string is the new page diff. Null or empty means the render failed.
            if (modifyPhotoCount.isNullOrEmpty()) {
                postIfViewAlive {
                    view?.getDiffError()
                }
                return@Runnable
            }
            // Returns the group-type element, if any, so that `saveRelationAndPage` can also
            // update its related elements.
            val info = applyPhotoInfoToElements(item.pageInfo, item.elementRelationInfos, photoInfo, modifyPhotoCount, ids)
            // When the selected page is item's page, its cached elements get the same photo and diff.
            // Only item's page is persisted below.
            if (selectIndex < detailItems.size && detailItems[selectIndex].pageInfo.rowId == item.pageInfo.rowId) {
                val neighbor = detailItems[selectIndex]
                applyPhotoInfoToElements(neighbor.pageInfo, neighbor.elementRelationInfos, photoInfo, modifyPhotoCount, ids)
            }
            // Writes the page row here on the worker thread. The element rows were already queued
            // by `applyPhotoInfoToElements`.
            saveRelationAndPage(item.pageInfo, info)
            postIfViewAlive {
                view?.getDiffSuccess(item)
            }
        }, ThreadManager.ExceptionCallback {
            Log.info("MultiWorkEditPresenter", "getDiff  error ----> $it")
            postIfViewAlive {
                view?.getDiffError()
            }
        })
    }

    /**
     * Sets `newDiff` on the page, then updates each element whose `childElementId` is in `ids`.
     * Full-type elements are cleared when the photo state is 4; otherwise they copy the photo's
     * md5, path and size. Type-105 elements get the formatted date. Each changed element is marked
     * edited and queued for saving. Returns the last group-type full element, or null.
     */
    private fun applyPhotoInfoToElements(pageInfo: PageRelationInfo, elements: List<ElementRelationInfo>, photoInfo: PhotoInfo, newDiff: String, ids: ArrayList<String>): ElementRelationInfo? {
        var groupInfo: ElementRelationInfo? = null
        pageInfo.diff = newDiff
        elements.forEach {
            if (ids.contains(it.childElementId)) {
                if (it.isFullType) {
                    if (photoInfo.state == 4) {
                        it.md5 = ""
                        it.path = ""
                        it.edited = 1
                    } else {
                        it.md5 = photoInfo.md5
                        it.path = photoInfo.path
                        it.localWidth = photoInfo.width
                        it.localHeight = photoInfo.height
                        it.edited = 1
                    }
                    if (ElementVisibleManager.instance.isGroupType(it.type)) {
                        groupInfo = it
                    }
                    saveElementRelation(it)
                } else if (it.type == 105) {
                    it.md5 = DateUtils2.formatDateOrDefault(photoInfo.time, it.format)
                    it.edited = 1
                    saveElementRelation(it)
                }
            }
        }
        return groupInfo
    }

    /**
     * Re-reads the selected page row by its rowId, with its elements minus type 3, and replaces
     * the cached page and element list. When the row is gone the cached data stays. `loadSuccess`
     * is posted in every case.
     */
    fun loadSelectedPage() {
        ThreadManager.getInstance().execute {
            if (selectIndex < detailItems.size) {
                detailItems[selectIndex].let {
                    AlbumDatabaseManager.INSTANCE.getPageDao().findByRowId(it.pageInfo.rowId)?.let { pageInfo ->
                        it.elementRelationInfos = ArrayList(AlbumDatabaseManager.INSTANCE.getElementDao().findOrderedByPage(pageInfo.orderId, pageInfo.userId, pageInfo.albumId, pageInfo.sheetId, pageInfo.pageId)).also { element ->
                            element.removeAll { relation -> relation.type == 3 }
                        }
                        it.pageInfo = pageInfo
                    }
                }
            }
            postIfViewAlive {
                view?.loadSuccess()
            }
        }
    }

    /**
     * Uses the first element that `ElementVisibleManager` treats as a group type. Without one, the
     * view gets `visibleOrGoneError(false)` at once. Otherwise a task toggles that element through
     * `modifySpecialElement`, saves the element and page, re-renders with the existing
     * `albumScene`, and reports the element's new hidden flag.
     */
    fun toggleVisibleOrGone(item: SingleDetailItem) {
        var elementRelationInfo : ElementRelationInfo? = null
        for (info in item.elementRelationInfos) {
            if (ElementVisibleManager.instance.isGroupType(info.type)) {
                elementRelationInfo = info
                break
            }
        }
        if (elementRelationInfo == null) {
            Log.info("MultiWorkEditPresenter", "visibleOrGone elementRelationInfo is null")
            postVisibleOrGoneError(elementRelationInfo)
            return
        }
        elementRelationInfo?.let {
            ThreadManager.getInstance().execute(Runnable {
                // When modifySpecialElement returns false, nothing is saved and the scene is not
                // re-rendered.
                if (!ElementVisibleManager.instance.modifySpecialElement(it, item.pageInfo)) {
                    postVisibleOrGoneError(elementRelationInfo)
                    return@Runnable
                }
                saveElementRelation(elementRelationInfo)
                // Passing null means only the page row is written here; related elements are not
                // touched.
                saveRelationAndPage(item.pageInfo, null)
                postRenderSceneReturn(albumScene, item)
                postIfViewAlive {
                    view?.visibleOrGoneSuccess(it.isHidden)
                }
            }, ThreadManager.ExceptionCallback { error ->
                Log.info("MultiWorkEditPresenter", "visibleOrGone  error ----> $error")
                postVisibleOrGoneError(elementRelationInfo)
            })
        }
    }

    /**
     * Finds the album by order id and the page by page id, creates and loads `albumScene` into the
     * given view only when none exists yet, then loads the page sprite with the page diff stored
     * in the database. It posts `onRenderSceneReturn` with the scene on success, or with null on
     * any failure.
     */
    fun loadPageSprite(item: SingleDetailItem, view: LQEffectView, listener: LQAlbumPageSprite.LQAlbumPageSpriteListener) {
        ThreadManager.getInstance().execute {
            val album = AlbumRenderManager.findAlbum(item.orderId)
            if (album == null) {
                Log.error("MultiWorkEditPresenter", "album is null")
                postRenderSceneReturn(null, item)
                return@execute
            }
            val albumPageSpritePair = AlbumRenderManager.findPage(album, item.pageInfo.pageId)
            val page = albumPageSpritePair.second
            if (page == null) {
                Log.error("MultiWorkEditPresenter", "page is null")
                postRenderSceneReturn(null, item)
                return@execute
            }
            // Only `createScene` receives this flag. When an existing scene is reused, the flag
            // stays false and cannot signal a bitmap failure.
            val bitmapFail = AtomicBoolean(false)
            // The `view` argument is used only when the scene is first created. Later calls with
            // another `LQEffectView` do not load the scene into it.
            if (albumScene == null) {
                albumScene = AlbumRenderManager.createScene(album, bitmapFail)
                view.loadScene(albumScene, object : LQEffectControl.EffectListener {
                    override fun onLoad(complete: Boolean) {
                    }

                    override fun onUnload(complete: Boolean) {
                    }

                    override fun onExportBegin() {
                    }

                    override fun onExportEnd(result: Int) {
                    }
                })
            }
            // The diff is read fresh from the page DAO by the page keys, not taken from
            // `item.pageInfo.diff`, and is encoded as UTF-8. A null diff passes null bytes.
            pageSprite = AlbumRenderManager.loadSprite(albumScene!!, album, albumPageSpritePair.first, page,
                    AlbumDatabaseManager.INSTANCE.getPageDao().getDiffByPage(item.orderId, item.childId, item.albumId, item.sheetId, item.pageInfo.pageId)?.toByteArray(Charset.forName("UTF-8")),
                    true, listener)
            if (pageSprite == null) {
                postRenderSceneReturn(null, item)
                Log.error("MultiWorkEditPresenter", "albumPageSpritePair.first is null")
                return@execute
            }
            if (!bitmapFail.get()) {
                postRenderSceneReturn(albumScene, item)
            } else {
                Log.error("MultiWorkEditPresenter", "load bitmap fail")
                postRenderSceneReturn(null, item)
            }
        }
    }

    /**
     * Re-lays the page out for a new photo count. It loads the album from its zip path and finds
     * the page. `fillDiffSparse` derives the target count, item sizes and bounds, and
     * `LQAlbumLayoutSelector` picks the best stored layout for that count. The layout is applied
     * to the page, and the album JSON is saved. Finally the page's elements are rebuilt and the
     * element rows are replaced. Every failed step posts `modifyCountError` with the same
     * `replaceWithRand` flag.
     */
    fun modifyPhotoCount(item: PageRelationInfo, items: ArrayList<Any>, replaceWithRand: Boolean, newGroupElement: ElementRelationInfo?) {
        ThreadManager.getInstance().execute(Runnable {
            val albumItem = AlbumZipManager.getInstance().getAlbumPath(item.orderId)
            if (albumItem == null) {
                postModifyCountError(replaceWithRand)
                Log.info("MultiWorkEditPresenter", "albumItem ----> is null")
                return@Runnable
            }
            val album = AlbumUtils.loadAlbum(albumItem)
            if (album == null) {
                postModifyCountError(replaceWithRand)
                Log.info("MultiWorkEditPresenter", "album ----> is null")
                return@Runnable
            }
            val page = AlbumRenderManager.findPage(album, item.pageId).second
            if (page == null) {
                postModifyCountError(replaceWithRand)
                Log.info("MultiWorkEditPresenter", "page ----> is null")
                return@Runnable
            }
            val imageGroup = AlbumLayoutUtils.inflateGroup(item)
            val newItemSizes = ArrayList<SizeF>()
            val newItemBounds = ArrayList<RectF>()
            val removedGroups = SparseArray<ArrayList<ElementRelationInfo>>()
            val addGroups = SparseArray<ArrayList<ElementRelationInfo>>()
            val freezeCount = AlbumLayoutUtils.fillDiffSparse(imageGroup, item, newGroupElement, replaceWithRand,
                    newItemSizes, newItemBounds, removedGroups, addGroups)
            val selector = LQAlbumLayoutSelector()
            // Candidate layouts come from the setting store by the computed count. An empty result
            // stops here.
            val layoutInfos = DataCenter.getSettingStore().findByPhotoCount(freezeCount)
            if (layoutInfos.isNullOrEmpty()) {
                postModifyCountError(replaceWithRand)
                Log.info("MultiWorkEditPresenter", "infos ----> is null")
                return@Runnable
            }
            // The candidates are filtered against this page for the user and capped by `maxPhotos`
            // before `getBest` compares them.
            AlbumLayoutUtils.addMatchingLayouts(selector, page, layoutInfos, userId, maxPhotos)
            val best = selector.getBest(newItemSizes.toTypedArray(), newItemBounds.toTypedArray(), freezeCount)
            if (replaceWithRand && best == null) {
                postModifyCountError(replaceWithRand)
                return@Runnable
            }
            val albumLayoutInfo = DataCenter.getSettingStore().findByIdAndVersion(best?.id, best!!.version)
            val load = LQAlbumResLayout.load(albumLayoutInfo.path)
            if (load == null) {
                postModifyCountError(replaceWithRand)
                Log.info("MultiWorkEditPresenter", "load ----> is null")
                return@Runnable
            }
            val pageSuccess = page.setLayout(load)
            if (!pageSuccess) {
                postModifyCountError(replaceWithRand)
                Log.info("MultiWorkEditPresenter", "pageSuccess ----> is null")
                return@Runnable
            }
            val group = AlbumZipUtils.inflateImageGroup(load)
            if (group == null) {
                postModifyCountError(replaceWithRand)
                Log.info("MultiWorkEditPresenter", "group ----> is null")
                return@Runnable
            }
            // The album JSON is saved before the element rows change, so a failure here leaves the
            // database rows as they were.
            val encodeSuccess = AlbumLayoutUtils.saveAlbumJson(album, item, albumItem)
            if (!encodeSuccess) {
                postModifyCountError(replaceWithRand)
                Log.info("MultiWorkEditPresenter", "encodeSuccess ----> is null")
                return@Runnable
            }
            val addElements = ArrayList<ElementRelationInfo>()
            val resultItems = ArrayList<Any>()
            val errorItem = TextErrorItem()
            AlbumLayoutUtils.buildItems(load, item, group, removedGroups,
                    freezeCount, addGroups, addElements, resultItems, errorItem)
            items.clear()
            // When not replacing with a random layout, the cached word script of `newGroupElement`
            // is removed.
            if (!replaceWithRand) {
                newGroupElement?.let {
                    WordScriptCache.instance.remove(it.orderId, it.pageId, it.childElementId)
                }
            }
            AlbumDatabaseManager.INSTANCE.getElementDao().apply {
                // All element rows of the page are deleted before the rebuilt set is written, so
                // the new rows are not caught by the delete.
                deleteByPage(item)
                updateElements(addElements)
            }
            // The rebuilt elements replace the element list of the selected detail item.
            if (selectIndex < detailItems.size) {
                detailItems[selectIndex].let {
                    it.elementRelationInfos = addElements
                }
            }
            AlbumDatabaseManager.INSTANCE.getPageDao().updateThemePages(listOf(item))
            postIfViewAlive {
                // The second flag is true when `buildItems` recorded text errors in `errorItem`.
                view?.modifyCountSuccess(replaceWithRand, !(errorItem.elementMap.isNullOrEmpty()))
            }
        }, ThreadManager.ExceptionCallback {
            Log.info("MultiWorkEditPresenter", "modifyPhotoCount  error ----> $it")
            postModifyCountError(replaceWithRand)
        })
    }

    /**
     * Restores the page's photo widget through `pageSprite`, which `loadPageSprite` must have set.
     * It encodes the sprite's diff as the new page diff, clears the element's photo fields with
     * edited set to 0, and saves the element and page. Each failure posts `resetPhotoError`.
     */
    fun resetPhoto(item: EditTextItem) {
        ThreadManager.getInstance().execute(Runnable {
            var groupElementInfo: ElementRelationInfo? = null
            val list = item.elementRelationInfos
            // Every full-type element overwrites the previous one, so the last one in the list is
            // the one reset; with two such elements, the second is reset.
            list.forEach {
                if (it.isFullType) {
                    groupElementInfo = it
                }
            }
            if (groupElementInfo == null) {
                Log.info("MultiWorkEditPresenter", "elementRelationInfo is null")
                postResetPhotoError()
                return@Runnable
            }
            //渲染页面错误
            if (pageSprite == null) {
                Log.error("MultiWorkEditPresenter", "albumPageSpritePair is null")
                postResetPhotoError()
                return@Runnable
            }
            var pageDiff: LQAlbumPageDiff? = null //恢复原页面
            val resetWidget: Boolean? = pageSprite?.resetWidget(groupElementInfo!!.childElementId)
            if (resetWidget == true) {
                var diff: String? = null
                try {
                    pageDiff = pageSprite?.diff()
                    val bytes = pageDiff?.encode()
                    if (bytes != null) {
                        diff = String(bytes, Charset.forName("UTF-8"))
                    }
                } finally {
                    // Releasing in `finally` frees the page diff even when `encode` throws.
                    pageDiff?.release()
                }
                if (diff.isNullOrEmpty()) { //解析diff错误
                    Log.info("MultiWorkEditPresenter", "diff is null")
                    postResetPhotoError()
                    return@Runnable
                }
                groupElementInfo?.run {
                    md5 = ""
                    path = ""
                    localHeight = 0
                    localWidth = 0
                    edited = 0
                }
                item.pageInfo.diff = diff
                saveElementRelation(groupElementInfo)
                saveRelationAndPage(item.pageInfo, groupElementInfo)
                postIfViewAlive {
                    view?.resetPhotoSuccess()
                }
            } else {
                Log.error("MultiWorkEditPresenter", "resetWidget false")
                postResetPhotoError()
            }
        }, ThreadManager.ExceptionCallback {
            Log.info("MultiWorkEditPresenter", "reSetPhoto  error ----> $it")
            postResetPhotoError()
        })
    }

    /**
     * Runs on the caller's thread. It writes the page through `updateThemePages` and, when the
     * element is a group type, has `ElementVisibleManager` update the related elements. A null
     * page writes nothing.
     */
    fun saveRelationAndPage(localPageInfo: PageRelationInfo?, element: ElementRelationInfo?) {
        localPageInfo?.let {
            AlbumDatabaseManager.INSTANCE.getPageDao().updateThemePages(listOf(it))
            element?.let { info ->
                if (ElementVisibleManager.instance.isGroupType(info.type)) {
                    ElementVisibleManager.instance.updateRelatedElements(info, it)
                }
            }
        }
    }

    private fun postVisibleOrGoneError(element: ElementRelationInfo?) {
        postIfViewAlive {
            // A null element is reported as not hidden.
            view?.visibleOrGoneError(element?.isHidden ?: false)
        }
    }

    private fun postRenderSceneReturn(scene: LQAlbumScene?, item: SingleDetailItem) {
        postIfViewAlive {
            // A null scene tells the view that loading or rendering failed for this item.
            view?.onRenderSceneReturn(scene, item)
        }
    }

    private fun postModifyCountError(replaceWithRand: Boolean) {
        postIfViewAlive {
            view?.modifyCountError(replaceWithRand)
        }
    }

    private fun postResetPhotoError() {
        postIfViewAlive {
            view?.resetPhotoError()
        }
    }

    private fun postCommitError() {
        postIfViewAlive {
            // `commiting` is cleared inside the posted block, just before the view is told the
            // commit failed.
            commiting = false
            view?.commitError()
        }
    }
}
