/*
 * Drives a grow-album home screen. It fetches a child's class, school and album orders, downloads
 * each order's album zip in turn, fetches missing backgrounds, layouts and fonts, then builds the
 * albums into the local album database and hands the sorted list to the view. The usual chain is
 * loadOrderData, then startZipDownloads repeated through onLoadSuccess, then loadDownloadPackages,
 * checkCrashData and loadCloudData. loadOrderData fills queryOrders, userNames and classNames for
 * the later steps, while each photo fill rebuilds userPhotos, userCoverPhotos and
 * collectiveCovers. It also fills photos and default text into elements, publishes edited pages
 * and relays database changes, posting view callbacks to the main thread.
 */
package com.soldelix.growalbum.ui.home

import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.soldelix.bizalbum.model.FontItem
import com.soldelix.bizgroup.model.Downloadable
import com.soldelix.bizgroup.model.PublishAlbumItem
import com.soldelix.bizgroup.model.PublishListAlbumItem
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.growalbum.model.AlbumDataItem
import com.soldelix.growalbum.model.AlbumZipItem
import com.soldelix.growalbum.model.FillPhotoItem
import com.soldelix.growalbum.model.QueryOrderItem
import com.soldelix.growalbum.model.QueryTemplatItem
import com.soldelix.growalbum.net.IGrowAlbumService
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.EntityService
import com.soldelix.tonot.common.network.ListResponse
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.storage.users.entity.EntityDao
import com.soldelix.tonot.common.storage.users.publish.PublishDao
import com.soldelix.tonot.common.storage.users.publish.PublishResource
import com.soldelix.tonot.common.storage.users.publish.PublishTask
import com.soldelix.tonot.common.utils.CollectionUtils
import com.soldelix.tonot.common.utils.BitmapUtil
import com.soldelix.tonot.common.utils.FileUtils
import com.soldelix.tonot.common.utils.GsonUtils
import com.soldelix.tonot.common.utils.MediaUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.uibase.BasePresenter
import com.soldelix.tonot.uibase.tools.PinyinUtils
import com.winom.olog.Logger2
import app.album.pack.FontPackManager
import album.image.AlbumResourceItem
import app.album.check.PublishUserCallback
import app.album.check.CheckAlbumService
import app.album.db.AlbumOrderDao
import album.storage.PageRelationDao
import album.storage.AlbumChildInfo
import album.storage.ElementRelationDao
import album.storage.ElementRelationInfo
import album.storage.PageRelationInfo
import app.resource2.DrawableRes
import app.album.render.AlbumBuilder
import app.album.render.AlbumOpenHelper
import app.album.render.AlbumZipManager
import app.album.render.ElementTypeHelper
import app.album.render.ElementVisibleManager
import app.album.render.WordScriptCache
import app.album.db.AlbumDatabaseManager
import album.batch.AlbumZipUtils
import album.batch.AlbumUtils
import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions
import app.util.AppProperties
import app.download.EntityBiz
import app.data.base.BaseDao
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.Comparator
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Semaphore

/**
 * The presenter is also the download listener for album zips: startZipDownloads attaches it to the
 * first zip not yet succeeded, and onLoadSuccess and onLoadFail continue or end that chain.
 */
class GrowAlbumHomePresenter(view: HomeView) : BasePresenter<HomeView>(view), Downloadable.OnTaskChangeListener {

    companion object {
        private const val TAG = "GrowAlbumHomePresenter"
    }

    /**
     * The grow-album API client is created on first use rather than at construction;
     * loadDownloadPackages and loadOrderData call it with blocking requests from worker threads.
     */
    private val serviceLazy = lazy(LazyThreadSafetyMode.NONE) { RetrofitClient.instance().createApiService(IGrowAlbumService::class.java) }
    private val service: IGrowAlbumService
        private get() = serviceLazy.value

    /**
     * The element, page and album listeners are built in init, attached by registerListeners only
     * once the album list has loaded, and detached in onDestroy.
     */
    private val elementListener: BaseDao.ChangeListener<Long, ElementRelationInfo>
    /**
     * Orders returned by queryOrders. loadOrderData appends to this list, and the zip, package,
     * crash-data and album-building steps all iterate it.
     */
    private val queryOrders: MutableList<QueryOrderItem> = ArrayList()
    private val entityDao: EntityDao = DataCenter.getAccStg().entityDao
    var pageCount = 0
    private val pageListener: BaseDao.ChangeListener<Long, PageRelationInfo>
    private val backgroundListener: BaseDao.ChangeListener<String, AlbumChildInfo>
    private val publishListener: BaseDao.ChangeListener<Long, PublishTask>

    @Volatile
    private var dataLoaded = false
    /**
     * PNG bytes of the album cover drawable, filled by loadUnSuccessCount; it stays null if the
     * bitmap could not be loaded.
     */
    var coverPng: ByteArray? = null
    /**
     * Must be set before albums are built: loadAlbumData and AlbumLoadTask build nothing when it
     * is null, and checkCrashData then reports a load failure.
     */
    var albumOpenHelper: AlbumOpenHelper? = null

    /**
     * Passed as the last argument of the queryOrders request in loadOrderData.
     */
    var queryType: Int = 4
    var childId: String = ""
    var ownerId: String = ""
    var className: String = ""
    var schoolName: String = ""
    /**
     * Overwritten for each returned order in loadOrderData, so it ends up holding the last order's
     * defaultAlbumId, or an empty string when that value is null.
     */
    var defaultAlbumId: String = ""
    var albumId: String = ""
    private val publishDao: PublishDao = DataCenter.getAccStg().publishDao
    /**
     * Publish tasks counted by notifyPublishProgress. They are changed from DAO callbacks and
     * workers; CopyOnWriteArraySet iterates over a snapshot, so the removal inside the
     * publishListener loop does not disturb that loop.
     */
    val publishInfos: CopyOnWriteArraySet<PublishTask> = CopyOnWriteArraySet<PublishTask>()
    /**
     * Class names from getClassInfo, sorted, then handed to AlbumOpenHelper.setExcludedIds before
     * albums are built.
     */
    private val classNames: ArrayList<String> = ArrayList()
    /**
     * Maps user id to user name, filled from order results; buildFillItems and updateStudentNames
     * read it.
     */
    private val userNames = HashMap<String, String>()
    /**
     * Per-user photo lists built by PhotoFillTask; one photo can appear under several users when
     * the album service returns several ids for its md5.
     */
    private val userPhotos = HashMap<String, ArrayList<PhotoInfo>>()
    /**
     * Keyed by user name, not id, so fillPhotosByUser can match it against the name held in an
     * element's md5.
     */
    private val userCoverPhotos = HashMap<String, PhotoInfo>()
    /**
     * The first collective photo of each user, without duplicates; pages with albumIndex 13 in
     * fillPhotoPages draw from it.
     */
    private val collectiveCovers = ArrayList<PhotoInfo>()

    init {
        elementListener = ProgressListener(this, view)
        pageListener = PageStateListener(this, view)
        backgroundListener = LocalOrderListener(this, view)
        // Keeps publishInfos and the progress summary current. onCreate registers it for change
        // kinds 0, 1 and 2. Kind 2 acts only when flag is 64, kind 1 removes the task, and any
        // other kind re-reads the task and adds it when its type is 8. The last two branches
        // always refresh the summary.
        publishListener = object : BaseDao.ChangeListener<Long, PublishTask> {
            override fun onChanged(type: Int, localId: Long?, flag: Int) {
                if (type == 2) {
                    // Only a state change of an existing task is of interest here
                    if (flag == 64) {
                        // The fresh state is copied onto the matching set entry instead of
                        // replacing the entry; only the first entry with that localId is touched,
                        // and a null localId throws at the !!.
                        val taskState = publishDao.queryStateAndTypeById(localId!!)
                        for (storageInfo in publishInfos) {
                            if (storageInfo.localId == localId) {
                                storageInfo.state = taskState.state
                                break
                            }
                        }
                        notifyPublishProgress()
                    }
                } else {
                    if (type == 1) {
                        for (storageInfo in publishInfos) {
                            if (localId != null && storageInfo.localId == localId) {
                                // The loop stops after the first removal, and a null localId
                                // removes nothing.
                                publishInfos.remove(storageInfo)
                                break
                            }
                        }
                    } else {
                        // localId is dereferenced with !!, so this branch needs a non-null id;
                        // tasks of any type other than 8 are ignored.
                        val info = publishDao.queryStateAndTypeById(localId!!)
                        if (info.type == 8) {
                            publishInfos.add(info)
                        }
                    }
                    notifyPublishProgress()
                }
            }
        }
    }

