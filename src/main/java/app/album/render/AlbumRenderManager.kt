/*
 * Renders album pages and single widgets into bitmaps or encoded widget diffs by loading the album
 * and page, opening an effect surface with a scene, loading the page sprite and editing it. View
 * requests go into one queue guarded by lock. Whichever caller flips isRendering drains that
 * queue, one request at a time, and each result also goes to queued requests with the same cache
 * key. The synchronous render methods share one order: findAlbum, findPage, createSurface and
 * createScene, startScene, then load and edit a sprite, encodeDiff, and stopScene in a finally
 * block. Image pixels come from a local file, a one-entry weak bitmap cache, the image loader's
 * cache or a remote lookup through the timeline service, and decodeBitmap caps the longer side at
 * 2048 pixels.
 */
package app.album.render

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Size
import com.soldelix.growalbum.model.TextErrorItem
import com.soldelix.libimage.OssGlideUrl
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.network.TimelineService
import com.soldelix.tonot.common.utils.BitmapUtil
import com.soldelix.tonot.libmediaeffect.LQEffectControl
import com.soldelix.tonot.libmediaeffect.LQEffectSurface
import com.soldelix.tonot.libmediaeffect.album.LQAlbum
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPageBackground
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResBackground
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumBackgroundImageReader
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumFontReader
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumPageSprite
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumScene
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage
import com.soldelix.tonot.libmediaeffect.fonts.LQFont
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup
import com.soldelix.tonot.libmediaeffect.widgets.LQImageItem
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff
import com.winom.olog.Log
import app.album.check.CheckAlbumService
import app.album.pack.FaceImageReaderImpl
import app.album.pack.FontPackManager
import album.image.AlbumResourceItem
import album.storage.ElementRelationInfo
import app.album.db.AlbumDatabaseManager
import album.batch.AlbumUtils
import app.resources.ids.ResourceIdsSecondary
import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions
import app.util.AppProperties
import app.util.AppUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide singleton, so the queue, both caches and the service handles are shared by every
 * caller.
 */
object AlbumRenderManager {

    /**
     * Compile-time switch for the cost logs in the decode paths; while it is false none of those
     * Log.info calls run.
     */
    private const val timingEnabled = false

    /**
     * True while some thread is draining pendingRequests. addRequest uses compareAndSet on it, so
     * only one caller at a time enters processQueue, and processQueue clears it under lock once
     * the queue is empty.
     */
    private val isRendering = AtomicBoolean(false)
    /**
     * FIFO of view requests, read and changed only inside synchronized(lock). The head is the
     * request being decoded and stays in the list until deliver removes it.
     */
    private val pendingRequests: MutableList<AlbumImageRequest> = ArrayList()
    /**
     * Image loader service used both for cache-only loads and for network loads of remote
     * pictures.
     */
    private val bitmapDecoder: ImageLoader =
        ServiceManager.getInstance().getService(ImageLoader::class.java)
    /**
     * Supplies the face rectangle that renderPage passes with each placed photo.
     */
    private val faceRectHelper: CheckAlbumService =
        ServiceManager.getInstance().getService(CheckAlbumService::class.java)

    /**
     * Retrofit service whose getResourcePath call maps a resource id or md5 to storage URLs.
     */
    private val timelineService: TimelineService =
        RetrofitClient.instance().createApiService(TimelineService::class.java)

    /**
     * Maps a resource id or md5 to the query-stripped sp URL from its last successful lookup, so
     * later requests try the loader's cache before calling the service again. Entries are never
     * removed here.
     */
    private val urlCache: HashMap<String, String> = HashMap()

    /**
     * Monitor for pendingRequests. isRendering is also reset inside it, so the empty check and the
     * flag clear happen as one step relative to addRequest's insert.
     */
    private val lock = Any()

    /**
     * Returns the live map itself, not a copy, so callers read and change the same entries that
     * downloadOrDecodeBitmap uses.
     */
    fun getBitmapCache(): HashMap<String, WeakReference<Bitmap>> {
        return bitmapCache
    }

    /**
     * Maps a local file path to a weakly held decoded bitmap. An entry whose bitmap has been
     * collected just causes a fresh decode.
     */
    private val bitmapCache: HashMap<String, WeakReference<Bitmap>> = HashMap()

    /**
     * With a limit of 1 the map is cleared before every insert, so only the most recently decoded
     * file stays cached.
     */
    private const val cacheSize = 1

    /**
     * Enqueues a view request and, if no drain is running, drains the queue on the calling thread.
     * That call blocks until every queued request has been decoded and delivered, including
     * requests that other threads add in the meantime. Requests without a view are dropped at
     * once.
     */
    fun addRequest(request: AlbumImageRequest) {
        if (request.view == null) {
            return
        }
        synchronized(lock) {
            // A view only waits for its latest request
            val iterator = pendingRequests.iterator()
            while (iterator.hasNext()) {
                // Matching on view removes any older entry for the same view, even the head that
                // is being decoded. That head is still delivered, because deliver calls its
                // callback before it tries to remove it.
                if (iterator.next().view == request.view) {
                    iterator.remove()
                }
            }
            pendingRequests.add(request)
        }
        // Only the caller that flips false to true drains the queue. Every other caller returns
        // and leaves its request for the loop that is already running.
        if (!isRendering.compareAndSet(false, true)) {
            return
        }
        processQueue()
    }

