/*
 * Drives the single-page edit screen. It loads a page's element rows and diff into detailItem,
 * builds and loads the album scene used for rendering, commits edits as publish tasks plus
 * database updates, and shares a page through the album API. Heavy work runs on RxJava io threads
 * or the ThreadManager pool, and results reach the view on the main thread or through
 * postIfViewAlive. The common flag switches between editing one page and editing a theme shared by
 * several pages, which changes what loads, progress and updates read and write. commitEdit and
 * sharePage read detailItem, so one of the load methods must fill it first.
 */
package com.soldelix.bizalbum.ui.singleedit

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Size
import com.soldelix.memory.R
import album.api.AlbumApi
import app.album.pack.AlbumPackManager
import app.album.pack.FontPackManager
import album.image.AlbumRenderManager
import app.album.check.PublishUserCallback
import album.storage.AlbumDatabaseManager
import album.storage.ElementRelationInfo
import album.storage.PageRelationInfo
import app.data.base.BaseDao
import app.util.AppUtils
import app.service.ServiceManager
import com.soldelix.bizalbum.model.ListDetailItem
import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.bizgroup.model.PublishAlbumItem
import com.soldelix.bizgroup.share.AlbumLoader
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.OtherErrorCodeException
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.storage.users.publish.PublishResource
import com.soldelix.tonot.common.storage.users.publish.PublishTask
import com.soldelix.tonot.common.utils.GsonUtils
import com.soldelix.tonot.common.utils.IoUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.LQEffectView
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumSceneListener
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff
import com.soldelix.tonot.uibase.BasePresenter
import com.winom.olog.Logger2
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class SingleEditPresenter(view: SingleEditView): BasePresenter<SingleEditView>(view) {
    /**
     * The updaters, the progress loader and the title chosen by both load methods all branch on
     * this flag.
     */
    @get:JvmName("isCommon")
    var common = false

    /**
     * Set to true by commitEdit; in this class it is set back to false only on commit error paths.
     */
    @get:JvmName("isCommitting")
    var committing = false
    @get:JvmName("isReady")
    var ready = false
    /**
     * Built once by loadItemScene and reused for later page loads. It is reset to null if the
     * scene fails to load.
     */
    var albumScene: LQAlbumScene? = null
    var pageType = 0
    var pageNumber = 0
    var themeId: String = ""
    var theme: String = ""
    var title: String = ""

    private val albumService = RetrofitClient.instance().createApiService(AlbumApi::class.java)

    /**
     * Shared with FaceImageReader. It is cleared before each page load and set by the reader when
     * an image can't be decoded.
     */
    private val imageFailed = AtomicBoolean(false)

    /**
     * Current page and its elements. The load methods fill it, and commit, share, progress and
     * page update read it.
     */
    val detailItem = SingleDetailItem()


    /**
     * Holds the album scale that the load methods read from the album table, not the edit
     * progress; it starts at 1.
     */
    var progress = 1F


    /**
     * Publishes one task for the current page if it was edited, then stamps and stores the page. A
     * null pageInfo or a state still at 0 returns early and leaves plist empty.
     */
    private fun savePageEdits(plist: ArrayList<PublishTask>, pageInfo: PageRelationInfo?, infos: List<ElementRelationInfo>, scene: LQAlbumScene) {
        if (pageInfo == null) {
            return
        }
        var diff = ""
        var lqDiff: LQWidgetDiff? = null
        try {
            // The native diff is encoded while it is alive. The finally block releases it even if
            // encoding throws.
            lqDiff = scene.pageDiff()
            diff = lqDiff?.encode()?.let { String(it) } ?: ""
        } finally {
            lqDiff?.release()
        }

        // A non-empty diff that differs from the stored one marks the page as edited with state 1.
        // An empty or equal diff keeps the state set at load time.
        if (!TextUtils.isEmpty(diff) && !TextUtils.equals(diff, pageInfo.diff)) {
            pageInfo.state = 1
        }

        if (pageInfo.state == 0) {
            Logger2.info("SingleDetailPresenter", "commit not edit pageId =${pageInfo.pageId} albumId =${pageInfo.albumId} " +
                    "orderId =${pageInfo.orderId} userId=${pageInfo.userId} sheetId=${pageInfo.sheetId}")
            return
        }
        val list = ArrayList<PublishResource>()
        var commitCount = 0
        // Every edited element counts toward progress, but only full-type elements with a path or
        // md5 become resources. Example: 4 elements, 3 edited, 1 of them full-type with a path,
        // gives commitCount 3 and one resource.
        for (info in infos) {
            if (info.edited == 0) {
                continue
            }
            commitCount++
            if (!info.isFullType) {
                continue
            }
            if (info.path.isNullOrEmpty() && info.md5.isNullOrEmpty()) {
                continue
            }
            val resource = PublishResource()
            resource.path = info.path
            resource.isEffect = info.isFullType
            resource.childElementId = info.childElementId
            resource.md5 = info.md5
            list.add(resource)
        }

        // An empty diff keeps the stored one, so the published item still carries the last known
        // diff.
        if (diff.isNotEmpty()) {
            pageInfo.diff = diff
        }

        // Progress is the edited share as a percentage. For example, 3 edited out of 4 gives 0.75,
        // which becomes 75.
        var progress = commitCount.toFloat() / infos.size
        progress *= 100
        val pTask = PublishTask()
        pTask.type = 8
        pTask.setPubKind(10)
        pTask.setStatus(0)
        pTask.setResources(list)
        pTask.setThemeId(themeId)
        pTask.setUserIds(listOf(pageInfo.userId))
        val shareItem = PublishAlbumItem(
                "${pageInfo.name}", pageInfo.albumIndex, pageInfo.orderId, pageInfo.sheetId, pageInfo.albumId, pageInfo.pageId,
                pageInfo.width, pageInfo.height, pageInfo.diff, pageInfo.version, progress, null, null)
        pTask.setData(GsonUtils.getGson().toJson(shareItem))
        plist.add(pTask)
        // When called from commitEdit, plist holds only the task just added.
        ServiceManager.getInstance().getService(PublishUserCallback::class.java).onUsersPublished(plist)

        // 更新数据库
        pageInfo.lastModifiedTime = System.currentTimeMillis()
        // State goes back to 0 after publishing, so a later commit publishes again only if a new
        // diff differs from this one.
        pageInfo.state = 0
        // Null when no account is stored.
        pageInfo.lastModifiedUser = (DataCenter.getAccountStorage()?.account?.nickname)
        AlbumDatabaseManager.INSTANCE.getPageRelationDao().update(pageInfo)
    }

    /**
     * Handles change type 2 on the page table by re-reading the changed row. It passes the row to
     * the view only when its row id matches the page shown here.
     */
    private val dataListener = object : BaseDao.ChangeListener<Long, PageRelationInfo> {
        override fun onChanged(type: Int, localId: Long, t: Int) {
            if (type != 2) {
                return
            }
            val newData = AlbumDatabaseManager.INSTANCE.getPageRelationDao().findByRowId(localId)
            if (detailItem.pageInfo?.rowId != newData?.rowId) {
                return
            }
            postIfViewAlive { view?.updateSuccess(newData) }
        }
    }

    /**
     * Encodes the bitmap as PNG into memory and returns the bytes; sharePage uses it for the
     * thumbnail.
     */
    private fun compressBitmap(bitmap: Bitmap): ByteArray {
        var byteArray: ByteArray
        val bos = ByteArrayOutputStream()
        bos.reset()
        bitmap.compress(Bitmap.CompressFormat.PNG, 10, bos)
        byteArray = bos.toByteArray()
        IoUtils.closeQuietly(bos)
        return byteArray
    }

    /**
     * Every outcome of loadItemScene goes through here: the scene on success, null on any failure,
     * delivered only while the view is alive.
     */
    private fun postRenderScene(scene: LQAlbumScene?) {
        postIfViewAlive { view?.onRenderSceneReturn(scene)}
    }

    /**
     * Runs savePageEdits on an io thread and gives the task list to the view on the main thread.
     * The list is empty when the page had no edits or no pageInfo.
     */
    @SuppressLint("CheckResult")
    fun commitEdit(scene: LQAlbumScene) {
        committing = true
        Observable.fromCallable {
            val list = ArrayList<PublishTask>()
            val pageInfo = detailItem.pageInfo
            val elementInfos = detailItem.elementRelationInfos
            savePageEdits(list, pageInfo, elementInfos, scene)
            list
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            view?.commitSuccess(it)
        }, Consumer {
            committing = false
            view?.commitError()
            Logger2.warn("SingleDetailPresenter", "commit ----> $it")
        })
    }


    /**
     * Applies the scene's current diff to every page of the theme and builds a task for each page
     * from its stored edit progress. It then publishes all the tasks in one call and writes the
     * pages back in one batch.
     */
    @SuppressLint("CheckResult")
    fun commitCommonEdit(scene: LQAlbumScene) {
        val updatePages = ArrayList<PageRelationInfo>()
        Observable.fromCallable {
            var diff = ""
            var lqDiff: LQWidgetDiff? = null
            try {
                lqDiff = scene.pageDiff()
                // When no encoded diff comes back, committing is cleared, the error is posted to
                // the view and diff stays empty.
                diff = lqDiff?.encode()?.let { String(it) } ?: let {
                    Logger2.info("SingleDetailPresenter", "common diff error")
                    committing = false
                    postIfViewAlive {
                        view?.commitError()
                    }
                    ""
                }
            } finally {
                lqDiff?.release()
            }
            val pList = ArrayList<PublishTask>()
            // every page of the same theme gets the edited diff
            val pages = AlbumDatabaseManager.INSTANCE.getPageRelationDao().findByThemeOrdered(detailItem.pageInfo.theme ?: "")
            for (pageInfo in pages) {
                if (diff.isNotEmpty()) {
                    pageInfo.diff = diff
                }
                updatePages.add(pageInfo)
                // Returns the page's progress fraction with its items. Every item becomes a
                // resource here, while savePageEdits filters by edited and full type.
                val progressPair = AlbumDatabaseManager.INSTANCE.getElementRelationDao().getEditProgressWithItems(
                        pageInfo.orderId, pageInfo.userId, pageInfo.albumId, pageInfo.sheetId, pageInfo.pageId)
                val list = ArrayList<PublishResource>()
                for (info in progressPair.second) {
                    val resource = PublishResource()
                    resource.isEffect = info.isImage
                    resource.childElementId = info.childElementId
                    resource.md5 = info.md5
                    resource.path = info.path
                    list.add(resource)
                }
                val pTask = PublishTask()
                pTask.type = 8
                pTask.setResources(list)
                pTask.setPubKind(10)
                pTask.setStatus(0)
                pTask.setThemeId(themeId)
                pTask.setUserIds(listOf(pageInfo.userId))
                // The fraction is scaled to a percentage, for example 0.5 becomes 50.
                var progress = progressPair.first
                progress *= 100
                val shareItem = PublishAlbumItem(
                        pageInfo.name ?: "", pageInfo.albumIndex, pageInfo.orderId, pageInfo.sheetId, pageInfo.albumId, pageInfo.pageId,
                        pageInfo.width, pageInfo.height, pageInfo.diff, pageInfo.version, progress, null, null)
                pTask.setData(GsonUtils.getGson().toJson(shareItem))
                pList.add(pTask)
            }
            // Tasks go to the publish callback before the pages are saved. An exception in either
            // step reaches the error consumer below.
            ServiceManager.getInstance().getService(PublishUserCallback::class.java).onUsersPublished(pList)
            AlbumDatabaseManager.INSTANCE.getPageRelationDao().updatePages(updatePages)
            pList
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            view?.commitSuccess(it)
        }, Consumer {
            committing = false
            view?.commitError()
            Logger2.warn("SingleDetailPresenter", "commitCommon ----> $it")
        })
    }

    /**
     * Runs ProgressLoader for detailItem on the pool; the view gets the list through
     * udateProgress.
     */
    fun loadDetailItems() {
        ThreadManager.getInstance().execute(ProgressLoader(detailItem, this))
    }

    /**
     * On a pool thread, resolves the album, archive, sheet and page in turn; each missing piece
     * posts null and stops the load. The scene is created and loaded synchronously on the first
     * call, and then the page is loaded with its stored diff.
     */
    fun loadItemScene(item: SingleDetailItem, view: LQEffectView, listener: LQAlbumSceneListener) {
        ThreadManager.getInstance().execute {
            val appAlbum = AlbumPackManager.getInstance().getAlbum(item.albumId)
            if (null == appAlbum) {
                Logger2.infoFormat("SingleDetailPresenter", "album Item is null", item.albumId)
                postRenderScene(null)
                return@execute
            }

            val album = AlbumLoader.loadAlbum(appAlbum.unZipPath)
            if (null == album) {
                Logger2.info("SingleDetailPresenter", "album is null")
                postRenderScene(null)
                return@execute
            }
            val useSheet = album.loadSheet(item.sheetId)
            if (null == useSheet) {
                Logger2.info("SingleDetailPresenter", "sheet is null")
                postRenderScene(null)
                return@execute
            }
            val usePage = useSheet.findPage(item.pageInfo.pageId)
            if (null == usePage) {
                Logger2.info("SingleDetailPresenter", "page is null")
                postRenderScene(null)
                return@execute
            }
            // Every font the album lists must be installed; a single missing font stops the whole
            // load.
            val paths = ArrayList<String>()
            val manager = FontPackManager.getInstance()
            for (font in appAlbum.fontSet) {
                val fontItem = manager.getFontByName(font)
                if (fontItem == null) {
                    Logger2.info("SingleDetailPresenter", "font is null")
                    postRenderScene(null)
                    return@execute
                }
                paths.addAll(fontItem.absolutePath)
            }
            // Cleared so that an image failure from an earlier page does not fail this one.
            imageFailed.set(false)
            // The scene is built only once, so later calls reuse the listener and fonts given on
            // the first call.
            if (albumScene == null) {
                val faceReader = FaceImageReader(imageFailed)
                val pageFonts = paths.toTypedArray()
                albumScene = LQAlbumScene(album, faceReader, pageFonts, listener)
                val countDownLatch = CountDownLatch(1)
                val result = AtomicBoolean(false)
                val loadListener = SceneLoadListener(result, countDownLatch)
                view.loadScene(albumScene, loadListener)
                // Blocks this pool thread until SceneLoadListener counts down. An interrupt is
                // treated as a failed load.
                try {
                    countDownLatch.await()
                } catch (e: InterruptedException) {
                    result.set(false)
                }
                // Clearing the scene makes the next call build a new one.
                if (!result.get()) {
                    albumScene = null
                    Logger2.info("SingleDetailPresenter", "load Scene fail")
                    postRenderScene(null)
                    return@execute
                }
            }
            // childId goes in the user position; both load methods set it from pageInfo.userId.
            val pageDiff = AlbumDatabaseManager.INSTANCE.getPageRelationDao()
                    .getDiffByPage(item.orderId, item.childId, item.albumId, item.sheetId, item.pageInfo.pageId)
            // A null scene yields Error. On DiffError the page is loaded again with no diff, so a
            // stored diff that won't apply gives the page without saved edits instead of a
            // failure.
            var result = albumScene?.loadPage(usePage, pageDiff?.toByteArray(), true) ?: LQPageError.Error
            if (result == LQPageError.DiffError) {
                Logger2.info("MultiEditPresenter", "load page diff error, album: ${item.albumId} sheet: ${item.sheetId} page: ${item.pageInfo.pageId}")
                result = albumScene?.loadPage(usePage, null, true) ?: LQPageError.Error
            }
            if (result != LQPageError.Success) {
                Logger2.info("MultiEditPresenter", "load Page fail: $result")
                postRenderScene(null)
                return@execute
            }
            // The reader sets this flag during loadPage. A page with an unreadable image is
            // therefore reported as failed even though loadPage returned Success.
            if (imageFailed.get()) {
                Logger2.info("SingleDetailPresenter", "load bitmap fail")
                postRenderScene(null)
                return@execute
            }

            postRenderScene(albumScene)
        }

    }

    /**
     * Uses only the first item's page. It loads that page's ordered elements into detailItem, sets
     * the title and scale, and creates a diff when the page has none.
     */
    @SuppressLint("CheckResult")
    fun loadDetailList(list: List<ListDetailItem>) {
        var albumIndex = 0
        var firstLoad = false
        Observable.fromCallable {
            val pageRelationDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao()
            val listData = ArrayList<ElementRelationInfo>()
            if (list.isNotEmpty()) {
                val pageInfo = list[0].pageInfo
                albumIndex = pageInfo.albumIndex
                // In common mode the title is the page name; otherwise it is the order's user
                // name.
                title = if (common) "${pageInfo.name}" else AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().getUserName(pageInfo.orderId)
                if (!firstLoad) {
                    firstLoad = true
                    progress = AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumScale(pageInfo.albumId)
                }
                val datas = pageRelationDao.findOrderedByPage(pageInfo.orderId, pageInfo.userId, pageInfo.albumId, pageInfo.sheetId, pageInfo.pageId)
                listData.addAll(datas)
                // A page without a stored diff gets one from encodePage. If the result is
                // non-empty, state is set to 0, so savePageEdits publishes only after a real
                // change.
                if (pageInfo.diff.isNullOrEmpty()) {
                    val dif = AlbumRenderManager.encodePage(pageInfo.albumId, pageInfo.userId, pageInfo.sheetId,
                            pageInfo.pageId, ArrayList(), pageInfo.diff)
                    if (!TextUtils.isEmpty(dif)) {
                        pageInfo.diff = dif
                        pageInfo.state = 0
                    }
                }
                detailItem.pageInfo = pageInfo
                detailItem.childId = pageInfo.userId
                detailItem.albumId = pageInfo.albumId
                detailItem.sheetId = pageInfo.sheetId
                detailItem.orderId = pageInfo.orderId
            }
            // This is also assigned for an empty input list, which leaves an empty element list
            // and keeps whatever page was set before.
            detailItem.elementRelationInfos = listData
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            // title and albumIndex are read here, after the io callable has written them.
            view?.loadSuccess(title, albumIndex)
        }, Consumer {
            Logger2.warn("SingleDetailPresenter", "load listData ----> $it")
            postIfViewAlive { view?.loadError() }
        })
    }

    /**
     * Same steps as loadDetailList, but it takes the page rows directly instead of list items.
     */
    @SuppressLint("CheckResult")
    fun loadPageInfoList(list: List<PageRelationInfo>) {
        var albumIndex = 0
        var firstLoad = false
        Observable.fromCallable {
            val pageRelationDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao()
            val listData = ArrayList<ElementRelationInfo>()
            if (list.isNotEmpty()) {
                val pageInfo = list[0]
                albumIndex = pageInfo.albumIndex
                val datas = pageRelationDao.findOrderedByPage(pageInfo.orderId, pageInfo.userId, pageInfo.albumId,
                        pageInfo.sheetId, pageInfo.pageId)
                listData.addAll(datas)
                title = if (common) "${pageInfo.name}" else AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().getUserName(pageInfo.orderId)
                if (!firstLoad) {
                    firstLoad = true
                    progress = AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumScale(pageInfo.albumId)
                }
                if (pageInfo.diff.isNullOrEmpty()) {
                    val dif = AlbumRenderManager.encodePage(pageInfo.albumId, pageInfo.userId, pageInfo.sheetId,
                            pageInfo.pageId, ArrayList(), pageInfo.diff)
                    if (!TextUtils.isEmpty(dif)) {
                        pageInfo.diff = dif
                        pageInfo.state = 0
                    }
                }
                detailItem.childId = pageInfo.userId
                detailItem.pageInfo = pageInfo
                detailItem.albumId = pageInfo.albumId
                detailItem.sheetId = pageInfo.sheetId
                detailItem.orderId = pageInfo.orderId
            }
            detailItem.elementRelationInfos = listData
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            view?.loadSuccess(title, albumIndex)
        }, Consumer {
            postIfViewAlive {
                view?.loadError()
                Logger2.warn("SingleDetailPresenter", "load loadSpecialData ----> $it")
            }
        })
    }

    /**
     * Asks the album API for a share code for the current page. When a code comes back and a scene
     * is loaded, it also renders a 100 by 100 thumbnail. The view gets the code, page, bytes and
     * name, or an error message.
     */
    @SuppressLint("CheckResult")
    fun sharePage() {
        var pageInfo: PageRelationInfo? = null
        var data: ByteArray? = null
        var name: String? = ""
        var errorMsg = AppUtils.getString2(R.string.share_page_failed)
        Observable.fromCallable {
            pageInfo = detailItem.pageInfo
            var code = ""
            pageInfo?.let {
                try {
                    name = it.name
                    // blockingFirst waits on the io thread. A null response or an exception leaves
                    // code empty, and the consumer treats that as a failure.
                    val response = albumService.sharePage(AlbumApi.ShareAlbumItem(it.albumId, it.orderId, it.userId, it.pageId))
                            .blockingFirst() as AlbumApi.ShareAlbumResponse?
                    if (null == response) {
                        Logger2.info("SingleDetailPresenter", "share Page fail " +
                                " response is null "
                                + " pageId =" + it.pageId
                                + " albumId =" + it.albumId
                                + " orderId =" + it.orderId
                                + " userId=" + it.userId)
                    } else {
                        code = response.code
                    }
                } catch (e: Exception) {
                    Logger2.info("SingleDetailPresenter", "share Page fail " + "pageId =" + it.pageId + " albumId =" + it.albumId + " orderId =" + it.orderId + " userId=" + it.userId + " $e")
                    if (e.cause != null) {
                        val cause = e.cause
                        if (cause is OtherErrorCodeException) {
                            // this server error code has its own message
                            if (cause.errorCode == 10081) {
                                errorMsg = AppUtils.getString2(R.string.share_page_error_10081)
                            }
                        }
                    }
                }
            }

            val scene = albumScene
            // Without a share code or a loaded scene no thumbnail is made. data stays null and is
            // still passed to shareSuccess.
            if (scene != null && code.isNotEmpty()) {
                scene.rendererPage(Size(100, 100))?.let {
                    data = compressBitmap(it)
                }
            }

            code
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            // An empty code shows errorMsg, which is the default text or the one set for error
            // 10081.
            if (it.isEmpty()) {
                Logger2.info("SingleDetailPresenter", "share Page fail code is null")
                view?.shareError(errorMsg)
            } else {
                view?.shareSuccess(it, pageInfo, data, name)
            }
        }, Consumer {
            Logger2.warn("SingleDetailPresenter", "share error ----> $it")
            postIfViewAlive {
                view?.shareError(errorMsg)
            }
        })
    }

    /**
     * Ignores a null element; otherwise runs ElementUpdater on an io thread without observing its
     * result.
     */
    @SuppressLint("CheckResult")
    fun updateElement(element: ElementRelationInfo?, theme: String) {
        if (element == null) {
            return
        }
        Observable.fromCallable(ElementUpdater(element, this, theme)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe()
    }

    /**
     * Queues PageInfoUpdater for the current page on the pool; does nothing when there is no page.
     */
    @SuppressLint("CheckResult")
    fun updatePageInfo() {
        detailItem.pageInfo?.let {
            ThreadManager.getInstance().execute(PageInfoUpdater(it, this))
        }
    }

    /**
     * The type 2 listener is added only when the relation database is ready, and onDestroy removes
     * it under the same check.
     */
    override fun onCreate() {
        super.onCreate()
        if (AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            AlbumDatabaseManager.INSTANCE.getPageRelationDao().addListener(2, dataListener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            AlbumDatabaseManager.INSTANCE.getPageRelationDao().removeListener(2, dataListener)
        }
    }
}
