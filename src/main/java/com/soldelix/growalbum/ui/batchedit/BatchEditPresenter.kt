/*
 * Drives the batch-edit screen of an album order. It loads each page's element rows into one flat
 * list of title, text and add-button items, and it applies photo, text, visibility and photo-count
 * edits. Each job runs off the main thread, either on ThreadManager or on an RxJava io scheduler,
 * writes through the album DAOs, and reports back to the view through postIfViewAlive or a
 * main-thread subscriber. The setters for userId, albumId, orderId, theme and layoutType must run
 * before loadData and the edit calls, since those calls read the fields. onCreate registers two
 * DAO listeners, gated by the processing and resourceMode flags, and onDestroy removes them.
 */
package com.soldelix.growalbum.ui.batchedit

import android.annotation.SuppressLint
import android.graphics.RectF
import android.util.SizeF
import android.util.SparseArray
import com.soldelix.bizalbum.model.EditTextItem
import com.soldelix.bizalbum.model.EditTitleItem
import com.soldelix.bizalbum.model.RetainUpdateItem
import com.soldelix.bizgroup.model.CheckAlbumItem
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.growalbum.model.BatchEditAddItem
import com.soldelix.growalbum.model.TextErrorItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.common.utils.ThreadManager.ExceptionCallback
import com.soldelix.tonot.libmediaeffect.album.LQAlbum
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout
import com.soldelix.tonot.libmediaeffect.album.selector.LQAlbumLayoutSelector
import com.soldelix.tonot.uibase.BasePresenter
import album.storage.ElementRelationDao
import album.storage.ElementRelationInfo
import album.storage.PageRelationDao
import album.storage.PageRelationInfo
import album.image.AlbumResourceItem
import app.resource2.ResourceIds
import app.album.db.AlbumDatabaseManager
import app.album.render.AlbumRenderManager
import app.album.render.ElementVisibleManager
import app.album.render.WordScriptCache
import app.album.render.AlbumZipManager
import album.batch.AlbumLayoutUtils
import album.batch.AlbumUtils
import album.batch.AlbumZipUtils
import app.util.AppUtils
import app.data.base.BaseDao.ChangeListener
import app.data.local.WordBankInfo
import com.winom.olog.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.Callable

/**
 * The mutable fields are written both from setters and from worker threads. pageMap and
 * usedBackgrounds are handed out live by their getters, so callers see later changes.
 */
class BatchEditPresenter(view: BatchEditView) : BasePresenter<BatchEditView>(view) {

    /**
     * Forwards element-row changes to the view only while processing is true and the change flag
     * is 2. The row is fetched again by its rowId so that the view gets the stored state.
     */
    private class ElementProgressListener(private val presenter: BatchEditPresenter) : ChangeListener<Long, ElementRelationInfo> {
        override fun onChanged(flag: Int, rowId: Long?, position: Int) {
            if (!presenter.processing || flag != 2) {
                return
            }
            // rowId is force-unwrapped, so a flag-2 callback with a null id throws here.
            val info = AlbumDatabaseManager.elementDao.findByRowId(rowId!!)
            // The row's orderId is compared with the presenter's userId field. Rows with another
            // value, and rows that no longer exist, are dropped.
            if (info != null && info.orderId == presenter.userId) {
                presenter.postIfViewAlive(ProgressNotifyTask(info, this))
            }
        }

        /**
         * A named Runnable that carries the fetched row to the view. It reaches the view through
         * the enclosing listener's presenter reference and runs only when postIfViewAlive runs it.
         */
        private class ProgressNotifyTask(private val info: ElementRelationInfo,
                                         private val outer: ElementProgressListener) : Runnable {
            override fun run() {
                outer.presenter.view?.onProgressChanged(info)
            }
        }
    }

    /**
     * Changed only through setLoaded and read only through isLoaded. No method here branches on
     * it.
     */
    private var loaded = false
    /**
     * Chooses the path in PageSaveTask: updateThemeDiff when true, a plain save when false. It
     * also appears in the setResourceOrRetain failure log.
     */
    private var common = false
    /**
     * Set to true by setResourceOrRetain before its async work starts. Nothing in that method sets
     * it back, so only setResourceMode clears it. pageListener reads it together with processing.
     */
    private var resourceMode = false
    /**
     * loadData loads it once, on the first page that has elements. modifyPhotoCount overwrites it
     * on every call, so a failed load there leaves it null.
     */
    private var album: LQAlbum? = null
    /**
     * Passed to addMatchingLayouts when candidate layouts are filtered. It also decides, through
     * isSupportedType, whether an add item is shown for a page.
     */
    private var layoutType = 4
    private var albumId = ""
    private var userId = ""
    private var orderId: String = ""
    private var currentElement: ElementRelationInfo? = null
    private var templateId: String = ""
    /**
     * Maps a page id to its LQAlbumPage. loadData fills it from every sheet when it loads the
     * album. modifyPhotoCount stores the page it changes, and loadData looks here for a page's
     * current layout.
     */
    private var pageMap = HashMap<String, LQAlbumPage>()
    private var theme = ""
    /**
     * Rebuilt from scratch by loadUsedBackgrounds. It holds distinct, non-empty backgrounds in
     * first-seen order.
     */
    private val usedBackgrounds = ArrayList<String>()
    /**
     * modifyPhotoCount sets it to the page whose item block it rebuilt last.
     */
    private var currentPageId = ""
    /**
     * Starts at -1 and changes only through setSelectedIndex.
     */
    private var selectedIndex = -1
    /**
     * Set to true on the calling thread by replacePhoto and toggleVisibleOrGone. Their view
     * callbacks clear it with setProcessing(false) on each exit path. elementListener forwards
     * progress only while it is true.
     */
    private var processing = false