    /**
     * Rebuilds all albums from queryOrders into a cleared album database. For each order, a
     * DeleteAlbumTask removes the order's cached directory and then creates and starts its album,
     * with at most five running at once. When all have finished, the list is sorted, listeners are
     * registered and the view receives the list on the main thread. With no albumOpenHelper,
     * nothing is built and an empty list is still delivered.
     */
    private fun loadAlbumData() {
        val albumList = Collections.synchronizedList(ArrayList<AlbumBuilder>())
        AlbumDatabaseManager.INSTANCE.clearAll()
        val openHelper = albumOpenHelper
        if (openHelper != null) {
            openHelper.setExcludedIds(classNames)
            // Five permits cap concurrency. Each pass takes one before queuing a task, and each
            // task returns it in a finally block, so with twelve orders the sixth submission waits
            // until one of the first five finishes.
            val semaphore = Semaphore(5)
            val zipDir = AlbumUtils.getAlbumCacheDir()
            for (queryOrderItem in queryOrders) {
                semaphore.acquireUninterruptibly()
                ThreadManager.getInstance().execute(
                    DeleteAlbumTask(zipDir, queryOrderItem, openHelper, semaphore, this, albumList)
                )
            }
            // Taking all five permits back succeeds only after every queued task has released its
            // permit; this is the join point, after which albumList is complete.
            semaphore.acquireUninterruptibly(5)
        }
        // Records that the album database now holds built data, so onDestroy will clear it.
        dataLoaded = true
        // albumList is a synchronized list filled from several workers; it is sorted only after
        // the join, by AlbumBuilder's natural ordering.
        albumList.sort()
        // registerListeners runs on the main thread right before delivery, so database change
        // events reach the view only once it has the album list.
        ThreadManager.getInstance().runOnMainThread {
            registerListeners()
            getView()?.loadDataSuccess(albumList)
        }
    }

    /**
     * 获取下载的数据
     */
    private fun loadDownloadPackages() {
        // Collects what the downloaded albums still need. It checks the backgrounds of valid pages
        // for missing unpacked files and asks the server for those templates. It then queries the
        // layout list, lets AlbumZipUtils gather templates and font names, and resolves the fonts.
        // If any template or unfinished font remains, the view shows a package loading screen;
        // otherwise the flow moves on to checkCrashData. A failed or empty response ends the
        // method with loadDataFail(false).
        val start = System.currentTimeMillis()
        val scriptStore = DataCenter.getScriptStore()
        var queryLayoutIds: ArrayList<IGrowAlbumService.LayoutOrBgData>? = null
        for (queryOrderItem in queryOrders) {
            // Orders without a zip item are skipped silently.
            val albumZipItem = AlbumZipManager.getInstance().findZipItem(queryOrderItem.orderId)
            if (albumZipItem != null) {
                val lqAlbum = AlbumUtils.loadAlbum(albumZipItem.unZipPath)
                if (lqAlbum != null) {
                    // An album with sdkVersion above 10 stops the whole scan, including orders not
                    // yet checked. The view is asked for an update instead of being told of a
                    // failure.
                    if (lqAlbum.sdkVersion > 10) {
                        Logger2.error("GrowAlbumHomePresenter", "album.sdkVersion =" + lqAlbum.sdkVersion + "  > LQMediaEffect.Version =10 ")
                        ThreadManager.getInstance().runOnMainThread { getView()?.needUpdateSdkVersion() }
                        return
                    }
                    for (sheet in lqAlbum.sheets) {
                        for (page in sheet.pages) {
                            if (page != null && page.isValid) {
                                val background = page.background
                                if (background != null) {
                                    val bgId = background.getId()
                                    val bgVersion = background.getVersion()
                                    val backgroundInfo = scriptStore.findByIdAndVersion(bgId, bgVersion)
                                    // Only backgrounds whose unpacked path does not exist are
                                    // requested; the same id and version are added once per page
                                    // that uses them.
                                    if (!MediaUtils.fileExists(backgroundInfo.getUnPath())) {
                                        if (queryLayoutIds == null) {
                                            queryLayoutIds = ArrayList()
                                        }
                                        queryLayoutIds?.add(IGrowAlbumService.LayoutOrBgData(bgId, bgVersion))
                                    }
                                }
                            }
                        }
                    }
                    // A loaded album skips the next line; unZipPath is reset to an empty string
                    // only when loadAlbum returns null.
                    continue
                }
                albumZipItem.unZipPath = ""
            }
        }
        val templatItemList = ArrayList<QueryTemplatItem.LlOrBlItem>()
        val fonts = ArrayList<FontItem>()
        val context = AppProperties.getInstance().context
        // The template request is skipped when no background is missing, but layouts are still
        // queried below.
        if (queryLayoutIds != null && !queryLayoutIds.isEmpty()) {
            var data: QueryTemplatItem?
            try {
                data = service.queryTemplates(IGrowAlbumService.QueryTemplateData(null, queryLayoutIds, null)).blockingFirst()
            } catch (e: Exception) {
                Logger2.exception("GrowAlbumHomePresenter", "querytemplates fail", e)
                data = null
            }
            if (data == null) {
                ThreadManager.getInstance().runOnMainThread { getView()?.loadDataFail(false) }
                return
            }
            val prs = FileUtils.getFilesDirPath(context)
            val blockList = data.bl
            if (blockList != null) {
                for (block in blockList) {
                    // Each block is keyed by its pm value: its unpack directory is the files dir
                    // path followed by that value, and its zip file is the same path with ".zip"
                    // appended.
                    block.md5 = block.pm
                    val unZipPath = prs + block.md5
                    block.unZipPath = unZipPath
                    val zipFilePath = unZipPath + ".zip"
                    block.zipFile = File(zipFilePath)
                    block.from = 1
                    // Duplicates are dropped using the block type's equality, so a block listed
                    // twice is added once.
                    if (templatItemList.contains(block)) {
                        continue
                    }
                    templatItemList.add(block)
                }
            }
        }
        var response: ListResponse<QueryTemplatItem.LlOrBlItem>?
        try {
            response = service.queryLayouts(IGrowAlbumService.QueryLayoutRequest(0, null, null, null)).blockingFirst()
        } catch (e: Exception) {
            Logger2.exception("GrowAlbumHomePresenter", "querylayout fail", e)
            response = null
        }

        val list = response?.data
        // A failed layout call and an empty layout list are treated alike.
        if (list == null || list.isEmpty()) {
            Logger2.error("GrowAlbumHomePresenter", "response.data.isNullOrEmpty")
            ThreadManager.getInstance().runOnMainThread { getView()?.loadDataFail(false) }
            return
        }
        val needDownloadFonts = HashSet<String>()
        // The template list, the empty font-name set and the layout list go to
        // collectDownloadItems; afterwards the font-name set is what getFonts resolves.
        AlbumZipUtils.collectDownloadItems(templatItemList, needDownloadFonts, list)
        val itemList = FontPackManager.getInstance().getFonts(needDownloadFonts)
        if (itemList == null) {
            Logger2.error("GrowAlbumHomePresenter", "query font error")
            ThreadManager.getInstance().runOnMainThread { getView()?.loadDataFail(false) }
            return
        }
        // Only fonts not marked isSucceed are kept for the loading view.
        for (fontItem in itemList) {
            if (!fontItem.isSucceed) {
                fonts.add(fontItem)
            }
        }
        val end = System.currentTimeMillis()
        Logger2.info("GrowAlbumHomePresenter", "parseResponse cost: " + (end - start))
        // When nothing needs downloading, the chain continues on this worker with checkCrashData.
        // Otherwise the loading view takes over, and this method does not continue the chain
        // itself.
        if (!templatItemList.isEmpty() || !fonts.isEmpty()) {
            ThreadManager.getInstance().runOnMainThread { getView()?.showPackageLoadingView(templatItemList, fonts) }
        } else {
            checkCrashData()
        }
    }

