/*
 * Backs a view that works on photo albums: it fetches a class's orders or one order's detail,
 * checks that every album pack and font those orders need is present, then either asks the view to
 * choose between leftover local edits and server data or rebuilds the local album database from
 * the packs and each order's saved page diffs. The fetched orders in albumTasks are shared by the
 * whole chain: loadClassOrder or loadOrderDetail, then checkPackageDownloads,
 * checkCrashDataAndLoad, and loadAlbumData, where parseAlbums feeds applyAlbumResponse. Work runs
 * through ThreadManager, and results return to the view through postIfViewAlive. Separately, a DAO
 * change listener and EventBus events keep a set of unfinished publish tasks whose progress is
 * reported to the view, and publishAll turns synced pages into new publish tasks.
 */
package com.soldelix.bizalbum.ui.choosemode

import android.text.TextUtils

import com.soldelix.bizalbum.model.AlbumItem
import com.soldelix.bizalbum.model.FontItem
import com.soldelix.bizalbum.model.QueryOrderResponse
import com.soldelix.bizgroup.event.AlbumExitEvent
import com.soldelix.bizgroup.event.AlbumExitProjectEvent
import com.soldelix.bizgroup.event.AlbumModifyEvent
import com.soldelix.bizgroup.event.AlbumPayEvent
import com.soldelix.bizgroup.model.Downloadable
import com.soldelix.bizgroup.model.PublishAlbumItem
import com.soldelix.bizgroup.share.AlbumLoader
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.ListResponse
import com.soldelix.tonot.common.network.NetworkStatusEvent
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.storage.users.entity.EntityInfo
import com.soldelix.tonot.common.storage.users.publish.PublishResource
import com.soldelix.tonot.common.storage.users.publish.PublishTask
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.common.utils.GsonUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff
import com.soldelix.tonot.uibase.BasePresenter
import com.winom.olog.Logger

import com.soldelix.memory.R
import album.api.AlbumApi
import album.api.OrderItem
import app.album.label.AlbumViewHelper
import app.album.label.EmojiFilter
import app.album.label.TypeMappersKt
import app.album.pack.AlbumPackManager
import app.album.pack.FontPackManager
import album.image.AlbumRenderManager
import album.image.AlbumResourceItem
import app.album.check.PublishUserCallback
import album.storage.AlbumDatabaseManager
import album.storage.AlbumInfo
import album.storage.AlbumRelationRecord
import album.storage.ElementRelationInfo
import album.storage.OrderRecord
import album.storage.PageRelationInfo
import app.download.EntityBiz
import app.data.base.BaseDao
import app.util.AppUtils
import app.service.ServiceManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArraySet

class ChooseModePresenter(view: ChooseModeView) : BasePresenter<ChooseModeView>(view) {

    private val TAG = "ChooseModePresenter"

    /**
     * Set once album rows have been written by loadAlbumData or adopted by loadLocalData;
     * onDestroy wipes the album tables only when it is true, so leaving before any load keeps rows
     * from an earlier session for the crash-data choice.
     */
    private var dataLoaded = false;

    private val entityDao = DataCenter.getAccStg().entityDao

    private val apiService = RetrofitClient.instance().createApiService(AlbumApi::class.java)

    private val albumCache = AlbumDatabaseManager.INSTANCE

    /**
     * Orders gathered by loadClassOrder or loadOrderDetail. New responses are appended, not
     * swapped in; checkPackageDownloads, checkCrashDataAndLoad, parseAlbums and applyAlbumResponse
     * all read this list, so it must be filled before any of them runs.
     */
    private val albumTasks = mutableListOf<OrderItem>()

    /**
     * Set only by loadOrderDetail and kept so that onPayEvent can flip its pay flag.
     */
    private var queryOrder: QueryOrderResponse? = null

    /**
     * Filled by loadClassOrder from the entity store; applyAlbumResponse uses the emoji-stripped
     * form to prefill class and school labels.
     */
    private var className = ""
    private var schoolName = ""
    private val publishDao = DataCenter.getAccStg().publishDao

    fun getClassName(): String {
        return className
    }

    fun getSchoolName(): String {
        return schoolName
    }

    fun getQueryOrder(): QueryOrderResponse? {
        return queryOrder
    }

    fun setClassName(className: String) {
        this.className = className
    }

    fun setSchoolName(schoolName: String) {
        this.schoolName = schoolName
    }

    fun setQueryOrder(queryOrder: QueryOrderResponse?) {
        this.queryOrder = queryOrder
    }



    /**
     * Unfinished publish tasks of the type publishAll creates, seeded in onCreate and kept current
     * by publishListener; iterating a copy-on-write set walks a snapshot, so the removal inside
     * the loop below is allowed.
     */
    val publishInfos = CopyOnWriteArraySet<PublishTask>()