    private val elementListener: ChangeListener<Long, ElementRelationInfo> = ElementProgressListener(this)
    /**
     * Handles only flag 2. It posts the stored page row to updateSuccess.
     */
    private val pageListener = object : ChangeListener<Long, PageRelationInfo> {
        override fun onChanged(flag: Int, rowId: Long?, position: Int) {
            when (flag) {
                2 -> {
                    // 资源处理的时候, 不能接受用户的修改事件
                    if (!processing && resourceMode) {
                        return
                    }
                    // Only a non-null row with another orderId is rejected. If the row is not
                    // found, null is still posted to updateSuccess.
                    val pageInfo = AlbumDatabaseManager.pageDao.findByRowId(rowId!!)
                    if (pageInfo != null && pageInfo.orderId != userId) {
                        return
                    }
                    postIfViewAlive {
                        view?.updateSuccess(pageInfo)
                    }
                }
            }
        }

    }

    /**
     * Every failure exit of modifyPhotoCount, including its exception callback, reports through
     * here with the same isAdd flag.
     */
    private fun modifyCountError(isAdd: Boolean) {
        postIfViewAlive {
            view?.modifyCountError(isAdd)
        }
    }

    /**
     * Passes true only when info is non-null and isHidden is false, so a null info reports false.
     * It clears processing on the posted callback, which ends the toggle.
     */
    private fun showVisibleOrGoneError(info: ElementRelationInfo?) {
        postIfViewAlive {
            view?.visibleOrGoneError(info?.isHidden == false)
            setProcessing(false)
        }
    }