    /**
     * Fills photo elements on pages that are filled per user. It first maps element ids to the md5
     * of elements passing isType100Or114, then gives each full-type element whose id is in that
     * map the photo that userCoverPhotos holds under that md5 value, which is used as a user-name
     * key. Nothing happens when the item has no user name or no cover matches.
     */
    private fun fillPhotosByUser(
        item: FillPhotoItem,
        albumResourceItems: ArrayList<AlbumResourceItem>,
        elementRelationList: List<ElementRelationInfo>,
        updateItems: ArrayList<ElementRelationInfo>
    ) {
        if (!TextUtils.isEmpty(item.userName)) {
            // element id -> name text of the plain element on the same element
            val childIds = HashMap<String, String?>()

            for (elementRelationInfo in elementRelationList) {
                val md5 = elementRelationInfo.md5
                if (elementRelationInfo.isType100Or114() && !TextUtils.isEmpty(md5)) {
                    childIds[elementRelationInfo.elementId] = md5
                }
            }

            for (elementRelationInfo in elementRelationList) {
                val coverName = childIds[elementRelationInfo.elementId]
                // One cover can go into several full-type elements when they share an element id
                // with a named element.
                if (elementRelationInfo.isFullType() && !TextUtils.isEmpty(coverName)) {
                    val photoInfo = userCoverPhotos[coverName]
                    if (photoInfo != null) {
                        fillElementPhoto(useType = albumResourceItems, elementRelationInfo = elementRelationInfo, photoInfo = photoInfo, updateItems = updateItems)
                    }
                }
            }
        }
    }