    // change types: 1 removes a task, 2 updates its state, any other adds it
    private val publishListener = object : BaseDao.ChangeListener<Long, PublishTask> {
        override fun onChanged(type: Int, id: Long?, changeFlags: Int) {
            when (type) {
                1 -> {
                    for (info in publishInfos) {
                        // A null id matches nothing, but progress is still reported.
                        if (id != null && info.localId == id) {
                            publishInfos.remove(info)
                            break
                        }
                    }
                    notifyPublishProgress()
                }
                2 -> {
                    // Only a change whose flags equal 64 refreshes the stored state; other updates
                    // return without notifying.
                    if (changeFlags == 64) {
                        val task = publishDao.queryStateAndTypeById(id!!)
                        for (info in publishInfos) {
                            if (id != null && info.localId == id) {
                                info.setState(task.state)
                                break
                            }
                        }
                        notifyPublishProgress()
                    }
                }
                else -> {
                    val task = publishDao.queryStateAndTypeById(id!!)
                    // Only tasks of type 8, the type publishAll assigns, are tracked; other
                    // inserted tasks still trigger a progress report.
                    if (task.type == 8) {
                        publishInfos.add(task)
                    }
                    notifyPublishProgress()
                }
            }
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Registers for the three change types the listener handles, then loads the already
        // unfinished tasks off the calling thread and reports them once.
        publishDao.addChangeListener(0, publishListener)
        publishDao.addChangeListener(2, publishListener)
        publishDao.addChangeListener(1, publishListener)
        EventBus.getDefault().register(this)
        ThreadManager.getInstance().execute {
            publishInfos.addAll(publishDao.queryUnfinishedAsc())
            notifyPublishProgress()
        }
    }

    /**
     * Undoes the three listener registrations made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        publishDao.removeChangeListener(0, publishListener)
        publishDao.removeChangeListener(2, publishListener)
        publishDao.removeChangeListener(1, publishListener)
        if (dataLoaded) {
            albumCache.clearAllTables()
        }
        EventBus.getDefault().unregister(this)
    }

    /**
     * Relays connectivity changes so the view can refresh its state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetworkChange(event: NetworkStatusEvent) {
        view?.onNetworkUpdate()
    }


    fun clearPublishInfos() {
        publishInfos.clear()
    }


    /**
     * Turns the parsed album templates into per-order rows: for each order whose album parseAlbums
     * loaded, it adds the order record, its user entity and one page row per template page stamped
     * with that order's id and user, overlays the order's saved page diff and pre-renders
     * still-empty name, class, school and date labels. Results go only into the passed-in lists;
     * nothing is written to the database here.
     */
    private fun applyAlbumResponse(orderRecords: LinkedList<OrderRecord>,
                                   albumRecords: LinkedList<PageRelationInfo>,
                                   elementRecords: LinkedList<ElementRelationInfo>,
                                   albumVersions: HashMap<String, Int>,
                                   pageMap: HashMap<String, MutableMap<String, MutableList<PageRelationInfo>>>,
                                   elementMap: HashMap<String, MutableMap<String, MutableMap<String, MutableList<ElementRelationInfo>>>>,
                                   entityInfos: LinkedList<EntityInfo>) {
        val nowCalendar = Calendar.getInstance()
        nowCalendar.timeInMillis = System.currentTimeMillis()
        val prevCalendar = Calendar.getInstance()
        prevCalendar.timeInMillis = 0
        // With current year Y,
        // prevTime is 1 September of Y-3 at 00:00 and nextTime is 1 July of Y at 00:00. Resetting
        // to millisecond 0 first keeps the seconds and milliseconds at zero, because set(year,
        // month, day, hour, minute) leaves them untouched.
        prevCalendar.set(nowCalendar.get(Calendar.YEAR) - 3, Calendar.SEPTEMBER, 1, 0, 0)
        val prevTime = prevCalendar.timeInMillis
        prevCalendar.set(nowCalendar.get(Calendar.YEAR), Calendar.JULY, 1, 0, 0)
        val nextTime = prevCalendar.timeInMillis
        val formatClassName = EmojiFilter.INSTANCE.removeEmoji(className)
        val formatSchoolName = EmojiFilter.INSTANCE.removeEmoji(schoolName)
        // The current account's nickname, recorded as last modifier on every page rendered below.
        var userName = DataCenter.getAccStg()?.account?.nickname ?: ""
        userName = EmojiFilter.INSTANCE.removeEmoji(userName)
        albumTasks.forEach {
            val albumId = it.albumId
            // Orders whose album parseAlbums did not record are skipped entirely.
            if (!albumVersions.keys.contains(albumId)) {
                return@forEach
            }
            val albumVersion = albumVersions[albumId] ?: 0
            val nikName = EmojiFilter.INSTANCE.removeEmoji(it.userName)
            // Despite its name, this holds the order id, which is written into every page and
            // element row of this order.
            val creatorTime = it.orderId
            val userId = it.userId
            val entity = EntityInfo(userId)
            // A user is only added when entityInfos.contains reports no match; its nickname is the
            // raw user name, not the emoji-stripped one used for labels.
            if (!entityInfos.contains(entity)) {
                entity.setNickname(it.userName)

                entityInfos.add(entity)
            }
            orderRecords.add(OrderRecord(it.orderId, it.userName, it.state))
            // pageMap holds one template set per album, walked again for every order of that
            // album.
            val list = pageMap[albumId]
            list?.forEach { sheetMap ->
                val sheetId = sheetMap.key
                AlbumViewHelper.INSTANCE.copySheetItems(sheetMap.value).forEach { pageReocrd ->
                    val pageId = pageReocrd.pageId
                    pageReocrd.orderId = creatorTime
                    pageReocrd.userId = userId
                    // The order's diff map is keyed by page id.
                    val pageRes = it.diff
                    var pageInfo = pageRes?.get(pageId)
                    // page data saved with a newer album version is ignored
                    if (pageInfo != null && pageInfo.version > albumVersion) {
                        pageInfo = null
                    }
                    if (pageInfo != null) {
                        pageReocrd.diff = pageInfo.content
                        pageReocrd.version = pageInfo.version
                        pageReocrd.lastModifiedUser = pageInfo.name
                        pageReocrd.lastModifiedTime = pageInfo.time
                    }
                    // Element templates for this sheet and page; if any level of the lookup is
                    // missing, null is handed to copyPageItems.
                    val elementRecord = AlbumViewHelper.INSTANCE.copyPageItems(elementMap[albumId]?.get(sheetId)?.get(pageId))
                    val resItems: MutableList<AlbumResourceItem> = mutableListOf()
                    var preparedGroup: LQImageGroup? = null
                    var widgetDiff: LQWidgetDiff? = null
                    try {
                        if (pageInfo != null) {
                            // Inflating the saved diff yields the widget group holding this
                            // order's edits; the finally block releases it even if inflation or
                            // the element loop throws.
                            widgetDiff = LQWidgetDiff.GenDiff(pageInfo.pid, albumVersion, pageId, pageInfo.content.toByteArray())
                            preparedGroup = widgetDiff?.inflate()
                        }
                        elementRecord.forEach { elementInfo ->
                            val elementId = elementInfo.childElementId
                            elementInfo.userId = userId
                            elementInfo.orderId = creatorTime
                            // An element present in the saved diff counts as edited; for elements
                            // that are not full type, the diff item is read as an LQTextItem and
                            // its text is kept in md5.
                            preparedGroup?.let {
                                (it.findItem(elementId))?.let {
                                    if (!elementInfo.isFullType) {
                                        elementInfo.md5 = (it as LQTextItem).text
                                    }
                                    elementInfo.edited = 1
                                }
                            }
                            // Only untouched elements with no value get a generated resource. The
                            // type picks the value: 101 the order's user name, 103 the class name,
                            // 104 the school name, 110 and 111 the prevTime and nextTime dates in
                            // the element's own format. The three name types are skipped when the
                            // value is empty after emoji removal; any other type adds nothing.
                            if (elementInfo.edited == 0 && TextUtils.isEmpty(elementInfo.md5)) {
                                when (elementInfo.type) {
                                    101 -> {
                                        if (!TextUtils.isEmpty(nikName)) {
                                            resItems.add(AlbumResourceItem(elementId, false, nikName, null, 0))
                                        }
                                    }
                                    103 -> {
                                        if (!TextUtils.isEmpty(formatClassName)) {
                                            resItems.add(AlbumResourceItem(elementId, false, formatClassName, null, 0))
                                        }
                                    }
                                    104 -> {
                                        if (!TextUtils.isEmpty(formatSchoolName)) {
                                            resItems.add(AlbumResourceItem(elementId, false, formatSchoolName, null, 0))
                                        }
                                    }
                                    110 -> {
                                        resItems.add(AlbumResourceItem(elementId, false, DateUtils2.formatTime(prevTime, elementInfo.format), null, 0))
                                    }
                                    111 -> {
                                        resItems.add(AlbumResourceItem(elementId, false, DateUtils2.formatTime(nextTime, elementInfo.format), null, 0))
                                    }
                                }
                            }
                        }
                    } finally {
                        widgetDiff?.release()
                    }
                    // Pages with generated labels are rendered through encodePage together with
                    // the page's current diff; a null result leaves the page and its elements
                    // unchanged.
                    if (resItems.isNotEmpty()) {
                        var md5 = AlbumRenderManager.encodePage(albumId, userId, sheetId, pageId, resItems, pageReocrd.diff)
                        if (md5 != null) {
                            // Each element with a matching resource takes the md5 that resource
                            // carries after encodePage and is marked edited.
                            elementRecord.forEach { info ->
                                for (item in resItems) {
                                    if (info.childElementId == item.childElementId) {
                                        info.md5 = item.md5
                                        info.edited = 1
                                        break
                                    }
                                }
                            }
                            // The returned value replaces the page diff, and the page is stamped
                            // with state 1, the current account name and the current time.
                            pageReocrd.diff = md5
                            pageReocrd.state = 1
                            pageReocrd.lastModifiedUser = userName
                            pageReocrd.lastModifiedTime = System.currentTimeMillis()
                        }
                    }
                    // Every page and its elements are recorded, whether or not anything was
                    // rendered.
                    elementRecords.addAll(elementRecord)
                    albumRecords.add(pageReocrd)
                }
            }
        }
    }

    /**
     * Fetches a class's orders in the background and starts the pack check. Before that, it makes
     * sure the class and school names are known, stores them for label filling and posts a title
     * built from them to the view.
     */
    fun loadClassOrder(classId: String, childId: String, preOrderId: String, type: Int) {
        ThreadManager.getInstance().executeWithCallback(Runnable {
            albumCache.init(classId, true)
            val builder = java.lang.StringBuilder()
            var entity = entityDao.findByUid(classId)
            val school = entityDao.findFirstRelated(classId)
            // If the class or its related school is unknown locally, or the school has no
            // nickname, both ids are refreshed and the class is looked up again; the school is
            // re-read below in either case.
            if (entity == null || school == null || TextUtils.isEmpty(school.nickname)) {
                val idList = mutableListOf(classId)
                val schoolId = DataCenter.getAccStg().relationDao.findEntityA(classId)
                if (!TextUtils.isEmpty(schoolId)) {
                    idList.add(schoolId)
                }
                EntityBiz.refreshEntityInfo(idList)
                entity = entityDao.findByUid(classId)
            }
            val nowSchoolEntity = entityDao.findFirstRelated(classId)
            setSchoolName(nowSchoolEntity?.nickname ?: "")
            setClassName(entity?.nickname ?: "")
            // The title is "school·class", or only the non-empty parts; for example, a school
            // "North" with an empty class gives "North·". Nothing is posted when both names are
            // empty.
            if (!TextUtils.isEmpty(getSchoolName())) {
                builder.append(getSchoolName())
                builder.append("·")
            }
            if (!TextUtils.isEmpty(getClassName())) {
                builder.append(getClassName())
            }
            if (!TextUtils.isEmpty(builder.toString())) {
                postIfViewAlive(Runnable {
                    view?.onClassNameReturn(builder.toString())
                })
            }
            var response: ListResponse<OrderItem>? = null
            try {
                // The blocking call runs on this worker thread; a thrown error is logged and
                // handled like a null response.
                response = apiService.queryOrders(AlbumApi.QueryOrderItem(classId, preOrderId, 2, type)).blockingFirst()
            } catch (e: Exception) {
                Logger.error(TAG, "query Order is Class fail", e)
            }

            if (response == null) {
                postIfViewAlive(Runnable {
                    view?.loadDataFail(false)
                })
                return@Runnable
            }
            // A response with null data still goes on to checkPackageDownloads with whatever
            // orders were already collected.
            if (response.getData() != null) {
                albumTasks.addAll(response.data)
            }
            checkPackageDownloads()
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: java.lang.Exception?) {
                Logger.error(TAG, "checkAlbumPack fail", e)
                postIfViewAlive(Runnable {
                    view?.loadDataFail(e!!.cause is IllegalStateException)
                })
            }
        })
    }

