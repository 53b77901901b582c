/*
 * Loads album orders for a class or a single order, checks that every album and font package they
 * need is present, then turns the album templates into database rows. The two entry points,
 * loadOrderData and checkAlbumPackOrder, fill the shared waitCommitItems list on a background
 * thread and then call checkAlbumsAndFonts. That method either asks the view to download missing
 * packages or goes straight to saveAlbumData. saveAlbumData runs parseAlbums to build template
 * page and element rows per album, then applyAlbumResponse to copy them per order, and inserts
 * everything. commitWaitItems submits selected orders to the server and updates their stored
 * state.
 */
package com.soldelix.bizalbum.ui.albumcommit

import android.annotation.SuppressLint
import android.text.TextUtils
import com.soldelix.bizalbum.model.AlbumItem
import com.soldelix.bizalbum.model.FontItem
import com.soldelix.bizalbum.model.QueryOrderResponse
import com.soldelix.bizalbum.model.WaitCommitDataItem
import com.soldelix.bizgroup.event.AlbumSubmitEvent
import com.soldelix.bizgroup.model.Downloadable
import com.soldelix.bizgroup.share.AlbumLoader
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.BaseResponse
import com.soldelix.tonot.common.network.ListResponse
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.storage.users.entity.EntityInfo
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff
import com.soldelix.tonot.uibase.BasePresenter
import com.winom.olog.Log
import app.resources.ids.ResourceIdsSecondary
import album.api.AlbumApi
import album.api.OrderItem
import album.storage.AlbumDatabaseManager
import album.storage.AlbumInfo
import album.storage.AlbumRelationRecord
import album.storage.ElementRelationInfo
import album.storage.OrderRecord
import album.storage.PageRelationInfo
import app.album.label.AlbumViewHelper
import app.album.label.TypeMappersKt
import app.album.pack.AlbumPackManager
import app.album.pack.FontPackManager
import app.util.AppUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

class AlbumCommitPresenter constructor(view: AlbumCommitCallback) : BasePresenter<AlbumCommitCallback>(view) {

    private val logTag = "AlbumCommitPresenter"

    /**
     * Created once and used by commitWaitItems; the two load methods build their own service
     * instances instead.
     */
    private val albumService = RetrofitClient
            .instance().createApiService(AlbumApi::class.java)

    /**
     * Orders fetched from the server; the load methods append to it, and the check, parse and
     * apply steps all read it. Several orders can share one albumId.
     */
    private val waitCommitItems: MutableList<OrderItem> = mutableListOf()
    private val albumManager = AlbumDatabaseManager.INSTANCE
    /**
     * Replaced only by checkAlbumPackOrder; until then it is the default-constructed response.
     */
    var orderResponse: QueryOrderResponse = QueryOrderResponse()