    /**
     * Runs loadAlbumData on a worker; any exception ends with loadDataFinish(false, 0) on the main
     * thread instead of loadDataSuccess.
     */
    fun loadCloudData() {
        ThreadManager.getInstance().execute({ loadAlbumData() }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Logger2.exception("GrowAlbumHomePresenter", "loadCloudData Error", e)
                ThreadManager.getInstance().runOnMainThread { getView()?.loadDataFinish(false, 0) }
            }
        })
    }

    /**
     * Hands out photos in order: each full-type element, in element order, takes the next unused
     * photo until the photos run out, and the walk stops once updateItems holds max entries. For
     * example, with max 2, elements [text, full, full, full] and three photos, the second and
     * third elements get photos 0 and 1, and the loop ends there. The max check counts all of
     * updateItems.
     */
    private fun fillFromPhotoList(
        elementRelationList: List<ElementRelationInfo>,
        albumResourceItems: ArrayList<AlbumResourceItem>,
        updateItems: ArrayList<ElementRelationInfo>,
        photoList: List<PhotoInfo>,
        max: Int
    ) {
        var photoIndex = 0
        for (elementRelationInfo in elementRelationList) {
            if (elementRelationInfo.isFullType() && photoIndex < photoList.size) {
                val photoInfo = photoList[photoIndex++]
                fillElementPhoto(useType = albumResourceItems, elementRelationInfo = elementRelationInfo, photoInfo = photoInfo, updateItems = updateItems)
            }
            if (updateItems.size >= max) {
                break
            }
        }
    }

    /**
     * Records one photo twice: as an AlbumResourceItem for rendering, and as changed fields on the
     * element itself, marked edited = 1. applyElementDiff later receives both lists. The element
     * object passed in is modified directly.
     */
    private fun fillElementPhoto(useType: ArrayList<AlbumResourceItem>, elementRelationInfo: ElementRelationInfo, photoInfo: PhotoInfo, updateItems: ArrayList<ElementRelationInfo>) {
        val albumResourceItem = AlbumResourceItem(elementRelationInfo.childElementId, elementRelationInfo.isFullType, photoInfo.getMd5(), photoInfo.getPath(), photoInfo.getState())
        useType.add(albumResourceItem)
        elementRelationInfo.md5 = photoInfo.getMd5()
        elementRelationInfo.path = photoInfo.getPath()
        elementRelationInfo.localWidth = photoInfo.getWidth()
        elementRelationInfo.localHeight = photoInfo.getHeight()
        elementRelationInfo.edited = 1
        updateItems.add(elementRelationInfo)
    }

    /**
     * Listens for change kind 2 on the element, page and album tables; unregisterListeners removes
     * exactly these three pairs.
     */
    private fun registerListeners() {
        val db = AlbumDatabaseManager.INSTANCE
        db.elementDao.addChangeListener(2, elementListener)
        db.pageDao.addChangeListener(2, pageListener)
        db.albumDao.addChangeListener(2, backgroundListener)
    }

    /**
     * Picks elements for default text. With isLL, only elements of type 105 qualify; otherwise an
     * element qualifies when it is not yet edited and isFirstGroupType is true.
     */
    private fun shouldFillDefault(elementInfo: ElementRelationInfo, isLL: Boolean): Boolean {
        if (isLL) {
            if (elementInfo.type != 105) {
                return false
            }
        } else if (elementInfo.isEdited || !elementInfo.isFirstGroupType) {
            return false
        }
        return true
    }

    /**
     * Turns each page returned by findAllNonEmptyDiffPages into publish content, one task per
     * order. Pages are grouped by orderId, and each order gets its album data from
     * createAlbumData. Orders with modified albums get new ids from AlbumZipUtils.queryAlbumIds.
     * Edited photo elements become PublishResources, other edited elements contribute word
     * scripts, and each page gets a fill percent. A missing album, missing new ids or any
     * exception ends with publishAllSuccess(false).
     */
    fun publishAlbums(ownerId: String, takePicture: Boolean) {
        ThreadManager.getInstance().execute({
            val publishTasks = ArrayList<PublishTask>()
            val pages = AlbumDatabaseManager.pageDao.findAllNonEmptyDiffPages()
            val pageMap = HashMap<String, ArrayList<PageRelationInfo>>()
            for (pageRelationInfo in pages) {
                if (pageMap.containsKey(pageRelationInfo.orderId)) {
                    pageMap[pageRelationInfo.orderId]!!.add(pageRelationInfo)
                } else {
                    val pageRelationInfos = ArrayList<PageRelationInfo>()
                    pageRelationInfos.add(pageRelationInfo)
                    pageMap[pageRelationInfo.orderId] = pageRelationInfos
                }
            }
            val albumIdMap = HashMap<String, String>()
            val albumDataMap = HashMap<String, AlbumDataItem>()
            for (pageRelationInfos in pageMap.values) {
                if (!pageRelationInfos.isNullOrEmpty()) {
                    val firstPage = pageRelationInfos[0]
                    val zipInfo = AlbumZipUtils.createAlbumData(firstPage.orderId, firstPage.albumId)
                    // An order is usable only with non-null data and a non-empty md5; a single
                    // unusable order aborts the whole publish before any task is built.
                    if (zipInfo.data != null && !zipInfo.md5.isNullOrEmpty()) {
                        if (zipInfo.isHasModifyAlbum) {
                            // An empty string reserves a slot for a new album id, which the loop
                            // below fills in.
                            albumIdMap[firstPage.orderId] = ""
                        }
                        albumDataMap[firstPage.orderId] = zipInfo
                        continue
                    }
                    Logger2.error("GrowAlbumHomePresenter", "album is null")
                    ThreadManager.getInstance().runOnMainThread { getView()?.publishAllSuccess(false) }
                    return@execute
                }
            }
            if (albumIdMap.values.isNotEmpty()) {
                // modified albums are published under newly requested album ids
                val albumIds = AlbumZipUtils.queryAlbumIds(albumIdMap.values.size)
                if (albumIds == null || albumIds.isEmpty()) {
                    ThreadManager.getInstance().runOnMainThread { getView()?.publishAllSuccess(false) }
                    Logger2.error("SingleWorkPresenter", "albumIds is null")
                    return@execute
                }
                // New ids are assigned in the map's iteration order. If fewer ids come back than
                // were requested, the remaining orders keep the empty string, which then becomes
                // their publish album id.
                var index = 0
                for (orderId in albumIdMap.keys) {
                    if (index < albumIds.size) {
                        albumIdMap[orderId] = albumIds[index]
                        ++index
                    }
                }
            }
            val wordScripts = ArrayList<String>()
            for (pageRelationInfos in pageMap.values) {
                if (pageRelationInfos.isNullOrEmpty()) {
                    continue
                }
                val publishAlbumItems = ArrayList<PublishAlbumItem>()
                var userId = ""
                var albumId = ""
                var orderId = ""
                for (pageRelationInfo in pageRelationInfos) {
                    // Pages with state 0 are left out. userId, albumId and orderId end up holding
                    // the values of the last page that was included.
                    if (pageRelationInfo.state != 0) {
                        val elementRelationInfos = AlbumDatabaseManager.elementDao.findOrderedByPage(pageRelationInfo.orderId, pageRelationInfo.userId, pageRelationInfo.albumId, pageRelationInfo.sheetId, pageRelationInfo.pageId)
                        var percent = 0.0f
                        val useType = ArrayList<PublishResource>()
                        for (elementRelationInfo in elementRelationInfos) {
                            if (elementRelationInfo.edited != 0) {
                                // The count rises before the empty-photo check below, so a
                                // full-type element with neither path nor md5 still counts toward
                                // the percent but yields no resource.
                                percent += 1.0f
                                if (!elementRelationInfo.isFullType) {
                                    val script = WordScriptCache.instance.get(elementRelationInfo.orderId, elementRelationInfo.pageId, elementRelationInfo.childElementId)
                                    if (!script.isNullOrEmpty() && !wordScripts.contains(script)) {
                                        wordScripts.add(script)
                                    }
                                } else {
                                    if (elementRelationInfo.isFullType && elementRelationInfo.path.isNullOrEmpty() && elementRelationInfo.md5.isNullOrEmpty()) {
                                        continue
                                    }
                                    val resource = PublishResource()
                                    resource.setEffect(true)
                                    resource.childElementId = elementRelationInfo.childElementId
                                    resource.md5 = elementRelationInfo.md5
                                    resource.path = elementRelationInfo.path
                                    useType.add(resource)
                                }
                            }
                        }
                        userId = pageRelationInfo.userId
                        albumId = pageRelationInfo.albumId
                        orderId = pageRelationInfo.orderId
                        if (!elementRelationInfos.isNullOrEmpty()) {
                            // percent becomes a share from 0 to 100; for example, 3 edited
                            // elements out of 4 gives 3 / 4 * 100 = 75.0. An empty element list
                            // leaves it at 0.
                            percent = percent / elementRelationInfos.size * 100
                        }
                        publishAlbumItems.add(
                            PublishAlbumItem(
                                pageRelationInfo.name ?: "", pageRelationInfo.albumIndex, pageRelationInfo.orderId,
                                pageRelationInfo.sheetId, pageRelationInfo.albumId, pageRelationInfo.pageId,
                                pageRelationInfo.width, pageRelationInfo.height, pageRelationInfo.diff,
                                pageRelationInfo.version, percent, useType, pageRelationInfo.userId
                            )
                        )
                    }
                }
                if (publishAlbumItems.isEmpty()) {
                    Logger2.error("GrowAlbumHomePresenter", "publishAlbumList is null")
                } else {
                    val publishTask = PublishTask()
                    publishTask.setType(10)
                    publishTask.setSourceType(12)
                    publishTask.setFlag(0)
                    publishTask.setOwnerId(ownerId)
                    publishTask.setSmartId("smart_id_grow_album")
                    publishTask.setChildIds(listOf(userId))
                    // The publish album id is the newly assigned id when the map has one,
                    // otherwise the page's own albumId. An order without album data is skipped at
                    // this point, after its items were already built.
                    val publishAlbumId = if (albumIdMap[orderId] != null) albumIdMap[orderId]!! else albumId
                    val albumDataItem = albumDataMap[orderId] ?: continue
                    val gson = GsonUtils.getGson()
                    val publishListAlbumItem = PublishListAlbumItem(publishAlbumItems, albumDataItem.data, albumId, publishAlbumId, orderId, albumDataItem.md5, AlbumUtils.getImageQuality(orderId))
                    publishTask.setContent(gson.toJson(publishListAlbumItem))
                    publishTasks.add(publishTask)
                    val db = AlbumDatabaseManager.INSTANCE
                    // The order's local page, element and album rows are moved from the old
                    // albumId to the publish album id, so they carry the id the task was published
                    // under.
                    db.pageDao.reassignAlbum(publishAlbumId, albumId, orderId)
                    db.elementDao.replaceAlbumId(publishAlbumId, albumId, orderId)
                    db.albumDao.reassignAlbum(publishAlbumId, albumId, orderId)
                }
            }
            // The tasks and the page update go out together, and only when at least one task
            // exists; the word-record cleanup and the success callback run either way.
            if (publishTasks.isNotEmpty()) {
                ServiceManager.getInstance().getService(PublishUserCallback::class.java).onUsersPublished(publishTasks)
                AlbumDatabaseManager.pageDao.updateThemePages(pages)
            }
            WordScriptCache.instance.deleteWordRecords(wordScripts)
            ThreadManager.getInstance().runOnMainThread { getView()?.publishAllSuccess(takePicture) }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Logger2.exception("GrowAlbumHomePresenter", "publish error", e)
                ThreadManager.getInstance().runOnMainThread { getView()?.publishAllSuccess(false) }
            }
        })
    }

    /**
     * Writes the current user names into elements of type 101. An element changes only when a name
     * is known for its user and differs from the name already in md5. The name goes into both md5
     * and path and is applied through ElementVisibleManager with the element's page; elements
     * whose page cannot be found are skipped. The log below is written both for unknown names and
     * for names that already match.
     */
    fun updateStudentNames() {
        ThreadManager.getInstance().execute({
            val pageDao = AlbumDatabaseManager.pageDao
            val editElement = AlbumDatabaseManager.elementDao

            for (elementRelationInfo in editElement.findByType(101)) {
                val userName = userNames[elementRelationInfo.userId]
                if (!userName.isNullOrEmpty() && userName != elementRelationInfo.md5) {
                    val pageRelationInfo = pageDao.findByKeys(elementRelationInfo.orderId, elementRelationInfo.userId, elementRelationInfo.albumId, elementRelationInfo.sheetId, elementRelationInfo.pageId)
                    if (pageRelationInfo == null) {
                        Logger2.error("GrowAlbumHomePresenter", "pageInfo == null")
                        continue
                    }
                    val updateItems = ArrayList<ElementRelationInfo>()
                    val albumResourceItems = ArrayList<AlbumResourceItem>()
                    elementRelationInfo.md5 = userName
                    elementRelationInfo.path = userName
                    ElementVisibleManager.instance.addAlbumResource(albumResourceItems, elementRelationInfo, updateItems)
                    ElementVisibleManager.instance.applyElementDiff(updateItems, pageRelationInfo, albumResourceItems)
                    continue
                }
                Logger2.error("GrowAlbumHomePresenter", "userName.isNullOrEmpty() " + userName + "  " + elementRelationInfo.md5)
            }

            ThreadManager.getInstance().runOnMainThread { getView()?.updateStudentNameSuccess(true) }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Logger2.error("GrowAlbumHomePresenter", "updateStudentName error $e")
                ThreadManager.getInstance().runOnMainThread { getView()?.updateStudentNameSuccess(false) }
            }
        })
    }

    /**
     * Runs checkCrashData on a worker; an exception reports loadDataFinish(false, 0).
     */
    fun checkCrashDataAsync() {
        ThreadManager.getInstance().execute({ checkCrashData() }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Logger2.exception("GrowAlbumHomePresenter", "Error", e)
                ThreadManager.getInstance().runOnMainThread { getView()?.loadDataFinish(false, 0) }
            }
        })
    }

    fun startDownloadTask() {
        ThreadManager.getInstance().execute(AlbumLoadTask(this))
    }

    fun loadLocalPageCount() {
        ThreadManager.getInstance().execute {
            // The count comes from countByState and is posted unchanged to the view.
            val pageCount = AlbumDatabaseManager.pageDao.countByState()
            ThreadManager.getInstance().runOnMainThread { getView()?.getLocalPageFinish(pageCount) }
        }
    }

    fun clearPublishInfos() {
        publishInfos.clear()
    }

    /**
     * Deletes the session store's pending word records, if there are any, and always calls
     * onFinish afterwards.
     */
    fun clearWordRecords() {
        ThreadManager.getInstance().execute {
            val wordRecordDao = DataCenter.getSessionStore()
            val rowIds = wordRecordDao.findPendingRowIds()
            if (!CollectionUtils.isEmpty(rowIds)) {
                wordRecordDao.deleteByRowIds(rowIds)
            }
            ThreadManager.getInstance().runOnMainThread { getView()?.onFinish() }
        }
    }

    /**
     * Fills default text on every page of the album database, at most five pages at a time.
     * shouldFillDefault picks the elements, and ElementVisibleManager applies them page by page.
     * The final five-permit acquire waits for all page tasks before fillPhotoSuccess(true) is
     * posted.
     */
    fun fillAllDefaultText(isLL: Boolean) {
        ThreadManager.getInstance().execute({
            val pageDao = AlbumDatabaseManager.pageDao
            val elementDao = AlbumDatabaseManager.elementDao
            val pages = pageDao.all
            val semaphore = Semaphore(5)

            for (page in pages) {
                semaphore.acquireUninterruptibly()
                ThreadManager.getInstance().execute {
                    val elementInfos = ArrayList(elementDao.findOrderedByPage(page.orderId, page.userId, page.albumId, page.sheetId, page.pageId))
                    // A page without elements skips applyElementDiff but still releases its
                    // permit.
                    if (elementInfos.isNotEmpty()) {
                        val updateItems = ArrayList<ElementRelationInfo>()
                        val albumResourceItems = ArrayList<AlbumResourceItem>()
                        for (elementRelationInfo in elementInfos) {
                            if (!shouldFillDefault(elementRelationInfo, isLL)) {
                                continue
                            }
                            ElementVisibleManager.instance.addAlbumResource(albumResourceItems, elementRelationInfo, updateItems)
                        }
                        ElementVisibleManager.instance.applyElementDiff(updateItems, page, albumResourceItems)
                    }
                    semaphore.release()
                }
            }

            semaphore.acquireUninterruptibly(5)
            ThreadManager.getInstance().runOnMainThread { getView()?.fillPhotoSuccess(true) }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Logger2.error("GrowAlbumHomePresenter", "fillAllDefaultText error $e")
                ThreadManager.getInstance().runOnMainThread { getView()?.fillPhotoSuccess(false) }
            }
        })
    }

    /**
     * firstId and requestType reach PhotoFillTask as first and second; that class decides what
     * each one controls.
     */
    fun fillPhotos(requestType: Int, firstId: Int, allPhotos: ArrayList<PhotoInfo>) {
        ThreadManager.getInstance().execute(PhotoFillTask(this, allPhotos, firstId, requestType), object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Logger2.error("GrowAlbumHomePresenter", "fillPhoto error $e")
                ThreadManager.getInstance().runOnMainThread { getView()?.fillPhotoSuccess(false) }
            }
        })
    }

    /**
     * The flag goes to BackInviteTask, where true leads to onBack and false to onInvite, each with
     * the page count.
     */
    fun refreshPhotoFill(isLL: Boolean) {
        ThreadManager.getInstance().execute(BackInviteTask(this, isLL))
    }

    /**
     * Fills one user's photos into that user's pages. A page is handled only when its albumIndex
     * is among the ids ElementTypeHelper returns for requestType; the albumIndex then selects the
     * photo list and how many elements to fill. Pages whose list is empty, or that have no
     * elements, skip applyElementDiff. Other pages, including unmatched albumIndex values, still
     * call it, even with nothing to update.
     */
    private fun fillPhotoPages(
        item: FillPhotoItem,
        pageRelationList: List<PageRelationInfo>,
        requestType: Int,
        elementDao: ElementRelationDao
    ) {
        val albumIds = ElementTypeHelper.instance.getIdsForType(requestType)
        for (page in pageRelationList) {
            if (!albumIds.contains(page.albumIndex)) {
                continue
            }

            val elementRelationList = elementDao.findOrderedByPage(page.orderId, page.userId, page.albumId, page.sheetId, page.pageId)
            if (elementRelationList.isNullOrEmpty()) {
                Logger2.error("GrowAlbumHomePresenter", "elementRelationList.isNullOrEmpty pageId " + page.pageId)
                continue
            }
            val albumResourceItems = ArrayList<AlbumResourceItem>()
            val updateItems = ArrayList<ElementRelationInfo>()
            when (page.albumIndex) {
                // These single-photo layouts take one photo; 9 and 11 below take up to two
                // vertical photos, and 13 takes up to three collective covers.
                0, 8 -> {
                    if (item.horizontalSingleList.isNullOrEmpty()) {
                        continue
                    }
                    fillFromPhotoList(elementRelationList, albumResourceItems, updateItems, item.horizontalSingleList, 1)
                }
                3 -> {
                    if (item.verticalSingleList.isNullOrEmpty()) {
                        continue
                    }
                    fillFromPhotoList(elementRelationList, albumResourceItems, updateItems, item.verticalSingleList, 1)
                }
                5, 12 -> {
                    if (item.collectiveList.isNullOrEmpty()) {
                        continue
                    }
                    fillFromPhotoList(elementRelationList, albumResourceItems, updateItems, item.collectiveList, 1)
                }
                16, 17 -> {
                    fillPhotosByUser(item, albumResourceItems, elementRelationList, updateItems)
                }
                9, 11 -> {
                    if (item.verticalSingleList.isNullOrEmpty()) {
                        continue
                    }
                    fillFromPhotoList(elementRelationList, albumResourceItems, updateItems, item.verticalSingleList, 2)
                }
                10 -> {
                    if (item.horizontalSingleList.isNullOrEmpty()) {
                        continue
                    }
                    // Under requestType 102, partialIndex counts full-type elements. The first is
                    // left alone, the second gets the first horizontal photo, and the loop stops
                    // because updateItems then holds one entry. A page with a single full-type
                    // element gets nothing.
                    if (requestType == 102) {
                        // the horizontal photo goes into the second photo element of the page
                        var partialIndex = 0
                        for (elementRelationInfo in elementRelationList) {
                            if (elementRelationInfo.isFullType()) {
                                if (partialIndex == 1) {
                                    fillElementPhoto(albumResourceItems, elementRelationInfo, item.horizontalSingleList[0], updateItems)
                                }
                                partialIndex++
                            }
                            if (updateItems.size >= 1) {
                                break
                            }
                        }
                    } else {
                        fillFromPhotoList(elementRelationList, albumResourceItems, updateItems, item.horizontalSingleList, 1)
                    }
                }
                13 -> {
                    // Takes up to three collective covers that are not this user's first
                    // collective photo. For example, with covers [A, B, C, D] and a first
                    // collective photo B, the page receives A, C and D.
                    var firstCollective: PhotoInfo? = null
                    if (!item.collectiveList.isNullOrEmpty()) {
                        firstCollective = item.collectiveList[0]
                    }

                    val photos = ArrayList<PhotoInfo>()
                    for (photoInfo in collectiveCovers) {
                        if (photoInfo != firstCollective) {
                            photos.add(photoInfo)
                        }
                        if (photos.size >= 3) {
                            break
                        }
                    }
                    if (photos.isEmpty()) {
                        continue
                    }
                    // max equals the number of chosen photos, so all of them can be placed.
                    fillFromPhotoList(elementRelationList, albumResourceItems, updateItems, photos, photos.size)
                }
                else -> Unit
            }

            ElementVisibleManager.instance.applyElementDiff(updateItems, page, albumResourceItems)
        }
    }

    /**
     * Used instead of fillPhotoPages when PhotoFillTask's second value is 10, with its own
     * albumIndex mapping. Indexes 0, 3 and 8 take one horizontal photo, 5 and 11 one collective
     * photo, and 9 and 10 up to two vertical photos. Indexes 12, 13, 18 and 19 are filled per user
     * by name. Skips and applyElementDiff follow the same rules as fillPhotoPages.
     */
    private fun fillPhotoPagesAlt(
        item: FillPhotoItem,
        pageRelationList: List<PageRelationInfo>,
        requestType: Int,
        elementDao: ElementRelationDao
    ) {
        val albumIds = ElementTypeHelper.instance.getIdsForType(requestType)
        for (page in pageRelationList) {
            if (!albumIds.contains(page.albumIndex)) {
                continue
            }

            val elementRelationList = elementDao.findOrderedByPage(page.orderId, page.userId, page.albumId, page.sheetId, page.pageId)
            if (elementRelationList.isNullOrEmpty()) {
                Logger2.error("GrowAlbumHomePresenter", "elementRelationList.isNullOrEmpty pageId " + page.pageId)
                continue
            }
            val albumResourceItems = ArrayList<AlbumResourceItem>()
            val updateItems = ArrayList<ElementRelationInfo>()
            when (page.albumIndex) {
                0, 3, 8 -> {
                    if (item.horizontalSingleList.isNullOrEmpty()) {
                        continue
                    }
                    fillFromPhotoList(elementRelationList, albumResourceItems, updateItems, item.horizontalSingleList, 1)
                }
                5, 11 -> {
                    if (item.collectiveList.isNullOrEmpty()) {
                        continue
                    }
                    fillFromPhotoList(elementRelationList, albumResourceItems, updateItems, item.collectiveList, 1)
                }
                18, 19, 12, 13 -> {
                    fillPhotosByUser(item, albumResourceItems, elementRelationList, updateItems)
                }
                9, 10 -> {
                    if (item.verticalSingleList.isNullOrEmpty()) {
                        continue
                    }
                    fillFromPhotoList(elementRelationList, albumResourceItems, updateItems, item.verticalSingleList, 2)
                }
                else -> Unit
            }

            ElementVisibleManager.instance.applyElementDiff(updateItems, page, albumResourceItems)
        }
    }

    /**
     * Copies the order's user name and album name onto the built album and derives sort fields
     * from the pinyin of the user name. sortName holds the full pinyin and sortKey its first
     * letter in upper case, for example "Z" for a pinyin starting with "z". An empty name or empty
     * pinyin gives sortKey "#", and an empty name also gives an empty sortName.
     */
    private fun fillChildInfo(info: AlbumBuilder, childInfo: QueryOrderItem) {
        val name = childInfo.userName
        info.dateText = name
        info.remarkText = childInfo.albumName
        var inits = "#"
        val pinyin: String
        if (!info.dateText.isNullOrEmpty()) {
            pinyin = PinyinUtils.toPinyin(info.dateText)
            if (!TextUtils.isEmpty(pinyin)) {
                inits = pinyin.substring(0, 1).uppercase(Locale.getDefault())
            }
        } else {
            pinyin = ""
        }
        info.sortKey = inits
        info.sortName = pinyin
    }

    /**
     * Splits each user's photos into three groups and builds one FillPhotoItem per user. Photos
     * with at most two faces are single photos: horizontal when wider than tall, vertical
     * otherwise, so a 600 by 600 photo is vertical. Photos with more faces are collective. It also
     * records a vertical cover per user name and each user's first collective photo. Users with an
     * empty photo list are logged and skipped.
     */
    private fun buildFillItems(requestType: Int): ArrayList<FillPhotoItem> {
        val result = ArrayList<FillPhotoItem>()
        for ((userId, photos) in userPhotos.entries) {
            if (photos.isNullOrEmpty()) {
                Logger2.error("GrowAlbumHomePresenter", "photoInfo.isNullOrEmpty userId $userId")
                continue
            }
            val vertical = ArrayList<PhotoInfo>()
            val horizontal = ArrayList<PhotoInfo>()
            val collective = ArrayList<PhotoInfo>()
            for (info in photos) {
                if (info.getFaceCount() <= 2) {
                    if (info.getWidth() > info.getHeight()) horizontal.add(info) else vertical.add(info)
                } else {
                    collective.add(info)
                }
            }
            val item = FillPhotoItem()
            item.collectiveList = collective
            item.horizontalSingleList = horizontal
            item.verticalSingleList = vertical
            item.userId = userId
            item.userName = userNames[userId] ?: ""
            if (!vertical.isEmpty()) {
                when {
                    // With requestType 102 and at least two vertical photos, the second becomes
                    // the cover; otherwise the first does. For example, [v0, v1] under 102 gives
                    // v1, and [v0] under 102 gives v0.
                    vertical.size >= 2 && requestType == 102 -> {
                        userCoverPhotos[item.userName] = vertical[1]
                    }
                    else -> {
                        userCoverPhotos[item.userName] = vertical[0]
                    }
                }
            }
            if (!collective.isEmpty()) {
                val preview = collective[0]
                if (!collectiveCovers.contains(preview)) {
                    collectiveCovers.add(preview)
                }
            }
            result.add(item)
        }
        return result
    }

    /**
     * Chooses between offering a choice to the view and loading straight away. When the page table
     * has rows, it finds the diff entry with the latest time across all orders and passes its name
     * and time, plus the local latestModifier, to showCrashDataChoose. When the table is empty, it
     * goes straight to loadCloudData. A null albumOpenHelper ends with loadDataFail(false).
     */
    private fun checkCrashData() {
        if (albumOpenHelper == null) {
            Logger2.error("GrowAlbumHomePresenter", "mAlbumOpenHelper null")
            ThreadManager.getInstance().runOnMainThread { getView()?.loadDataFail(false) }
        } else if (AlbumDatabaseManager.pageDao.hasRows()) {
            var t: Long = 0
            var oldOrderName: Pair<String, Long>? = null

            // the most recent change made on another device
            for (queryOrder in queryOrders) {
                val diff = queryOrder.diff
                if (diff != null) {
                    for (last in diff.values) {
                        // The strict greater-than keeps the first entry when times are equal; for
                        // times 100, 250 and 180, the pair holds the name from 250. With no diff
                        // entries, or only times of 0 or below, the pair stays null.
                        if (last.time > t) {
                            t = last.time
                            oldOrderName = Pair(last.name, last.time)
                        }
                    }
                }
            }
            val lastEditName = AlbumDatabaseManager.pageDao.latestModifier
            ThreadManager.getInstance().runOnMainThread { getView()?.showCrashDataChoose(oldOrderName, lastEditName) }
        } else {
            loadCloudData()
        }
    }

    /**
     * Subscribes the publish listener to change kinds 0, 2 and 1, then seeds publishInfos on a
     * worker with the unfinished tasks and reports the first summary.
     */
    override fun onCreate() {
        super.onCreate()
        publishDao.addChangeListener(0, publishListener)
        publishDao.addChangeListener(2, publishListener)
        publishDao.addChangeListener(1, publishListener)
        ThreadManager.getInstance().execute {
            publishInfos.addAll(publishDao.queryUnfinishedAsc())
            notifyPublishProgress()
        }
    }

    /**
     * Detaches every listener this presenter attaches: the album database listeners, the zip task
     * listeners and the three publish listeners. The album database is cleared only when albums
     * were built.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.e("info", "onDestroy()  this = $this")
        unregisterListeners()
        removeZipListeners()
        publishDao.removeChangeListener(0, publishListener)
        publishDao.removeChangeListener(2, publishListener)
        publishDao.removeChangeListener(1, publishListener)
        if (dataLoaded) {
            AlbumDatabaseManager.INSTANCE.clearAll()
        }
    }

    /**
     * A failed zip download ends the chain: the view is told, and the presenter detaches from all
     * zip items on the main thread.
     */
    override fun onLoadFail() {
        ThreadManager.getInstance().runOnMainThread {
            getView()?.downloadAlbumZipFail()
            removeZipListeners()
        }
    }

    /**
     * Each successful zip download reruns startZipDownloads, which starts the next unfinished zip
     * or, when none is left, moves on to loadDownloadPackages.
     */
    override fun onLoadSuccess() {
        startZipDownloads()
    }

    override fun onZipProgress(progress: Int) {
    }

    override fun onDownloading() {
    }

    private fun unregisterListeners() {
        val db = AlbumDatabaseManager.INSTANCE
        db.elementDao.removeChangeListener(2, elementListener)
        db.pageDao.removeChangeListener(2, pageListener)
        db.albumDao.removeChangeListener(2, backgroundListener)
    }

    private fun removeZipListeners() {
        val manager = AlbumZipManager.getInstance()
        for (item in manager.zipItems) {
            item.removeOnTaskChangeListener(this)
        }
    }

    /**
     * Downloads the zips one at a time. It attaches to and starts the first item not yet
     * succeeded, then returns, detaching from finished items on the way. The counter is the
     * 1-based position of the started item, or the item count plus one when all are done; with
     * items [done, pending, pending] it starts the second and returns 2. When nothing is pending,
     * loadDownloadPackages runs on a worker if called from the main thread, and inline otherwise.
     */
    private fun startZipDownloads(): Int {
        val mAlbumZipList = AlbumZipManager.getInstance()
        var suc = 1
        // downloads the zips one after another; the next one starts from onLoadSuccess
        for (album in mAlbumZipList.zipItems) {
            if (!album.isSucceed) {
                album.addOnTaskChangeListener(this)
                album.startDownload()
                return suc
            }

            ++suc
            album.removeOnTaskChangeListener(this)
        }

        var task: Runnable? = null

        if (ThreadManager.isMainThread()) {
            task = Runnable {
                this.loadDownloadPackages()
            }
        }

        if (task != null) {
            ThreadManager.getInstance().execute(task)
        } else {
            this.loadDownloadPackages()
        }
        return suc
    }

    /**
     * Summarizes publishInfos for the view. Every task with a non-zero state counts toward
     * successCount, including states 1 and 3, which also set hasUploading and hasSafeFailed. For
     * states [0, 1, 2, 3], the view gets 3 of 4 with both flags true.
     */
    private fun notifyPublishProgress() {
        val count = publishInfos.size
        var successCount = 0
        var hasUploading = false
        var hasSafeFailed = false
        for (publishInfo in publishInfos) {
            if (publishInfo.state != 0) {
                ++successCount
            }
            if (publishInfo.state == 1) {
                hasUploading = true
            }
            if (publishInfo.state == 3) {
                hasSafeFailed = true
            }
        }

        // Copies into vals so the main-thread callback reports the values of this pass even if the
        // set changes meanwhile.
        val localSuccessCount = successCount
        val localHasSafeFailed = hasSafeFailed
        val localHasUploading = hasUploading
        ThreadManager.getInstance().runOnMainThread {
            getView()?.onPublishProgressChanged(localSuccessCount, count, localHasSafeFailed, localHasUploading)
            getView()?.onNetworkUpdate()
        }
    }

    /**
     * Loads what the album flow starts from. It resolves the class entity and the related school,
     * refreshing entity info when the class entity, the related entity or its nickname is missing,
     * and posts "school·class" to the view. It then loads the child's class names, queries the
     * album orders, records user names and zip items, and starts the zip downloads. An empty order
     * result, or an empty zip group after prepareZipItems, ends with loadDataFail(false).
     */
    fun loadOrderData() {
        ThreadManager.getInstance().execute({
            val classSb = StringBuilder()
            var classEntity = entityDao.findByUid(childId)
            val entity = entityDao.findFirstRelated(childId)
            if (classEntity == null || entity == null || TextUtils.isEmpty(entity.nickname)) {
                val userLists = mutableListOf(childId)
                val schoolId = DataCenter.getAccStg().relationDao.findEntityA(childId)
                if (!TextUtils.isEmpty(schoolId)) {
                    userLists.add(schoolId)
                }
                // Refreshes the child and, when present, the id returned by findEntityA. Only
                // classEntity is read again here; the school is read on the next line on every
                // path.
                EntityBiz.refreshEntityInfo(userLists)
                classEntity = entityDao.findByUid(childId)
            }
            val school = entityDao.findFirstRelated(childId)

            schoolName = school?.nickname ?: ""
            ownerId = school?.uid ?: ""
            className = classEntity?.nickname ?: ""

            if (!TextUtils.isEmpty(schoolName)) {
                classSb.append(schoolName)
                // The middle dot is appended only when a school name exists; nothing is posted
                // when both names are empty.
                classSb.append("\u00b7")
            }
            if (!TextUtils.isEmpty(className)) {
                classSb.append(className)
            }
            val result = classSb.toString()
            if (!TextUtils.isEmpty(result)) {
                ThreadManager.getInstance().runOnMainThread { getView()?.onClassNameReturn(result) }
            }

            val entityService = RetrofitClient.instance().createApiService(EntityService::class.java)
            try {
                val listEntityResponse = entityService.getClassInfo(EntityService.MyClassRequest(childId))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingFirst()

                if (listEntityResponse?.data != null && !CollectionUtils.isEmpty(listEntityResponse.data.cs)) {
                    for (classInfo in listEntityResponse.data.cs) {
                        classNames.add(classInfo.n)
                    }
                }
            } catch (e: Exception) {
                // A failed class request is printed and ignored, leaving classNames with whatever
                // was added before the failure.
                e.printStackTrace()
            }

            // Sorted by String.compareTo, which compares UTF-16 code units rather than pinyin.
            classNames.sortWith(Comparator { first, second -> first.compareTo(second) })

            var response: ListResponse<QueryOrderItem>?
            try {
                response = service.queryOrders(IGrowAlbumService.QueryOrderRequest(childId, albumId, 2, queryType)).blockingFirst()
            } catch (e: Exception) {
                Logger2.exception("GrowAlbumHomePresenter", "query Order is Class fail", e)
                response = null
            }
            val items = response?.data
            if (response != null && !items.isNullOrEmpty()) {
                // Orders are appended to queryOrders, so the later steps see every order this
                // presenter has fetched.
                queryOrders.addAll(items)
                val albumZipGroup = ArrayList<AlbumZipItem>()
                for (item in items) {
                    defaultAlbumId = item.defaultAlbumId ?: ""
                    val albumZipItem = AlbumZipItem()
                    albumZipItem.id = item.orderId
                    albumZipItem.md5 = item.apm
                    albumZipItem.path = item.app
                    albumZipItem.pid = item.albumId
                    albumZipGroup.add(albumZipItem)
                    userNames[item.userId] = item.userName ?: ""
                }
                val manager = AlbumZipManager.getInstance()
                manager.prepareZipItems(albumZipGroup)
                if (albumZipGroup.isEmpty()) {
                    Logger2.error("GrowAlbumHomePresenter", "query album zip error")
                    ThreadManager.getInstance().runOnMainThread { getView()?.loadDataFail(false) }
                    return@execute
                }
                Log.e("info", "getOredrs() end...   this = $this")
                startZipDownloads()
            } else {
                ThreadManager.getInstance().runOnMainThread { getView()?.loadDataFail(false) }
            }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                Logger2.exception("GrowAlbumHomePresenter", "getOredrs fail", e)
                // loadDataFail receives true only when the exception's cause is an
                // IllegalStateException.
                ThreadManager.getInstance().runOnMainThread { getView()?.loadDataFail(e.cause is IllegalStateException) }
            }
        })
    }

    /**
     * Counts publish tasks not yet sent and, on the same worker, prepares coverPng. The album
     * cover drawable is loaded through ImageLoader with a throwaway View as target and compressed
     * with BitmapUtil.compressTo30KB. A null task list reports 0.
     */
    fun loadUnSuccessCount() {
        ThreadManager.getInstance().execute {
            val unSuccessTasks = publishDao.queryIdStateNotSent()
            val imageLoader = ServiceManager.getInstance().getService(ImageLoader::class.java)
            val builder = DisplayOptions.Builder()
            builder.setTag(DrawableRes.albumCover)
            val context = AppProperties.getInstance().context
            builder.setTarget(View(context))
            val bitmap = imageLoader.loadBitmap(builder.build())
            if (bitmap != null) {
                coverPng = BitmapUtil.compressTo30KB(bitmap, Bitmap.CompressFormat.PNG)
            }
            ThreadManager.getInstance().runOnMainThread {
                getView()?.onAlbumUnSuccessCount(unSuccessTasks?.size ?: 0)
            }
        }
    }

    /**
     * Builds the album list like loadAlbumData, but without clearing the database or deleting
     * cached directories, and with createTask per order instead of createAndStartTask. Delivery
     * goes through postIfViewAlive rather than a plain main-thread post.
     */
    inner class AlbumLoadTask(private val presenter: GrowAlbumHomePresenter) : Runnable {
        override fun run() {
            val list: MutableList<AlbumBuilder> = Collections.synchronizedList(ArrayList<AlbumBuilder>())
            albumOpenHelper?.let { helper ->
                helper.setExcludedIds(classNames)
                // at most five albums are built at the same time
                val semaphore = Semaphore(5)
                for (item in queryOrders) {
                    semaphore.acquireUninterruptibly()
                    ThreadManager.getInstance().execute(AlbumItemTask(helper, item, semaphore, this, list))
                }
                // This is the join point: all five permits come back only after every
                // AlbumItemTask has released its own in finally.
                semaphore.acquireUninterruptibly(5)
            }
            dataLoaded = true
            list.sort()
            postIfViewAlive(AlbumLoadSuccessTask(this, list))
        }

        /**
         * Converts one order, creates its album and adds it with filled child info. A null result
         * from createTask adds nothing, and the permit is returned even when conversion throws.
         */
        inner class AlbumItemTask(private val helper: AlbumOpenHelper,
                                  private val item: QueryOrderItem,
                                  private val semaphore: Semaphore,
                                  private val loader: AlbumLoadTask,
                                  private val list: MutableList<AlbumBuilder>)
            : Runnable {

            override fun run() {
                try {
                    val albumInfo = helper.convertOrder(item)
                    helper.createTask(albumInfo)?.let {
                        loader.presenter.fillChildInfo(it, item)
                        list.add(it)
                    }
                } finally {
                    semaphore.release()
                }
            }
        }

        /**
         * Registers the database listeners before handing the list to the view, the same order
         * loadAlbumData uses.
         */
        inner class AlbumLoadSuccessTask(private val loader: AlbumLoadTask,
                                         private val list: List<AlbumBuilder>)
            : Runnable {
            override fun run() {
                loader.presenter.registerListeners()
                loader.presenter.getView()?.loadDataSuccess(list)
            }
        }
    }

    /**
     * Nested rather than inner, so it receives the presenter explicitly. It deletes the order's
     * directory, found by appending orderId to the album cache dir, and ignores deletion errors.
     * It then creates and starts the album with the presenter's class and school names and the
     * order's diff.
     */
    class DeleteAlbumTask(private val path: String,
                          private val item: QueryOrderItem,
                          private val helper: AlbumOpenHelper,
                          private val semaphore: Semaphore,
                          private val presenter: GrowAlbumHomePresenter,
                          private val list: MutableList<AlbumBuilder>)
        : Runnable {

        override fun run() {
            try {
                val basePath = path + item.orderId
                val tempDir = File(basePath)
                if (tempDir.isDirectory) {
                    Logger2.e(TAG, "delete album path $basePath")
                    FileUtils.forceDeleteFile(tempDir)
                }
            } catch (e: Exception) {
                Logger2.e(TAG, "delete album $e")
            }
            try {
                val albumInfo = helper.convertOrder(item)
                helper.createAndStartTask(albumInfo, presenter.className,
                        presenter.schoolName, item.diff)?.let {
                    presenter.fillChildInfo(it, item)
                    list.add(it)
                }
            } finally {
                // The permit is released even when conversion or creation throws, so the join in
                // loadAlbumData can complete.
                semaphore.release()
            }
        }
    }

    /**
     * Groups the given photos by user and fills each user's pages. first, the firstId argument of
     * fillPhotos, is what buildFillItems and the page fillers get as requestType. second, the
     * requestType argument, selects fillPhotoPagesAlt when it is 10 and fillPhotoPages otherwise.
     * Users are processed at most five at a time, and fillPhotoSuccess(true) is posted once all
     * have finished.
     */
    inner class PhotoFillTask(private val presenter: GrowAlbumHomePresenter,
                              private val photos: ArrayList<PhotoInfo>,
                              private val first: Int,
                              private val second: Int)
        : Runnable {

        override fun run() {
            // The per-user maps are shared presenter state; clearing them first makes each run
            // start from the given photos only.
            userPhotos.clear()
            userCoverPhotos.clear()
            collectiveCovers.clear()
            val service = ServiceManager.getInstance().getService(CheckAlbumService::class.java)
            photos.forEach photo@{
                if (it.md5.isNullOrEmpty()) {
                    Logger2.e(TAG, "md5.isNullOrEmpty")
                    return@photo
                }
                // The list returned for the photo's md5 is taken as the ids of the users the photo
                // belongs to. Photos without an md5, or without any id, are skipped.
                val userIds: MutableList<String>? = service.getPhotoPaths(it.md5)
                if (userIds.isNullOrEmpty()) {
                    Logger2.e(TAG, "userIds.isNullOrEmpty md5 ${it.md5}")
                    return@photo
                }
                userIds.forEach user@{ userId ->
                    val userPhoto = userPhotos[userId]
                    if (userPhoto == null) {
                        val list: ArrayList<PhotoInfo> = ArrayList()
                        list.add(it)
                        userPhotos[userId] = list
                    } else {
                        userPhoto.add(it)
                    }
                }
            }
            val coverItems = this.presenter.buildFillItems(first)
            val semaphore = Semaphore(5)
            val dao = AlbumDatabaseManager.pageDao
            val elementDao = AlbumDatabaseManager.elementDao
            coverItems.forEach {
                semaphore.acquireUninterruptibly()
                ThreadManager.getInstance().execute(FillPhotoItemTask(this, dao, it, elementDao, semaphore))
            }
            semaphore.acquireUninterruptibly(5)
            postIfViewAlive(FillPhotoSuccessTask(this))
        }

        inner class FillPhotoItemTask(private val task: PhotoFillTask,
                                      private val albumDao: PageRelationDao,
                                      private val item: FillPhotoItem,
                                      private val elementDao: ElementRelationDao,
                                      private val semaphore: Semaphore)
            : Runnable {
            /**
             * Pages are looked up by user id; a user without pages releases the permit without
             * filling anything.
             */
            override fun run() {
                val userId = item.userId
                val pages = albumDao.findByUser(userId)
                if (!pages.isNullOrEmpty()) {
                    if (second == 10) {
                        task.presenter.fillPhotoPagesAlt(item, pages, task.first, elementDao)
                    } else {
                        task.presenter.fillPhotoPages(item, pages, task.first, elementDao)
                    }
                }
                semaphore.release()
            }
        }

        inner class FillPhotoSuccessTask(private val task: PhotoFillTask) : Runnable {
            override fun run() {
                task.presenter.getView()?.fillPhotoSuccess(true)
            }
        }
    }

    inner class LocalOrderListener(private val presenter: GrowAlbumHomePresenter,
                                   private val homeView: HomeView)
        : BaseDao.ChangeListener<String, AlbumChildInfo> {

        /**
         * The changed order is looked up by the event's id and, when found, posted to the view's
         * onOrderStateChanged.
         */
        override fun onChanged(change: Int, localId: String, version: Int) {
            val dao: AlbumOrderDao = AlbumDatabaseManager.albumDao
            val order = dao.findByOrderId(localId)
            order?.let {
                presenter.postIfViewAlive(OrderStateChangedTask(it, this))
            }
        }

        inner class OrderStateChangedTask(private val order: AlbumChildInfo,
                                          private val listener: LocalOrderListener)
            : Runnable {
            override fun run() {
                listener.homeView.onOrderStateChanged(order)
            }
        }
    }

    inner class PageStateListener(private val presenter: GrowAlbumHomePresenter,
                                  private val homeView: HomeView)
        : BaseDao.ChangeListener<Long, PageRelationInfo> {

        /**
         * The string-and-flag pair from findByRowIdState is posted to onPageStateChanged; a row
         * with no result posts nothing.
         */
        override fun onChanged(change: Int, rowId: Long, version: Int) {
            val dao = AlbumDatabaseManager.pageDao
            val pair = dao.findByRowIdState(rowId)
            pair?.let {
                presenter.postIfViewAlive(PageStateChangedTask(it, this))
            }
        }

        inner class PageStateChangedTask(private val pair: Pair<String, Boolean>,
                                         private val listener: PageStateListener)
            : Runnable {
            override fun run() {
                listener.homeView.onPageStateChanged(pair.first, pair.second)
            }
        }
    }

    inner class ProgressListener(private val presenter: GrowAlbumHomePresenter,
                                 private val homeView: HomeView)
        : BaseDao.ChangeListener<Long, ElementRelationInfo> {

        /**
         * The sync state is queried before the null check, with an empty order id when the element
         * row is gone; only found elements are posted with it.
         */
        override fun onChanged(change: Int, rowId: Long, version: Int) {
            val e = AlbumDatabaseManager.elementDao.findByRowId(rowId)
            val synced = AlbumDatabaseManager.pageDao.isOrderSynced(e?.orderId ?: "")
            e?.let {
                presenter.postIfViewAlive(ProgressChangedTask(it, this, synced))
            }
        }

        inner class ProgressChangedTask(private val info: ElementRelationInfo,
                                        private val listener: ProgressListener,
                                        private val synced: Boolean)
            : Runnable {
            override fun run() {
                listener.homeView.onProgressChanged(info, synced)
            }
        }
    }

    inner class BackInviteTask(private val presenter: GrowAlbumHomePresenter,
                               private val back: Boolean)
        : Runnable {
        /**
         * Counts pages on the calling worker, then posts onBack or onInvite with that count,
         * depending on the flag.
         */
        override fun run() {
            val count = AlbumDatabaseManager.pageDao.countByState()
            presenter.postIfViewAlive(BackInviteCallbackTask(this, count))
        }

        inner class BackInviteCallbackTask(private val task: BackInviteTask,
                                           private val count: Int)
            : Runnable {
            override fun run() {
                if (task.back) {
                    task.presenter.getView()?.onBack(count)
                } else {
                    task.presenter.getView()?.onInvite(count)
                }
            }
        }
    }

    /**
     * Orders strings with PinyinUtils.compareByPinyin.
     */
    object StringComparator : Comparator<String> {
        override fun compare(i1: String, i2: String): Int {
            return PinyinUtils.compareByPinyin(i1, i2)
        }
    }
}