    /**
     * Leftover page rows mean an earlier session's work is still in the local tables. Instead of
     * overwriting them, the view is asked to choose and is given the newest saved server edit and
     * the local latest modifier. With an empty table, the server data is loaded directly.
     */
    private fun checkCrashDataAndLoad() {
        if (AlbumDatabaseManager.INSTANCE.pageRelationDao.hasRows()) {
            var lastCrashAlbumInfo: Pair<String, Long>? = null
            // Tracks the name and time of the newest page diff across all orders; it stays null
            // when no diff time is above zero.
            var time = 0L
            albumTasks.forEach {
                val pagesUpdateTimeMap = it.diff
                pagesUpdateTimeMap?.forEach {
                    if (it.value.time > time) {
                        time = it.value.time
                        lastCrashAlbumInfo = Pair(it.value.name, it.value.time)
                    }
                }
            }

            val localInfo = AlbumDatabaseManager.INSTANCE.pageRelationDao.latestModifier

            postIfViewAlive(Runnable {
                view?.showCrashDataChoose(lastCrashAlbumInfo, localInfo)
            })

        } else {
            loadAlbumData()
        }
    }

    /**
     * Rebuilds the local album tables: parse the templates, apply per-order data, then insert
     * albums, orders, sheet relations, pages, elements and user entities. Any failure propagates
     * to the caller's error callback after the tables have already been cleared.
     */
    private fun loadAlbumData() {
        val baseDao = albumCache
        // Clearing first discards rows from an earlier session; callers reach this only when no
        // page rows existed or through loadCloudData.
        baseDao.clearAllTables()
        val albumRecords = LinkedList<AlbumInfo>()
        val record = LinkedList<AlbumRelationRecord>()
        val albumVersions = HashMap<String, Int>()
        val sheetSortedId = HashMap<String, MutableMap<String, MutableList<PageRelationInfo>>>()
        val pageElements = HashMap<String, MutableMap<String, MutableMap<String, MutableList<ElementRelationInfo>>>>()
        val entityInfos = LinkedList<EntityInfo>()
        var startTime = System.currentTimeMillis()
        parseAlbums(albumRecords, record, albumVersions, sheetSortedId, pageElements)
        Logger.info(TAG, "parse album cost: " + (System.currentTimeMillis() - startTime))

        val orderRecords = LinkedList<OrderRecord>()
        val pageRecords = LinkedList<PageRelationInfo>()
        val elementRecords = LinkedList<ElementRelationInfo>()

        startTime = System.currentTimeMillis()
        applyAlbumResponse(orderRecords, pageRecords, elementRecords, albumVersions, sheetSortedId, pageElements, entityInfos)
        Logger.info(TAG, "apply response cost: " + (System.currentTimeMillis() - startTime))


        startTime = System.currentTimeMillis()
        albumRecords.forEach { baseDao.albumDao.insert(it) }
        orderRecords.forEach { baseDao.albumOrderDao.insert(it) }
        record.forEach { baseDao.albumRelationDao.insert(it) }
        baseDao.pageRelationDao.insertAll(pageRecords, -1)
        baseDao.elementRelationDao.insertAll(elementRecords, -1)
        DataCenter.getAccStg().entityDao.replaceEntities(entityInfos)
        Logger.info(TAG, "cost: " + (System.currentTimeMillis() - startTime))

        dataLoaded = true

        postIfViewAlive(Runnable {
            // The count reported is the number of orders, not pages.
            view.loadDataFinish(true, albumTasks.size)
        })

    }

