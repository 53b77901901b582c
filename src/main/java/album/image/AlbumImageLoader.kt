/*
 * Loads album bitmaps for image views through three tiers: an in-memory BitmapCache, a
 * DiskLruCache and, when both miss, rendering by AlbumRenderManager. Each fresh render is written
 * back to both caches. Lookups are keyed by the MD5 of the request's cache key. display claims the
 * view with a tag, sets placeholder and shape, then runs LoadBitmapTask on a ThreadManager worker;
 * getBitmapFilePath does the same lookup on the calling thread and also exports a JPEG. Views and
 * listeners are touched on the main thread, with work posted there from other threads, and view
 * tags decide whether a late result still belongs to its view.
 */
package album.image

import com.soldelix.tonot.common.utils.StringUtils
import com.soldelix.memory.R
import android.graphics.Bitmap
import android.os.Looper
import android.widget.ImageView
import app.util.AppProperties
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.common.utils.BitmapUtil
import com.soldelix.tonot.common.utils.ThreadManager
import com.winom.olog.Logger2
import com.jakewharton.disklrucache.DiskLruCache
import image.cache.BitmapCache
import image.cache.DiskCache
import java.io.File
import java.io.FileInputStream

/**
 * Album Image Loader
 */

object AlbumImageLoader {

    private val TAG = "AlbumImageLoader"

    private val memoryCache = BitmapCache()

    private val diskCache = DiskCache(AppProperties.getInstance().context).diskCache

    private val compressHelper = BitmapDecoder.getInstance()

    /**
     * JPEG exports from getBitmapFilePath are stored here under the cache key, apart from the
     * DiskLruCache entries.
     */
    private val cacheDir = File(AppProperties.getInstance().context.externalCacheDir, "albumCache/")

