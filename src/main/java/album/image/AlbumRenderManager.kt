/*
 * Renders album pages or single widgets to bitmaps through the LQ effect engine, and encodes
 * edited pages into diff strings. Callers submit AlbumImageRequest objects through enqueue; the
 * first caller to find the queue idle drains it on its own thread via processQueue. processQueue
 * renders each request with renderRequest and hands the bitmap to that request's callback and to
 * any other queued request with the same cache key. Each scene operation follows one order:
 * resolve album, sheet and page, collect font paths, start an LQEffectSurface, load an
 * LQAlbumScene and block on a latch until it reports, load the page, then unload and stop in a
 * finally block. Image content comes from decodeScaled, which reads a local file or asks the
 * server for an OSS URL and downloads through the shared ImageLoader, capping the longer side at
 * 2048 pixels.
 */
package album.image

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.RectF
import android.text.TextUtils
import android.util.Size
import app.album.check.CheckAlbumService
import app.album.pack.AlbumPackManager
import app.album.pack.FaceImageReaderImpl
import app.album.pack.FontPackManager
import app.resources.ids.ResourceIdsSecondary
import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions
import app.util.AppProperties
import app.util.AppUtils
import album.storage.AlbumDatabaseManager
import album.storage.ElementRelationInfo
import com.soldelix.bizgroup.share.AlbumLoader
import com.soldelix.libimage.OssGlideUrl
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.network.TimelineService
import com.soldelix.tonot.common.utils.BitmapUtil
import com.soldelix.tonot.libmediaeffect.LQEffectControl
import com.soldelix.tonot.libmediaeffect.LQEffectSurface
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff
import com.winom.olog.Logger2
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 一个集合所有相册渲染的方法类
 */
object AlbumRenderManager {

    private const val TAG = "AlbumRenderManager"

    /** 是否输出耗时日志 */
    private val timingEnabled = false

    /** 标识渲染队列是否正在处理 */
    private val renderRunning = AtomicBoolean()
    /** 待处理的渲染请求队列 */
    private val pendingRequests = ArrayList<AlbumImageRequest>()
    /** 图片加载服务，用于 OSS 图片解码与缓存 */
    private val bitmapCache: ImageLoader = ServiceManager.getInstance().getService(ImageLoader::class.java)
    /** 人脸矩形区域提供者，用于获取人脸裁剪区域 */
    private val rectProvider = ServiceManager.getInstance().getService(CheckAlbumService::class.java)
    /** 服务器接口，仅在解码图片时使用 */
    private val timelineService: TimelineService = RetrofitClient.instance().createApiService(TimelineService::class.java)
    /** ID 或 MD5 -> 去掉参数的 OSS URL 的本地缓存 */
    private val urlCache = HashMap<String, String>()
    /**
     * Guards every read and write of pendingRequests. processQueue also sets renderRunning while
     * holding it, so the emptiness check and the reset to false happen as one step relative to
     * enqueue adding a request.
     */
    private val lock = Any()