    /**
     * Reads each distinct album's unpacked pack once and builds template records: album and sheet
     * relation rows, plus page lists keyed album then sheet, and element lists keyed album, sheet,
     * then page.
     */
    private fun parseAlbums(albumInfos: LinkedList<AlbumInfo>,
                            albumRecords: LinkedList<AlbumRelationRecord>,
                            albumVersions: HashMap<String, Int>,
                            pageMap: HashMap<String, MutableMap<String, MutableList<PageRelationInfo>>>,
                            pageElements: HashMap<String, MutableMap<String, MutableMap<String, MutableList<ElementRelationInfo>>>>) {
        albumTasks.forEach {
            val albumId = it.albumId
            // albumVersions doubles as the set of albums already parsed, so several orders of one
            // album parse it only once.
            if (albumVersions.keys.contains(albumId)) {
                return@forEach
            }
            // A pack unknown to AlbumPackManager throws IllegalStateException, and one that fails
            // to load from its unzip path throws IllegalArgumentException; either aborts the whole
            // load.
            val album = AlbumPackManager.getInstance().getAlbum(albumId)
                    ?: throw IllegalStateException("album Item is null: " + albumId)
            val localAlbum = AlbumLoader.loadAlbum(album.getUnZipPath())
                    ?: throw IllegalArgumentException("album is null: " + albumId)
            albumVersions[albumId] = localAlbum.version
            albumInfos.add(AlbumInfo(albumId, localAlbum.name, album.minSdk, localAlbum.mainScale))

            val sheets = localAlbum.sheets
            // Album-wide running page number, counted only over pages that are kept.
            var pageCount = 0
            val albumMap = mutableMapOf<String, MutableList<PageRelationInfo>>()
            val elementMap = mutableMapOf<String, MutableMap<String, MutableList<ElementRelationInfo>>>()
            sheets.forEachIndexed { sheetIndex, sheetId ->
                val pageList = mutableListOf<PageRelationInfo>()
                val pageElementMap = mutableMapOf<String, MutableList<ElementRelationInfo>>()
                val sheet = localAlbum.loadSheet(sheetId)
                sheet?.let {
                    albumRecords.add(AlbumRelationRecord(albumId, sheetId, it.name, TypeMappersKt.getRelationType(it), sheetIndex))
                    it.pages.forEachIndexed { pageIndex, page ->
                        val pageId = page.id
                        // The inflated layout supplies the sizes of the page and of each element;
                        // if it is null, those sizes stay unset.
                        val group = localAlbum.inflatePage(page.layout)
                        // pageIndex is the position in the sheet counting every page, while
                        // pageCount counts only kept pages across all sheets. Example: if a
                        // sheet's p0 has no elements and p1 has some, p1 gets pageIndex 1 and
                        // album index 0.
                        val pageInfo = PageRelationInfo(albumId, sheetId, pageId, pageIndex, pageCount,
                                page.name, page.theme, page.tag, TypeMappersKt.getPageType(page))
                        if (group != null) {
                            pageInfo.width = group.size.width
                            pageInfo.height = group.size.height
                        }
                        pageInfo.version = localAlbum.version
                        val itemList = mutableListOf<ElementRelationInfo>()
                        page.elements.forEach { albumElement ->
                            var elementIndex = 0
                            albumElement.images.forEach { image ->
                                val imageId = image.id
                                val elementInfo = ElementRelationInfo(albumId, sheetId, pageId,
                                        albumElement.id, imageId, elementIndex++, TypeMappersKt.getType(image))
                                if (group != null) {
                                    group.findItem(imageId)?.let {
                                        elementInfo.setWidth(it.size.width)
                                        elementInfo.setHeight(it.size.height)
                                    }
                                }
                                itemList.add(elementInfo)
                            }
                            elementIndex = 0
                            albumElement.labels.forEach { label ->
                                val type = TypeMappersKt.getType(label)
                                val labelInfo = ElementRelationInfo(albumId, sheetId, pageId,
                                        albumElement.id, label.id, elementIndex++, type)
                                // The date format stored here is what applyAlbumResponse uses to
                                // render the date labels.
                                labelInfo.format = label.dateFormat.toString()
                                if (group != null) {
                                    group.findItem(label.id)?.let {
                                        labelInfo.setWidth(it.size.width)
                                        labelInfo.setHeight(it.size.height)
                                        // The layout item for a label is read as an LQTextItem:
                                        // its text becomes the path and its placeholder the hint.
                                        labelInfo.setPath((it as LQTextItem).text)
                                        labelInfo.hint = (it as LQTextItem).placeHolder
                                    }
                                }
                                // Labels of type 105 without a placeholder fall back to the app's
                                // album label placeholder string.
                                if (type == 105 && TextUtils.isEmpty(labelInfo.hint)) {
                                    labelInfo.hint = AppUtils.getString(R.string.album_label_placeholder)
                                }
                                itemList.add(labelInfo)
                            }
                        }
                        // Pages with no images or labels are dropped from both maps.
                        if (itemList.isNotEmpty()) {
                            pageElementMap[pageId] = itemList
                            pageList.add(pageInfo)
                            pageCount++
                        }
                    }
                }
                // A sheet for which loadSheet returns null still gets empty map entries, but no
                // relation record.
                albumMap[sheetId] = pageList
                elementMap[sheetId] = pageElementMap
            }
            pageMap[albumId] = albumMap
            pageElements[albumId] = elementMap
        }
    }

