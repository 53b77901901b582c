/*
 * Loads album bitmaps into image views and files through a memory cache and a disk cache, both
 * keyed by the MD5 of the request's cacheKey. loadImage tags the view, styles it, and hands a
 * LoadRunnable to a background executor. That runnable tries memory, then disk, and on a miss
 * queues the request with AlbumRenderManager and caches whatever bitmap the callback returns. The
 * view tag, first the request's hashCode and then the key, decides in applyBitmapToView whether a
 * result may still be shown. Listener callbacks are delivered on the main thread, and
 * getBitmapFilePath is a blocking path that also writes a JPEG copy.
 */
package app.album.render

import android.graphics.Bitmap
import android.os.Looper
import android.widget.ImageView
import app.resource2.AppResources
import app.album.render.AlbumImageRequest.ImageLoadListener
import image.cache.BitmapCache
import image.cache.DiskCache
import com.soldelix.tonot.common.utils.StringUtils
import album.image.BitmapDecoder
import app.util.AppProperties
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.common.utils.BitmapUtil
import com.soldelix.tonot.common.utils.ThreadManager
import com.winom.olog.Log
import java.io.File
import java.io.FileInputStream

object AlbumImageLoader {
    private val LOG_TAG = "GrowAlbumImageLoader"

    /**
     * Decoded bitmaps by MD5 key, filled from disk hits, fresh renders and getBitmapFilePath.
     */
    private val memoryCache = BitmapCache()
    private val diskCache = DiskCache(AppProperties.getInstance().context).diskCache
    private val compressHelper: BitmapDecoder = BitmapDecoder.getInstance()
    /**
     * Holds the JPEG copies from getBitmapFilePath, separate from the disk cache; the init block
     * creates the directory if it is missing.
     */
    private val cacheDir = File(AppProperties.getInstance().context.externalCacheDir, "albumCache/")

    init {
        val cacheDir = cacheDir
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }

