/*
 * Drives a screen that edits several album pages, held in order in data. loadPages prepares
 * missing page diffs, and renderPage loads one page into a single LQAlbumScene that later calls
 * reuse. commitPages packages edited pages into publish tasks, and sharePage requests a share code
 * plus a thumbnail. updatePage and updateSheet write edits on a worker thread. Results return to
 * the view on the main thread through Rx or postIfViewAlive. The page change listener is
 * registered in onCreate and removed in onDestroy, both only when the relation database is ready.
 */
package com.soldelix.bizalbum.ui.multiEdit

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Size
import base.app.album.AlbumStrings
import album.api.AlbumApi
import app.album.check.PublishUserCallback
import app.album.pack.AlbumPackManager
import app.album.pack.FontPackManager
import album.image.AlbumRenderManager
import album.storage.AlbumDatabaseManager
import album.storage.ElementRelationInfo
import album.storage.PageRelationInfo
import app.data.base.BaseDao
import app.util.AppUtils
import app.service.ServiceManager
import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.bizgroup.model.PublishAlbumItem
import com.soldelix.bizgroup.share.AlbumLoader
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
import com.soldelix.tonot.uibase.BasePresenter
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class MultiEditPresenter(v: MultiEditView) : BasePresenter<MultiEditView?>(v) {
    val data = ArrayList<SingleDetailItem>()
    var selectIndex = 0
    /**
     * Created by the first renderPage that gets past album, sheet, page and font lookup. Cleared
     * only if the effect view fails to load it. sharePage draws its thumbnail from it.
     */
    var scene: LQAlbumScene? = null
    var zoomScale = 1f
    var pageCount = 0
    var shareCode = ""
    var title = ""
    var userId = ""
    var position = 0
    /**
     * Set when commitPages starts; within this class it is set back to false only in the commit
     * error handler.
     */
    var isCommitting = false
    var isReady = false
    /**
     * Shared with the FaceImageLoader handed to the scene, which raises it on an unreadable image;
     * renderPage resets it before each load and checks it afterwards.
     */
    private val loadFailed = AtomicBoolean(false)
    private val albumService = RetrofitClient.instance().createApiService(AlbumApi::class.java)

    @SuppressLint("CheckResult")
    fun commitPages() {
        isCommitting = true
        val pageInfos = ArrayList<PageRelationInfo>()
        io.reactivex.Observable.fromCallable(Callable<ArrayList<PublishTask>> {
            val publishTasks = ArrayList<PublishTask>()
            for (item in data) {
                val pageInfo = item.pageInfo
                if (pageInfo != null && !pageInfo.diff.isNullOrEmpty()) {
                    // loadPages sets state 0 on a diff it has just encoded, so such pages produce
                    // no task.
                    if (pageInfo.state == 0) {
                        continue
                    }
                    var sheetProgress = 0f
                    val publishResources = ArrayList<PublishResource>()
                    for (elementRelationInfo in item.elementRelationInfos) {
                        if (elementRelationInfo.edited == 0) {
                            continue
                        }
                        // Counts every edited element, including ones that are not full type and
                        // add no resource.
                        sheetProgress += 1
                        if (!elementRelationInfo.isFullType) {
                            continue
                        }
                        val publishResource = PublishResource()
                        if (!elementRelationInfo.isFullType || (!elementRelationInfo.path.isNullOrEmpty()) || (!elementRelationInfo.md5.isNullOrEmpty())) {
                            publishResource.path = elementRelationInfo.path
                            publishResource.isEffect = elementRelationInfo.isFullType
                            publishResource.childElementId = elementRelationInfo.childElementId
                            publishResource.md5 = elementRelationInfo.md5
                            publishResources.add(publishResource)
                        }
                    }
                    // The page is queued to be marked unsynced even when publishResources ended up
                    // empty.
                    pageInfos.add(pageInfo)
                    val pageTask = PublishTask()
                    pageTask.setResources(publishResources)
                    pageTask.setType(8)
                    pageTask.setPubKind(10)
                    pageTask.setStatus(0)
                    pageTask.setUserId(userId)
                    pageTask.setChildIds(listOf(item.childId))
                    // progress as percentage of edited elements
                    if (!item.elementRelationInfos.isNullOrEmpty()) {
                        sheetProgress /= item.elementRelationInfos.size
                        sheetProgress *= 100
                    }
                    val publishAlbumItem = PublishAlbumItem(
                        item.pageName,
                        pageInfo.albumIndex,
                        item.orderId,
                        item.sheetId,
                        item.albumId,
                        pageInfo.pageId,
                        pageInfo.width,
                        pageInfo.height,
                        pageInfo.diff,
                        pageInfo.version,
                        sheetProgress,
                        publishResources,
                        pageInfo.userId)
                    pageTask.setContent(GsonUtils.getGson().toJson(publishAlbumItem))
                    publishTasks.add(pageTask)
                } else {
                    com.winom.olog.Log.error(TAG, "commit page ==null ")
                }
            }
            // The publish callback receives the tasks before the pages are marked unsynced; each
            // step is skipped when its list is empty.
            if (publishTasks.isNotEmpty()) {
                ServiceManager.getInstance().getService(PublishUserCallback::class.java).onUsersPublished(publishTasks)
            }
            if (pageInfos.isNotEmpty()) {
                AlbumDatabaseManager.INSTANCE.pageRelationDao.markPagesUnsynced(pageInfos)
            }
            publishTasks
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({ publishTasks: ArrayList<PublishTask> -> view?.commitSuccess(publishTasks) }
        ) { e: Throwable ->
            isCommitting = false
            view?.commitError()
            com.winom.olog.Log.info(TAG, "commit ----> $e")
        }
    }

    /**
     * Runs on a ThreadManager worker. It resolves the album item, the unzipped album, the sheet,
     * the page and every font. Any missing piece reports a null scene and stops.
     */
    fun renderPage(item: SingleDetailItem, effectView: LQEffectView, listener: LQAlbumSceneListener) {
        ThreadManager.getInstance().execute(Runnable {
            val albumItem = AlbumPackManager.getInstance().getAlbum(item.albumId)
            if (albumItem == null) {
                com.winom.olog.Log.errorFormat(TAG, "album Item is null", item.albumId)
                dispatchRenderScene(null)
                return@Runnable
            }
            val album = AlbumLoader.loadAlbum(albumItem.unZipPath)
            if (album == null) {
                com.winom.olog.Log.error(TAG, "album is null")
                dispatchRenderScene(null)
                return@Runnable
            }
            val sheet = album.loadSheet(item.sheetId)
            if (sheet == null) {
                com.winom.olog.Log.error(TAG, "sheet is null")
                dispatchRenderScene(null)
                return@Runnable
            }
            val page = sheet.findPage(item.pageInfo.pageId)
            if (page == null) {
                com.winom.olog.Log.error(TAG, "page is null")
                dispatchRenderScene(null)
                return@Runnable
            }
            val fontList = ArrayList<String>()
            val fontPackManager = FontPackManager.getInstance()
            // One unresolved font name aborts the whole render; each resolved font adds all of its
            // absolutePath entries.
            for (font in albumItem.fontSet) {
                val fontItem = fontPackManager.getFontByName(font)
                if (fontItem == null) {
                    com.winom.olog.Log.error(TAG, "font is null")
                    dispatchRenderScene(null)
                    return@Runnable
                }
                fontList.addAll(fontItem.absolutePath)
            }
            // Reset here so that only image reads triggered by this call can mark the render as
            // failed.
            loadFailed.set(false)
            // Later calls skip scene creation and go straight to loading the page into the
            // existing scene.
            if (scene == null) {
                scene = LQAlbumScene(album, FaceImageLoader(loadFailed), fontList.toTypedArray(), listener)
                // The worker blocks on this latch after handing it and the loaded flag to
                // EffectLoadLatchListener, then trusts the flag.
                val listenerLatch = CountDownLatch(1)
                val loaded = AtomicBoolean(false)
                effectView.loadScene(scene, EffectLoadLatchListener(loaded, listenerLatch))
                try {
                    listenerLatch.await()
                } catch (ex: InterruptedException) {
                    loaded.set(false)
                }
                if (!loaded.get()) {
                    // Dropping the scene lets the next call build a new one.
                    scene = null
                    com.winom.olog.Log.error(TAG, "load Scene fail")
                    dispatchRenderScene(null)
                    return@Runnable
                }
            }
            // The diff comes from the page relation table, not from item.pageInfo; a null result
            // is passed to loadPage as null bytes.
            val diff = AlbumDatabaseManager.INSTANCE.pageRelationDao.getDiffByPage(item.orderId, item.childId, item.albumId, item.sheetId, item.pageInfo.pageId)
            var status = scene?.loadPage(page, diff?.toByteArray(Charsets.UTF_8), true) ?: LQPageError.Error
            // On DiffError the page is loaded again with no diff. A stored diff the scene cannot
            // apply therefore still yields a rendered page.
            if (status == LQPageError.DiffError) {
                com.winom.olog.Log.error(TAG, "load page diff error, album: " + item.albumId + " sheet: " + item.sheetId + " page: " + item.pageInfo.pageId)
                status = scene?.loadPage(page, null, true) ?: LQPageError.Error
            }
            if (status != LQPageError.Success) {
                com.winom.olog.Log.error(TAG, "load Page fail: $status")
                dispatchRenderScene(null)
                return@Runnable
            }
            // The page loaded, but at least one image read failed, so the view gets null rather
            // than a partly drawn scene.
            if (loadFailed.get()) {
                com.winom.olog.Log.error(TAG, "load bitmap fail")
                dispatchRenderScene(null)
            } else {
                dispatchRenderScene(scene)
            }
        })
    }

    /**
     * Every exit of renderPage reports through here, with null for any failure.
     */
    private fun dispatchRenderScene(scene: LQAlbumScene?) {
        postIfViewAlive(Runnable { view?.onRenderSceneReturn(scene) })
    }

    /**
     * On a worker thread, it takes zoomScale from the first item that has pageInfo. Pages without
     * a diff get one encoded and their state set to 0. loadSuccess follows once all items are
     * handled.
     */
    fun loadPages() {
        // Read and written only inside the worker runnable, so only the first item with pageInfo
        // sets zoomScale.
        var init = false
        ThreadManager.getInstance().execute(Runnable {
            for (item in data) {
                val pageInfo = item.pageInfo
                if (pageInfo != null) {
                    if (!init) {
                        init = true
                        zoomScale = AlbumDatabaseManager.INSTANCE.albumDao.getAlbumScale(item.albumId)
                    }
                    if (pageInfo.diff.isNullOrEmpty()) {
                        val diff = AlbumRenderManager.encodePage(item.albumId, item.childId, item.sheetId, pageInfo.pageId, ArrayList(), pageInfo.diff)
                        // An empty encode result leaves the page without a diff, so commitPages
                        // later logs it and skips it.
                        if (!diff.isNullOrEmpty()) {
                            pageInfo.diff = diff
                            pageInfo.state = 0
                        }
                    }
                }
            }
            postIfViewAlive(Runnable { view?.loadSuccess() })
        })
    }

    private fun toPngBytes(bitmap: Bitmap?): ByteArray {
        val bs = ByteArrayOutputStream()
        bs.reset()
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 10, bs)
        val bytes = bs.toByteArray()
        IoUtils.closeQuietly(bs)
        return bytes
    }

    @SuppressLint("CheckResult")
    fun sharePage(item: SingleDetailItem) {
        // These locals are written inside the callable on the io thread and read in the
        // main-thread subscriber after the value is emitted.
        var code = ""
        var name = ""
        var bytes: ByteArray? = null
        var info: PageRelationInfo? = null
        // Defaults to the generic share failure text; only the 10081 branch below replaces it.
        var errorCode = AppUtils.getString(AlbumStrings.SHARE_FAILED)
        io.reactivex.Observable.fromCallable(Callable {
            info = item.pageInfo
            if (info != null) {
                try {
                    name = info!!.name ?: ""
                    val response = albumService.sharePage(AlbumApi.ShareAlbumItem(info!!.albumId, info!!.orderId, info!!.userId, info!!.pageId)).blockingFirst()
                    if (response != null) {
                        code = response.code
                    } else {
                        com.winom.olog.Log.error(TAG, "share Page fail  response is null  pageId =" + info!!.pageId + " albumId =" + info!!.albumId + " orderId =" + info!!.orderId + " userId=" + info!!.userId)
                    }
                } catch (throwable: Exception) {
                    // A failed request leaves code empty, so the subscriber reports shareError
                    // rather than the error handler.
                    com.winom.olog.Log.error(TAG, "share Page fail pageId =" + info!!.pageId + " albumId =" + info!!.albumId + " orderId =" + info!!.orderId + " userId=" + info!!.userId + " " + throwable)
                    val cause = throwable.cause
                    if (cause != null) {
                        if (cause is OtherErrorCodeException) {
                            if (cause.errorCode == 10081) {
                                errorCode = AppUtils.getString(AlbumStrings.SHARE_REJECTED)
                            }
                        }
                    }
                }
            }
            // The thumbnail shows the page most recently loaded into the shared scene by
            // renderPage. bytes stays null when there is no scene or no bitmap.
            if (scene != null && code.isNotEmpty()) {
                val bitmap = scene!!.rendererPage(Size(100, 100))
                if (bitmap != null) {
                    bytes = toPngBytes(bitmap)
                }
            }
            code
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({ code: String ->
            if (code.isEmpty()) {
                com.winom.olog.Log.error(TAG, "share Page fail code is null")
                view?.shareError(errorCode)
            } else {
                view?.shareSuccess(code, info, bytes, name)
            }
        }
        ) { e: Throwable -> com.winom.olog.Log.info(TAG, "share error ----> $e")
            postIfViewAlive(Runnable { view?.shareError(errorCode) })
        }
    }

    /**
     * A null argument is ignored; the database write runs on a ThreadManager worker.
     */
    fun updateSheet(sheet: ElementRelationInfo?) {
        if (sheet != null) {
            ThreadManager.getInstance().execute(SheetUpdateTask(sheet))
        }
    }

    fun updatePage(page: PageRelationInfo?) {
        if (page != null) {
            ThreadManager.getInstance().execute(PageUpdateTask(page))
        }
    }

    /**
     * Reacts only to changes tagged with source 2; it looks up the changed row and posts it to
     * updateSuccess.
     */
    private val pageChangeListener: BaseDao.ChangeListener<Long, PageRelationInfo> = object : BaseDao.ChangeListener<Long, PageRelationInfo> {
        override fun onChanged(source: Int, rowId: Long, type: Int) {
            if (source == 2) {
                val info = AlbumDatabaseManager.INSTANCE.pageRelationDao.findByRowId(rowId)
                postIfViewAlive(Runnable { view?.updateSuccess(info) })
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // onDestroy repeats the same readiness check, so removal mirrors registration.
        if (AlbumDatabaseManager.INSTANCE.isAlbumRelationReady) {
            AlbumDatabaseManager.INSTANCE.pageRelationDao.addChangeListener(2, pageChangeListener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (AlbumDatabaseManager.INSTANCE.isAlbumRelationReady) {
            AlbumDatabaseManager.INSTANCE.pageRelationDao.removeChangeListener(2, pageChangeListener)
        }
    }

    companion object {
        private const val TAG = "MultiEditPresenter"
    }
}