    /**
     * Changes how many photos a page holds. On a worker thread it loads the album, finds the page,
     * picks and applies the best-matching layout for the new photo count, and saves the album
     * JSON. It then rebuilds the page's element rows and list items. The passed list is changed in
     * place on the worker thread. The view learns the new scroll position through
     * modifyCountSuccess.
     */
    fun modifyPhotoCount(pageInfo: PageRelationInfo, list: ArrayList<Any>, isAdd: Boolean, clickInfo: ElementRelationInfo?, position: Int) {
        ThreadManager.getInstance().execute(Runnable {
            val albumItem = AlbumZipManager.getInstance().getAlbumPath(pageInfo.orderId)
            if (albumItem == null) {
                modifyCountError(isAdd)
                Log.info("BatchEditPresenter", "albumItem ----> is null")
                return@Runnable
            }
            val album = AlbumUtils.loadAlbum(albumItem)
            // Replaces the cached album before the null check, so a failed load also clears the
            // album that getAlbum returns.
            this.album = album
            if (album == null) {
                modifyCountError(isAdd)
                Log.info("BatchEditPresenter", "album ----> is null")
                return@Runnable
            }

            var find = false
            var matchedPage: LQAlbumPage? = null
            // Searches the sheets in order and stops at the first page whose id equals
            // pageInfo.pageId. Null sheets are skipped, and the find flag ends the outer loop.
            for (sheet in album.sheets) {
                if (find) {
                    break
                }
                val size = (sheet ?: continue).pages.size
                for (k in 0 until size) {
                    // Each page is cast to LQAlbumPage, so any other type throws into the
                    // ExceptionCallback.
                    val page = sheet.pages[k] as LQAlbumPage
                    if (pageInfo.pageId == page.id) {
                        matchedPage = page
                        // The matched page is cached before setLayout changes it. Because the map
                        // holds the same object, it shows the new layout afterwards.
                        pageMap[pageInfo.pageId] = page
                        find = true
                        break
                    }
                }
            }
            if (matchedPage == null) {
                modifyCountError(isAdd)
                Log.info("BatchEditPresenter", "page ----> is null")
                return@Runnable
            }

            val util = AlbumLayoutUtils
            val group = util.inflateGroup(pageInfo)
            val items = ArrayList<SizeF>()
            val screenOriginList = ArrayList<RectF>()
            val diffPhoto = SparseArray<ArrayList<ElementRelationInfo>>()
            val invalidMap = SparseArray<ArrayList<ElementRelationInfo>>()
            // fillDiffSparse fills the four collections from the current group and the clicked
            // element, and returns the photo count. That count drives the layout lookup, the
            // best-match choice and the new add item.
            val count = util.fillDiffSparse(group, pageInfo, clickInfo, isAdd, items, screenOriginList, diffPhoto, invalidMap)
            // 获取数据
            val selector = LQAlbumLayoutSelector()
            // Candidate layouts are looked up by the new photo count. If none are found, nothing
            // has been written yet.
            val infos = DataCenter.getSettingStore().findByPhotoCount(count)
            if (infos == null || infos.isEmpty()) {
                modifyCountError(isAdd)
                Log.info("BatchEditPresenter", "infos ----> is null")
                return@Runnable
            }
            // 筛选匹配的模板
            util.addMatchingLayouts(selector, matchedPage, infos, theme, layoutType)
            // The collected sizes and screen rectangles are turned into arrays for getBest, which
            // chooses among the candidates that addMatchingLayouts registered on the selector.
            val array1 = items.toTypedArray()
            val array2 = screenOriginList.toTypedArray()
            val layoutInfo = selector.getBest(array1, array2, count)
            // A null best layout is reported as an error only when adding.
            if (isAdd && layoutInfo == null) {
                Log.info("BatchEditPresenter", "layoutInfo ----> is null")
                modifyCountError(isAdd)
                return@Runnable
            }
            // Resolves the stored resource record for the chosen layout's id and version. The
            // layout is loaded from that record's unPath.
            val resourceInfo = DataCenter.getSettingStore().findByIdAndVersion(layoutInfo?.id, layoutInfo!!.version)
            val layout = LQAlbumResLayout.load(resourceInfo.unPath)
            if (layout == null) {
                modifyCountError(isAdd)
                Log.info("BatchEditPresenter", "load ----> is null")
                return@Runnable
            }

            // 替换为特定的模板
            val pageSuccess = matchedPage.setLayout(layout)
            // setLayout returns a nullable Boolean, and both null and false count as failure.
            if (pageSuccess == null || !pageSuccess) {
                modifyCountError(isAdd)
                Log.info("BatchEditPresenter", "pageSuccess ----> is null")
                return@Runnable
            }

            // The group built from the new layout is what buildItems later uses to rebuild the
            // rows.
            val newGroup = AlbumZipUtils.inflateImageGroup(layout)
            if (newGroup == null) {
                modifyCountError(isAdd)
                Log.info("BatchEditPresenter", "group ----> is null")
                return@Runnable
            }

            // The album JSON is written before any database or list change. If encoding fails, the
            // database and the list stay as they were.
            val encodeSuccess = util.saveAlbumJson(this.album, pageInfo, albumItem)
            if (!encodeSuccess) {
                modifyCountError(isAdd)
                Log.info("BatchEditPresenter", "encodeSuccess ----> is null")
                return@Runnable
            }

            // 重新处理
            val orginList = ArrayList<ElementRelationInfo>()
            val invalidList = ArrayList<Any>()
            val textItem = TextErrorItem()
            // buildItems fills orginList with the element rows to store, invalidList with the
            // page's new list items, and textItem with any text elements. It returns the title
            // element used in the new header.
            val invalidTitle = util.buildItems(layout, pageInfo, newGroup, diffPhoto, count, invalidMap, orginList, invalidList, textItem)
            var invalidPosition = 0
            var findTitle = ""
            // Finds the page's current header so that the rebuilt block goes back in the same
            // place with the same index label. If there is no header, the block goes in at 0 with
            // an empty label.
            for (index in 0 until list.size) {
                val next = list[index]
                if (next is EditTitleItem && next.pageInfo.pageId == pageInfo.pageId) {
                    findTitle = next.index!!
                    invalidPosition = index
                    break
                }
            }
            // Removes every add, title and text item that belongs to this page. Items of other
            // pages stay. The iterator allows removal during the loop.
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                when (next) {
                    is BatchEditAddItem -> {
                        if (next.pageInfo.pageId == pageInfo.pageId) {
                            iterator.remove()
                        }
                    }
                    is EditTitleItem -> {
                        if (next.pageInfo.pageId == pageInfo.pageId) {
                            iterator.remove()
                        }
                    }
                    is EditTextItem -> {
                        if (next.pageInfo.pageId == pageInfo.pageId) {
                            iterator.remove()
                        }
                    }
                }
            }
            // When a photo is removed, the cached word script of the clicked element is dropped.
            if (!isAdd && clickInfo != null) {
                WordScriptCache.instance.remove(clickInfo.orderId, clickInfo.pageId, clickInfo.elementId)
            }
            val dao = AlbumDatabaseManager.elementDao
            // delete is called with the page's rowId, and then the rebuilt rows are written.
            dao.delete(pageInfo.rowId)
            dao.updateElements(orginList)
            var newPosition = position
            // Only a non-empty block gets a header in front and, when the template allows, an add
            // item at the end. For an add, suppose the header was at index 5 and the block holds
            // the header plus 3 items. Then newPosition = 5 + 4 - 1 = 8. That value is computed
            // before the add item is appended. For a removal, position goes through unchanged.
            if (invalidList.isNotEmpty()) {
                invalidList.add(0, EditTitleItem(pageInfo.name, pageInfo, findTitle, invalidTitle))
                if (isAdd) {
                    newPosition = invalidPosition + invalidList.size - 1
                }
                if (!AlbumZipUtils.isSpecialTemplate(resourceInfo.tagId) && AlbumZipUtils.isSupportedType(layoutType)) {
                    invalidList.add(BatchEditAddItem(pageInfo, count))
                }
            }
            AlbumDatabaseManager.pageDao.save(pageInfo)
            // If the block is empty, nothing is inserted and the page's items simply leave the
            // list.
            list.addAll(invalidPosition, invalidList)
            currentPageId = pageInfo.pageId
            postIfViewAlive {
                // The third argument is true when buildItems recorded at least one text element.
                view?.modifyCountSuccess(isAdd, newPosition, !textItem.elementMap.isNullOrEmpty())
            }
        }, ExceptionCallback {
            // Any exception thrown on the worker lands here and is reported like the other
            // failures.
            Log.info("BatchEditPresenter", "modifyPhotoCount  error ----> $it")
            modifyCountError(isAdd)
        })
    }

    /**
     * Puts one photo into an element group. processing is set on the caller's thread before the
     * worker starts, so render progress reaches the view through elementListener. The page is
     * rendered first, and element rows change only if the render returns a non-empty diff.
     */
    fun replacePhoto(textItem: EditTextItem, photoInfo: PhotoInfo, checkAlbumItem: CheckAlbumItem?) {
        processing = true
        ThreadManager.getInstance().execute(Runnable {
            val diff = ArrayList<AlbumResourceItem>()
            // Holds the type of the last full-type element. A group id is passed only when that
            // type is 1. For example, full-type elements of types 1 then 7 leave type 7, so -1 is
            // passed.
            var type = 1
            for (item in textItem.elementRelationInfos) {
                // 可以替换的类型
                if (item.isFullType) {
                    type = item.type
                    val res = AlbumResourceItem(item.elementId, item.isFullType,
                            photoInfo.md5, photoInfo.path, photoInfo.state)
                    diff.add(res)
                } else if (item.type == 105) {
                    // Elements of type 105 are not full-type, but they take text made from the
                    // photo's time and their own thumbUrl.
                    val formatTime = DateUtils2.formatTime(photoInfo.time, item.thumbUrl)
                    val res = AlbumResourceItem(item.elementId, item.isFullType, formatTime, null, 0)
                    diff.add(res)
                }
            }
            if (diff.isEmpty()) {
                postIfViewAlive {
                    view?.getDiffError()
                    setProcessing(false)
                }
                return@Runnable
            }
            val id = if (type == 1) {
                checkAlbumItem?.groupId ?: -1
            } else {
                -1
            }
            // Renders with the page's current diff. A null or empty result stops the method before
            // any element changes, and processing is cleared.
            val array = AlbumRenderManager.renderPage(textItem.albumId, textItem.userId,
                    textItem.orderId, textItem.pageInfo.pageId, diff, textItem.pageInfo.diff,
                    false, id, false, TextErrorItem())
            if (array == null || array.isEmpty()) {
                postIfViewAlive {
                    view?.getDiffError()
                    setProcessing(false)
                }
                return@Runnable
            }
            // The new diff is stored on the page object first, and the same elements then get the
            // matching values.
            textItem.pageInfo.diff = array
            for (item in textItem.elementRelationInfos) {
                // 可以替换的类型
                if (item.isFullType) {
                    // State 4 clears md5 and path rather than copying the photo. In that case
                    // width and height keep their old values.
                    if (photoInfo.state != 4) {
                        item.md5 = photoInfo.md5
                        item.path = photoInfo.path
                        item.setWidth(photoInfo.width.toFloat())
                        item.setHeight(photoInfo.height.toFloat())
                        item.setEdited(1)
                    } else {
                        // 变为空状态
                        item.md5 = ""
                        item.path = ""
                        item.setEdited(1)
                    }
                    val manager = ElementVisibleManager.instance
                    // Group-type elements also go through modifySpecialElement against the page.
                    if (manager.isGroupType(item.type)) {
                        manager.modifySpecialElement(item, textItem.pageInfo)
                    }
                    saveElement(item)
                } else if (item.type == 105) {
                    val formatTime = DateUtils2.formatTime(photoInfo.time, item.thumbUrl)
                    item.md5 = formatTime
                    item.setEdited(1)
                    saveElement(item)
                }
            }
            // The page's lastModifiedTime is passed as the theme string. updatePageTheme uses it
            // only when common is true. Otherwise the page is simply saved.
            updatePageTheme(textItem.pageInfo, textItem.pageInfo.lastModifiedTime.toString())
            postIfViewAlive {
                view?.getDiffSuccess(textItem)
                setProcessing(false)
            }
        }, ExceptionCallback {
            Log.info("BatchEditPresenter", "replacePhoto  error ----> $it")
            postIfViewAlive {
                view?.getDiffError()
                setProcessing(false)
            }
        })
    }

    /**
     * Clears the photo of one element in the group. The loop does not break, so the last full-type
     * element is chosen. For example, with two full-type elements, the second is reset. The
     * element changes only after renderWidgetReset returns a non-empty diff.
     */
    fun resetPhoto(textItem: EditTextItem) {
        ThreadManager.getInstance().execute(Runnable {
            var info: ElementRelationInfo? = null
            for (item in textItem.elementRelationInfos) {
                if (item.isFullType) {
                    info = item
                }
            }
            if (info == null) {
                Log.info("BatchEditPresenter", "elementRelationInfo is null")
                postIfViewAlive {
                    view?.resetPhotoError()
                }
                return@Runnable
            }
            if (info != null) {
                val diff = AlbumRenderManager.renderWidgetReset(textItem.orderId,
                        textItem.pageInfo.pageId, info.elementId, textItem.pageInfo.diff)
                if (diff == null || diff.isEmpty()) {
                    Log.info("BatchEditPresenter", "diff is null")
                    postIfViewAlive {
                        view?.resetPhotoError()
                    }
                    return@Runnable
                }
                // The element returns to an empty, hidden, zero-size, unedited state. It is saved
                // together with the new page diff.
                info.md5 = ""
                info.path = ""
                info.setVisible(0)
                info.setHeight(0f)
                info.setWidth(0f)
                info.setEdited(0)
                textItem.pageInfo.diff = diff
                saveElement(info)
                updatePageTheme(textItem.pageInfo, "")
            }
            postIfViewAlive {
                view?.resetPhotoSuccess()
            }
        }, ExceptionCallback {
            Log.info("BatchEditPresenter", "reSetPhoto  error ----> $it")
            postIfViewAlive {
                view?.resetPhotoError()
            }
        })
    }

    fun setResourceMode(resourceMode: Boolean) {
        this.resourceMode = resourceMode
    }

    fun setTheme(theme: String) {
        this.theme = theme
    }

    fun setAlbum(album: LQAlbum?) {
        this.album = album
    }

    fun setOrderId(orderId: String) {
        this.orderId = orderId
    }

    fun setLayoutType(layoutType: Int) {
        this.layoutType = layoutType
    }

    fun setAlbumId(albumId: String) {
        this.albumId = albumId
    }

    fun setCurrentElement(currentElement: ElementRelationInfo?) {
        this.currentElement = currentElement
    }

    fun setTemplateId(templateId: String) {
        this.templateId = templateId
    }

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    fun setCurrentPageId(currentPageId: String) {
        this.currentPageId = currentPageId
    }

    /**
     * Nothing in this class changes theme except setTheme. updateWordBank stores it with each
     * saved word script.
     */
    fun getTheme(): String {
        return theme
    }

    fun getAlbum(): LQAlbum? {
        return album
    }

    fun getOrderId(): String {
        return orderId
    }

    fun getLayoutType(): Int {
        return layoutType
    }

    fun getAlbumId(): String {
        return albumId
    }

    fun getCurrentElement(): ElementRelationInfo? {
        return currentElement
    }

    fun getTemplateId(): String {
        return templateId
    }

    fun getUserId(): String {
        return userId
    }

    /**
     * Returns the live map that loadData and modifyPhotoCount write into.
     */
    fun getPageMap(): HashMap<String, LQAlbumPage> {
        return pageMap
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    /**
     * Returns the live list. loadUsedBackgrounds clears and refills it on a worker thread.
     */
    fun getUsedBackgrounds(): ArrayList<String> {
        return usedBackgrounds
    }

    fun getCurrentPageId(): String {
        return currentPageId
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    /**
     * On a worker thread, collects the backgrounds of edited full-type elements from the passed
     * list. Each qualifying element's page group is inflated and searched by elementId. The view
     * is told only after the whole pass.
     */
    fun loadUsedBackgrounds(list: List<*>) {
        ThreadManager.getInstance().execute(Runnable {
            usedBackgrounds.clear()
            for (item in list) {
                if (item !is EditTextItem) {
                    continue
                }
                for (info in item.elementRelationInfos) {
                    if (!info.isFullType || !info.isEdited) {
                        continue
                    }
                    // The group is inflated again for each qualifying element, not once per page.
                    val group = AlbumLayoutUtils.inflateGroup(item.pageInfo)
                    if (group == null) {
                        continue
                    }
                    val findItem = group.findItem(info.elementId)
                    if (findItem == null) {
                        continue
                    }
                    val background = findItem.background
                    // The contains check keeps each background once. If two pages use the same
                    // non-empty background, it is listed once, at its first position.
                    if (background.isNullOrEmpty() || usedBackgrounds.contains(background)) {
                        continue
                    }
                    usedBackgrounds.add(background.toString())
                }
            }
            postIfViewAlive {
                view?.getUsedListSuccess()
            }
        })
    }

    fun isResourceMode(): Boolean {
        return resourceMode
    }

    fun isCommon(): Boolean {
        return common
    }

    fun isProcessing(): Boolean {
        return processing
    }

    @SuppressLint("CheckResult")
    fun loadData() {
        var hasFullPage = false
        Observable.fromCallable(Callable {
            // 加载编辑界面需要的数据
            val dataList = ArrayList<Any>()
            // The query uses the userId, albumId and orderId fields, so their setters must run
            // first.
            val pages = AlbumDatabaseManager.pageDao.findByOrderUserAlbum(userId, albumId, orderId)
            var index = 1
            pages.forEach { pageInfo ->
                if (pageInfo.type == 2 && pageInfo.position == 1) {
                    return@forEach
                }
                val elementRelationInfos = AlbumDatabaseManager.elementDao.findOrderedByPage(userId, albumId, orderId,
                        pageInfo.sheetId, pageInfo.pageId)
                // Rows are copied so that removing type-3 rows does not touch the list the DAO
                // returned. A page with no rows left is skipped entirely.
                val copyList = ArrayList(elementRelationInfos)
                val iterator = copyList.iterator()
                while (iterator.hasNext()) {
                    val info = iterator.next()
                    if (info.type == 3) {
                        iterator.remove()
                    }
                }
                if (copyList.isEmpty()) {
                    return@forEach
                }
                // The album is loaded and pageMap filled only while album is still null. If
                // setAlbum has already supplied an album, pageMap is not filled here.
                if (album == null) {
                    val path = AlbumZipManager.getInstance().getAlbumPath(pageInfo.orderId)
                    if (path != null) {
                        album = AlbumUtils.loadAlbum(path)
                    }
                    album?.sheets?.forEach { sheet ->
                        if (sheet != null) {
                            sheet.pages.forEach { item ->
                                pageMap[item.id] = item
                            }
                        }
                    }
                }
                if (!hasFullPage) {
                    hasFullPage = true
                }

                // LinkedHashMap keeps the first-seen order of elementIds, which becomes the order
                // of the text items.
                val map = LinkedHashMap<String, ArrayList<ElementRelationInfo>>()
                var titleInfo: ElementRelationInfo? = null
                // Counts every full-type row on the page, including rows that share an elementId.
                // That total goes into each text item and the add item.
                var fullCount = 0
                for (item in copyList) {
                    if (item.isFullType) {
                        fullCount += 1
                    }
                    // The first row for an elementId is stored as a copy made with
                    // ElementRelationInfo(item). Later rows with the same id are appended as they
                    // are.
                    if (map.containsKey(item.elementId)) {
                        if (map[item.elementId] != null && !map[item.elementId].isNullOrEmpty()) {
                            map[item.elementId]?.add(item)
                        }
                    } else {
                        val list = ArrayList<ElementRelationInfo>()
                        val info = ElementRelationInfo(item)
                        // Only a first-seen row of type 114 sets titleInfo. If several elementIds
                        // have such a row, the last one wins.
                        if (item.type == 114) {
                            titleInfo = info
                        }
                        list.add(info)
                        map[item.elementId] = list
                    }
                }
                // index counts only pages that reach this point. If the first page is skipped, the
                // next included page is labelled 1.
                dataList.add(EditTitleItem(pageInfo.name, pageInfo,
                        AppUtils.getFormattedString(ResourceIds.pageIndexFormat, index++), titleInfo))
                for (list in map.values) {
                    // A group is clickable when any of its rows is full-type.
                    var click = false
                    val newList = ArrayList<ElementRelationInfo>()
                    for (info in list) {
                        // 至少有一个可以点击
                        if (info.isFullType) {
                            click = true
                        }
                        newList.add(info)
                    }
                    dataList.add(EditTextItem(pageInfo.name, pageInfo.orderId, pageInfo.sheetId,
                            pageInfo.albumId, pageInfo.userId, pageInfo, newList,
                            0, fullCount, click, ""))
                }
                // 添加按钮
                val lqAlbumPage = pageMap[pageInfo.pageId]
                // Without a cached page or layout, the add item is always shown. Otherwise it is
                // shown only for a template that is not special and a layoutType that
                // isSupportedType accepts.
                if (lqAlbumPage == null || lqAlbumPage.layout == null) {
                    dataList.add(BatchEditAddItem(pageInfo, fullCount))
                } else {
                    val info = DataCenter.getSettingStore().findByIdAndVersion(lqAlbumPage.layout.id, lqAlbumPage.layout.version)
                    // 特殊模版不显示
                    if (!AlbumZipUtils.isSpecialTemplate(info.tagId) && AlbumZipUtils.isSupportedType(layoutType)) {
                        dataList.add(BatchEditAddItem(pageInfo, fullCount))
                    }
                }
            }
            dataList
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    view?.loadSuccess(it)
                }, Consumer {
                    Log.info("BatchEditPresenter", "load data ----> $it")
                    postIfViewAlive {
                        view?.loadError()
                    }
                })
    }

    /**
     * Applies a crop-type rule to the non-full-type elements of every text item. Pass one builds
     * render items per page and renders each page. Pass two, reached only if every render
     * succeeds, marks and saves the same elements and then marks the pages synced. Both passes
     * must use the same conditions, or the saved rows would not match what was rendered.
     */
    @SuppressLint("CheckResult")
    fun setResourceOrRetain(list: List<*>, cropType: Int) {
        // 这里设置资源标记, onChanged就不监听page了
        resourceMode = true
        Observable.fromCallable(Callable {
            // Text items from the same page are merged into one RetainUpdateItem, so each page is
            // rendered once.
            val pages = HashMap<String, RetainUpdateItem>()
            for (item in list) {
                if (item !is EditTextItem) continue
                val diff = ArrayList<AlbumResourceItem>()
                for (info in item.elementRelationInfos) {
                    if (info.isFullType) {
                        continue
                    }
                    // Value 2 uses any non-empty path. Value 1 also requires that the element is
                    // not edited and has an empty md5. Value 4 sends an empty string for elements
                    // that are not edited and have an empty md5. Value 5 sends an empty string for
                    // every element. Any other value adds nothing, and the page is still rendered
                    // with an empty list.
                    if (cropType == 2) {
                        if (!info.path.isNullOrEmpty()) {
                            val res = AlbumResourceItem(info.elementId, info.isFullType, info.path, null, 0)
                            diff.add(res)
                        }
                    } else if (cropType == 1) {
                        if (!info.path.isNullOrEmpty() && info.edited != 1
                                && info.md5.isNullOrEmpty()) {
                            val res = AlbumResourceItem(info.elementId, info.isFullType, info.path, null, 0)
                            diff.add(res)
                        }
                    } else if (cropType == 4) {
                        if (info.edited != 1 && info.md5.isNullOrEmpty()) {
                            val res = AlbumResourceItem(info.elementId, info.isFullType, "", null, 0)
                            diff.add(res)
                        }
                    } else if (cropType == 5) {
                        val res = AlbumResourceItem(info.elementId, info.isFullType, "", null, 0)
                        diff.add(res)
                    }
                }
                if (pages.containsKey(item.pageInfo.pageId)) {
                    val res = pages[item.pageInfo.pageId]
                    res?.list?.addAll(diff)
                } else {
                    val resItem = RetainUpdateItem(item.pageInfo, diff)
                    pages[item.pageInfo.pageId] = resItem
                }
            }

            val array = ArrayList<PageRelationInfo>()
            var success = true
            for (item in pages.values) {
                val diff = AlbumRenderManager.renderPage(item.pageInfo.albumId, item.pageInfo.userId,
                        item.pageInfo.orderId, item.pageInfo.pageId,
                        item.list, item.pageInfo.diff, textErrorItem = TextErrorItem())
                // A null diff marks failure but does not stop the loop. Pages already rendered
                // keep their new diff on the in-memory pageInfo.
                if (diff == null) {
                    success = false
                } else {
                    item.pageInfo.diff = diff
                }
                array.add(item.pageInfo)
            }
            // On failure the view gets loadError from the posted task and also
            // setResourceSuccess(false) from the false return value.
            if (!success) {
                Log.info("BatchEditPresenter", "setResourceOrRetain iscommon=${this.common} error diff is null")
                postIfViewAlive {
                    view?.loadError()
                }
                return@Callable false
            }
            // 更新数据库
            for (item in list) {
                if (item !is EditTextItem) {
                    continue
                }
                for (info in item.elementRelationInfos) {
                    if (info.isFullType) {
                        continue
                    }
                    if (cropType == 2) {
                        if (!info.path.isNullOrEmpty()) {
                            WordScriptCache.instance.remove(info.orderId, info.pageId, info.elementId)
                            // md5 takes the path value, matching the path that pass one sent to
                            // the renderer.
                            info.md5 = info.path
                            info.setEdited(1)
                            saveElement(info)
                        }
                    } else if (cropType == 1) {
                        if (!info.path.isNullOrEmpty() && info.edited != 1
                                && info.md5.isNullOrEmpty()) {
                            WordScriptCache.instance.remove(info.orderId, info.pageId, info.elementId)
                            info.md5 = info.path
                            info.setEdited(1)
                            saveElement(info)
                        }
                    } else if (cropType == 4) {
                        if (info.edited != 1 && info.md5.isNullOrEmpty()) {
                            WordScriptCache.instance.remove(info.orderId, info.pageId, info.elementId)
                            info.setEdited(1)
                            saveElement(info)
                        }
                    } else if (cropType == 5) {
                        WordScriptCache.instance.remove(info.orderId, info.pageId, info.elementId)
                        info.setEdited(1)
                        info.md5 = ""
                        saveElement(info)
                    }
                }
            }
            // Reached only when every page rendered. The list covers each page that held at least
            // one text item.
            AlbumDatabaseManager.pageDao.markPagesSynced(array)
            true
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    view?.setResourceSuccess(it)
                }, Consumer {
                    Log.info("BatchEditPresenter", "setResourceOrRetain  error ----> $it")
                    postIfViewAlive {
                        view?.setResourceSuccess(false)
                    }
                })
    }

    fun setSelectedIndex(selectedIndex: Int) {
        this.selectedIndex = selectedIndex
    }

    fun setProcessing(processing: Boolean) {
        this.processing = processing
    }

    /**
     * Null is ignored. Each save runs as its own ThreadManager task, so the method returns before
     * the row is written.
     */
    fun saveElement(elementInfo: ElementRelationInfo?) {
        if (elementInfo != null) {
            ThreadManager.getInstance().execute(ElementSaveTask(elementInfo))
        }
    }

    private class ElementSaveTask(private val elementInfo: ElementRelationInfo) : Runnable {
        override fun run() {
            AlbumDatabaseManager.elementDao.save(elementInfo)
        }
    }

    /**
     * The theme string matters only when common is true. Otherwise the whole page row is saved. A
     * null page is ignored.
     */
    fun updatePageTheme(pageInfo: PageRelationInfo?, theme: String) {
        if (pageInfo != null) {
            ThreadManager.getInstance().execute(PageSaveTask(pageInfo, this, theme))
        }
    }

    private class PageSaveTask(private val pageInfo: PageRelationInfo, private val presenter: BatchEditPresenter, private val theme: String) : Runnable {
        override fun run() {
            val dao = AlbumDatabaseManager.pageDao
            if (presenter.common) {
                dao.updateThemeDiff(theme, pageInfo)
            } else {
                dao.save(pageInfo)
            }
        }
    }

    /**
     * The listeners are registered only if the database is already initialized. If it is not, this
     * presenter never receives DAO change events.
     */
    override fun onCreate() {
        super.onCreate()
        val dao = AlbumDatabaseManager.INSTANCE
        if (dao.isInitialized) {
            dao.elementDao.registerListener(2, elementListener)
            dao.pageDao.registerListener(2, pageListener)
        }
    }

    /**
     * Unregisters with the same key, 2, and the same listener objects that onCreate registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        val dao = AlbumDatabaseManager.INSTANCE
        if (dao.isInitialized) {
            dao.elementDao.unregisterListener(2, elementListener)
            dao.pageDao.unregisterListener(2, pageListener)
        }
    }

    /**
     * Runs on the caller's thread. It renders the page with one resource item that holds the word
     * bank script for childElementId. If the render returns nothing, it returns false before any
     * database write. On success it updates the page, then the element and the word-script cache.
     */
    fun updateWordBank(childElementId: String, wordBankInfo: WordBankInfo, pageInfo: PageRelationInfo, tempInfo: ElementRelationInfo,
                       pageDao: PageRelationDao, elementRelationDao: ElementRelationDao): Boolean {
        val diff = ArrayList<AlbumResourceItem>()
        diff.add(AlbumResourceItem(childElementId, false, wordBankInfo.script, null, 0))
        val array = AlbumRenderManager.renderPage(pageInfo.albumId, pageInfo.userId,
                pageInfo.orderId, pageInfo.pageId, diff, pageInfo.diff, textErrorItem = TextErrorItem())
        if (array.isNullOrEmpty()) {
            Log.error("BatchEditPresenter", "updateInfo diff failed")
            return false
        }
        pageInfo.diff = array
        // The page's state is set to 1 before the update.
        pageInfo.state = 1
        pageDao.update(pageInfo)
        // 更新element
        // This version keeps the script id in WordScriptCache (saved below), not on the element.
        tempInfo.md5 = wordBankInfo.script
        tempInfo.setEdited(1)
        val cache = WordScriptCache.instance
        cache.remove(tempInfo.orderId, tempInfo.pageId, tempInfo.elementId)
        // The cache entry uses the presenter's theme field, not the page's theme.
        cache.saveWordScript(tempInfo.orderId, theme, tempInfo.sheetId, tempInfo.pageId, tempInfo.elementId, wordBankInfo.scriptId)
        elementRelationDao.update(tempInfo)
        return true
    }

    // 应用文字
    fun applyWordBank(applyType: Int, elementInfo: ElementRelationInfo?, pageInfo: PageRelationInfo?, wordBankInfo: WordBankInfo) {
        if (elementInfo == null || pageInfo == null) {
            return
        }
        ThreadManager.getInstance().execute(Runnable {
            val pageDao = AlbumDatabaseManager.pageDao
            val elementRelationDao = AlbumDatabaseManager.elementDao
            var retryReset = false
            // With applyType 0, the text also goes to every page that shares this page's theme in
            // the same order. A failure on one page sets retryReset but does not stop the others.
            if (applyType == 0) {
                // A null theme is looked up as the empty string.
                val workPages = pageDao.findByTheme(pageInfo.theme ?: "").filter { it.orderId == pageInfo.orderId }
                workPages.forEach { item ->
                    val findByKeys = elementRelationDao.findByElementKeys(item.orderId, item.userId,
                            item.albumId, item.sheetId, item.pageId, elementInfo.elementId)
                    if (findByKeys.isNullOrEmpty()) {
                        return@forEach
                    }
                    // 遇到未自定义的可点击元素时不再查找
                    var target: ElementRelationInfo? = null
                    // The scan stops at the first full-type element that is not edited. For
                    // example, rows [full-type unedited, matching id] break at the first row, so
                    // that page is skipped.
                    for (info in findByKeys) {
                        if (info.isFullType && !info.isEdited) {
                            break
                        }
                        if (info.elementId == elementInfo.elementId) {
                            target = info
                            break
                        }
                    }
                    if (target == null) {
                        return@forEach
                    }
                    if (!updateWordBank(elementInfo.elementId, wordBankInfo, item, target, pageDao, elementRelationDao)) {
                        retryReset = true
                    }
                }
            }
            // The passed page and element are always updated, whatever applyType is.
            if (!updateWordBank(elementInfo.elementId, wordBankInfo, pageInfo, elementInfo, pageDao, elementRelationDao)) {
                retryReset = true
            }
            postIfViewAlive {
                // retryReset is true when any render failed, so the view can react.
                view?.updateWordSuccess(retryReset)
            }
        })
    }

    // 切换显示或者隐藏
    fun toggleVisibleOrGone(item: EditTextItem, list: List<*>) {
        var elementRelationInfo: ElementRelationInfo? = null
        for (info in item.elementRelationInfos) {
            if (ElementVisibleManager.instance.isGroupType(info.type)) {
                elementRelationInfo = info
                break
            }
        }
        if (elementRelationInfo == null) {
            Log.info("BatchEditPresenter", "visibleOrGone elementRelationInfo is null")
            showVisibleOrGoneError(elementRelationInfo)
            return
        }
        processing = true
        ThreadManager.getInstance().execute(Runnable {
            // modifySpecialElement makes the change. A false result reports an error and clears
            // processing.
            val success = ElementVisibleManager.instance.modifySpecialElement(elementRelationInfo, item.pageInfo)
            if (!success) {
                showVisibleOrGoneError(elementRelationInfo)
                return@Runnable
            }
            // 保存数据库
            saveElement(elementRelationInfo)
            updatePageTheme(item.pageInfo, "")
            postIfViewAlive {
                // Reports the element's visibility after the change: true when it is no longer
                // hidden.
                view?.visibleOrGoneSuccess(!elementRelationInfo!!.isHidden)
                setProcessing(false)
            }
        }, ExceptionCallback {
            // Any exception on the worker is reported through showVisibleOrGoneError, which also
            // clears processing.
            Log.info("BatchEditPresenter", "visibleOrGone  error ----> $it")
            showVisibleOrGoneError(elementRelationInfo)
        })
    }
}