    /**
     * Fills the output lists in place: one OrderRecord per order, one EntityInfo per distinct
     * user, and for each page of the order's album one page row plus its element rows, stamped
     * with that order's orderId and userId. Template rows come from the maps built by parseAlbums,
     * and albumVersions decides which orders are handled.
     */
    private fun applyAlbumResponse(
        list: LinkedList<OrderRecord>,
        pageRecords: LinkedList<PageRelationInfo>,
        elementRecords: LinkedList<ElementRelationInfo>,
        albumVersions: HashMap<String, Int>,
        pageMap: HashMap<String, Map<String, List<PageRelationInfo>>>,
        elementMap: HashMap<String, Map<String, Map<String, List<ElementRelationInfo>>>>,
        entities: LinkedList<EntityInfo>
    ) {

        waitCommitItems.forEach { item ->
            val albumId = item.albumId
            // Orders whose album has no version recorded by parseAlbums get no rows at all.
            if (!albumVersions.keys.contains(albumId)) {
                return@forEach
            }
            val aVersion = albumVersions[albumId] ?: 0
            val orderId = item.orderId
            val userId = item.userId
            val pair = EntityInfo(userId)
            // Deduplication relies on EntityInfo equality, so the nickname comes from the first
            // order seen for that user.
            if (!entities.contains(pair)) {
                pair.nickname = item.userName
                entities.add(pair)
            }
            list.add(OrderRecord(orderId, item.userName, item.state))
            val pages = pageMap[albumId]
            pages?.forEach { (sheetId, pageList) ->
                val pList = AlbumViewHelper.INSTANCE.copySheetItems(pageList)
                pList.forEach { pageRelationInfo ->
                    val pageId = pageRelationInfo.pageId
                    pageRelationInfo.orderId = orderId
                    pageRelationInfo.userId = userId
                    var diffItem: OrderItem.DiffItem? = null
                    // Diffs are looked up by pageId, so a page without an entry keeps the template
                    // content and the album version.
                    diffItem = item.diff?.get(pageId)
                    if (diffItem != null) {
                        // diffs newer than the loaded album are ignored
                        if (diffItem.version > aVersion) {
                            diffItem = null
                        }
                        if (diffItem != null) {
                            pageRelationInfo.diff = diffItem.content
                            pageRelationInfo.version = diffItem.version
                            pageRelationInfo.lastModifiedUser = diffItem.name
                            pageRelationInfo.lastModifiedTime = diffItem.time
                        }}
                    // Any level of this lookup may be missing, in which case null is passed to
                    // copyPageItems.
                    val elementPageList = elementMap[albumId]?.get(sheetId)?.get(pageId)
                    val innerElements = AlbumViewHelper.INSTANCE.copyPageItems(elementPageList)
                    var group: LQImageGroup? = null
                    var diff: LQWidgetDiff? = null
                    try {
                        if (diffItem != null) {
                            val content = diffItem.content
                            // The diff is rebuilt from the stored content bytes against the album
                            // version, and its inflated group is used only to detect which child
                            // elements it touches.
                            diff = LQWidgetDiff.GenDiff(diffItem.pid, aVersion, pageId, content.toByteArray())
                            group = diff?.inflate()
                        }
                        innerElements.forEach {
                            val childElementId = it.childElementId
                            it.userId = userId
                            it.orderId = orderId
                            // group stays null when there is no usable diff, so findItem is
                            // skipped and no element is marked edited.
                            val layoutItem = group?.findItem(childElementId)
                            if (layoutItem != null) {
                                // For elements that are not full type, the text of the matching
                                // text item is stored in the md5 field. Every matched element gets
                                // edited = 1.
                                if (!it.isFullType) {
                                    val textItem = layoutItem as LQTextItem
                                    it.md5 = textItem.text
                                }
                                it.edited = 1
                            }
                        }
                    } finally {
                        // Runs even if inflate or the element loop throws, so the diff is released
                        // on every path.
                        diff?.release()
                    }

                    // Pages and their elements are added whether or not a diff was applied.
                    elementRecords.addAll(innerElements)
                    pageRecords.add(pageRelationInfo)
                }
            }
        }
    }

    /**
     * Runs on the calling thread; the callers invoke it from ThreadManager tasks. Tables are
     * cleared before parsing, so if parseAlbums throws, the error goes to the task's
     * ExceptionCallback and the tables stay empty. Rows are inserted in this order: albums,
     * orders, sheets, pages, elements, then users into account storage. The view hears success
     * only after every insert.
     */
    private fun saveAlbumData() {
        albumManager.clearAllTables()
        val albums = LinkedList<AlbumInfo>()
        val sheets = LinkedList<AlbumRelationRecord>()
        val albumVersions = hashMapOf<String, Int>()
        val pageMap = hashMapOf<String, Map<String, List<PageRelationInfo>>>()
        val elementMap = hashMapOf<String, Map<String, Map<String, List<ElementRelationInfo>>>>()
        val userEntity = LinkedList<EntityInfo>()
        var cost = System.currentTimeMillis()
        // Must run before applyAlbumResponse, which needs albumVersions, pageMap and elementMap
        // filled.
        parseAlbums(albums, sheets, albumVersions, pageMap, elementMap)
        Log.info(logTag, "parse album cost: ${System.currentTimeMillis() - cost}")
        val orderRecord = LinkedList<OrderRecord>()
        val pageRecords = LinkedList<PageRelationInfo>()
        val elementRecords = LinkedList<ElementRelationInfo>()
        cost = System.currentTimeMillis()
        applyAlbumResponse(orderRecord, pageRecords, elementRecords, albumVersions, pageMap, elementMap, userEntity)
        Log.info(logTag, "apply response cost: ${System.currentTimeMillis() - cost}")
        cost = System.currentTimeMillis()
        albums.forEach { albumManager.albumDao.insert(it) }
        orderRecord.forEach { albumManager.albumOrderDao.insert(it) }
        sheets.forEach { albumManager.albumRelationDao.insert(it) }
        pageRecords.forEach { albumManager.pageRelationDao.insert(it) }
        elementRecords.forEach { albumManager.elementRelationDao.insert(it) }
        val accountStorage = DataCenter.getAccStg()
        userEntity.forEach { accountStorage.entityDao.save(it) }
        Log.info(logTag, "cost: ${System.currentTimeMillis() - cost}")
        postIfViewAlive {
            view.loadDataFinish(true)
        }
    }