    /**
     * Takes the head without removing it and decodes it. In finally it delivers the result and
     * calls itself again, so the queue drains one request per nested call until the empty check
     * clears isRendering and returns.
     */
    private fun processQueue() {
        val request = synchronized(lock) {
            val queue = pendingRequests
            if (queue.isEmpty()) {
                // The flag is cleared while lock is still held, so an addRequest that inserts
                // after this point sees false and starts a new drain.
                isRendering.set(false)
                return
            }
            // Already true when reached from addRequest; this keeps it set on each recursive pass.
            isRendering.set(true)
            queue[0]
        }

        var bitmap: Bitmap? = null
        try {
            bitmap = decodeRequest(request)
            if (bitmap != null) {
                val view = request.view
                // Test-mode diagnostic only: it logs when the decoded bitmap is larger than the
                // target view in both dimensions, for example a 2048x1536 bitmap for a 400x300
                // view. Views not yet measured, with width or height 0, are skipped.
                if (AppProperties.getInstance().isTestMode) {
                    if (view != null) {
                        val width = view.width
                        val height = view.height
                        if (width > 0 && height > 0) {
                            if (bitmap.width > width && bitmap.height > height) {
                                Log.error(
                                    "GrowAlbumRenderManager",
                                    "unSuggest render: "
                                            + bitmap.width
                                            + " "
                                            + bitmap.height
                                            + " view: "
                                            + width
                                            + " height: "
                                            + height
                                            + " " + request
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, such as one from the blocking network call, leaves bitmap null. The
            // finally block still delivers null, so the callbacks are always invoked.
            Log.exception("GrowAlbumRenderManager", "load Bitmap Error", e)
        } finally {
            // Runs on success and on failure. Delivery must come before the recursive call,
            // because deliver removes the head that the next pass would otherwise pick again.
            deliver(request, bitmap)
            processQueue()
        }
    }

    // Hands the bitmap to the request and to queued requests with the same key, dropping dead ones
    private fun deliver(request: AlbumImageRequest, bitmap: Bitmap?) {
        // The main callback runs outside lock, while the callbacks of matching queued requests
        // below run with lock held.
        request.callback?.invoke(bitmap)
        synchronized(lock) {
            pendingRequests.remove(request)

            val iterator = pendingRequests.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                // Requests whose view has become null are discarded without a callback.
                if (next.view == null) {
                    iterator.remove()
                    continue
                }
                // A queued request with the same cacheKey reuses this bitmap instead of being
                // decoded again.
                if (next.cacheKey == request.cacheKey) {
                    next.callback?.invoke(bitmap)
                    iterator.remove()
                    continue
                }

                // Requests whose view belongs to a finishing or destroyed activity are discarded
                // without a callback.
                val nextActivity = next.view?.context
                if (nextActivity is Activity) {
                    if (nextActivity.isFinishing || nextActivity.isDestroyed) {
                        iterator.remove()
                    }
                }
            }
        }
    }

    /**
     * Resolves a bitmap from s as a local path first, then from id or md5 through the remote
     * lookup. It returns null when nothing can be loaded; errors in the lookup and network load
     * are logged, not thrown.
     */
    private fun downloadOrDecodeBitmap(id: String?, md5: String?, s: String?): Bitmap? {
        if (!s.isNullOrEmpty() && File(s).exists()) {
            var bitmap: Bitmap? = null
            // A cached weak reference is reused only while its bitmap is still alive.
            val value: WeakReference<Bitmap>? = bitmapCache.get(s)
            if (value != null) {
                bitmap = value.get()
                if (bitmap != null) {
                    return bitmap
                }
            }
            var startTime = System.currentTimeMillis()
            // Reads only the image bounds, then decodes with the full source size and 2048 as the
            // bound passed to BitmapUtil.
            val options = BitmapUtil.decodeBounds(s)
            val result = BitmapUtil.decodeScaledFileCrop(
                s,
                options.outWidth,
                options.outHeight,
                2048
            )
            if (timingEnabled) {
                val endTime = System.currentTimeMillis()
                Log.info("GrowAlbumRenderManager", "decode File cost: " + (endTime - startTime))
            }
            // values.size is the entry count; with cacheSize 1, any existing entry is dropped
            // here.
            if (bitmapCache.values.size >= cacheSize) {
                bitmapCache.clear()
            }
            bitmapCache[s] = WeakReference(result)
            return result
        }
        // Without a local file, the remote lookup needs at least one of id or md5.
        if (id.isNullOrEmpty() && md5.isNullOrEmpty()) {
            return null
        }
        val request: TimelineService.GetResourcePathInOssRequest =
            TimelineService.GetResourcePathInOssRequest()
        // Short values are resource ids, long ones are md5 hashes
        var key: String? = id
        // Example: id "12345" (5 characters) sets request.id and keeps key "12345". A null id with
        // a 32-character md5 sets request.md5 and uses md5 as the key. A value of exactly 25
        // characters, or a long id paired with a short or null md5, matches neither branch and
        // returns null.
        if (id != null && id.length < 25) {
            request.id = id
        } else if (md5 != null && md5.length > 25) {
            request.md5 = md5
            key = md5
        } else {
            key = null
        }
        if (key == null) {
            return null
        }
        // When this key was resolved before, the image loader is asked for its cached copy only. A
        // miss falls through to the network lookup.
        val cachedUrl = urlCache[key]
        if (cachedUrl != null) {
            val startTime = System.currentTimeMillis()
            val displayOptions = DisplayOptions.Builder()
            displayOptions.setTag(cachedUrl)
            displayOptions.setConfig(Bitmap.Config.ARGB_8888)
            val res = bitmapDecoder.loadBitmapFromCache(displayOptions.build())
            if (res != null) {
                if (timingEnabled) {
                    val endTime = System.currentTimeMillis()
                    Log.info(
                        "GrowAlbumRenderManager",
                        "decode from cache cost: " + (endTime - startTime) + " url: " + cachedUrl
                    )
                }
                return res
            }
        }
        try {
            // blockingFirst blocks the calling thread until the service emits its first response
            // or throws.
            val call = timelineService.getResourcePath(request)
            val response = call.blockingFirst()
            // Only errCode 0 with type 1 and a non-empty sp produces a bitmap; every other
            // response ends in null.
            if (response != null && response.errCode == 0 && response.type == 1) {
                if (!response.sp.isNullOrEmpty()) {
                    var url = response.sp
                    // Strips the query string, so "a/b.jpg?x=1" becomes "a/b.jpg", before caching
                    // the URL under key.
                    if (url.contains("?")) {
                        val index = url.indexOf("?")
                        url = url.substring(0, index)
                    }
                    urlCache.put(key, url)
                    var startTime = System.currentTimeMillis()
                    val displayOptions = DisplayOptions.Builder()
                    // Tries the p URL first and falls back to the full sp URL when that load
                    // returns null.
                    displayOptions.setTag(OssGlideUrl(response.p))
                    displayOptions.setConfig(Bitmap.Config.ARGB_8888)
                    var res = bitmapDecoder.loadBitmap(displayOptions.build())
                    if (timingEnabled) {
                        val endTime = System.currentTimeMillis()
                        Log.info(
                            "GrowAlbumRenderManager",
                            "decode from crop network cost: "
                                    + (endTime - startTime)
                                    + " url: "
                                    + response.p + " result: " + res
                        )
                    }
                    if (res == null) {
                        startTime = System.currentTimeMillis()
                        val displayOptions = DisplayOptions.Builder()
                        displayOptions.setTag(OssGlideUrl(response.sp))
                        displayOptions.setConfig(Bitmap.Config.ARGB_8888)
                        res = bitmapDecoder.loadBitmap(displayOptions.build())
                        if (timingEnabled) {
                            val endTime = System.currentTimeMillis()
                            Log.info(
                                "GrowAlbumRenderManager",
                                "decode from network cost: "
                                        + (endTime - startTime)
                                        + " url: "
                                        + response.sp
                                        + " result: " + res
                            )
                        }
                    }
                    return res
                }
            }
        } catch (e: java.lang.Exception) {
            // Logs all three inputs so a failed lookup can be traced to its id, md5 or path.
            Log.exception(
                "GrowAlbumRenderManager",
                "downloadOrDecodeBitmapInternal error: " + id + " " + md5 + " " + s,
                e
            )
        }
        return null
    }

    /**
     * Serializes the sprite's current widget state into a String. The bytes are decoded as UTF-8,
     * which the callers' toByteArray reverses when a diff is fed back into loadPage. The diff
     * object is released in finally even if encode throws, and null is returned when encode yields
     * no bytes.
     */
    private fun encodeDiff(sprite: LQAlbumPageSprite): String? {
        var result: String? = null

        var widgetDiff: LQWidgetDiff? = null
        try {
            widgetDiff = sprite.diff()
            val diffArray: ByteArray? = widgetDiff?.encode()
            if (diffArray != null) {
                result = kotlin.text.String(diffArray)
            }
        } finally {
            if (widgetDiff != null) {
                widgetDiff.release()
            }
        }
        return result
    }

    /**
     * Dereferences the weak sprite handle that loadPage returns. A null value means the sprite is
     * already gone, and it is logged.
     */
    private fun getSprite(reference: WeakReference<LQAlbumPageSprite>?): LQAlbumPageSprite? {
        val pageSprite = reference?.get()
        if (pageSprite == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "albumPageSpritePair.first is null"
            )
            return null
        }
        return pageSprite
    }

    /**
     * Looks up the cached photo path for the page background, if the page has one, and returns
     * null. Every loadPage call in this object therefore receives a null background.
     */
    private fun preloadBackground(page: LQAlbumPage): LQAlbumResBackground? {
        val background: LQAlbumPageBackground? = page.background
        if (background != null) {
            AlbumUtils.getCachedPhotoPath(background.id, background.version)
        }
        return null
    }

    /**
     * Chooses the layout file. A request with a non-empty extra uses extra as the id and
     * request.state as the version; otherwise the page's own layout id and version are used. It
     * logs and returns null when no cached path exists or the file does not load.
     */
    private fun resolveLayout(page: LQAlbumPage, request: AlbumImageRequest? = null): LQAlbumResLayout? {
        val layoutId = request?.extra
        val layoutPath: String?
        if (request != null && !layoutId.isNullOrEmpty()) {
            layoutPath = AlbumUtils.getCachedFacePath(layoutId, request.state)
        } else {
            layoutPath = AlbumUtils.getCachedFacePath(page.layout.id, page.layout.version)
        }
        if (layoutPath.isNullOrEmpty()) {
            Log.error(
                "GrowAlbumRenderManager",
                "path is null"
            )
            return null
        }
        val resLayout = LQAlbumResLayout.load(layoutPath)
        if (resLayout == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "resLayout is null $layoutPath"
            )
            return null
        }
        return resLayout
    }

    /**
     * Starts the surface before loading the scene; stopScene reverses this order. Every caller
     * pairs the two calls with a finally block.
     */
    private fun startScene(surface: LQEffectSurface, scene: LQAlbumScene) {
        surface.start()
        surface.loadScene(scene, EmptyEffectListener())
    }

    private fun stopScene(surface: LQEffectSurface, scene: LQAlbumScene) {
        surface.unLoadScene(scene, EmptyEffectListenerAlt())
        surface.stop()
    }

    /**
     * Loads the page with the stored diff and sets the visibility of one child element to the
     * opposite of isHidden. It returns the new encoded diff, or null on any failure.
     */
    fun renderElement(elementInfo: ElementRelationInfo, diff: String?): String? {
        val album = findAlbum(elementInfo.orderId)
        if (album == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "album is null"
            )
            return null
        }

        val pair = findPage(album, elementInfo.pageId)
        val page: LQAlbumPage? = pair.second
        val pageIndex = pair.first
        if (page == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "page is null"
            )
            return null
        } else {
            val surface: LQEffectSurface = createSurface()
            val pageListener = AtomicBoolean(false)
            val scene: LQAlbumScene? = createScene(album, pageListener)
            if (scene == null) {
                Log.error(
                    "GrowAlbumRenderManager",
                    "scene is null"
                )
                return null
            } else {
                startScene(surface, scene)
                var diffArray: ByteArray? = null
                if (diff != null) {
                    // toByteArray encodes as UTF-8, which matches encodeDiff.
                    diffArray = diff.toByteArray()
                }
                try {
                    val sprite: LQAlbumPageSprite? =
                        loadSprite(scene, album, pageIndex, page, diffArray, false)
                    if (sprite == null) {
                        return null
                    }
                    val ok: Boolean =
                        sprite.setVisible(elementInfo.childElementId, !elementInfo.isHidden)
                    if (!ok) {
                        Log.error(
                            "GrowAlbumRenderManager",
                            "setVisible false"
                        )
                        return null
                    }
                    // encodeDiff runs before the finally block calls stopScene, so the diff is
                    // taken while the scene is still loaded.
                    return encodeDiff(sprite)
                } finally {
                    stopScene(surface, scene)
                }
            }
        }
    }

    /**
     * Resolves the page's own layout and loads the page sprite with diffArray. It retries once
     * without the diff when the library reports DiffError, and returns the live sprite or null.
     * Callers must start the scene first and stay responsible for stopping it.
     */
    fun loadSprite(
        scene: LQAlbumScene,
        album: LQAlbum,
        pageIndex: Int,
        page: LQAlbumPage,
        diffArray: ByteArray?,
        diffCheck: Boolean,
        listener: LQAlbumPageSprite.LQAlbumPageSpriteListener? = null
    ): LQAlbumPageSprite? {
        val layout: LQAlbumResLayout? = resolveLayout(page, null)
        if (layout == null) {
            return null
        }
        val background: LQAlbumResBackground? = preloadBackground(page)

        var pageSpritePair = scene.loadPage(
            album,
            pageIndex,
            page,
            layout,
            background,
            diffArray,
            diffCheck, listener
        )
        // A broken diff falls back to the plain page
        if (pageSpritePair.second == LQPageError.DiffError) {
            Log.error("GrowAlbumRenderManager", "load page diff error")
            pageSpritePair = scene.loadPage(
                album,
                pageIndex,
                page,
                layout,
                background,
                null,
                diffCheck, listener
            )
        }

        // Any error other than Success ends with null, including a second failure from the retry.
        if (pageSpritePair.second != LQPageError.Success) {
            Log.error(
                "GrowAlbumRenderManager",
                "load Page fail: "
                        + pageSpritePair
                        + ".second"
            )
            return null
        } else {
            val sprite: LQAlbumPageSprite? = getSprite(pageSpritePair.first)
            if (sprite == null) {
                return null
            } else return sprite
        }
    }

    /**
     * Resets one widget, then reapplies the saved widget from diffGroup. For a full-type element
     * with a background, it reloads the image with its scale, rotation, translation and anchor,
     * then sets visibility. It returns the resulting encoded diff, or null at the first failed
     * step.
     */
    fun renderWidget(
        elementInfo: ElementRelationInfo,
        diff: String?,
        diffGroup: LQImageGroup
    ): String? {
        val album = findAlbum(elementInfo.orderId)
        if (album == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "album is null"
            )
            return null
        }

        val pair = findPage(album, elementInfo.pageId)
        val page: LQAlbumPage? = pair.second
        val pageIndex = pair.first
        if (page == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "page is null"
            )
            return null
        } else {
            val surface: LQEffectSurface = createSurface()
            val pageListener = AtomicBoolean(false)
            val scene: LQAlbumScene? = createScene(album, pageListener)
            if (scene == null) {
                Log.error(
                    "GrowAlbumRenderManager",
                    "scene is null"
                )
                return null
            } else {
                startScene(surface, scene)
                var diffArray: ByteArray? = null
                if (diff != null) {
                    diffArray = diff.toByteArray()
                }
                try {
                    val sprite: LQAlbumPageSprite? =
                        loadSprite(scene, album, pageIndex, page, diffArray, false)
                    if (sprite == null) {
                        return null
                    }

                    val ok: Boolean = sprite.resetWidget(elementInfo.childElementId)
                    if (!ok) {
                        Log.error(
                            "GrowAlbumRenderManager",
                            "resetWidget false"
                        )
                        return null
                    }

                    // When diffGroup has no saved item, only visibility is applied to the reset
                    // widget.
                    val item = diffGroup.findItem(elementInfo.childElementId)
                    if (item == null) {
                        val ok: Boolean =
                            sprite.setVisible(elementInfo.childElementId, elementInfo.isHidden)
                        if (!ok) {
                            Log.error(
                                "GrowAlbumRenderManager",
                                "setVisible false"
                            )
                            return null
                        }
                    } else {
                        if (elementInfo.isFullType) {
                            var bitmap: Bitmap? = null
                            if (!item.background.isNullOrEmpty()) {
                                // The background string is passed as id, md5 and path alike.
                                // downloadOrDecodeBitmap tries it as a local file, then as an id
                                // or md5 chosen by its length.
                                bitmap = decodeBitmap(
                                    item.background,
                                    item.background,
                                    item.background
                                )
                                if (bitmap == null) {
                                    Log.error(
                                        "GrowAlbumRenderManager", "Update bitmap fail: "
                                                + elementInfo
                                    )
                                    return null
                                }
                                val bitmapSize =
                                    Size(bitmap.width, bitmap.height)
                                // The full rect 0,0,1,1 places the whole image, and the bitmap
                                // size gives the sprite its pixel dimensions.
                                val ok = sprite.setImageID(
                                    elementInfo.childElementId,
                                    bitmapSize,
                                    item.background,
                                    RectF(0f, 0f, 1f, 1f)
                                )
                                if (!ok) {
                                    Log.error(
                                        "GrowAlbumRenderManager", "Update image fail: "
                                                + elementInfo
                                    )
                                    return null
                                }
                                val scale = item.scale
                                val transform = item.transform
                                val rotation = item.rotationZ
                                val anchor = item.anchor
                                // Arguments are scale x and y, rotation, translation x and y, and
                                // anchor x and y, in that order.
                                val setSRTASuccess = sprite.setSRTA(
                                    elementInfo.childElementId,
                                    scale.x,
                                    scale.y,
                                    rotation,
                                    transform.x,
                                    transform.y,
                                    anchor.x,
                                    anchor.y
                                )
                                if (!setSRTASuccess) {
                                    Log.error(
                                        "GrowAlbumRenderManager",
                                        "setSRTASuccess false"
                                    )
                                    return null
                                }
                            }
                            // For full-type items, visibility is set whether or not a background
                            // was present; non-full-type items skip this step.
                            val ok: Boolean =
                                sprite.setVisible(elementInfo.childElementId, elementInfo.isHidden)
                            if (!ok) {
                                Log.error(
                                    "GrowAlbumRenderManager",
                                    "setVisible false"
                                )
                                return null
                            }
                        }
                    }
                    return encodeDiff(sprite)
                } finally {
                    stopScene(surface, scene)
                }
            }
        }
    }

    /**
     * Loads through downloadOrDecodeBitmap, then rescales with the aspect ratio kept. A null
     * result is returned unchanged.
     */
    fun decodeBitmap(id: String?, md5: String?, path: String?): Bitmap? {
        var bitmap = downloadOrDecodeBitmap(id, md5, path)
        // Limit the longer side to 2048 pixels
        if (bitmap != null) {
            // Example: 4000x3000 becomes 2048x1536 (2048/4000*3000), and 1000x5000 becomes
            // 409x2048. A 3000x3000 square takes the else branch and becomes 2048x2048.
            if (bitmap.width > bitmap.height) {
                if (bitmap.width > 2048) {
                    val startTime = System.currentTimeMillis()
                    bitmap = BitmapUtil.scaleBitmap(
                        bitmap,
                        2048,
                        ((2048 / bitmap.width.toFloat()) * bitmap.height).toInt(),
                        true
                    )
                    if (timingEnabled) {
                        val endTime = System.currentTimeMillis()
                        Log.info(
                            "GrowAlbumRenderManager",
                            "crop File cost: " + (endTime - startTime)
                        )
                    }
                }
            } else {
                if (bitmap.height > 2048) {
                    val startTime = System.currentTimeMillis()
                    bitmap = BitmapUtil.scaleBitmap(
                        bitmap,
                        ((2048 / bitmap.height.toFloat()) * bitmap.width).toInt(),
                        2048,
                        true
                    )
                    if (timingEnabled) {
                        val endTime = System.currentTimeMillis()
                        Log.info(
                            "GrowAlbumRenderManager",
                            "crop File cost: " + (endTime - startTime)
                        )
                    }
                }
            }
        }
        return bitmap
    }

    /**
     * Resolves the album package for an order and loads it. A missing package is logged with the
     * order id and yields null.
     */
    fun findAlbum(orderId: String): LQAlbum? {
        val albumItem = AlbumZipManager.getInstance().getAlbumPath(orderId)
        if (albumItem == null) {
            Log.errorFormat(
                "GrowAlbumRenderManager", " album Item is null",
                orderId
            )
            return null
        }
        return AlbumUtils.loadAlbum(albumItem)
    }

    /**
     * Reads the page's elements from the DAO and resets their edited and error flags. With a diff,
     * each element's existState records whether the diff holds a widget for it. The returned
     * objects are the DAO's objects, mutated in place.
     */
    fun getElementList(
        orderId: String,
        userId: String,
        albumId: String,
        pageIndex: Int,
        albumPackageId: String,
        sheetId: String,
        pageId: String,
        diff: String?
    ): List<ElementRelationInfo> {
        val list = AlbumDatabaseManager.INSTANCE.elementDao
            .findOrderedByPage(orderId, userId, albumId, sheetId, pageId)
        // Without a diff, every element counts as existing and loses its md5; full-type elements
        // also lose their path.
        if (diff.isNullOrEmpty()) {
            for (info in list) {
                info.setExistState(1)
                if (info.isFullType) {
                    info.setMd5(null)
                    info.setPath(null)
                } else {
                    info.setMd5(null)
                }
                info.setEdited(0)
                info.setErrorState(0)
            }
            return list
        }
        val diffArray = diff.toByteArray()
        // If GenDiff or inflate returns null, group is null and every element is marked as not
        // existing.
        val widgetDiff: LQWidgetDiff? = LQWidgetDiff.GenDiff(albumPackageId, pageIndex, pageId, diffArray)
        val result: MutableList<ElementRelationInfo> = ArrayList()
        try {
            val group: LQImageGroup? = widgetDiff?.inflate()
            for (info in list) {
                val item: LQImageItem? = group?.findItem(info.childElementId)
                if (item != null) {
                    info.setExistState(1)
                    if (info.isFullType) {
                        info.setMd5(null)
                        info.setPath(null)
                    } else {
                        // Text elements keep their text in the md5 field
                        info.setMd5((item as LQTextItem).text)
                    }
                } else {
                    // Elements missing from the diff get existState 0, and their md5 and path are
                    // cleared as in the branch above.
                    info.setExistState(0)
                    if (info.isFullType) {
                        info.setMd5(null)
                        info.setPath(null)
                    } else {
                        info.setMd5(null)
                    }
                }
                info.setEdited(0)
                info.setErrorState(0)
                result.add(info)
            }
        } finally {
            // The diff is released in finally even if the lookup or the cast throws.
            if (widgetDiff != null) {
                widgetDiff.release()
            }
        }
        return result
    }

    /**
     * Resolves a font for the scene by id through FontPackManager and returns its first absolute
     * path. It returns an empty string when the font is unknown or has no paths.
     */
    class FontPathReader(private val fontPack: FontPackManager) :
        LQAlbumFontReader {
        override fun getAbsFontPath(lqFont: LQFont?): String {
            val font = fontPack.getFontByName(lqFont?.id)
            if (font == null) {
                Log.error(
                    "GrowAlbumRenderManager",
                    "font is null"
                )
                return ""
            }
            val paths = font.absolutePath
            return if (paths.isEmpty()) "" else paths.first()
        }
    }

    /**
     * Same lookup as FontPathReader; testText builds its scene with this reader.
     */
    class FontPathReaderAlt(private val fontPack: FontPackManager) :
        LQAlbumFontReader {
        override fun getAbsFontPath(lqFont: LQFont?): String {
            val font = fontPack.getFontByName(lqFont?.id)
            if (font == null) {
                Log.error(
                    "GrowAlbumRenderManager",
                    "font is null"
                )
                return ""
            }
            val paths = font.absolutePath
            return if (paths.isEmpty()) "" else paths.first()
        }
    }

    /**
     * Returns the unpacked path of a background resource, passing index to the script store as the
     * version. It returns an empty string when the record or its path is missing.
     */
    class BackgroundImageReader : LQAlbumBackgroundImageReader() {
        override fun read(id: String?, index: Int): String {
            val info = DataCenter.getScriptStore().findByIdAndVersion(id, index)
            if (info != null) {
                if (!info.unPath.isNullOrEmpty()) {
                    return info.unPath
                }
            }
            return ""
        }
    }

    /**
     * Supplies face images to the scene by decoding id through decodeBitmap, with the image
     * covering the full rect. An empty id or a failed decode sets loadBitmapFail, which
     * decodeRequest checks after the page has loaded.
     */
    class FaceImageReader(private val loadBitmapFail: AtomicBoolean) :
        FaceImageReaderImpl() {
        override fun read(id: String?): LQFaceImage? {
            if (id.isNullOrEmpty()) {
                loadBitmapFail.set(true)
                return null
            }
            // id is used as id, md5 and path, so a local file path, a short resource id or a long
            // md5 can each resolve.
            val bitmap = decodeBitmap(id, id, id)
            if (bitmap == null) {
                loadBitmapFail.set(true)
                return null
            } else {
                return LQFaceImage(bitmap, RectF(0f, 0f, 1f, 1f))
            }
        }
    }

    /**
     * Searches every sheet in order and returns the first page whose id matches, with its index
     * inside that sheet rather than across the album. Null sheets are skipped. No match yields (0,
     * null), which callers detect through the null page.
     */
    fun findPage(album: LQAlbum, pageId: String): Pair<Int, LQAlbumPage?> {
        for (sheet in album.sheets) {
            if (sheet == null) {
                continue
            }
            val pageList = sheet.pages
            val pageCount = pageList.size
            for (index in 0..<pageCount) {
                val page = pageList.get(index)
                if (pageId == page.id) {
                    return Pair(index, page)
                }
            }
        }
        return Pair(0, null)
    }

    /**
     * No-op listener passed to loadScene; load and export events are ignored.
     */
    class EmptyEffectListener : LQEffectControl.EffectListener {
        override fun onLoad(success: Boolean) {
        }

        override fun onUnload(success: Boolean) {
        }

        override fun onExportBegin() {
        }

        override fun onExportEnd(percent: Int) {
        }
    }

    /**
     * No-op listener passed to unLoadScene.
     */
    class EmptyEffectListenerAlt : LQEffectControl.EffectListener {
        override fun onLoad(success: Boolean) {
        }

        override fun onUnload(success: Boolean) {
        }

        override fun onExportBegin() {
        }

        override fun onExportEnd(percent: Int) {
        }
    }

    /**
     * Builds a scene for the album wired to the face, background and font readers. loadBitmapFail
     * is shared with FaceImageReader, so the caller can see face image failures after loading.
     */
    fun createScene(album: LQAlbum, loadBitmapFail: AtomicBoolean): LQAlbumScene? {
        val fontPackManager = FontPackManager.getInstance()
        return LQAlbumScene(
            album,
            FaceImageReader(loadBitmapFail),
            BackgroundImageReader(), FontPathReader(fontPackManager)
        )
    }

    /**
     * Creates a new surface on the application context for each render call.
     */
    fun createSurface(): LQEffectSurface {
        val context = AppProperties.getInstance().context
        return LQEffectSurface(context)
    }

    /**
     * Renders a queued request to a bitmap. It may switch to the layout named by request.extra,
     * loads the page with the request's diff, and snapshots either the whole page or the widget
     * named by elementId at reqWidth x reqHeight.
     */
    fun decodeRequest(request: AlbumImageRequest): Bitmap? {
        val album = findAlbum(request.orderId)
        if (album == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "album is null"
            )
            return null
        }
        val pair = findPage(album, request.pageId)
        val page: LQAlbumPage? = pair.second
        val pageIndex = pair.first
        if (page == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "page is null"
            )
            return null
        } else {
            val surface: LQEffectSurface = createSurface()
            val pageListener = AtomicBoolean(false)
            val scene: LQAlbumScene? = createScene(album, pageListener)
            if (scene == null) {
                Log.error(
                    "GrowAlbumRenderManager",
                    "scene is null"
                )
                return null
            } else {
                startScene(surface, scene)
                try {
                    val layout: LQAlbumResLayout? = resolveLayout(page, request)
                    if (layout == null) {
                        return null
                    }
                    // With an alternate layout, the page object itself is switched to that layout
                    // before loading.
                    if (!request.extra.isNullOrEmpty()) {
                        page.setLayout(layout)
                    }
                    val background: LQAlbumResBackground? = preloadBackground(page)
                    var diffArray: ByteArray? = null
                    if (request.diff != null) {
                        diffArray = request.diff?.toByteArray()
                    }
                    // diffCheck is true here, while the loadSprite callers pass false.
                    var pageSpritePair = scene.loadPage(
                        album,
                        pageIndex,
                        page,
                        layout,
                        background,
                        diffArray,
                        true, null
                    )
                    // A broken diff is dropped and the page is loaded again without one.
                    if (pageSpritePair.second == LQPageError.DiffError) {
                        Log.error("GrowAlbumRenderManager", "load page diff error")
                        pageSpritePair =
                            scene.loadPage(
                                album,
                                pageIndex,
                                page,
                                layout,
                                background,
                                null,
                                true, null
                            )
                    }

                    if (pageSpritePair.second != LQPageError.Success) {
                        Log.error(
                            "GrowAlbumRenderManager",
                            "load Page fail: "
                                    + pageSpritePair
                                    + ".second"
                        )
                        return null
                    } else {
                        val sprite: LQAlbumPageSprite? = getSprite(pageSpritePair.first)
                        if (sprite == null) {
                            return null
                        }
                        // A face image that failed to load during loadPage fails the whole
                        // request, even though the page itself loaded.
                        if (pageListener.get()) {
                            Log.error(
                                "GrowAlbumRenderManager",
                                "load bitmap fail"
                            )
                            return null
                        }
                        val size = Size(request.reqWidth, request.reqHeight)
                        var bitmap: Bitmap?
                        if (request.elementId.isNullOrEmpty()) {
                            bitmap = sprite.pageSnapshot(size)
                            // A failed snapshot at an explicit size is retried once with Size(0,
                            // 0). A request that already asks for 0 in either dimension is not
                            // retried.
                            if (bitmap == null && request.reqWidth != 0 && request.reqHeight != 0) {
                                bitmap = sprite.pageSnapshot(Size(0, 0))
                            }
                        } else {
                            bitmap = sprite.widgetSnapshot(request.elementId, size)
                        }
                        return bitmap
                    }
                } finally {
                    stopScene(surface, scene)
                }
            }
        }
    }

    /**
     * Places each resource onto a page loaded from diff and returns the new encoded diff. Images
     * are decoded, given a face rectangle and set on their child element; text resources carry
     * their text in url. Any failed step returns null, except rejected text on a page with
     * hasCustomFont, which is reset and recorded in textErrorItem instead.
     */
    fun renderPage(
        albumId: String,
        userId: String,
        orderId: String,
        pageId: String,
        resourceList: MutableList<AlbumResourceItem>,
        diff: String?,
        isVOSS: Boolean = false,
        pageHeight: Int = -1,
        hasCustomFont: Boolean = false,
        textErrorItem: TextErrorItem
    ): String? {
        val album = findAlbum(orderId)
        if (album == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "album is null"
            )
            return null
        }

        val pair = findPage(album, pageId)
        val page: LQAlbumPage? = pair.second
        val pageIndex = pair.first
        if (page == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "page is null"
            )
            return null
        } else {
            val surface: LQEffectSurface = createSurface()
            val pageListener = AtomicBoolean(false)
            val scene: LQAlbumScene? = createScene(album, pageListener)
            if (scene == null) {
                Log.error(
                    "GrowAlbumRenderManager",
                    "scene is null"
                )
                return null
            } else {
                startScene(surface, scene)
                var diffArray: ByteArray? = null
                if (diff != null) {
                    diffArray = diff.toByteArray()
                }
                try {
                    val sprite: LQAlbumPageSprite? =
                        loadSprite(scene, album, pageIndex, page, diffArray, false, null)
                    if (sprite == null) {
                        return null
                    }

                    for (resource in resourceList) {
                        if (resource.isImage) {
                            var path: String? = null
                            // Only state 4 gets an id candidate: its url, or its path when url is
                            // null. For other states the id argument is null, and the lookup
                            // relies on the local path or on url as the md5.
                            if (resource.state == 4) {
                                path = resource.url
                                if (path == null) {
                                    path = resource.path
                                }
                            }
                            // decodeBitmap first tries resource.path as a local file. It then
                            // tries path as a short id or resource.url as a long md5.
                            val bitmap = decodeBitmap(path, resource.url, resource.path)
                            if (bitmap == null) {
                                Log.error(
                                    "GrowAlbumRenderManager", "Update bitmap fail: "
                                            + resource
                                )
                                return null
                            }
                            // The face rectangle is looked up by userId and the resource url, with
                            // pageHeight and isVOSS passed through.
                            val rect: RectF =
                                faceRectHelper.getFaceRect(userId, resource.url, pageHeight, isVOSS)
                            // The element keeps the local path when there is one, and the url
                            // otherwise.
                            val url =
                                if (resource.path.isNullOrEmpty()) resource.url else resource.path
                            val bitmapSize =
                                Size(bitmap.width, bitmap.height)
                            val ok = sprite.setImageID(resource.childElementId, bitmapSize, url, rect)
                            if (!ok) {
                                Log.error(
                                    "GrowAlbumRenderManager", "Update image fail: "
                                            + resource
                                )
                                return null
                            }
                        } else {
                            // A missing text is set as an empty string.
                            val text = if (resource.url.isNullOrEmpty()) "" else resource.url
                            val result: LQTextItem.LQTextError? =
                                sprite.setText(resource.childElementId, text, false)

                            if (result != LQTextItem.LQTextError.Success) {
                                // Without custom fonts, a rejected text fails the whole render.
                                if (!hasCustomFont) {
                                    Log.error(
                                        "GrowAlbumRenderManager",
                                        "Update text fail: " + result
                                    )
                                    return null
                                }
                                // The rejected widget is reset and its id is recorded in
                                // elementMap with an empty value, so the caller can tell which
                                // texts were rejected. The map is created on first use.
                                val ok: Boolean =
                                    sprite.resetWidget(resource.childElementId)
                                if (!ok) {
                                    return null
                                }
                                if (textErrorItem.elementMap == null) {
                                    textErrorItem.elementMap = HashMap<String, String>()
                                }
                                textErrorItem.elementMap!![resource.childElementId] = ""
                            }
                        }
                    }
                    return encodeDiff(sprite)
                } finally {
                    stopScene(surface, scene)
                }
            }
        }
    }

    /**
     * Works like renderPage, but diff holds a layout file path. The page is switched to that
     * layout and loaded with no widget diff. Images use their own rect or the full rect, and every
     * rejected text is reset and recorded in textErrorItem whatever the fonts.
     */
    fun renderPageWithResources(
        orderId: String,
        pageId: String,
        resourceList: MutableList<AlbumResourceItem>,
        diff: String?,
        textErrorItem: TextErrorItem
    ): String? {
        val album = findAlbum(orderId)
        if (album == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "album is null"
            )
            return null
        }

        val pair = findPage(album, pageId)
        val page: LQAlbumPage? = pair.second
        val pageIndex = pair.first
        if (page == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "page is null"
            )
            return null
        } else {
            val surface: LQEffectSurface = createSurface()
            val pageListener = AtomicBoolean(false)
            val scene: LQAlbumScene? = createScene(album, pageListener)
            if (scene == null) {
                Log.error(
                    "GrowAlbumRenderManager",
                    "scene is null"
                )
                return null
            } else {
                startScene(surface, scene)
                try {
                    // diff is passed to LQAlbumResLayout.load as a path; a null layout ends the
                    // render.
                    val layout: LQAlbumResLayout? = LQAlbumResLayout.load(diff)
                    if (layout == null) {
                        Log.error(
                            "GrowAlbumRenderManager",
                            "resLayout is null  $diff"
                        )
                        return null
                    }
                    page.setLayout(layout)
                    val background: LQAlbumResBackground? = preloadBackground(page)
                    val pageSpritePair = scene.loadPage(
                        album,
                        pageIndex,
                        page,
                        layout,
                        background,
                        null,
                        false, null
                    )

                    if (pageSpritePair.second != LQPageError.Success) {
                        Log.error(
                            "GrowAlbumRenderManager",
                            "load Page fail: "
                                    + pageSpritePair
                                    + ".second"
                        )
                        return null
                    } else {
                        val sprite: LQAlbumPageSprite? = getSprite(pageSpritePair.first)
                        if (sprite == null) {
                            return null
                        }

                        for (resource in resourceList) {
                            if (resource.isImage) {
                                var path: String? = null
                                if (resource.state == 4) {
                                    path = resource.url
                                    if (path == null) {
                                        path = resource.path
                                    }
                                }
                                val bitmap = decodeBitmap(path, resource.url, resource.path)
                                if (bitmap == null) {
                                    Log.error(
                                        "GrowAlbumRenderManager", "Update bitmap fail: "
                                                + resource
                                    )
                                    return null
                                }
                                // A resource without its own rect uses 0,0,1,1.
                                var rect = resource.rect
                                if (rect == null) {
                                    rect = RectF(0f, 0f, 1f, 1f)
                                }
                                val url =
                                    if (resource.path.isNullOrEmpty()) resource.url else resource.path
                                val bitmapSize =
                                    Size(bitmap.width, bitmap.height)
                                val ok = sprite.setImageID(resource.childElementId, bitmapSize, url, rect)
                                if (!ok) {
                                    Log.error(
                                        "GrowAlbumRenderManager", "Update image fail: "
                                                + resource
                                    )
                                    return null
                                }
                            } else {
                                val text = if (resource.url.isNullOrEmpty()) "" else resource.url
                                val result: LQTextItem.LQTextError? =
                                    sprite.setText(resource.childElementId, text, false)
                                if (result != LQTextItem.LQTextError.Success) {
                                    val ok: Boolean = sprite.resetWidget(resource.childElementId)
                                    if (!ok) {
                                        return null
                                    }
                                    if (textErrorItem.elementMap == null) {
                                        textErrorItem.elementMap = HashMap<String, String>()
                                    }
                                    textErrorItem.elementMap!![resource.childElementId] = ""
                                }
                            }
                        }
                        return encodeDiff(sprite)
                    }
                } finally {
                    stopScene(surface, scene)
                }
            }
        }
    }

    /**
     * Loads the page with diff, resets one child widget and returns the new encoded diff. It
     * returns null if the load or the reset fails.
     */
    fun renderWidgetReset(
        orderId: String,
        pageId: String,
        childElementId: String,
        diff: String?
    ): String? {
        val album = findAlbum(orderId)
        if (album == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "album is null"
            )
            return null
        }

        val pair = findPage(album, pageId)
        val page: LQAlbumPage? = pair.second
        val pageIndex = pair.first
        if (page == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "page is null"
            )
            return null
        } else {
            val surface: LQEffectSurface = createSurface()
            val pageListener = AtomicBoolean(false)
            val scene: LQAlbumScene? = createScene(album, pageListener)
            if (scene == null) {
                Log.error(
                    "GrowAlbumRenderManager",
                    "scene is null"
                )
                return null
            } else {
                startScene(surface, scene)
                var diffArray: ByteArray? = null
                if (diff != null) {
                    diffArray = diff.toByteArray()
                }
                try {
                    val sprite: LQAlbumPageSprite? =
                        loadSprite(scene, album, pageIndex, page, diffArray, false)
                    if (sprite == null) {
                        return null
                    }

                    var ok: Boolean = sprite.resetWidget(childElementId)
                    if (!ok) {
                        Log.error(
                            "GrowAlbumRenderManager",
                            "resetWidget false"
                        )
                        return null
                    }
                    return encodeDiff(sprite)
                } finally {
                    stopScene(surface, scene)
                }
            }
        }
    }

    /**
     * Checks whether text can be set on one text element. It returns null when the text is
     * accepted, or a localized message naming the failure. The scene gets no face or background
     * reader, only FontPathReaderAlt.
     */
    fun testText(
        albumId: String,
        orderId: String, pageId: String, childElementId: String,
        text: String
    ): String? {
        val album = findAlbum(orderId)
        if (album == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "album is null"
            )
            return null
        }

        val pair = findPage(album, pageId)
        val page: LQAlbumPage? = pair.second
        val pageIndex = pair.first
        if (page == null) {
            Log.error(
                "GrowAlbumRenderManager",
                "testTextValid page is null"
            )
            // A missing page yields the generic check failure message rather than null.
            return AppUtils.getString2(ResourceIdsSecondary.textCheckFail)
        }

        val surface: LQEffectSurface = createSurface()
        val fontPackManager = FontPackManager.getInstance()
        val scene =
            LQAlbumScene(album, null, null, FontPathReaderAlt(fontPackManager))
        startScene(surface, scene)
        try {
            val layout: LQAlbumResLayout? = resolveLayout(page, null)
            if (layout == null) {
                return null
            }
            val background: LQAlbumResBackground? = preloadBackground(page)
            // The page is loaded with no diff and with diffCheck true.
            val pageSpritePair = scene.loadPage(
                album,
                pageIndex,
                page,
                layout,
                background,
                null,
                true, null
            )

            if (pageSpritePair.second != LQPageError.Success) {
                Log.error(
                    "GrowAlbumRenderManager", "load page error"
                            + ", album: " + albumId
                            + " orderId: " + orderId
                            + " page: " + pageId
                )
                return AppUtils.getString2(ResourceIdsSecondary.textCheckFail)
            }

            // A collected sprite also yields the generic failure message.
            val sprite: LQAlbumPageSprite = getSprite(pageSpritePair.first)
                ?: return AppUtils.getString2(ResourceIdsSecondary.textCheckFail)

            // The text is set with false as its last argument, the same value the render methods
            // pass.
            val result: LQTextItem.LQTextError? = sprite.setText(childElementId, text, false)
            Log.error(
                "GrowAlbumRenderManager",
                "test text result: $result"
            )
            // Maps each library text error to a message: Success gives null, and unlisted errors,
            // including a null result, give the generic check failure message.
            when (result) {
                LQTextItem.LQTextError.Success -> {
                    return null
                }

                LQTextItem.LQTextError.OutOfMaxLength -> {
                    return AppUtils.getString2(ResourceIdsSecondary.textOutOfMaxLength)
                }

                LQTextItem.LQTextError.OutOfMaxLine -> {
                    return AppUtils.getString2(ResourceIdsSecondary.textOutOfMaxLine)
                }

                LQTextItem.LQTextError.OutOfMaxRange -> {
                    return AppUtils.getString2(ResourceIdsSecondary.textOutOfMaxRange)
                }

                else -> return AppUtils.getString2(ResourceIdsSecondary.textCheckFail)
            }
        } finally {
            stopScene(surface, scene)
        }
    }
}