    /**
     * Runs once, on first use of the object, so later JPEG writes find the folder already in
     * place.
     */
    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }

    /**
     * 持久化存储
     *
     * @param key    cacheKey
     * @param bitmap 位图
     */
    private fun writeBitmapToDisk(key: String, bitmap: Bitmap?) {
        if (bitmap == null) return
        // A null editor, or a null cache, skips the write; DiskLruCache hands out no editor while
        // another edit of the same key is open.
        val editor: DiskLruCache.Editor? = diskCache?.edit(key)
        if (editor != null) {
            try {
                val outStream = editor.newOutputStream(0)
                outStream.use {
                    // PNG is lossless, so the quality argument has no effect on the stored bytes.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 99, outStream)
                    editor.commit()
                }
            } catch (e: Exception) {
                Logger2.d(TAG, "exportBitmapToDiskCache error", e)
                // Aborting releases the entry's edit lock, so a later write for the same key can
                // still get an editor.
                editor.abort()
            }
            diskCache?.flush()
        }
    }

    private fun notifyLoadFail(listener: AlbumImageRequest.Listener?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener?.loadFail()
        } else {
            ThreadManager.getInstance().runOnMainThread(FailNotifyTask(listener))
        }
    }

    private fun decodeFromDiskCache(key: String, request: AlbumImageRequest): Bitmap? {
        // Returns null on a miss. Slot 0's stream is cast to a file stream because decoding works
        // from its descriptor, sampled toward reqWidth and reqHeight. The snapshot is closed in
        // finally even when decoding throws, and the exception then reaches the caller's catch. A
        // hit is also promoted into the memory cache.
        val diskEntry = diskCache?.get(key)
        if (diskEntry != null) {
            val w = request.reqWidth
            val sh = request.reqHeight
            val bitmap = try {
                val streamEntry = diskEntry.getInputStream(0) as FileInputStream
                val descriptor = streamEntry.fd
                compressHelper.decodeSampledDescriptor(descriptor, w, sh)
            } finally {
                diskEntry.close()
            }
            bitmap?.let {
                memoryCache.putBitmap(key, bitmap)
            }
            return bitmap
        }
        return null
    }

    private fun deliverToView(cacheKey: String, bitmap: Bitmap?, request: AlbumImageRequest) {
        val view = request.view
        // A bitmap is shown if the tag is null, if it equals this cache key, or if it is an Int
        // equal to this request's hash code. Any other tag means a newer request owns the view,
        // and the bitmap is dropped without calling the listener. For example, after a row is
        // rebound, the tag holds the new request's key.
        if (bitmap == null || view == null) {
            notifyLoadFail(request.listener)
            return
        }
        val viewTag = view.tag
        when {
            viewTag == null -> showBitmap(bitmap, view, request.listener)
            viewTag != cacheKey && (viewTag !is Int || request.hashCode() != viewTag) -> {
            }
            else -> showBitmap(bitmap, view, request.listener)
        }
    }

    private fun showBitmap(bitmap: Bitmap, view: ImageView, listener: AlbumImageRequest.Listener?) {
        // Off the main thread the work is posted to the view via SetBitmapTask, so loadSuccess
        // still runs after the bitmap is set.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setImageBitmap(bitmap)
            listener?.run {
                listener.loadSuccess()
            }
        } else {
            view.post(SetBitmapTask(view, bitmap, listener))
        }
    }

    /**
     * Blocks the caller; on a double cache miss, rendering runs on this thread through
     * renderRequest.
     */
    fun getBitmapFilePath(request: AlbumImageRequest): String? {
        val cacheKey = StringUtils.md5(request.buildCacheKey())
        var bitmap: Bitmap? = null

        val jpgFile = File(cacheDir, "$cacheKey.jpg")
        // An existing export is returned without consulting the caches.
        if (jpgFile.exists()) return jpgFile.absolutePath

        try {
            bitmap = memoryCache.getBitmap(cacheKey)
            if (bitmap == null) {
                bitmap = decodeFromDiskCache(cacheKey, request)
            }
            if (bitmap == null) {
                bitmap = AlbumRenderManager.renderRequest(request)
                bitmap?.let {
                    writeBitmapToDisk(cacheKey, bitmap)
                    memoryCache.putBitmap(cacheKey, bitmap)
                }
            }
        } catch (e: Exception) {
            Logger2.d(TAG, "getBitmapFilePath Fail $request", e)
        }

        if (bitmap == null) {
            return null.also { notifyLoadFail(request.listener) }
        }
        // The export is JPEG while the disk cache holds PNG; a failed save returns null without
        // notifying the listener.
        val success = BitmapUtil.saveAsJpeg(bitmap, jpgFile)
        return if (success) jpgFile.absolutePath else null
    }

    fun display(request: AlbumImageRequest, showPlaceholder: Boolean = true) {
        request.view?.run {
            // The hash-code tag claims the view before the background load starts; LoadBitmapTask
            // later swaps it for the cache key.
            tag = request.hashCode()
        }
        if (showPlaceholder) {
            request.view?.run {
                setImageResource(R.color.image_placeholder)
            }
        }
        // view 绘制
        (request.view as? BaseImageView)?.run {
            val item = request.resourceItem
            if (item != null) {
                if (item.isOval) {
                    isOval = item.isOval
                } else {
                    setCornerRadius(item.topLeftRadius, item.topRightRadius, item.bottomLeftRadius, item.bottomRightRadius)
                }
                borderColor = item.borderColor
                borderWidth = item.borderWidth
            } else {
                // Without a resource item, every shape setting is reset, so a reused view drops
                // the corners and border of its earlier item.
                cornerRadius = 0f
                isOval = false
                borderColor = 0x00000000
                borderWidth = 0f
            }
        }
        ThreadManager.getInstance().execute(LoadBitmapTask(request))
    }

    private class LoadBitmapTask internal constructor(private val request: AlbumImageRequest) : Runnable {
        override fun run() {
            // The hash-code tag from display is replaced here by the cache key, unless the view has
            // since been given another request.
            val cacheKey = StringUtils.md5(request.buildCacheKey())
            request.view?.run {
                if (tag == request.hashCode()) {
                    tag = cacheKey
                }
            }
            var bitmap: Bitmap? = null
            try {
                bitmap = memoryCache.getBitmap(cacheKey)
                if (bitmap == null) {   // 从disk缓存中读取
                    bitmap = decodeFromDiskCache(cacheKey, request)
                }
            } catch (e: Exception) {
                Logger2.d(TAG, "Load Bitmap Fail $request", e)
            }

            if (bitmap != null) {
                deliverToView(cacheKey, bitmap, request)
            } else {
                // The callback is registered before enqueueing, so it is already in place when
                // rendering completes. A rendered bitmap is cached on disk and in memory before
                // delivery.
                request.setCallback { newBitmap: Bitmap? ->
                    var tmpBitmap = newBitmap
                    if (tmpBitmap == null) {
                        notifyLoadFail(request.listener)
                    } else {
                        writeBitmapToDisk(cacheKey, tmpBitmap)
                        memoryCache.putBitmap(cacheKey, tmpBitmap)
                        deliverToView(cacheKey, tmpBitmap, request)
                    }
                }
                AlbumRenderManager.enqueue(request)
            }
        }
    }

    private class SetBitmapTask internal constructor(private val view: ImageView, private val bitmap: Bitmap, private val listener: AlbumImageRequest.Listener?)
        : Runnable {
        override fun run() {
            view.setImageBitmap(bitmap)
            listener?.run {
                listener.loadSuccess()
            }
        }

    }

    private class FailNotifyTask internal constructor(private val listener: AlbumImageRequest.Listener?) : Runnable {

        override fun run() {
            listener?.loadFail()
        }
    }
}