    /**
     * Loads each distinct album once, using albumVersions as the visited set. For every album it
     * records its version and an AlbumInfo. It also builds sheet records, page rows grouped by
     * sheet, and element rows grouped by sheet and page.
     */
    private fun parseAlbums(
        albums: LinkedList<AlbumInfo>,
        sheets: LinkedList<AlbumRelationRecord>,
        albumVersions: HashMap<String, Int>,
        pageMap: HashMap<String, Map<String, List<PageRelationInfo>>>,
        elementMap: HashMap<String, Map<String, Map<String, List<ElementRelationInfo>>>>
    ) {
        waitCommitItems.forEach { order ->
            val albumId = order.albumId
            if (albumVersions.keys.contains(albumId)) {
                return@forEach
            }
            // A missing package throws IllegalStateException and aborts the whole save;
            // checkAlbumsAndFonts normally prevents this by requiring every album to report
            // isSucceed.
            val albumItem = AlbumPackManager.getInstance().getAlbum(albumId) ?: throw IllegalStateException("album Item is null: $albumId")
            val album = AlbumLoader.loadAlbum(albumItem.unZipPath) ?: throw IllegalArgumentException("album is null: $albumId")
            albumVersions[albumId] = album.version
            albums.add(AlbumInfo(albumId, album.name, albumItem.minSdk, album.mainScale))
            var pageIndex = 0
            val sMap = HashMap<String, LinkedList<PageRelationInfo>>()
            val eMap = HashMap<String, Map<String, MutableList<ElementRelationInfo>>>()
            // index is the sheet's position in album.sheets. A sheet whose loadSheet returns null
            // still uses up an index and gets empty entries in sMap and eMap, but no
            // AlbumRelationRecord.
            album.sheets.forEachIndexed { index, sheetId ->
                val pageList = LinkedList<PageRelationInfo>()
                val map = HashMap<String, MutableList<ElementRelationInfo>>()
                album.loadSheet(sheetId)?.let { sheet ->
                    sheets.add(AlbumRelationRecord(albumId, sheetId, sheet.name, TypeMappersKt.getRelationType(sheet), index))
                    // i counts pages within the sheet, including pages later dropped. pageIndex
                    // counts only kept pages across the whole album. Example: sheet A has p0 with
                    // elements and p1 with none, and sheet B has q0 with elements; p0 gets
                    // pageIndex 0, q0 gets pageIndex 1 with i 0, and p1 is omitted.
                    sheet.pages.forEachIndexed { i, page ->
                        val pageId = page.id
                        // When the layout cannot be inflated, sizes, label text and placeholders
                        // stay at their defaults.
                        val layout = album.inflatePage(page.layout)
                        val pageRelationInfo = PageRelationInfo(albumId, sheetId, pageId, i, pageIndex, page.name, page.theme, page.tag,
                            TypeMappersKt.getPageType(page))
                        layout?.let {
                            pageRelationInfo.width = it.size.width
                            pageRelationInfo.height = it.size.height
                        }
                        // This version is what applyAlbumResponse later replaces with a diff
                        // version.
                        pageRelationInfo.version = album.version
                        val elementList = ArrayList<ElementRelationInfo>()
                        page.elements.forEach { element ->
                            element.images.asSequence().forEachIndexed { index2, image ->
                                val childId = image.id
                                val elementInfo = ElementRelationInfo(albumId, sheetId, pageId, element.id, childId, index2, TypeMappersKt.getType(image))
                                layout?.findItem(childId)?.let {
                                    elementInfo.width = it.size.width
                                    elementInfo.height = it.size.height
                                }
                                elementList.add(elementInfo)
                            }
                            element.labels.forEachIndexed { index2, label ->
                                val childId = label.id
                                val type = TypeMappersKt.getType(label)
                                val elementInfo = ElementRelationInfo(albumId, sheetId, pageId, element.id, childId, index2, type).apply {
                                    format = label.dateFormat.toString()
                                }
                                layout?.findItem(childId)?.let {
                                    elementInfo.width = it.size.width
                                    elementInfo.height = it.size.height
                                    // Label items found in the layout are cast to LQTextItem; the
                                    // text goes to path and the placeholder to hint.
                                    val item = it as LQTextItem
                                    elementInfo.path = item.text
                                    elementInfo.hint = item.placeHolder
                                }
                                // labels of type 105 without a placeholder get the default hint
                                if (type == 105 && TextUtils.isEmpty(elementInfo.hint)) {
                                    elementInfo.hint = AppUtils.getString(ResourceIdsSecondary.defaultTextHint)
                                }
                                elementList.add(elementInfo)
                            }
                        }
                        // Pages with no image or label elements get neither a page row nor element
                        // entries.
                        if (elementList.isNotEmpty()) {
                            map[pageId] = elementList
                            pageList.add(pageRelationInfo)
                            pageIndex++
                        }
                    }
                }
                sMap[sheetId] = pageList
                eMap[sheetId] = map
            }
            pageMap[albumId] = sMap
            elementMap[albumId] = eMap
        }
    }

