/*
 * Prepares gallery items for poster making, then renders and saves a poster for each one in a
 * cancellable background batch. prepareItems fills in missing sizes and attaches a fresh ExtraData
 * to each item before posting the list to posterItems. startBatch then walks that list and calls
 * createPosterBitmap for each item, which writes the image under outputDir and records the result
 * in the item's ExtraData. Progress reaches observers on the UI thread through currentIndex and
 * progressEvent. A failed item is flagged by setting favorite to true, which hasFailures reads,
 * and stopBatch and onCleared cancel the job and release the renderer.
 */
package com.soldelix.bizteacher.ui.mix.poster

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import app.fentevia.GroupDataManager
import app.album.mix.ArtSaver
import app.album.mix.PosterRenderManager
import app.album.mix.SchoolCommonInfoManager
import com.soldelix.bizteacher.ui.gallery.item.ExtraData
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.bizteacher.ui.mix.makepictures.PictureMaker
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.common.utils.executeBlockOnUiThread
import com.soldelix.tonot.common.utils.executeBlockOnUiThreadAlways
import com.soldelix.tonot.uibase.mvx.presenter.BasePresenter2
import com.winom.olog.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PosterViewModel : BasePresenter2() {
    private val logTag = "PosterViewModel"
    private var batchJob: Job? = null

    /**
     * Written by stopBatch on the caller's thread and read by the batch loop on a Default thread.
     */
    @Volatile
    private var cancelled = false

    /**
     * Blocks a second startBatch while one is running; it is cleared when the batch finishes or by
     * stopBatch.
     */
    var batching = false
    var skipExisting = false

    val posterItems = MutableLiveData<List<GalleryPhotoItem>?>()
    val currentIndex = MutableLiveData<Int>()
    val progressEvent = MutableLiveData<Int>()
    var ready = false

    var completedCount = 0

    /**
     * Filled in by startBatch when blank, so createPosterBitmap must only run after startBatch has
     * set it.
     */
    private var outputDir = ""

    var groupKey = ""

    var posterType = 10

    private val selectedItems = MutableLiveData<MutableList<GalleryPhotoItem>?>()

    /**
     * When enabled is false the render source is groupKey, otherwise the item's stored source. A
     * null source makes source!! throw, which startBatch catches and counts as a failure. A null
     * result from the renderer flags the item and returns null.
     */
    private fun createPosterBitmap(item: GalleryPhotoItem, enabled: Boolean): Bitmap? {
        val extraData = item.extraData
        val source = if (enabled) extraData?.source else groupKey
        val tag = extraData?.tag
        val groupIdSet = ArrayList<Int>()
        item.groupSets?.run {
            if (isNotEmpty()) {
                forEach { element ->
                    groupIdSet.add(element)
                }
            }
        }
        val payload = PosterRenderManager.renderPosterWithCache(source!!, item.path, tag, SchoolCommonInfoManager.INSTANCE.schoolInfo, enabled, groupIdSet)
        if (payload?.second == null) {
            item.favorite = true
            Log.error(logTag, "bitmap is null")
            return null
        }
        val bitmap = payload.second!!
        // The millisecond timestamp gives each save a new name; a file that already exists under
        // that name is deleted and recreated empty.
        val outFile = File(outputDir, "temp_${System.currentTimeMillis()}")
        val dir = outFile.parentFile
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
        if (outFile.exists()) {
            outFile.delete()
        }
        outFile.createNewFile()
        // 保存海报
        val result = ArtSaver.saveBitmap(bitmap, outFile, item.path, System.currentTimeMillis())
        if (!result) {
            item.favorite = true
            Log.error(logTag, "saveBmpToFile error")
        } else {
            if (item.extraData == null) {
                item.extraData = ExtraData()
            }
            // On success, the bitmap width is stored in order, the height in level, the file path
            // in name and the render tag in tag. Clearing favorite removes any failure flag left
            // from an earlier attempt.
            item.extraData?.let {
                it.order = bitmap.width
                it.level = bitmap.height
                it.name = outFile.absolutePath
                it.enabled = enabled
                it.tag = payload.first
                it.source = source
                it.starred = false
                it.kind = 3
                item.favorite = false
            }
        }
        // The bitmap is returned even when saving failed; the caller is responsible for recycling
        // it.
        return bitmap
    }

    /** 古老图片没有宽高，这里取图片尺寸补上，然后为每项新建 extra_data */
    fun prepareItems(items: List<GalleryPhotoItem>?) {
        // Runs on the ThreadManager pool and publishes with postValue. For types other than 11 the
        // passed items themselves are modified.
        ThreadManager.getInstance().execute {
            val result = arrayListOf<GalleryPhotoItem>()
            items?.forEach {
                val newItem = if (posterType == 11) {
                    it.copyBasicInfo()
                } else {
                    it
                }
                // A width of 0 means the size is unknown, so it is measured from the image at the
                // item's path.
                if (newItem.width == 0) {
                    val size = PictureMaker.instance.checkOutImgRightWH(it.path)
                    newItem.width = size.width
                    newItem.height = size.height
                }
                if (posterType == 11) {
                    val groupIdSet = GroupDataManager.getInstance().groupDao.getGroupIdsByPath(it.path)
                    if (!groupIdSet.isNullOrEmpty()){
                        newItem.groupSets = groupIdSet.toSet()
                    }
                }
                newItem.favorite = false
                newItem.sortKey = 3
                // Every item gets a new ExtraData, which discards any earlier poster state.
                newItem.extraData = ExtraData()
                result.add(newItem)
            }
            posterItems.postValue(result)
        }
    }

    /**
     * With type 1, items whose extraData.enabled is true are skipped. For example, with three
     * items where only the second is enabled, only the first and third are processed.
     */
    fun startBatch(type: Int) {
        if (batching) {
            Log.info(logTag, "Batch Edit Poster ing")
            return
        }
        batching = true
        if (outputDir.isBlank()) {
            outputDir = PictureMaker.instance.getArtPath() + "poster"
        }

        // Cancels any earlier job and resets the flag so the new loop is not stopped by an old
        // stopBatch.
        batchJob?.cancel()
        cancelled = false
        batchJob = CoroutineScope(Dispatchers.Default).launch {
            val items = posterItems.value
            if (items != null) {
                items.forEach {
                    // type 为 1 时跳过已启用的项
                    if (type != 1 || it.extraData?.enabled != true) {
                        // A first pass marks every item that will be processed as starred;
                        // createPosterBitmap and resetItem set it back to false.
                        it.extraData?.starred = true
                    }
                }
                executeBlockOnUiThreadAlways {
                    currentIndex.value = -1
                }
                items.forEachIndexed { index, item ->
                    if (cancelled || !isActive) {
                        return@launch
                    }
                    if (type != 1 || item.extraData?.enabled != true) {
                        // With no groupKey, items are reset rather than rendered; in that case
                        // completedCount is not increased.
                        if (groupKey.isEmpty()) {
                            resetItem(index, item)
                        } else {
                            try {
                                // The bitmap is recycled straight away because only the saved file
                                // is kept.
                                val bitmap = createPosterBitmap(item, false)
                                bitmap?.recycle()
                            } catch (e: Exception) {
                                Log.error(logTag, "makePoster error $e")
                                item.favorite = true
                            }
                            // This runs for failed items too, so completedCount counts every item
                            // attempted, not every success.
                            executeBlockOnUiThreadAlways {
                                completedCount++
                                progressEvent.value = index
                            }
                        }
                    }
                }
            }
            // When cancelled, stopBatch has already released the renderer and cleared batching.
            if (!isActive) {
                return@launch
            }
            PosterRenderManager.releasePoster()
            batching = false
        }
    }

    fun stopBatch() {
        cancelled = true
        batching = false
        batchJob?.cancel()
        PosterRenderManager.releasePoster()
    }


    private fun resetItem(index: Int, item: GalleryPhotoItem) {
        item.extraData?.apply {
            order = 0
            level = 0
            name = null
            enabled = false
            tag = null
            source = ""
            starred = false
        }
        item.favorite = false
        executeBlockOnUiThread {
            progressEvent.value = index
        }
    }


    /**
     * stopBatch runs first so the background loop stops before the list is cleared.
     */
    override fun onCleared() {
        stopBatch()
        super.onCleared()
        posterItems.value = null
        ready = false
        selectedItems.value?.clear()
    }

    /**
     * Returns true if any item carries the failure flag, and false when the list is null or empty.
     */
    fun hasFailures(): Boolean {
        var result = false
        posterItems.value?.forEach {
            if (it.favorite) {
                result = true
                return@forEach
            }
        }
        return result
    }
}