    /**
     * Resolves the packs behind the collected orders, prunes stale cached albums, and works out
     * which album packs and fonts still need downloading. Only when nothing is pending does the
     * chain go on to checkCrashDataAndLoad; otherwise the view gets the pending lists and the
     * chain stops here.
     */
    private fun checkPackageDownloads() {
        val startTime = System.currentTimeMillis()
        val ids = HashSet<String>()
        albumTasks.forEach {
            ids.add(it.albumId)
        }
        val albumItems = AlbumPackManager.getInstance().getAlbums(ids)
        // A null result from either pack manager ends the load with a failure the view is told
        // about.
        if (albumItems == null) {
            Logger.error(TAG, "query album error")
            postIfViewAlive(Runnable {
                view?.loadDataFail(false)
            })
            return
        }

        val albumCaches = albumCache.albumDao.getAll()
        // Cached albums that the server result no longer lists, or whose stored version is above
        // 10, are collected and deleted from the cache in one call.
        if (!albumCaches.isEmpty()) {
            val deleteIds = HashSet<String>()
            albumCaches.forEach { albumRecord ->
                var isServerExist = false
                albumItems.forEach {
                    if (it.getId() == albumRecord.id) {
                        isServerExist = true
                        if (10 < albumRecord.version) {
                            deleteIds.add(albumRecord.id)
                        }
                    }
                }
                if (!isServerExist) {
                    deleteIds.add(albumRecord.id)
                }
            }
            if (!deleteIds.isEmpty()) {
                albumCache.deleteByAlbumIds(deleteIds)
            }
        }

        val albumDownloads = kotlin.collections.ArrayList<AlbumItem>()
        val fontIds = HashSet<String>()
        albumItems.forEach {
            if (!it.isSucceed()) {
                albumDownloads.add(it)
            }
            // Fonts are collected from every album, including albums that are already downloaded.
            fontIds.addAll(it.getFontSet())
        }
        val fonts = FontPackManager.getInstance().getFonts(fontIds)
        if (fonts == null) {
            Logger.error(TAG, "query font error")
            postIfViewAlive(Runnable {
                view?.loadDataFail(false)
            })
            return
        }
        val fontDownloads = kotlin.collections.ArrayList<FontItem>()
        fonts.forEach {
            if (!it.isSucceed()) {
                fontDownloads.add(it)
            }
        }
        Logger.info(TAG, "parseResponse cost: " + (System.currentTimeMillis() - startTime))
        if (albumDownloads.isEmpty() && fontDownloads.isEmpty()) {
            checkCrashDataAndLoad()
        } else {
            postIfViewAlive(Runnable {
                view?.showPackageLoadingView(albumDownloads, fontDownloads)
            })
        }
    }

