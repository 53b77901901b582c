/*
 * Loads album bitmaps into ImageViews from a memory cache, then a disk cache, then a request
 * queue. display() tags the view with the request's hash, styles it and runs a LoadTask on the
 * ThreadManager pool. The task swaps that tag for the MD5 cache key, checks both caches, and on a
 * miss gives the request a callback and enqueues it. Every path ends in applyBitmapToView, which
 * updates the view only while its tag still matches, with view and listener calls moved onto the
 * main thread.
 */
package album.image

import com.soldelix.tonot.common.utils.StringUtils
import android.graphics.Bitmap
import android.os.Looper
import android.widget.ImageView
import app.resources.ids.ColorIds
import app.util.AppProperties
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.common.utils.ThreadManager
import image.cache.BitmapCache
import image.cache.DiskCache
import java.io.File
import java.io.FileInputStream

object AlbumImageLoader2 {
    private val TAG = "AlbumImageLoader"
    private val memoryCache: BitmapCache = BitmapCache()

    /**
     * diskCache may be null, so each read and write below uses a safe call and skips the disk
     * layer when it is missing.
     */
    private val diskCache = DiskCache(AppProperties.getInstance().context).diskCache

    private val compressHelper: BitmapDecoder = BitmapDecoder.getInstance()

    private val cacheDir = File(AppProperties.getInstance().context.externalCacheDir, "albumCache/")
    /**
     * Receives requests that missed both caches; release() empties it.
     */
    val requestQueue = ElementDiffer()

    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }

    private fun writeToDiskCache(key: String, bitmap: Bitmap?) {
        if (bitmap == null) {
            return
        }
        val diskCache = diskCache
        val editor = diskCache?.edit(key)
        if (editor != null) {
            try {
                // commit runs inside use, so the entry is committed before its stream closes.
                editor.newOutputStream(0).use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 99, it)
                    editor.commit()
                }
            } catch (e: Exception) {
                com.winom.olog.Log.exception(TAG, "exportBitmapToDiskCache error", e)
                // Abort discards the edit after any compress or commit failure; flush still runs
                // either way.
                editor.abort()
            }
            diskCache?.flush()
        }
    }

    private fun notifyLoadFail(listener: AlbumImageRequest.Listener?) {
        val looper = Looper.myLooper()
        // Listeners are called on the main thread, directly if already there and otherwise through
        // ThreadManager.
        if (looper == Looper.getMainLooper()) {
            listener?.loadFail()
        } else {
            ThreadManager.getInstance().runOnMainThread(FailureNotifier(listener))
        }
    }

    private fun loadFromDisk(key: String, request: DefaultAlbumImageRequest): Bitmap? {
        val dc = diskCache
        val snapshot = dc?.get(key)
        if (snapshot != null) {
            val width = request.reqWidth
            val height = request.reqHeight
            try {
                // The cast gives access to the file descriptor; a ClassCastException or decode
                // error propagates to LoadTask, which logs it and treats the load as a miss.
                val fis = snapshot.getInputStream(0) as FileInputStream
                val fd = fis.fd
                // Decoding is sampled to reqWidth by reqHeight, and a good result goes into
                // memoryCache so the next lookup skips disk; finally closes the snapshot on every
                // path.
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

    private fun applyBitmapToView(key: String, bitmap: Bitmap?, request: DefaultAlbumImageRequest) {
        val imageView = request.view

        if (bitmap == null || imageView == null) {
            notifyLoadFail(request.listener)
        } else {
            val tag = imageView.tag
            if (tag == null) {
                setBitmapToView(bitmap, imageView, request.listener)
            } else {
                // Only apply when the view is still bound to this key or request
                if (key == tag || (request.hashCode() == tag && tag is Int)) {
                    setBitmapToView(bitmap, imageView, request.listener)
                }
            }
        }
    }

    private fun setBitmapToView(bitmap: Bitmap, imageView: ImageView, listener: AlbumImageRequest.Listener?) {
        // Off the main thread the bitmap is posted to the view, and loadSuccess runs in the same
        // runnable right after the set.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            imageView.setImageBitmap(bitmap)
            listener?.loadSuccess()
        } else {
            imageView.post(BitmapSetter(imageView, bitmap, listener))
        }
    }

    fun display(request: DefaultAlbumImageRequest, placeholder: Boolean = true) {
        // A later display() on the same view overwrites this tag, which makes any older load skip
        // the view.
        request.view?.setTag(request.hashCode())
        if (placeholder) {
            request.view?.setImageResource(ColorIds.placeholder)
        }

        val imageView = request.view
        // Both branches restyle a BaseImageView, so a reused view never keeps a previous item's
        // shape or border.
        if (imageView is BaseImageView) {
            val view = imageView
            val item = request.resourceItem
            if (item != null) {
                if (item.isOval) {
                    view.setOval(item.isOval)
                } else {
                    view.setCornerRadius(item.topLeftRadius, item.topRightRadius, item.bottomLeftRadius, item.bottomRightRadius)
                }
                view.setBorderColor(item.borderColor)
                view.setBorderWidth(item.borderWidth)
            } else {
                view.setCornerRadius(0.0f)
                view.setOval(false)
                view.setBorderColor(0)
                view.setBorderWidth(0.0f)
            }
        }
        val task = LoadTask(request)
        ThreadManager.getInstance().execute(task)
    }

    private class LoadTask(private val request: DefaultAlbumImageRequest) : Runnable {
        override fun run() {
            val key = StringUtils.md5(request.buildCacheKey())
            val boundView = request.view
            // The retag runs only if the tag still holds this request's hash, so a newer request's
            // tag is never replaced.
            ThreadManager.getInstance().runOnMainThread(Runnable {
                if (boundView != null && boundView.tag == request.hashCode()) {
                    boundView.setTag(key)
                }
            })
            var bitmap: Bitmap?= null
            try {
                bitmap = memoryCache.getBitmap(key)
                if (bitmap == null) {
                    bitmap = loadFromDisk(key, request)
                }
            } catch (e: Exception) {
                com.winom.olog.Log.exception(TAG, "Load Bitmap Fail $request", e)
            }
            if (bitmap != null) {
                applyBitmapToView(key, bitmap, request)
            } else {
                // On a miss the request carries its completion: a non-null result is stored on
                // disk and in memory and then applied, and null reports failure.
                request.callback = { img ->
                    if (img == null) {
                        notifyLoadFail(request.listener)
                    } else {
                        writeToDiskCache(key, img)
                        memoryCache.putBitmap(key, img)
                        applyBitmapToView(key, img, request)
                    }
                }
                requestQueue.enqueue(request)
            }
        }
    }

    private class FailureNotifier(private val listener: AlbumImageRequest.Listener?) : Runnable {
        override fun run() {
            listener?.loadFail()
        }
    }

    private class BitmapSetter(private val view: ImageView,
                               private val bitmap: Bitmap,
                               private val listener: AlbumImageRequest.Listener?) : Runnable {
        override fun run() {
            view.setImageBitmap(bitmap)
            listener?.loadSuccess()
        }
    }

    fun release() {
        // Only queued requests are dropped; caches and tasks that are already running are kept.
        requestQueue.clear()
    }
}