    /**
     * A null bitmap or a null editor writes nothing. On an exception the edit is aborted so no
     * partial entry is kept, and the cache is flushed either way.
     */
    private fun writeBitmapToDisk(key: String, bitmap: Bitmap?) {
        if (null == bitmap) {
            return
        }
        val edit = diskCache?.edit(key)
        edit?.also {
            try {
                it.newOutputStream(0).use { output ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 99, output)
                    it.commit()
                }
            } catch (e: Exception) {
                Log.exception(LOG_TAG, "exportBitmapToDiskCache error", e)
                it.abort()
            }
            diskCache?.flush()
        }

    }

    private fun postLoadFail(listener: ImageLoadListener?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener?.loadFail()
        } else {
            ThreadManager.getInstance().runOnMainThread(FailRunnable(listener))
        }
    }

    /**
     * Decodes straight from the entry's file descriptor, sampled toward reqWidth and reqHeight,
     * and caches the result in memory. The snapshot is closed in finally. Decode errors, including
     * a stream that is not a FileInputStream, reach the caller, and both callers catch them.
     */
    private fun decodeFromDiskCache(key: String, request: AlbumImageRequest): Bitmap? {
        val snapshot = diskCache?.get(key)
        if (snapshot != null) {
            try {
                val width = request.reqWidth
                val height = request.reqHeight
                val fd = (snapshot.getInputStream(0) as FileInputStream).fd
                val bitmap = compressHelper.decodeSampledDescriptor(fd, width, height)
                if (bitmap != null) {
                    memoryCache.putBitmap(key, bitmap)
                }
                return bitmap
            } finally {
                snapshot.close()
            }
        }
        return null
    }

    /**
     * Example: loadImage(A) tags the view with A's hash, then loadImage(B) on the same view retags
     * it with B's hash. When A's bitmap arrives, the tag matches neither A's key nor A's hash, so
     * the bitmap is dropped and A's listener hears nothing.
     */
    private fun applyBitmapToView(key: String, decodeInputStream: Bitmap?, request: AlbumImageRequest) {
        val view = request.view
        if (null != decodeInputStream && view != null) {
            val viewTag = view.tag
            if (null == viewTag) {
                setBitmapOnView(decodeInputStream, view, request.listener)
            } else {
                // The view may have been reused; only set the bitmap if its tag still belongs to this request
                var okToSet = key == viewTag
                if (!okToSet) {
                    okToSet = request.hashCode() == viewTag
                }
                if (okToSet) {
                    setBitmapOnView(decodeInputStream, view, request.listener)
                }
            }
        } else {
            // A missing bitmap or a request with no view is reported as a failure.
            postLoadFail(request.listener)
        }
    }

    /**
     * Sets the bitmap inline on the main thread and posts it to the view otherwise; success is
     * reported right after the bitmap is set.
     */
    private fun setBitmapOnView(decodeInputStream: Bitmap?, view: ImageView, listener: ImageLoadListener?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setImageBitmap(decodeInputStream)
            listener?.onLoadSuccess()
        } else {
            view.post(SetBitmapRunnable(view, decodeInputStream, listener))
        }
    }

    /**
     * Runs on the caller's thread. An existing albumCache JPEG is returned at once. Otherwise the
     * bitmap comes from memory, from disk or from a synchronous AlbumRenderManager.decodeRequest,
     * and a fresh render is written to both caches before the JPEG is saved.
     */
    fun getBitmapFilePath(request: AlbumImageRequest): String? {
        val key = StringUtils.md5(request.cacheKey)
        val targetFile = File(cacheDir, key + ".jpg")
        if (targetFile.exists()) {
            return targetFile.absolutePath
        }
        var bitmap: Bitmap? = null
        try {
            bitmap = memoryCache.getBitmap(key)
            if (null == bitmap) {
                bitmap = decodeFromDiskCache(key, request)
            }
            if (null == bitmap) {
                bitmap = AlbumRenderManager.decodeRequest(request)
                if (bitmap != null) {
                    writeBitmapToDisk(key, bitmap)
                    memoryCache.putBitmap(key, bitmap)
                }
            }
        } catch (e: Exception) {
            Log.exception(LOG_TAG, "getBitmapFilePath Fail $request", e)
        }
        // Lookup errors are logged and end here as a null bitmap, which is reported through
        // postLoadFail.
        if (null == bitmap) {
            postLoadFail(request.listener)
            return null
        }
        // A failed JPEG save returns null without calling the listener.
        return if (BitmapUtil.saveAsJpeg(bitmap, targetFile)) {
            targetFile.absolutePath
        } else null
    }

    /**
     * Everything up to the executor hand-off runs on the caller's thread. With showPlaceholder
     * false, the previous image stays until the new one arrives.
     */
    fun loadImage(request: AlbumImageRequest, showPlaceholder: Boolean = true) {
        request.view?.tag = request.hashCode()
        if (showPlaceholder) {
            request.view?.setImageResource(AppResources.placeholderImage)
        }
        if (request.view is BaseImageView) {
            val baseImageView = request.view as BaseImageView
            val options = request.requestOptions
            if (null != options) {
                if (options.isOval) {
                    baseImageView.setOval(options.isOval)
                } else {
                    baseImageView.setCornerRadius(options.topLeftRadius, options.topRightRadius, options.bottomRightRadius, options.bottomLeftRadius)
                }
                baseImageView.setBorderColor(options.borderColor)
                baseImageView.setBorderWidth(options.borderWidth)
            } else {
                baseImageView.cornerRadius = 0f
                baseImageView.setOval(false)
                baseImageView.setBorderColor(0)
                baseImageView.setBorderWidth(0f)
            }
        }
        ThreadManager.getInstance().execute(LoadRunnable(request))
    }

    private class FailRunnable(private val listener: ImageLoadListener?) : Runnable {

        override fun run() {
            listener?.loadFail()
        }
    }

    private class SetBitmapRunnable(private val view: ImageView, private val decodeInputStream: Bitmap?, private val listener: ImageLoadListener?) : Runnable {

        override fun run() {
            view.setImageBitmap(decodeInputStream)
            listener?.onLoadSuccess()
        }
    }

    /**
     * Runs on the executor thread. Cache errors are logged and treated as a miss, so a disk read
     * that throws falls through to the render queue.
     */
    private class LoadRunnable(private val request: AlbumImageRequest) : Runnable {

        override fun run() {
            val key = StringUtils.md5(request.cacheKey)
            // If the view still belongs to this request, the tag becomes the cache key, which is
            // the other value applyBitmapToView accepts.
            if (request.view?.tag == request.hashCode()) {
                request.view?.tag = key
            }

            var decodeInputStream: Bitmap? = null
            try {
                decodeInputStream = memoryCache.getBitmap(key)
                if (null == decodeInputStream) {
                    decodeInputStream = decodeFromDiskCache(key, request)
                }
            } catch (e: Exception) {
                Log.exception(LOG_TAG, "Load Bitmap Fail $request", e)
            }
            if (decodeInputStream != null) {
                applyBitmapToView(key, decodeInputStream, request)
                return
            }
            // Not cached: let the download queue produce the bitmap
            request.setCallback { bitmap: Bitmap? ->
                if (bitmap == null) {
                    postLoadFail(request.listener)
                } else {
                    writeBitmapToDisk(key, bitmap)
                    memoryCache.putBitmap(key, bitmap)
                    applyBitmapToView(key, bitmap, request)
                }
            }
            AlbumRenderManager.addRequest(request)
        }

    }
}