    /**
     * 从 [pendingRequests] 取出第一个请求并渲染，完成后递归处理下一个。
     */
    private fun processQueue() {
        // The request is only peeked, not removed: it stays at index 0 while it renders, so an
        // enqueue for the same view can drop it from the list. Its callback still fires from the
        // finally block below.
        val request = synchronized(lock) {
            if (pendingRequests.isEmpty()) {
                // Resetting the flag under the lock lets the next enqueue win compareAndSet and
                // start draining again on its own thread.
                renderRunning.set(false)
                return
            }
            renderRunning.set(true)
            pendingRequests[0]
        }
        // The value stays null when renderRequest fails or throws, so callbacks receive null on
        // failure instead of being skipped.
        var bitmap: Bitmap? = null
        try {
            // Rendering runs outside the lock, so enqueue and clear on other threads are not held
            // up by the scene load. It does block this thread until the render finishes.
            bitmap = renderRequest(request)
            if (bitmap != null) {
                val properties = AppProperties.getInstance()
                // This warning is for test mode only. It fires only when the bitmap is larger than
                // the view in both directions: a 1080x1440 bitmap for a 540x720 view logs, and a
                // 1080x600 bitmap for the same view does not. A view that reports a width or
                // height of 0 skips the check through the > 0 guard.
                if (properties.isTestMode && request.view != null) {
                    val viewWidth = request.view?.width ?: -1
                    val viewHeight = request.view?.height ?: -1
                    if (viewWidth > 0 && viewHeight > 0 && bitmap.width > viewWidth && bitmap.height > viewHeight) {
                        Logger2.warn(TAG, "unSuggest render: " + bitmap.width + " " + bitmap.height + " view: " + viewWidth + " height: " + viewHeight + " " + request)
                    }
                }
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed, so draining continues with the next request.
            Logger2.error(TAG, "load Bitmap Error", e)
        } finally {
            // 确保回调一定会执行
            request.callback?.invoke(bitmap)
            // After each render, this sweep delivers the result to duplicates and prunes requests
            // that no longer have a live target.
            synchronized(lock) {
                // ArrayList.remove matches by equality. It does nothing when enqueue or clear has
                // already dropped this request.
                pendingRequests.remove(request)
                val iterator = pendingRequests.iterator()
                while (iterator.hasNext()) {
                    val other = iterator.next()
                    // A request whose view is null is discarded without its callback being
                    // invoked.
                    if (other.view == null) {
                        iterator.remove()
                    } else if (other.buildCacheKey() == request.buildCacheKey()) {
                        other.callback?.invoke(bitmap)
                        iterator.remove()
                    } else {
                        // Only Activity contexts are checked. A request whose Activity is
                        // finishing or destroyed is dropped without a callback, and views with any
                        // other context stay queued.
                        val context = other.view?.context
                        if (context is Activity) {
                            val activity = context
                            if (activity.isFinishing || activity.isDestroyed) {
                                iterator.remove()
                            }
                        }
                    }
                }
            }
            // Draining continues recursively on the same thread, one call per finished request,
            // until the empty check resets renderRunning.
            processQueue()
        }
    }

    /**
     * 从本地文件或 OSS 获取 bitmap
     * 优先使用本地文件，否则通过服务器获取签名 URL 并从 OSS 下载
     * @param id 元素 ID
     * @param md5 元素 md5
     * @param path 本地文件路径
     */
    private fun decodeBitmap(id: String?, md5: String?, path: String?): Bitmap? {
        // A local file wins over any remote lookup. Its bounds are read first, and the file's own
        // width and height are passed along with the same 2048 limit that decodeScaled applies.
        if (!path.isNullOrEmpty() && File(path).exists()) {
            val begin = System.currentTimeMillis()
            val options = BitmapUtil.decodeBounds(path)
            val result = BitmapUtil.decodeScaledFileCrop(path, options.outWidth, options.outHeight, 2048)
            if (timingEnabled) {
                Logger2.debug(TAG, "decode File cost: " + (System.currentTimeMillis() - begin))
            }
            return result
        }
        // With neither identifier there is nothing to ask the server for.
        if (TextUtils.isEmpty(id) && TextUtils.isEmpty(md5)) return null
        val requestBuilder = TimelineService.GetResourcePathInOssRequest()
        // The server is queried by id when the id is shorter than 25 characters, otherwise by md5
        // when md5 is longer than 25 characters. For example, an 8-character id uses the id. A
        // 32-character id with a 32-character md5 uses the md5. A 25-character id with a
        // 25-character md5 yields null.
        val cacheKey: String? = if (id == null || id.length >= 25) {
            if (md5 == null || md5.length <= 25) null else {
                requestBuilder.md5 = md5
                md5
            }
        } else {
            requestBuilder.id = id
            id
        }
        // When no key qualifies, the method returns null without a network call.
        if (cacheKey == null) return null

        // 缓存键为唯一标识元素的 ID 或 MD5。
        val cachedUrl = urlCache[cacheKey]
        // A key seen before maps to a query-less URL, which is tried against the ImageLoader cache
        // only. A miss falls through to a fresh server request.
        if (cachedUrl != null) {
            val cacheBegin = System.currentTimeMillis()
            val displayOptions = DisplayOptions.Builder()
            displayOptions.setTag(cachedUrl)
            displayOptions.setConfig(Bitmap.Config.ARGB_8888)
            val cached = bitmapCache.loadBitmapFromCache(displayOptions.build())
            if (cached != null) {
                if (timingEnabled) {
                    Logger2.debug(TAG, "decode from cache cost: " + (System.currentTimeMillis() - cacheBegin) + " url: " + cachedUrl)
                }
                return cached
            }
        }
        // 先 server 获取 视图图片url
        try {
            // blockingFirst blocks the calling thread until the server responds. Errors raised
            // here are caught below and end in null.
            val result = timelineService.getResourcePath(requestBuilder).blockingFirst()
            // A response is used only with errCode 0, type 1 and a non-empty sp. Any other
            // response falls through to the final null.
            if (result != null && result.errCode == 0 && result.type == 1 && !TextUtils.isEmpty(result.sp)) {
                // 去掉 URL 参数后再缓存
                val urlWithoutParams = if (result.sp.contains("?")) result.sp.substring(0, result.sp.indexOf("?")) else result.sp
                urlCache[cacheKey] = urlWithoutParams
                // 先尝试下载裁剪后的图片
                val cropBegin = System.currentTimeMillis()
                val cropOptions = DisplayOptions.Builder()
                // The p URL is tried first. The sp URL is downloaded only when p yields no bitmap.
                // Both are passed in full, query included, wrapped in OssGlideUrl.
                cropOptions.setTag(OssGlideUrl(result.p))
                cropOptions.setConfig(Bitmap.Config.ARGB_8888)
                val cropResult = bitmapCache.loadBitmap(cropOptions.build())
                if (timingEnabled) {
                    Logger2.debug(TAG, "decode from crop network cost: " + (System.currentTimeMillis() - cropBegin) + " url: " + result.p + " result: " + cropResult)
                }
                if (cropResult != null) {
                    return cropResult
                }

                val originalBegin = System.currentTimeMillis()
                val originalOptions = DisplayOptions.Builder()
                originalOptions.setTag(OssGlideUrl(result.sp))
                originalOptions.setConfig(Bitmap.Config.ARGB_8888)
                val originalResult = bitmapCache.loadBitmap(originalOptions.build())
                if (timingEnabled) {
                    Logger2.debug(TAG, "decode from network cost: " + (System.currentTimeMillis() - originalBegin) + " url: " + result.sp + " result: " + originalResult)
                }
                // This may be null, and it is returned as is.
                return originalResult
            }
        } catch (e: Exception) {
            // Every failure in the server or download path ends here and yields null.
            Logger2.error(TAG, "downloadOrDecodeBitmapInternal error: $id $md5 $path", e)
        }
        return null
    }

    /**
     * 清除相同view的渲染请求，加入渲染队列。如果队列没有在处理，开始处理队列
     * @param request 渲染请求
     */
    fun enqueue(request: AlbumImageRequest) {
        if (request.view == null) return
        synchronized(lock) {
            val iterator = pendingRequests.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().view == request.view) {
                    iterator.remove()
                }
            }
            pendingRequests.add(request)
        }
        if (!renderRunning.compareAndSet(false, true)) {
            return
        }
        processQueue()
    }

    /**
     * 清空等待中的渲染请求（正在渲染的请求照常回调）
     */
    fun clear() {
        synchronized(lock) {
            pendingRequests.clear()
        }
    }

    /**
     * 解码并缩放 bitmap
     */
    fun decodeScaled(id: String?, md5: String?, path: String?): Bitmap? {
        // Whatever decodeBitmap returns is rescaled so its longer side is at most 2048, keeping
        // the aspect ratio. A null result passes through unchanged.
        var resultBitmap = decodeBitmap(id, md5, path)
        if (resultBitmap != null) {
            // For a landscape image, 4000x3000 becomes 2048 x (2048/4000*3000) = 2048x1536. Images
            // 2048 wide or narrower are left alone.
            if (resultBitmap.width > resultBitmap.height) {
                if (resultBitmap.width > 2048) {
                    val cropBegin = System.currentTimeMillis()
                    resultBitmap = BitmapUtil.scaleBitmap(resultBitmap, 2048, (2048f / resultBitmap.width.toFloat() * resultBitmap.height.toFloat()).toInt(), true)
                    if (timingEnabled) {
                        Logger2.debug(TAG, "crop File cost: " + (System.currentTimeMillis() - cropBegin))
                    }
                }
            } else if (resultBitmap.height > 2048) {
                // Portrait and square images land here. 3000x5000 becomes (2048/5000*3000 =
                // 1228.8, truncated to 1228) x 2048, and 3000x3000 becomes 2048x2048.
                val cropBegin2 = System.currentTimeMillis()
                resultBitmap = BitmapUtil.scaleBitmap(resultBitmap, (2048f / resultBitmap.height.toFloat() * resultBitmap.width.toFloat()).toInt(), 2048, true)
                if (timingEnabled) {
                    Logger2.debug(TAG, "crop File cost: " + (System.currentTimeMillis() - cropBegin2))
                }
            }
        }
        return resultBitmap
    }

    /**
     * 按 diff 重置页面中各元素的编辑状态、md5 和本地尺寸
     * @param albumPackageId 相册包 ID
     * @param sheetId 页面卡片号
     * @param pageId 页面号
     * @param diff 页面的 diff 信息，为空时所有元素都标记为已编辑
     * @return 处理后的元素列表
     */
    fun prepareResources(orderId: String, userId: String, albumId: String, templateId: Int, albumPackageId: String, sheetId: String, pageId: String, diff: String?): List<ElementRelationInfo> {
        // The rows are changed in place and returned. Nothing here writes them back to the
        // database.
        val relations = AlbumDatabaseManager.INSTANCE.getElementRelationDao().findOrderedByPage(orderId, userId, albumId, sheetId, pageId)
        if (diff.isNullOrEmpty()) {
            // 没有diff的时候，直接返回所有的资源，并处理一下edited和md5
            for (info in relations) {
                info.edited = 1
                // For full-type elements, both md5 and path are cleared. For the other elements,
                // md5 is the field that carries the text, as the diff branch shows, so clearing it
                // empties the text.
                if (info.isFullType) {
                    info.md5 = null
                    info.path = null
                } else {
                    // text
                    info.md5 = null
                }
                // The local dimensions are zeroed for every element in both branches.
                info.localHeight = 0
                info.localWidth = 0
            }
            return relations
        } else {
            // The diff string is handed to GenDiff as UTF-8 bytes. If GenDiff or inflate yields
            // null, findItem is never reached and every element takes the not-found branch with
            // edited = 0.
            val target = diff.toByteArray(Charsets.UTF_8)
            val widgetSet = LQWidgetDiff.GenDiff(albumPackageId, templateId, pageId, target)
            val result = ArrayList<ElementRelationInfo>()
            try {
                val group = widgetSet?.inflate()
                for (info in relations) {
                    // Elements are matched by childElementId against the items inflated from the
                    // diff.
                    val find = group?.findItem(info.childElementId)
                    if (find != null) {
                        info.edited = 1
                        if (info.isFullType) {
                            info.md5 = null
                            info.path = null
                        } else {
                            // This assumes a non-full-type item found in the diff is an
                            // LQTextItem. Any other type throws ClassCastException, which
                            // propagates after the finally block releases widgetSet.
                            info.md5 = (find as LQTextItem).text
                        }
                    } else {
                        // Elements absent from the diff are marked unedited and lose md5.
                        // Full-type elements also lose path.
                        info.edited = 0
                        if (info.isFullType) {
                            info.md5 = null
                            info.path = null
                        } else {
                            info.md5 = null
                        }
                    }
                    info.localHeight = 0
                    info.localWidth = 0
                    // The result holds the same objects as relations, in the same order. Only the
                    // list is new.
                    result.add(info)
                }
            } finally {
                // The diff object is released whether the loop completes or throws.
                widgetSet?.release()
            }
            return result
        }
    }

    /**
     * 把资源更新到已加载的场景中，返回页面 diff 的编码，失败时返回 null
     */
    fun buildPageDiff(scene: LQAlbumScene, userId: String, resourceList: List<AlbumResourceItem>, hasRatioConfig: Boolean = false, indexInSheet: Int = -1): String? {
        // The scene must already have its page loaded. Items are applied in order, and the first
        // failure returns null, leaving earlier updates in the scene.
        for (item in resourceList) {
            if (item.isImage) {
                // Only items in state 4 pass an id to decodeScaled, using md5 or, when md5 is
                // null, path. Other items rely on the local path or an md5 longer than 25
                // characters.
                val key = if (item.state == 4) item.md5 ?: item.path else null
                // The decoded bitmap is used only for its width and height. The scene receives a
                // URL, not the pixels.
                val bitmap = decodeScaled(key, item.md5, item.path)
                if (bitmap == null) {
                    Logger2.warn(TAG, "Update bitmap fail: $item")
                    return null
                }
                // The face rect is looked up per user and md5. indexInSheet and hasRatioConfig are
                // forwarded as given, with defaults of -1 and false.
                val faceRect = rectProvider.getFaceRect(userId, item.md5, indexInSheet, hasRatioConfig)
                // The path is preferred, and md5 is used only when the path is null or empty.
                val url = if (TextUtils.isEmpty(item.path)) item.md5 else item.path
                if (!scene.updateImage(item.childElementId, Size(bitmap.width, bitmap.height), url, faceRect)) {
                    Logger2.warn(TAG, "Update image fail: $item")
                    return null
                }
            } else {
                // For text items, md5 carries the text. A null or empty value is applied as an
                // empty string.
                val text = if (TextUtils.isEmpty(item.md5)) "" else item.md5
                val result = scene.updateText(item.childElementId, text, false)
                if (result != LQTextItem.LQTextError.Success) {
                    Logger2.warn(TAG, "Update text fail: $result")
                    return null
                }
            }
        }
        var pageWidgetDiff: LQWidgetDiff? = null
        try {
            // pageDiff may be null, and then the method returns null. The diff is released in the
            // finally block even when encoding throws.
            pageWidgetDiff = scene.pageDiff()
            val pageEncode = pageWidgetDiff?.encode()
            if (pageEncode != null) {
                return String(pageEncode, Charsets.UTF_8)
            }
            return null
        } finally {
            pageWidgetDiff?.release()
        }
    }

    /**
     * 加载相册页面并更新资源，成功后返回合成后整页的 diff 信息
     * @param albumId 相册 ID
     * @param userId 用户 ID
     * @param sheetId 页面卡片号
     * @param pageId 页面号
     * @param resourceList 需要更新的资源
     * @param diff 页面已有的 diff 信息
     * @return 整页的合成后的diff信息，失败时为 null
     */
    fun encodePage(albumId: String, userId: String, sheetId: String, pageId: String, resourceList: List<AlbumResourceItem>, diff: String?, hasRatioConfig: Boolean = false, indexInSheet: Int = -1): String? {
        // Any missing album item, album, sheet or page ends the call with null before a scene
        // exists.
        val albumItem = AlbumPackManager.getInstance().getAlbum(albumId)
        if (albumItem == null) {
            Logger2.error(TAG, "album Item is null", albumId)
            return null
        }
        val album = AlbumLoader.loadAlbum(albumItem.unZipPath)
        if (album == null) {
            Logger2.warn(TAG, "album is null")
            return null
        }
        val sheet = album.loadSheet(sheetId)
        if (sheet == null) {
            Logger2.warn(TAG, "sheet is null")
            return null
        }
        val page = sheet.findPage(pageId)
        if (page == null) {
            Logger2.warn(TAG, "page is null")
            return null
        }

        val context = AppProperties.getInstance().context
        // The surface is created here but started only after every font resolves. A missing font
        // therefore returns before start, with nothing to unload.
        val effectSurface = LQEffectSurface(context)
        val fontPaths = ArrayList<String>()
        val fontManager = FontPackManager.getInstance()
        val fontSet = albumItem.fontSet
        // Every font name of the album must resolve. The paths from each font are appended, and
        // one missing font aborts with null.
        for (fontName in fontSet) {
            val font = fontManager.getFontByName(fontName)
            if (font == null) {
                Logger2.warn(TAG, "font is null")
                return null
            }
            fontPaths.addAll(font.absolutePath)
        }
        val fontArray = fontPaths.toTypedArray()

        // No face reader is given, so this scene gets no FaceImageReader and no readerFailed flag
        // as renderRequest does.
        val scene = LQAlbumScene(album, null, fontArray, null)
        val sceneLatch = CountDownLatch(1)
        val isLoadSceneSuccess = AtomicBoolean()
        val sceneListener: LQEffectControl.EffectListener = LoadLatchListener(isLoadSceneSuccess, sceneLatch)
        // The surface is started before loadScene. The outer finally undoes this with unLoadScene
        // and then stop.
        effectSurface.start()
        effectSurface.loadScene(scene, sceneListener)
        try {
            try {
                // await has no timeout, so this returns only once onLoad fires or the thread is
                // interrupted. An interrupt is treated as a failed load.
                sceneLatch.await()
            } catch (e: InterruptedException) {
                isLoadSceneSuccess.set(false)
            }
            if (!isLoadSceneSuccess.get()) {
                Logger2.warn(TAG, "load Scene fail")
                return null
            } else {
                val diffBytes = diff?.toByteArray(Charsets.UTF_8)
                // A DiffError is retried once with no diff. The page still loads, and the encoded
                // result then reflects the template page plus resourceList only, without the
                // stored diff.
                var errorType = scene.loadPage(page, diffBytes, false)
                if (errorType == LQPageError.DiffError) {
                    Logger2.warn(TAG, "load page diff error, album: $albumId sheet: $sheetId page: $pageId")
                    errorType = scene.loadPage(page, null, false)
                }
                if (errorType != LQPageError.Success) {
                    Logger2.warn(TAG, "load Page fail: $errorType")
                    return null
                }
                // The update loop matches buildPageDiff. Any item failure returns null, and the
                // finally block still unloads the scene.
                for (item in resourceList) {
                    if (item.isImage) {
                        val key = if (item.state == 4) item.md5 ?: item.path else null
                        System.currentTimeMillis()
                        val bitmap = decodeScaled(key, item.md5, item.path)
                        if (bitmap == null) {
                            Logger2.warn(TAG, "Update bitmap fail: $item")
                            return null
                        }
                        val faceRect = rectProvider.getFaceRect(userId, item.md5, indexInSheet, hasRatioConfig)
                        val url = if (TextUtils.isEmpty(item.path)) item.md5 else item.path
                        if (!scene.updateImage(item.childElementId, Size(bitmap.width, bitmap.height), url, faceRect)) {
                            Logger2.warn(TAG, "Update image fail: $item")
                            return null
                        }
                    } else {
                        val text = if (TextUtils.isEmpty(item.md5)) "" else item.md5
                        val updateResult = scene.updateText(item.childElementId, text, false)
                        if (updateResult != LQTextItem.LQTextError.Success) {
                            Logger2.warn(TAG, "Update text fail: $updateResult")
                            return null
                        }
                    }
                }
                var pageWidgetDiff: LQWidgetDiff? = null
                try {
                    pageWidgetDiff = scene.pageDiff()
                    val pageEncode = pageWidgetDiff?.encode()
                    if (pageEncode != null) {
                        return String(pageEncode, Charsets.UTF_8)
                    }
                    return null
                } finally {
                    pageWidgetDiff?.release()
                }
            }
        } finally {
            // This runs on every exit after loadScene, early returns included. The unload listener
            // ignores all events, and stop is called without waiting for onUnload.
            effectSurface.unLoadScene(scene, object : LQEffectControl.EffectListener {
                override fun onLoad(success: Boolean) {}
                override fun onUnload(success: Boolean) {}
                override fun onExportBegin() {}
                override fun onExportEnd(number: Int) {}
            })
            effectSurface.stop()
        }
    }

    /**
     * 为当前请求构建并加载 [LQAlbumScene]，然后渲染相册页面或指定的 widget。
     */
    fun renderRequest(request: AlbumImageRequest): Bitmap? {
        // timeMs is used only by the timing logs, which are off while timingEnabled is false.
        var timeMs = System.currentTimeMillis()
        val loadAlbumSet = AlbumPackManager.getInstance().getAlbum(request.albumId)
        if (loadAlbumSet == null) {
            Logger2.error(TAG, "album Item is null", request.albumId)
            return null
        }
        val album = AlbumLoader.loadAlbum(loadAlbumSet.unZipPath)
        if (album == null) {
            Logger2.warn(TAG, "album is null")
            return null
        }
        val sheet = album.loadSheet(request.sheetId)
        if (sheet == null) {
            Logger2.warn(TAG, "sheet is null")
            return null
        }
        val page = sheet.findPage(request.pageId)
        if (page == null) {
            Logger2.warn(TAG, "page is null")
            return null
        }
        if (timingEnabled) {
            Logger2.debug(TAG, "load album cost: " + (System.currentTimeMillis() - timeMs))
            timeMs = System.currentTimeMillis()
        }

        val context = AppProperties.getInstance().context
        val effectSurface = LQEffectSurface(context)
        val fontPaths = ArrayList<String>()
        val fontManager = FontPackManager.getInstance()
        val fontSet = loadAlbumSet.fontSet
        for (fontName in fontSet) {
            val font = fontManager.getFontByName(fontName)
            if (font == null) {
                Logger2.warn(TAG, "font is null")
                return null
            }
            fontPaths.addAll(font.absolutePath)
        }
        if (timingEnabled) {
            Logger2.debug(TAG, "get font cost " + (System.currentTimeMillis() - timeMs))
            timeMs = System.currentTimeMillis()
        }

        // --- 场景加载 ---
        val isLoadFaceError = AtomicBoolean()
        // The reader shares isLoadFaceError with this method, so any failed image read can be
        // detected after the page loads.
        val faceReader = FaceImageReader(isLoadFaceError)
        val fontArray = fontPaths.toTypedArray()

        // This is the only scene in this object built with a face reader.
        val scene = LQAlbumScene(album, faceReader, fontArray, null)
        val sceneLatch = CountDownLatch(1)
        val isLoadSceneSuccess = AtomicBoolean()
        val sceneListener: LQEffectControl.EffectListener = SceneLatchListener(isLoadSceneSuccess, sceneLatch)
        effectSurface.start()

        effectSurface.loadScene(scene, sceneListener)
        try {
            try {
                sceneLatch.await()
            } catch (e: InterruptedException) {
                isLoadSceneSuccess.set(false)
            }
            if (timingEnabled) {
                Logger2.debug(TAG, "load scene cost: " + (System.currentTimeMillis() - timeMs))
                timeMs = System.currentTimeMillis()
            }
            if (!isLoadSceneSuccess.get()) {
                Logger2.warn(TAG, "load Scene fail")
                return null
            }
            val diffBytes = request.diff?.toByteArray(Charsets.UTF_8)
            // A DiffError is retried once with no diff, so a bad stored diff still renders the
            // template page.
            var errorType = scene.loadPage(page, diffBytes, true)
            if (errorType == LQPageError.DiffError) {
                Logger2.warn(TAG, "load page diff error, album: ${request.albumId} sheet: ${request.sheetId} page: ${request.pageId}")
                errorType = scene.loadPage(page, null, true)
            }
            if (errorType != LQPageError.Success) {
                Logger2.warn(TAG, "load Page fail: $errorType")
                return null
            }
            // The flag is checked only after loadPage succeeds. One image read that
            // FaceImageReader reported as failing turns the whole render into null, even though
            // loadPage returned Success.
            if (isLoadFaceError.get()) {
                Logger2.warn(TAG, "load bitmap fail")
                return null
            }
            if (timingEnabled) {
                Logger2.debug(TAG, "load page cost: " + (System.currentTimeMillis() - timeMs))
                timeMs = System.currentTimeMillis()
            }
            // The requested width and height are passed to the renderer unchanged.
            val screenSize = Size(request.reqWidth, request.reqHeight)
            if (TextUtils.isEmpty(request.elementId)) {
                var resultBitmap = scene.rendererPage(screenSize)
                if (timingEnabled) {
                    Logger2.debug(TAG, "render with size cost " + (System.currentTimeMillis() - timeMs))
                    timeMs = System.currentTimeMillis()
                }
                // A null sized render is retried once with Size(0, 0), but only when both
                // requested dimensions are non-zero. A 0x800 request returns null with no retry.
                if (resultBitmap == null && request.reqWidth != 0 && request.reqHeight != 0) {
                    resultBitmap = scene.rendererPage(Size(0, 0))
                    if (timingEnabled) {
                        Logger2.debug(TAG, "render all cost: " + (System.currentTimeMillis() - timeMs))
                        timeMs = System.currentTimeMillis()
                    }
                }
                return resultBitmap
            } else {
                // A widget render has no fallback: a null result is returned directly.
                val widgetBitmap = scene.rendererWidget(request.elementId, screenSize)
                if (timingEnabled) {
                    Logger2.debug(TAG, "render widget cost: " + (System.currentTimeMillis() - timeMs))
                    timeMs = System.currentTimeMillis()
                }
                return widgetBitmap
            }
        } finally {
            // This runs on every exit after loadScene, including failed loads and render errors.
            effectSurface.unLoadScene(scene, object : LQEffectControl.EffectListener {
                override fun onLoad(success: Boolean) {}
                override fun onUnload(success: Boolean) {}
                override fun onExportBegin() {}
                override fun onExportEnd(number: Int) {}
            })
            effectSurface.stop()
        }
    }

    /**
     * 获取某个文字元素输入text的检查结果，内部错误的时候，返回代表系统内部错误的提示
     * @param albumId 相册Id
     * @param sheetId sheetId
     * @param pageId pageId
     * @param childElementId childElementId
     * @param text text
     * @return 一个错误原因，成功的时候，是null （没有错误）；相册或字体缺失时也是 null
     */
    fun checkTextFit(albumId: String, sheetId: String, pageId: String, childElementId: String, text: String): String? {
        // Null means the text fits, or that the album item or a font is missing. Every other
        // failure returns the localized textCheckError string.
        val albumItem = AlbumPackManager.getInstance().getAlbum(albumId)
        if (albumItem == null) {
            Logger2.error(TAG, "album Item is null", albumId)
            return null
        }
        val album = AlbumLoader.loadAlbum(albumItem.unZipPath)
        if (album == null) {
            Logger2.warn(TAG, "album is null")
            return AppUtils.getString2(ResourceIdsSecondary.textCheckError)
        }
        val sheet = album.loadSheet(sheetId)
        if (sheet == null) {
            Logger2.warn(TAG, "sheet is null")
            return AppUtils.getString2(ResourceIdsSecondary.textCheckError)
        }
        val page = sheet.findPage(pageId)
        if (page == null) {
            Logger2.warn(TAG, "page is null")
            return AppUtils.getString2(ResourceIdsSecondary.textCheckError)
        }

        val context = AppProperties.getInstance().context
        val effectSurface = LQEffectSurface(context)
        val fontPaths = ArrayList<String>()
        val fontManager = FontPackManager.getInstance()
        val fontSet = albumItem.fontSet
        for (fontName in fontSet) {
            val font = fontManager.getFontByName(fontName)
            if (font == null) {
                // A missing font returns null without logging, which callers see as no error.
                return null
            }
            fontPaths.addAll(font.absolutePath)
        }
        val fontArray = fontPaths.toTypedArray()
        // The scene is built and started only to test the text, and it is unloaded in the finally
        // block below.
        val scene = LQAlbumScene(album, null, fontArray, null)
        val sceneLatch = CountDownLatch(1)
        val isLoadSceneSuccess = AtomicBoolean()
        val sceneListener: LQEffectControl.EffectListener = ResultLatchListener(isLoadSceneSuccess, sceneLatch)
        effectSurface.start()
        effectSurface.loadScene(scene, sceneListener)
        try {
            try {
                sceneLatch.await()
            } catch (e: InterruptedException) {
                isLoadSceneSuccess.set(false)
            }
            if (!isLoadSceneSuccess.get()) {
                Logger2.warn(TAG, "load Scene fail")
                return AppUtils.getString2(ResourceIdsSecondary.textCheckError)
            }
            // The page is loaded with no diff, so the text is checked against the template page
            // without any stored edits.
            if (scene.loadPage(page, null, false) != LQPageError.Success) {
                Logger2.warn(TAG, "load page error, album: $albumId sheet: $sheetId page: $pageId")
                return AppUtils.getString2(ResourceIdsSecondary.textCheckError)
            }
            // Success maps to null, and each known limit maps to its own message. A null result or
            // any other error value falls through to textCheckError.
            val result = scene.updateText(childElementId, text, false)
            Logger2.warn(TAG, "test text result: $result")
            if (result != null) {
                when (result) {
                    LQTextItem.LQTextError.Success -> return null
                    LQTextItem.LQTextError.OutOfMaxLength -> return AppUtils.getString2(ResourceIdsSecondary.textOutOfMaxLength)
                    LQTextItem.LQTextError.OutOfMaxLine -> return AppUtils.getString2(ResourceIdsSecondary.textOutOfMaxLine)
                    LQTextItem.LQTextError.OutOfMaxRange -> return AppUtils.getString2(ResourceIdsSecondary.textOutOfMaxRange)
                    else -> {}
                }
            }
            return AppUtils.getString2(ResourceIdsSecondary.textCheckError)
        } finally {
            effectSurface.unLoadScene(scene, object : LQEffectControl.EffectListener {
                override fun onLoad(success: Boolean) {}
                override fun onUnload(success: Boolean) {}
                override fun onExportBegin() {}
                override fun onExportEnd(number: Int) {}
            })
            effectSurface.stop()
        }
    }

    /** 场景加载监听器，通过 [CountDownLatch] 通知调用方场景是否加载成功 */
    class LoadLatchListener(private val loaded: AtomicBoolean, private val latch: CountDownLatch) : LQEffectControl.EffectListener {
        /**
         * The flag is set before countDown. CountDownLatch makes writes before countDown visible
         * to a thread returning from await, so the waiter reads the real result. Only the first
         * onLoad releases the waiter; a later call overwrites the flag after await has already
         * returned.
         */
        override fun onLoad(success: Boolean) {
            loaded.set(success)
            latch.countDown()
        }

        /**
         * Unload and export events are ignored, so unload completion is never waited on.
         */
        override fun onUnload(success: Boolean) {}
        override fun onExportBegin() {}
        override fun onExportEnd(number: Int) {}
    }

    /** 场景加载监听器（用于 [renderRequest]） */
    class SceneLatchListener(private val loaded: AtomicBoolean, private val latch: CountDownLatch) : LQEffectControl.EffectListener {
        /**
         * This behaves the same as LoadLatchListener: the success flag is written before the
         * single countDown.
         */
        override fun onLoad(success: Boolean) {
            loaded.set(success)
            latch.countDown()
        }

        override fun onUnload(success: Boolean) {}
        override fun onExportBegin() {}
        override fun onExportEnd(number: Int) {}
    }

    /** 场景加载监听器（用于 [checkTextFit]） */
    class ResultLatchListener(private val loaded: AtomicBoolean, private val latch: CountDownLatch) : LQEffectControl.EffectListener {
        /**
         * This behaves the same as LoadLatchListener, releasing the waiting thread in checkTextFit
         * after recording success.
         */
        override fun onLoad(success: Boolean) {
            loaded.set(success)
            latch.countDown()
        }

        override fun onUnload(success: Boolean) {}
        override fun onExportBegin() {}
        override fun onExportEnd(number: Int) {}
    }

    /** 人脸图像读取器，按资源标识解码 bitmap 并包装为 [LQFaceImage]，失败时置位 [readerFailed] */
    class FaceImageReader(private val readerFailed: AtomicBoolean) : FaceImageReaderImpl() {
        override fun read(path: String?): LQFaceImage? {
            // A null or empty path counts as a failure. The shared flag stays set, so
            // renderRequest later returns null.
            if (TextUtils.isEmpty(path)) {
                readerFailed.set(true)
                return null
            }
            // The same string is passed as id, md5 and path. A local file at that path wins.
            // Otherwise a string shorter than 25 characters is sent as an id and one longer than
            // 25 as an md5, while exactly 25 characters finds no key and fails.
            val bitmap = decodeScaled(path, path, path)
            if (bitmap != null) {
                // The whole bitmap is wrapped with the rectangle from (0,0) to (1,1) as its face
                // region.
                return LQFaceImage(bitmap, RectF(0f, 0f, 1f, 1f))
            } else {
                readerFailed.set(true)
                return null
            }
        }
    }
}