    /**
     * Counts tasks with a non-zero state as in progress against the total set size, and raises
     * flags if any task has state 1 or state 3. Example: states 0, 1 and 2 give doing 2 of 3, with
     * the first flag set and the second not. The view also gets onNetworkUpdate.
     */
    private fun notifyPublishProgress() {
        var publishTotal = publishInfos.size
        var doing = 0
        var isSucceed = false
        var isSucceedDeleted = false
        publishInfos.forEach {
            if (it.state != 0) {
                ++doing
            }
            if (it.state == 1) {
                isSucceed = true
            }

            if (it.state == 3) {
                isSucceedDeleted = true
            }
        }
        val finalDoing = doing
        val finalIsSucceed = isSucceed
        val finalIsSucceedDeleted = isSucceedDeleted
        postIfViewAlive(Runnable {
            view?.onPublishProgressChanged(finalDoing, publishTotal, finalIsSucceedDeleted, finalIsSucceed)
            view?.onNetworkUpdate()
        })
    }


    /**
     * Reruns the crash check and load without fetching orders again, so it relies on albumTasks
     * from an earlier fetch; a failure reports loadDataFinish(false, 0).
     */
    fun refreshData() {
        ThreadManager.getInstance().executeWithCallback(Runnable {
            checkCrashDataAndLoad()
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: java.lang.Exception?) {
                Logger.error(TAG, "Error", e)
                postIfViewAlive(Runnable {
                    view?.loadDataFinish(false, 0)
                })
            }
        })
    }

    /**
     * Keeps the existing local rows instead of rebuilding, reports the total page rows and sets
     * dataLoaded so that onDestroy later clears them.
     */
    fun loadLocalData() {
        ThreadManager.getInstance().execute {
            val pages = albumCache.pageRelationDao.all.size
            dataLoaded = true
            postIfViewAlive(Runnable {
                view.loadDataFinish(true, pages)
            })
        }
    }

    /**
     * Only reads the countByState result and hands it to the view.
     */
    fun loadLocalPages() {
        ThreadManager.getInstance().execute {
            val pages = albumCache.pageRelationDao.countByState()
            postIfViewAlive(Runnable {
                view.getLocalPageFinish(pages)
            })
        }
    }

    /**
     * Rebuilds from the packs and server orders unconditionally, replacing any leftover local
     * rows.
     */
    fun loadCloudData() {
        ThreadManager.getInstance().executeWithCallback(Runnable {
            loadAlbumData()
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: java.lang.Exception?) {
                Logger.error(TAG, "loadCloudData Error", e)
                postIfViewAlive(Runnable {
                    view?.loadDataFinish(false, 0)
                })
            }
        })
    }

    /**
     * Turns every synced page into a publish task of type 8 aimed at the page's user, with its
     * element resources and a JSON extra describing the page. The tasks go to the
     * PublishUserCallback service, and those pages are then marked unsynced. The view gets the
     * caller's success flag when this completes, and false on any error.
     */
    fun publishAll(tag: String, success: Boolean) {
        ThreadManager.getInstance().executeWithCallback(Runnable {
            val publishAlbums = mutableListOf<PublishTask>()
            val checkedRecords = albumCache.pageRelationDao.findSyncedPages()
            checkedRecords.forEach { pageInfo ->
                val elements = albumCache.elementRelationDao.getEditProgressWithItems(pageInfo.orderId, pageInfo.userId, pageInfo.albumId, pageInfo.sheetId, pageInfo.pageId)
                val publishResources = mutableListOf<PublishResource>()
                elements.second.forEach {
                    val publishElement = PublishResource()
                    publishElement.setEffect(it.isImage)
                    publishElement.setChildElementId(it.childElementId)
                    publishElement.setMd5(it.md5)
                    publishElement.setPath(it.path)
                    publishResources.add(publishElement)
                }
                val publishTask = PublishTask()
                publishTask.setType(8)
                publishTask.setResources(publishResources)
                publishTask.setPubKind(10)
                publishTask.setDelayTime(0)
                publishTask.setTag(tag)
                publishTask.setTargetIds(listOf(pageInfo.userId))
                publishTask.setExtra(GsonUtils.getGson().toJson(PublishAlbumItem(pageInfo.name
                        ?: "", pageInfo.albumIndex,
                        pageInfo.orderId, pageInfo.sheetId, pageInfo.albumId, pageInfo.pageId, pageInfo.width,
                        pageInfo.height, pageInfo.diff, pageInfo.version, elements.first, null, null)))
                publishAlbums.add(publishTask)
            }
            // With no synced pages, nothing is published or marked, but the view is still told.
            if (!publishAlbums.isEmpty()) {
                val callback = ServiceManager.getInstance().getService(PublishUserCallback::class.java)
                callback.onUsersPublished(publishAlbums)
                // Pages are marked only after the callback returns; if it throws, they stay synced
                // and the error path runs.
                albumCache.pageRelationDao.markPagesUnsynced(checkedRecords)
            }
            postIfViewAlive(Runnable {
                view?.publishAllSuccess(success)
            })
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: java.lang.Exception?) {
                Logger.error(TAG, "publish error", e)
                postIfViewAlive(Runnable {
                    view?.publishAllSuccess(false)
                })
            }
        })
    }

    /**
     * Fetches one order's detail in the background, reports its creator and pay state to the view,
     * stores the response for onPayEvent and starts the pack check with its orders. Failures
     * follow the same paths as loadClassOrder.
     */
    fun loadOrderDetail(orderId: String) {
        ThreadManager.getInstance().executeWithCallback(Runnable {
            albumCache.init(orderId, true)
            var response: QueryOrderResponse? = null
            try {
                response = apiService.queryMyAlbumDetail(AlbumApi.QueryUniversityOrderDetailRequest(orderId, 2)).blockingFirst()
            } catch (e: Exception) {
                Logger.error(TAG, "query Order is Class fail", e)
            }
            if (response == null) {
                postIfViewAlive(Runnable {
                    view?.loadDataFail(false)
                })
                return@Runnable
            }
            postIfViewAlive(Runnable {
                view?.onUniversityDetailReturn(response!!.getCreator(), response!!.getPay())
            })
            setQueryOrder(response)

            albumTasks.addAll(response.getData())
            checkPackageDownloads()
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: java.lang.Exception?) {
                Logger.error(TAG, "checkAlbumPack fail", e)
                postIfViewAlive(Runnable {
                    view?.loadDataFail(e!!.cause is IllegalStateException)
                })
            }
        })
    }

    /**
     * Hands the countByState result to the view's onBack.
     */
    fun notifyBack() {
        ThreadManager.getInstance().execute {
            val pages = albumCache.pageRelationDao.countByState()
            postIfViewAlive(Runnable {
                view.onBack(pages)
            })
        }
    }

    /**
     * The event's order id selects the rows to delete in the background, and then the view is
     * notified; a null or empty id does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun exitAlbum(event: AlbumExitEvent) {
        ThreadManager.getInstance().execute {
            val orderId = event.getId() ?: ""
            if (!TextUtils.isEmpty(orderId)) {
                albumCache.deleteByOrderId(orderId)
                postIfViewAlive(Runnable {
                    view?.onAlbumExit()
                })
            }
        }
    }

    /**
     * Leaving the whole project goes straight back with a count of 0, without touching the tables.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun exitAlbumProject(event: AlbumExitProjectEvent) {
        view?.onBack(0)
    }

    /**
     * Writes the renamed users from the event map into the order table in the background; the view
     * is not notified.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAlbumModifyEvent(event: AlbumModifyEvent) {
        ThreadManager.getInstance().execute {
            val albumOrderDao = albumCache.albumOrderDao
            val albumMap = event.getMap()
            albumOrderDao.updateUserNames(albumMap)
        }
    }

    /**
     * A null queryOrder is skipped, but the view is still told about the payment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayEvent(event: AlbumPayEvent) {
        queryOrder?.setPay(true)
        view?.onAlbumPay()
    }
}