    /**
     * Gathers the distinct album ids from the fetched orders and asks the pack manager for them. A
     * null result ends with loadDataFinish(false). It then deletes stored album records as
     * described below, collects albums and fonts that do not report isSucceed, and either saves or
     * shows the loading view.
     */
    private fun checkAlbumsAndFonts() {
        val cost = System.currentTimeMillis()
        val albumIds = mutableSetOf<String>()
        waitCommitItems.forEach {
            albumIds.add(it.albumId)
        }
        val albums = AlbumPackManager.getInstance().getAlbums(albumIds)
        if (albums == null) {
            Log.error(logTag, "query album error")
            postIfViewAlive {
                view?.loadDataFinish(false)
            }
            return
        }
        // Stored records are pruned before saving. A record is deleted if its id is absent from
        // the returned albums or its version is above 10. Example: version 11 is deleted and
        // version 10 is kept.
        val recordList = albumManager.albumDao.all
        if (recordList.isNotEmpty()) {
            val deleteIds = mutableSetOf<String>()
            recordList.forEach { record ->
                var newAlbum = false
                for (album in albums) {
                    if (album.id == record.id) {
                        if (10 < record.version) {
                            deleteIds.add(record.id)
                        }
                        newAlbum = true
                        break
                    }
                }
                if (!newAlbum) {
                    deleteIds.add(record.id)
                }
            }
            if (deleteIds.isNotEmpty()) {
                albumManager.deleteByAlbumIds(deleteIds)
            }
        }
        val unLoadAlbums = mutableListOf<AlbumItem>()
        val fontIds = mutableSetOf<String>()
        albums.forEach {
            if (!it.isSucceed) {
                unLoadAlbums.add(it)
            }
            // Fonts are collected from every album, including albums that are not yet loaded.
            fontIds.addAll(it.fontSet)
        }
        val fonts = FontPackManager.getInstance().getFonts(fontIds)
        if (fonts == null) {
            Log.error(logTag, "query font error")
            postIfViewAlive {
                view?.loadDataFinish(false)
            }
            return
        }
        val unLoadFonts = mutableListOf<FontItem>()
        fonts.forEach {
            if (!it.isSucceed) {
                unLoadFonts.add(it)
            }
        }
        Log.info(logTag, "parseResponse cost: ${System.currentTimeMillis() - cost}")
        // Saving happens only when every album and every font reports isSucceed; otherwise the
        // view receives both pending lists.
        if (unLoadAlbums.isEmpty() && unLoadFonts.isEmpty()) {
            saveAlbumData()
        } else {
            postIfViewAlive {
                view?.showPackageLoadingView(unLoadAlbums, unLoadFonts)
            }
        }
    }

