/*
 * Orders gallery items by group membership and photo time, and renders items into poster bitmaps
 * that are saved as files. sortWorkers runs on the IO dispatcher: it fills each item's groupSets
 * from the loaded worker pages, or else by MD5 lookups. It then sorts the list with
 * workerComparator, which reads times through timeCache. batchMakePoster runs makePoster for each
 * item on a Default-dispatcher coroutine. makePoster writes each bitmap under posterDir, stores
 * the result in the item's extraData, and uses favorite as the failure flag. The groupIds,
 * timeCache, batchRunning and cancelled fields are shared by these paths.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.save.viewmodel2

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import app.fentevia.GroupDataManager
import app.album.mix.ArtSaver
import app.album.mix.PosterRenderManager
import com.soldelix.bizteacher.ui.gallery.item.ExtraData
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.bizteacher.ui.mix.makepictures.ImgFrameBizRepo
import com.soldelix.bizteacher.ui.mix.makepictures.PictureMaker
import com.soldelix.bizteacher.ui.mix.makepictures.cache.PhotoPageCache
import com.soldelix.bizteacher.ui.mix.makepictures.source.PhotoSource
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.utils.FileUtils
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.winom.olog.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@NBSInstrumented
class WorkerViewModel : BaseViewModel() {

    /**
     * Stays empty until the first batchMakePoster call sets it to the art path followed by
     * "poster".
     */
    private var posterDir = ""

    val progress = MutableLiveData<Int>()

    lateinit var repo: PhotoSource

    val workerResults get() = ImgFrameBizRepo.getInstance().getSingleLiveData()
    val makerResults get() = PictureMaker.instance.getMatteLiveData()

    var workerSource: PhotoPageCache? = null
    /**
     * Loaded once, on the first sortWorkers call. While it is null, hasSelectedGroup returns false
     * for every item.
     */
    private var groupIds: Set<Int>? = null
    private val photoRelationDao = GroupDataManager.getInstance().taskHelper

    init {
        DataCenter.getAccStg().getAccountInfo()
    }

    /**
     * Set when a batch starts and cleared after the loop finishes, so a second batchMakePoster
     * call during a run only logs and returns.
     */
    var batchRunning = false

    private var batchJob: Job? = null
    @Volatile
    private var cancelled = false

    /**
     * Maps a path to its photo time so that repeated comparisons during sorting skip the database
     * and EXIF reads.
     */
    private val timeCache = ConcurrentHashMap<String, Long>()

    /**
     * Items in a selected group sort after items without one. Within the same category, newer
     * items come first. Example: A(in group, t=5), B(none, t=9), C(none, t=3) sorts to B, C, A.
     */
    private val workerComparator = Comparator<GalleryPhotoItem> { o1, o2 ->
        if (hasSelectedGroup(o1.groupSets) && hasSelectedGroup(o2.groupSets)) {// 都包含：按时间降序
            getPhotoTime(o2.path).compareTo(getPhotoTime(o1.path))
        } else if (hasSelectedGroup(o1.groupSets)) {// 包含此群组：降序
            return@Comparator 1
        } else if (hasSelectedGroup(o2.groupSets)) {// 包含此群组：降序
            return@Comparator -1
        } else {// 都不包含，按时间降序
            getPhotoTime(o2.path).compareTo(getPhotoTime(o1.path))
        }
    }

    /**
     * Tries the MD5 of the extraData path first and falls back to the MD5 of item.path only when
     * that gives nothing. When an MD5 is null, the incoming groups value passes through unchanged.
     */
    private fun resolveGroups(groups: Set<Int>?, item: GalleryPhotoItem): Set<Int>? {
        var groups1 = groups

        // 直接通过 Md5 精确匹配取群组
        groups1 = resolveGroupsByMd5(item, groups1)

        if (groups1.isNullOrEmpty()) {
            // 通过父 md5 精确匹配取群组
            groups1 = loadParentGroups(item, groups1)
        }
        return groups1
    }

    private fun loadParentGroups(item: GalleryPhotoItem, groups: Set<Int>?): Set<Int>? {
        var groups1 = groups
        val parentMd5 = FileUtils.getFileMd5(item.path)
        if (parentMd5 != null) {
            // Group ids of 2 or below are dropped here, as in every other lookup.
            groups1 = photoRelationDao.getGroupIdsByMd5(parentMd5).filter { it > 2 }.toSet()
        }
        return groups1
    }

    /**
     * Flattens every loaded page and takes the first worker whose name equals item.path. Each
     * page's value must be non-null. Returns null when there are no pages, no match, or the match
     * has no groupSets.
     */
    private fun matchGroupsFromWorkers(groups: Set<Int>?, item: GalleryPhotoItem): Set<Int>? {
        // 从已加载的作品页中按路径匹配群组
        val pages = workerSource?.getAllPages()?.value
        if (pages != null) {
            val allWorkers = mutableListOf<GalleryPhotoItem>().also { list ->
                pages.forEach { (_, v) ->
                    list.addAll(v.value!!)
                }
            }
            val data = allWorkers.firstOrNull {
                item.path == it.name
            }
            if (data != null && data.groupSets != null) {
                return data.groupSets.filter { it > 2 }.toSet()
            }
        }
        return null
    }

    private fun getPhotoTime(path: String): Long {
        return if (timeCache.containsKey(path)) {
            timeCache[path] ?: 0
        } else {
            (GroupDataManager.getInstance().groupDao.findByPath(path)?.time ?: FileUtils.getExifDate(path)).apply {
                timeCache[path] = this
            }
        }
    }

    private fun resolveGroupsByMd5(item: GalleryPhotoItem, groups: Set<Int>?): Set<Int>? {
        var groups1 = groups
        // summary is used before name.
        val path = (item.extraData?.summary ?: item.extraData?.name)
        val md5 = FileUtils.getFileMd5(path)
        if (md5 != null) {
            groups1 = photoRelationDao.getGroupIdsByMd5(md5).filter { it > 2 }.toSet()
        }
        return groups1
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    suspend fun sortWorkers(items: MutableList<GalleryPhotoItem>): List<GalleryPhotoItem> {
        return withContext(Dispatchers.IO) {
            if (groupIds == null) {
                groupIds = GroupDataManager.getInstance().featureHelper.activeGroupIds
            }

            items.forEach { item ->
                var groups: Set<Int>? = null
                groups = matchGroupsFromWorkers(groups, item)
                if (groups.isNullOrEmpty()) {
                    groups = resolveGroups(groups, item)
                }

                // An empty set keeps groupSets non-null for the comparator.
                item.groupSets = groups ?: HashSet()
            }
            items.sortWith(workerComparator)
            return@withContext items
        }
    }

    fun hasSelectedGroup(groupIds: Set<Int>): Boolean {

        // True when at least one id in the set is among the active group ids.
        return groupIds.filter { this.groupIds?.contains(it) == true }.isNotEmpty()
    }

    fun submitBatch(imgItemDatas: List<GalleryPhotoItem>, resultBlock: () -> Unit): Boolean {
        return ImgFrameBizRepo.getInstance().batchMountImgFrames("", imgItemDatas, resultBlock)
    }

    fun reloadWorkers() {
        // Re-posts the current value so that observers are notified again without the data
        // changing.
        repo.photos?.postValue(repo.photos?.value)
    }

    fun submit(imgItemDatas: List<GalleryPhotoItem>, latitude: Double?, longitude: Double?) : Boolean {
        return PictureMaker.instance.batchBrightnessAndSaturation(imgItemDatas, latitude, longitude)
    }

    fun batchMakePoster(datas: List<GalleryPhotoItem>) {
        if (batchRunning) {
            Log.info(className, "Batch Edit Poster ing")
            return
        }
        batchRunning = true
        if (posterDir.isBlank()) {
            posterDir = PictureMaker.instance.getArtPath() + "poster"
        }

        // Cancels any earlier job and clears the flag before a new run starts.
        batchJob?.cancel()
        cancelled = false
        batchJob = CoroutineScope(Dispatchers.Default).launch {
            datas.forEachIndexed { index, item ->
                if (cancelled) {
                    return@launch
                }
                var bmp: Bitmap?
                try {
                    bmp = makePoster(item)
                } catch (e: Exception) {
                    Log.error(className, "makePoster error $e")
                    item.favorite = true
                    // Acts as continue: the item is marked as failed and the loop moves on to the
                    // next one.
                    return@forEachIndexed
                }
                // Only the saved file is kept, so the bitmap is recycled right after it has been
                // processed.
                bmp?.recycle()
            }
            PosterRenderManager.releasePoster()
            batchRunning = false
            // Posting -1 marks the end of the run.
            progress.postValue(-1)
        }
    }

    private fun makePoster(item: GalleryPhotoItem): Bitmap? {
        val frameIndex = item.extraData?.tag
        val watermark = item.extraData?.source
        val groups = arrayListOf<Int>()
        if (!item.groupSets.isNullOrEmpty()) {
            groups.addAll(item.groupSets)
        }
        // tag serves as the frame index and source as the watermark. A null source throws, and
        // batchMakePoster catches it.
        val pair = PosterRenderManager.renderPosterSnapshot(watermark!!, item.path, frameIndex, null, groups)
        val bitmap = pair?.second
        if (pair == null || bitmap == null) {
            item.favorite = true
            Log.error(className, "bitmap is null")
            return null
        }

        // 缓存 bitmap
        val outputFile = File(posterDir, "temp_${System.currentTimeMillis()}")
        outputFile.parentFile?.also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        if (outputFile.exists()) {
            outputFile.delete()
        }
        outputFile.createNewFile()
        if (!ArtSaver.saveBitmap(bitmap, outputFile, item.path, System.currentTimeMillis())) {
            item.favorite = true
            Log.error(className, "saveBmpToFile error")
            // A failed save returns the bitmap with favorite set, and extraData is left unchanged.
            return bitmap
        }

        if (item.extraData == null) {
            item.extraData = ExtraData()
        }
        // Records the saved poster: width in order, height in level, the file path in name, and
        // the renderer's first result in tag.
        item.extraData?.apply {
            order = bitmap.width
            level = bitmap.height
            name = outputFile.absolutePath
            enabled = false
            tag = pair.first
            source = watermark
            starred = false
            kind = 3
        }

        // Clearing favorite marks the item as successfully rendered and saved.
        item.favorite = false
        return bitmap
    }

}
