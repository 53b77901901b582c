/*
 * Binds PhotoFeatureItem rows for a RecyclerView of photos and videos. Each bind cancels the
 * holder's previous load and starts a Main-thread coroutine that sizes the avatar view from the
 * media's dimensions and then hands the thumb to the ImageLoader service. Dimensions come from one
 * of three sources: the bounds of a cached cover file, a video frame that is extracted and saved
 * as a new cover, or the thumb path itself. Selection, tip and duration views depend on the edit
 * mode that setMode stores, and payloads 0 and 1 rebind only the selection views or only the tip
 * views.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.soldelix.bizgroup.model.PhotoFeatureItem
import app.util.AppProperties
import app.face.group.FaceLicenseManager
import app.imageutil.BitmapUtils
import com.soldelix.libimage.BaseImageView
import app.resource.DrawableIds
import app.resource.IdRes
import app.resource.ResourceIds
import app.resource.StringIds
import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions.Builder as DisplayOptionsBuilder
import com.soldelix.tonot.common.utils.BitmapUtil
import com.winom.olog.Logger2
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoTransferMediaAdapter : BaseQuickAdapter<PhotoFeatureItem, PhotoTransferMediaAdapter.SingleHolder>(ResourceIds.layoutPhotoTransferItem) {
    companion object { private const val TAG = "PhotoTransferMediaAdapter" }
    /**
     * Uses the Main dispatcher so view updates stay on the UI thread. The SupervisorJob keeps one
     * failed load from cancelling the others.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main + SupervisorJob()) }
    private var mode = PhotoTransferViewModel.EditMode.EDIT_SINGLE
    /**
     * Holds the current load coroutine for each holder, so a rebind can cancel the one started for
     * the previous item.
     */
    private val loadJobs = HashMap<SingleHolder, Job>()

    private fun disposeJob(job: io.reactivex.disposables.Disposable?) {
        job?.dispose()
    }

    /**
     * Uses the avatar's measured width as the target width. Before layout that width is 0, so the
     * result is 0, which setImageHeight skips. Unknown source dimensions fall back to a square
     * cell.
     */
    private fun measureTargetHeight(holder: SingleHolder, width: Int, height: Int): Int {
        val avatarSize = holder.getView<BaseImageView>(IdRes.avatar).measuredWidth
        return if (width != 0 && height != 0) {
            computeScaledHeight(width, height, avatarSize)
        } else {
            avatarSize
        }
    }

    private fun loadThumbnail(item: PhotoFeatureItem): Bitmap? {
        val localMedia = item.photoInfo
        // Inline thumbnail bytes are used in preference to extracting a frame from the video file.
        if (!TextUtils.isEmpty(localMedia.thumbData)) {
            return BitmapUtil.decodeFileBytes(localMedia.thumbData)
        }
        val metadataRetriever = MediaMetadataRetriever()
        return try {
            metadataRetriever.setDataSource(localMedia.thumbPath)
            // getFrameAtTime takes microseconds, so faceIndex acts as a millisecond offset.
            // OPTION_CLOSEST_SYNC returns the nearest key frame rather than the exact one.
            val frame = metadataRetriever.getFrameAtTime((item.faceIndex * 1000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            BitmapUtils.scaleBitmap(frame, FaceLicenseManager.trackIntervalMs)
        } catch (e: Exception) {
            val tag = TAG
            Logger2.info(tag, "Invalid Video Path: " + localMedia.thumbPath)
            null
        } finally {
            // Released on success and failure alike.
            metadataRetriever.release()
        }
    }

    private fun loadPhoto(holder: SingleHolder, item: PhotoFeatureItem?) {
        // Cancelling first means a recycled holder never receives the previous item's height or
        // image.
        loadJobs.remove(holder)?.cancel()
        loadJobs[holder] = scope.launch {
            item?.let { feature ->
                setImageHeight(feature, holder)
                // Runs after the suspending height computation, so the image request starts only
                // once the layout height has been set.
                sendToTransfer(feature.photoInfo.thumb, holder)
            }
        }
    }

    private fun sendToTransfer(source: Any?, holder: SingleHolder) {
        val imageLoader = ServiceManager.getInstance().getService(ImageLoader::class.java)
        val displayOptionsBuilder = DisplayOptionsBuilder()
        displayOptionsBuilder.setTag(source)
        displayOptionsBuilder.setPlaceholderResId(DrawableIds.drawablePlaceholder)
        displayOptionsBuilder.setTarget(holder.avatar)
        imageLoader.display(displayOptionsBuilder.build())
    }

    private fun bindEditButtons(holder: SingleHolder, item: PhotoFeatureItem?) {
        if (item == null) {
            return
        }
        // In EDIT_SINGLE, the tip views get true from setGone and show a drawable and hint that
        // depend on whether the item has child ids. In other modes, both tip views get false.
        if (mode == PhotoTransferViewModel.EditMode.EDIT_SINGLE) {
            holder.setGone(IdRes.tipText, true)
            holder.setGone(IdRes.tipBackground, true)
            if (item.childIds.size > 0) {
                holder.setBackgroundRes(IdRes.tipBackground, DrawableIds.drawableHasChild)
                holder.setText(IdRes.tipText, StringIds.hasChildrenHint)
            } else {
                holder.setBackgroundRes(IdRes.tipBackground, DrawableIds.drawableNoChild)
                holder.setText(IdRes.tipText, StringIds.noChildrenHint)
            }
        } else {
            holder.setGone(IdRes.tipText, false)
            holder.setGone(IdRes.tipBackground, false)
        }
    }

    private fun bindSelectionState(holder: SingleHolder, item: PhotoFeatureItem?) {
        if (item == null) {
            return
        }
        // In EDIT_SINGLE, selectIcon gets false and the badge follows the item's selection. In
        // other modes, the badge gets false and selectIcon gets true.
        if (mode == PhotoTransferViewModel.EditMode.EDIT_SINGLE) {
            holder.setGone(IdRes.selectIcon, false)
            if (item.selected) {
                holder.setGone(IdRes.selectedBadge, true)
            } else {
                holder.setGone(IdRes.selectedBadge, false)
            }
        } else {
            holder.setGone(IdRes.selectedBadge, false)
            holder.setGone(IdRes.selectIcon, true)
        }
        // The icon drawable follows selection in every mode, so it is already correct when the
        // mode changes.
        if (item.selected) {
            holder.setImageResource(IdRes.selectIcon, DrawableIds.drawableSelected)
        } else {
            holder.setImageResource(IdRes.selectIcon, DrawableIds.drawableUnselected)
        }
    }

    private fun bindVideoDuration(holder: SingleHolder, item: PhotoFeatureItem?) {
        item?.let { feature ->
            val localMedia = feature.photoInfo
            if (localMedia != null) {
                if (localMedia.isVideo) {
                    holder.setGone(IdRes.videoMask, true)
                    holder.setGone(IdRes.durationText, true)
                    // duration is divided by 1000 because formatElapsedTime takes seconds. For
                    // example, 75000 becomes 75, shown as 01:15.
                    holder.setText(IdRes.durationText, DateUtils.formatElapsedTime(localMedia.duration / 1000))
                } else {
                    holder.setGone(IdRes.durationText, false)
                    holder.setGone(IdRes.videoMask, false)
                }
            }
        }
    }

    override fun convert(helper: SingleHolder, item: PhotoFeatureItem?) {
        // Disposes the holder's Rx disposable before a new load starts.
        disposeJob(helper.job)
        loadPhoto(helper, item)
        bindSelectionState(helper, item)
        bindEditButtons(helper, item)
        bindVideoDuration(helper, item)
        // Clicks on avatar and contentView, and long clicks on avatar, are reported through the
        // adapter's child-click listeners.
        helper.addOnClickListener(IdRes.avatar, IdRes.contentView)
        helper.addOnLongClickListener(IdRes.avatar)
    }

    override fun convertPayloads(helper: SingleHolder, item: PhotoFeatureItem?, payloads: List<Any>) {
        super.convertPayloads(helper, item, payloads)
        // Handles partial rebinds: 0 refreshes only the selection views and 1 only the tip views.
        // Other values and non-Int payloads are ignored, and the image is not reloaded.
        for (obj in payloads) {
            if (obj is Int) {
                if (obj == 0) {
                    bindSelectionState(helper, item)
                } else if (obj == 1) {
                    bindEditButtons(helper, item)
                }
            }
        }
    }

    private suspend fun computePhotoHeight(item: PhotoFeatureItem?, holder: SingleHolder): Int {
        if (item == null) {
            return 0
        }
        val localMedia = item.photoInfo
        var opts: BitmapFactory.Options?
        if (localMedia.coverPath != null) {
            opts = getBitmapOptions(localMedia.coverPath)
        } else {
            // getPhotoCoverBitmap also saves the frame and records coverPath, so the next bind
            // takes the branch above.
            val bitmap = getPhotoCoverBitmap(item)
            if (bitmap != null) {
                opts = BitmapFactory.Options()
                opts.outWidth = bitmap.width
                opts.outHeight = bitmap.height
            } else {
                val remotePath = localMedia.thumb
                if (remotePath is String) {
                    opts = getBitmapOptions(remotePath.toString())
                    // Storing the thumb string as coverPath lets later binds skip this chain.
                    localMedia.coverPath = remotePath
                } else {
                    opts = null
                }
            }
        }
        // Missing options become 0x0, which measureTargetHeight turns into a square.
        return measureTargetHeight(holder, opts?.outWidth ?: 0, opts?.outHeight ?: 0)
    }

    /**
     * Decodes only the bounds, on the IO dispatcher, without loading pixels.
     */
    private suspend fun getBitmapOptions(path: String): BitmapFactory.Options = withContext(Dispatchers.IO) {
        BitmapUtil.decodeBounds(path)
    }

    private suspend fun getPhotoCoverBitmap(item: PhotoFeatureItem?): Bitmap? = withContext(Dispatchers.IO) {
        var coverBitmap: Bitmap? = null
        if (item == null) {
            return@withContext coverBitmap
        }
        val localMedia = item.photoInfo
        // Only type 1 media get a frame extracted; other types return null here.
        if (localMedia.type == 1) {
            coverBitmap = loadThumbnail(item)
        }
        if (coverBitmap != null) {
            try {
                // The cache file is named after the current time in milliseconds, under the app's
                // cache directory, as cacheDir/<millis>.jpg.
                val coverPath = String.format(Locale.ENGLISH, "%s%s%d.jpg",
                        AppProperties.getInstance().context.cacheDir,
                        File.separator,
                        System.currentTimeMillis())
                BitmapUtil.saveAsJpeg(coverBitmap, File(coverPath))
                localMedia.coverPath = coverPath
            } catch (throwable: Throwable) {
                // A failed save is logged and coverPath stays unset, but the bitmap is still
                // returned for sizing.
                Logger2.error(TAG, "save bitmap fail", throwable)
            }
        }
        coverBitmap
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cancels every pending load. The scope is not recreated, so coroutines launched from it
        // afterwards are cancelled before they run.
        scope.cancel()
    }

    override fun onViewRecycled(holder: SingleHolder) {
        super.onViewRecycled(holder)
        disposeJob(holder.job)
    }

    /**
     * Only stores the mode. Existing rows change when they are rebound, for example through
     * payloads 0 and 1 or a full notify.
     */
    fun setMode(mode: PhotoTransferViewModel.EditMode) {
        this.mode = mode
    }

    private suspend fun setImageHeight(item: PhotoFeatureItem, holder: SingleHolder) {
        val targetHeight = computePhotoHeight(item, holder)
        // Zero means no item or an avatar that has not been measured yet. Keeping the current
        // height in that case avoids collapsing the cell.
        if (targetHeight != 0) {
            val avatar = holder.getView<BaseImageView>(IdRes.avatar)
            val params = avatar.layoutParams
            params.height = targetHeight
            avatar.layoutParams = params
        }
    }

    // Snaps the source aspect to portrait (3:4), landscape (4:3) or square for the given width.
    private fun computeScaledHeight(width: Int, height: Int, targetWidth: Int): Int {
        // Example with targetWidth 300: 600x800 is portrait (600 <= 700), so the divider is 0.75
        // and the height is 400. 800x600 is landscape (800 >= 690), so 300 / 1.33 gives 225.
        // 500x500 stays at 300.
        return if (width == 0 || height == 0) {
            targetWidth
        } else {
            val ratio = width.toDouble()
            val bound = height.toDouble()
            // A width between 0.875 and 1.15 times the height counts as square.
            val divider = when {
                ratio <= bound * 0.875 -> 0.75f
                ratio >= bound * 1.15 -> 1.33f
                else -> 1f
            }
            (targetWidth / divider).toInt()
        }
    }

    inner class SingleHolder @SuppressLint("ClickableViewAccessibility") constructor(view: View) : BaseViewHolder(view) {
        var job: io.reactivex.disposables.Disposable? = null
            private set
        /**
         * Looked up once per holder; the !! throws at creation if the layout lacks this id.
         */
        val avatar: BaseImageView = view.findViewById<BaseImageView>(IdRes.avatar)!!
    }
}