    /**
     * Runs saveAlbumData off the main thread on whatever waitCommitItems already holds. Any
     * exception becomes loadDataFinish(false).
     */
    fun saveAlbumDataAsync() {
        ThreadManager.getInstance().executeWithCallback({
            saveAlbumData()
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Log.exception(logTag, "Error", e)
                postIfViewAlive {
                    view?.loadDataFinish(false)
                }
            }
        })
    }

    @SuppressLint("CheckResult")
    fun commitWaitItems(selectList: MutableList<WaitCommitDataItem>, classId: String) {
        Observable.fromCallable {
            if (selectList.isEmpty()) {
                return@fromCallable
            }
            val orderIds = mutableListOf<String>()
            val childId = mutableListOf<String>()
            selectList.forEach {
                orderIds.add(it.orderId)
                childId.add(it.childId)
            }
            var response: BaseResponse? = null
            try {
                // The blocking call is made inside fromCallable, which is subscribed on the io
                // scheduler. A thrown request error is logged and then treated like a failed
                // response.
                response = albumService.auditAlbums(AlbumApi.SubmitAlbumsItem(orderIds, classId, childId)).blockingFirst()
            } catch (e: Exception) {
                Log.exception("UpdateRecordPresenter", "fail", e)
            }
            if (response != null && response.errCode == 0) {
                for (orderId in orderIds) {
                    albumManager.albumOrderDao.updateState(orderId, 6)
                }
                postIfViewAlive {
                    view?.commitSuccess(true)
                }
            } else {
                postIfViewAlive {
                    view?.commitSuccess(false)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe()
    }

    /**
     * Initialises the database for the class, fetches its orders and hands them to
     * checkAlbumsAndFonts. A null response, which is what a failed request leaves, ends with
     * loadDataFinish(false). A response with null data adds nothing but still runs the package
     * check.
     */
    fun loadOrderData(classId: String, orderId: String, type: Int) {
        ThreadManager.getInstance().executeWithCallback({
            albumManager.init(classId, false)
            var response: ListResponse<OrderItem>? = null
            try {
                response = RetrofitClient.instance().createApiService(AlbumApi::class.java)
                        .queryOrders(AlbumApi.QueryOrderItem(classId, orderId, null, type)).blockingFirst()
            } catch (e: Exception) {
                Log.exception(logTag, "query Order is Class fail", e)
            }
            if (response == null) {
                postIfViewAlive {
                    view?.loadDataFinish(false)
                }
                return@executeWithCallback
            }
            response.data?.let {
                waitCommitItems.addAll(it)
            }
            checkAlbumsAndFonts()
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Log.exception(logTag, "loadData fail", e)
                postIfViewAlive {
                    // The second flag is true only when the reported exception's cause is an
                    // IllegalStateException.
                    view?.loadDataFinish(false, e.cause is IllegalStateException)
                }
            }
        })
    }

    /**
     * Same flow as loadOrderData, but for a single order. It also stores the response and reports
     * its creator and pay values before the package check starts.
     */
    fun checkAlbumPackOrder(orderId: String) {
        ThreadManager.getInstance().executeWithCallback({
            albumManager.init(orderId, true)
            val albumService = RetrofitClient.instance().createApiService(AlbumApi::class.java)
            val response = try {
                albumService.queryMyAlbumDetail(AlbumApi.QueryUniversityOrderDetailRequest(orderId, null)).blockingFirst()
            } catch (e: Exception) {
                Log.exception(logTag, "query Order is Class fail", e)
                null
            }
            if (response == null) {
                postIfViewAlive {
                    view?.loadDataFinish(false)
                }
                return@executeWithCallback
            }
            postIfViewAlive {
                view?.onUniversityDetailReturn(response.creator, response.pay)
            }
            orderResponse = response;
            // Unlike loadOrderData, data is added without a null guard.
            waitCommitItems.addAll(response.data)
            checkAlbumsAndFonts()
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Log.exception(logTag, "checkAlbumPack fail", e)
                postIfViewAlive {
                    view?.loadDataFinish(false, e.cause is IllegalStateException)
                }
            }
        })
    }

    /**
     * Called on the main thread whenever an AlbumSubmitEvent is posted, and forwarded to the view
     * as onH5Finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAlbumSubmitEvent(event: AlbumSubmitEvent) {
        view?.onH5Finish()
    }

    override fun onCreate() {
        super.onCreate()
        // Registration is what lets onAlbumSubmitEvent receive events; onDestroy unregisters it
        // again.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
