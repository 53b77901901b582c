/*
 * Runs a single shared pipeline over gallery photo items. copyItems or prepareWillMake selects and
 * tags the source items. batchMattingPics or mattingImgJustGalleryItem passes each one through
 * imgMatting and saves the bitmap as a JPEG under the art cache directory. saveArts then copies
 * the finished art into a DCIM folder and hands it to ArtSaver.saveAll. Results come back through
 * three LiveData holders, while itemGeneMap (keyed by originPath) and saveDataMap link made art
 * back to its source images. The volatile cancelled flag is set by reset and cleared by copyItems,
 * and it lets running work drop its result instead of posting it.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Environment
import android.util.Size
import androidx.lifecycle.MutableLiveData
import app.album.mix.ArtSaver
import app.util.AppProperties
import com.soldelix.bizteacher.ui.gallery.item.ExtraData
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.tonot.common.utils.BitmapUtil
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.common.utils.FileUtils
import com.soldelix.tonot.common.utils.ResourceUtils
import com.soldelix.tonot.common.utils.executeBlockOnUiThread
import com.soldelix.tonot.common.utils.executeBlockOnUiThreadAlways
import com.soldelix.tonot.common.utils.executeBlockOnWorkThread
import com.soldelix.tonot.libmediaeffect.picturePicker.LQPicturePicker
import com.soldelix.tonot.uibase.mvx.data.RequestResult
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * The constructor is private, so the only object is the one held by the companion's instance.
 */
class PictureMaker private constructor() {

    /**
     * Receives the per-item results from both matting entry points. It is created on first access,
     * and each value is delivered through postValue inside a UI-thread block.
     */
    val matteResultLive: MutableLiveData<RequestResult<Int, GalleryPhotoItem>> by lazy {
        MutableLiveData<RequestResult<Int, GalleryPhotoItem>>()
    }
    /**
     * Calls getArtPath once, on first access. getArtPath never resets artDir after filling it, so
     * this always equals the later value.
     */
    private val artPathLazy: String by lazy {
        getArtPath()
    }
    /**
     * Maps each originPath to the item last registered for it. cacheGeneInfo and getResultItems
     * fill it, reset(true) and getResultItems clear it, and saveArts reads it to find the root
     * item of each made art.
     */
    private val itemGeneMap = mutableMapOf<String, GalleryPhotoItem>()

    /**
     * Stays null until saveArts creates it, and reset sets it back to null. For request-1 items it
     * maps path to path (no art) or art temp name to DCIM copy path; other request codes look up
     * their path here to find a source image.
     */
    private var saveDataMap: MutableMap<String, String>? = null

    /**
     * Set by copyItems only for request code 2, or by prepareWillMake; cleared by reset(true).
     */
    private var willMakeItems: List<GalleryPhotoItem>? = null
    private var resultItems: List<GalleryPhotoItem>? = null
    private var currentItem: GalleryPhotoItem? = null

    /**
     * Created only by getMatteLiveData. Until then, every post through the safe call is silently
     * dropped.
     */
    private var matteLiveData: MutableLiveData<RequestResult<Int, GalleryPhotoItem>>? = null
    /**
     * Created only by getResultLiveData; saveArts drops its result while this is null.
     */
    private var resultLiveData: MutableLiveData<RequestResult<Int, List<GalleryPhotoItem>?>>? = null
    private var batchJob: Job? = null
    private var mattingJob: Job? = null
    /**
     * Read by coroutines on pool and Default threads while reset and copyItems write it from the
     * caller's thread.
     */
    @Volatile
    private var cancelled: Boolean = false
    private var cleanJob: Job? = null
    private var artDir = ""

    companion object MakePicturesController {
        private const val TAG = "BatchMakeImgArtsDataRepo"

        /**
         * SYNCHRONIZED lazy builds exactly one object, even when several threads touch instance
         * first at the same moment.
         */
        val instance: PictureMaker by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            PictureMaker()
        }
    }



    /**
     * Copies the file at data.name into dir under a name from ArtSaver.buildFileName plus ".jpeg",
     * then stores the destination path in data.summary. The copy and EXIF write are skipped when a
     * non-empty file already has that name. Any exception is only logged; if it happens before the
     * assignment, summary keeps its old value.
     */
    private fun copyImageToDir(dir: String, data: ExtraData) {
        try {
            val srcImgFile = File(data.name)
            val fileName: String = ArtSaver.buildFileName(data.kind, System.currentTimeMillis())
            val desImgFile = File(dir, "$fileName.jpeg")
            //copy img file to DCIM dir
            if (!desImgFile.exists() || desImgFile.length() < 1) {
                FileUtils.copyFile(srcImgFile, desImgFile)
                ArtSaver.writeExif(desImgFile, System.currentTimeMillis())
            }
            data.summary = desImgFile.absolutePath
        } catch (ex: Exception) {
            com.winom.olog.Logger2.error(TAG, "--> saveMadePictureArts() copy img file[${data.name}]," +
                " to DCIM occur: $ex")
        }
    }

    /**
     * Writes bitmap to a new uniquely named JPEG and returns that file, or returns null when the
     * save reports failure. The bitmap is not recycled here; callers do that.
     */
    private fun saveMatting(
        originPath: String,
        bitmap: Bitmap,
        cacheDir: String? = null,
        shouldWriteExif: Boolean = true
    ): File? {
        val timeStr = DateUtils2.formatCurrentTime("yyyy-MM-dd-HH-mm-ss-SSS")
        // With no cacheDir the file goes to artDir's "mattings" folder. Names carry a random
        // suffix after the time; an existing file with the same name is deleted first.
        val targetFile = File(cacheDir ?: getArtPath() + "mattings", "$timeStr-${UUID.randomUUID()}.jpeg")
        var saveSuccess = false
        // The parent folders must exist before createNewFile, which cannot create missing
        // directories.
        targetFile.parentFile?.takeIf { !it.exists() }?.mkdirs()
        if (targetFile.exists()) {
            targetFile.delete()
        } else {
            targetFile.createNewFile()
        }
        // With shouldWriteExif false, only the JPEG is written. Otherwise ArtSaver.saveBitmap also
        // gets originPath and the current time. On failure the empty file is removed, so callers
        // only need to test for null.
        saveSuccess = if (!shouldWriteExif) {
            BitmapUtil.saveAsJpeg(bitmap, targetFile)
        } else {
            ArtSaver.saveBitmap(bitmap, targetFile, originPath, System.currentTimeMillis())
        }
        if (!saveSuccess) {
            targetFile.delete()
            return null
        }
        return targetFile
    }

    /**
     * Returns the art directory as fixed on first use, for example "<cache>/artPictures/", to
     * which callers append a subfolder directly.
     */
    private fun artPathCache(): String {
        return artPathLazy
    }

    /**
     * Returns folder under the public DCIM directory and creates it if needed. Directory creation
     * is tried twice there before falling back to the app cache directory. An existing folder is
     * returned at once, because canUseDir stays true.
     */
    private fun dcimDir(folder: String): File {
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        var mainDir = File(dcimDir, folder)
        var canUseDir = true
        if (!mainDir.exists()) {
            canUseDir = mainDir.mkdirs()
        }
        if (!canUseDir) { // retry creating the DCIM folder once
            val dcimDirTemp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            mainDir = File(dcimDirTemp, folder)
            if (!mainDir.exists()) {
                canUseDir = mainDir.mkdirs()
            }
        }
        if (!canUseDir) { // fall back to the app cache dir
            val parentCacheFile = AppProperties.getInstance().context.cacheDir
            mainDir = File(parentCacheFile, folder)
            if (!mainDir.exists()) {
                mainDir.mkdirs()
            }
        }
        return mainDir
    }

    /**
     * Matting runs on the Default dispatcher, and the result gets tag 888, which batchMattingPics
     * results do not set. matteItem has no suspension point, so Job.cancel cannot stop it midway;
     * the cancelled checks around it are what keep a result from being posted after reset.
     */
    fun mattingImgJustGalleryItem(willImgMattingItem: GalleryPhotoItem) {
        mattingJob = CoroutineScope(Dispatchers.Default).launch {
            if (cancelled) {
                return@launch
            }
            val reqHolder: RequestResult<Int, GalleryPhotoItem> = matteItem(willImgMattingItem)
            reqHolder.tag = 888
            if (cancelled) {
                return@launch
            }
            executeBlockOnUiThread {
                matteResultLive.postValue(reqHolder)
            }
        }
    }

    /**
     * Starts a new session. It clears the pending result, cancels matting and the deletion job
     * from reset(true), and clears cancelled so new work can post. Videos and items with a null or
     * empty path are dropped, and the rest are sorted newest first. Each input item gets
     * originPath = path when that is blank, and each copy carries requestCode. For example,
     * A(t=5), B(t=9, video), C(t=7) gives copies [C, A]. A null input returns null.
     */
    fun copyItems(requestCode: Int, items: Collection<GalleryPhotoItem>?): List<GalleryPhotoItem>? {
        resultLiveData?.value = null
        batchJob?.cancel()
        mattingJob?.cancel()
        cancelled = false
        cleanJob?.cancel()
        val resultItems = items?.filter{!it.video && !it.path.isNullOrEmpty()}?.sortedByDescending { it.timeMillis }
                    ?.map {
                item ->
                     if (item.originPath.isNullOrBlank()) {
                         item.originPath = item.path
                     }
                     val copyItem: GalleryPhotoItem = item.copyBasicInfo()
                    copyItem.requestCode = requestCode
                    copyItem
        }
        this.resultItems = resultItems
        // Only request code 2 makes these copies the items to be made; other codes leave
        // willMakeItems unchanged.
        if (requestCode == 2) {
            this.willMakeItems = resultItems
        }
        // Indexes the copies by originPath so that saveArts can later find the root item of each
        // made image.
        cacheGeneInfo(resultItems)
        return this.resultItems
    }

    /**
     * Returns false at once when no item carries art, meaning extraData with a non-blank name.
     * Otherwise it returns true and does the copying on a worker thread; the saved list arrives
     * later on resultLiveData with the same requestCode.
     */
    fun saveArts(
        requestCode: Int,
        items: List<GalleryPhotoItem>): Boolean {
        // For codes other than 1, an ascending sort puts request-1 items first, so their
        // saveDataMap entries are written before later items look them up. For example, codes
        // [2,1,2] become [1,2,2].
        val theSaveItems: List<GalleryPhotoItem> = if (1 != requestCode) {
            items.sortedBy { it.requestCode }
        } else {
            saveDataMap?.clear()
            items
        }
        if (null == saveDataMap) {
            saveDataMap = mutableMapOf()
        }
        val galleryItems: List<GalleryPhotoItem> = theSaveItems.map {
            // Request-1 items without art still record path to path, so made images whose path is
            // that source can be tagged with it. The filter then drops these items.
            if (it.extraData?.name.isNullOrBlank() && it.requestCode == 1) {
                saveDataMap?.put(it.path, it.path)
            }
            return@map it
        }.filter {
            null != it.extraData && !it.extraData?.name.isNullOrBlank() }
        if (galleryItems.isEmpty()) {
            return false
        }
        executeBlockOnWorkThread {
            // Groups the saved ExtraData of each made image under its root item from itemGeneMap.
            // Images with no root are still copied to DCIM but are not passed to saveAll.
            val singleVideoWaterMarkSets: MutableMap<GalleryPhotoItem, MutableList<ExtraData>?> = mutableMapOf()
            val dcimFile = dcimDir("imgArts")
            com.winom.olog.Logger2.info(
                TAG,
                "--> saveMadePictureArts() dcimFile = $dcimFile"
            )
            galleryItems.forEach {
                val rootImgItem: GalleryPhotoItem? = itemGeneMap[it.originPath]
                com.winom.olog.Logger2.info(TAG, "--> saveMadePictureArts() rootImgItem  $rootImgItem")
                var singleVideoWaterMarkSet: MutableList<ExtraData>? = null
                if (null != rootImgItem) {
                    // A root item with no group sets takes them from the made item, but only when
                    // the made item has some.
                    val newGroupSets = rootImgItem.getGroupSets()
                    if (newGroupSets.isNullOrEmpty()) {
                        val newMarkGroupSets = it.getGroupSets()
                        if (!newMarkGroupSets.isNullOrEmpty()) {
                            rootImgItem.setGroupSets(newMarkGroupSets)
                        }
                    }
                    // Reuses the root's existing list, so several arts made from one source
                    // collect in a single list.
                    singleVideoWaterMarkSet = singleVideoWaterMarkSets[rootImgItem] ?: mutableListOf()
                }
                val theDoneMarkData = it.extraData

                if (null != theDoneMarkData) {
                    copyImageToDir(dcimFile.absolutePath, theDoneMarkData)
                    // For request 1, this maps the art's temp name to its DCIM copy. For other
                    // codes the tags are reset to one entry: the source path (from saveDataMap, or
                    // else the item's own path unless it starts with "/data/data") together with
                    // that file's MD5.
                    if (it.requestCode == 1) {
                        saveDataMap?.put(theDoneMarkData.name,theDoneMarkData.summary)
                    } else {
                        // tag the art with the source image it was made from
                        theDoneMarkData.tags = null
                        var theMaterialImgPathOfMadeIt = saveDataMap?.get(it.path)
                        if (theMaterialImgPathOfMadeIt.isNullOrBlank() && !(it.path ?: "").startsWith("/data/data")) {
                            theMaterialImgPathOfMadeIt = it.path
                        }
                        com.winom.olog.Logger2.info(
                            TAG,
                            "--> saveImgItemsToLocalDir() theMaterialImgPathOfMadeIt = $theMaterialImgPathOfMadeIt"
                        )
                        if (!theMaterialImgPathOfMadeIt.isNullOrBlank()) {
                            theDoneMarkData.addTag(
                                theMaterialImgPathOfMadeIt, FileUtils.getFileMd5(
                                    theMaterialImgPathOfMadeIt
                                )
                            )
                        }
                    }
                    singleVideoWaterMarkSet?.add(theDoneMarkData)

                    com.winom.olog.Logger2.info(
                        TAG,
                        "--> saveImgItemsToLocalDir() the art temp path = ${theDoneMarkData.name}, saved to local: ${theDoneMarkData.summary}"
                    )
                }
                // The !! holds because a non-null rootImgItem means the list was assigned above.
                rootImgItem?.let { singleVideoWaterMarkSets[it] = singleVideoWaterMarkSet!! }
            }
            // saveAll runs on the worker thread. Its result is posted with code requestCode and is
            // lost if resultLiveData has not been created yet.
            val savedDoneMarkDataResult = ArtSaver.saveAll(singleVideoWaterMarkSets)
            executeBlockOnUiThreadAlways {
                resultLiveData?.postValue(
                    RequestResult(requestCode, savedDoneMarkDataResult, false, null, null, null)
                )
            }
        }
        return true
    }

    /**
     * Saves the given bitmap with EXIF under the art path's "mattings/manual/" folder on a worker
     * thread, then updates the item on the UI thread. The item's art is replaced only when the
     * save worked and extraData already exists; otherwise extraData becomes null, even after a
     * good save. resultBlock runs before the code-1 post. The bitmap is not recycled here.
     */
    fun mattingManually(
        curImgItem: GalleryPhotoItem,
        imgMattingBitmap: Bitmap,
        isFromGalleryFragment: Boolean?,
        resultBlock: () -> Unit
    ) {
        executeBlockOnWorkThread {
            val file: File? = saveMatting(
                curImgItem.path,
                imgMattingBitmap, "${artPathCache()}mattings/manual/"
            )
            executeBlockOnUiThread {
                curImgItem.setCustomName(false)
                curImgItem.favorite = false
                if (null != file && null != curImgItem.extraData) {
                    curImgItem.extraData?.apply {
                        this.name = file.absolutePath
                        this.order = imgMattingBitmap.width
                        this.level = imgMattingBitmap.height
                        this.kind = 1
                    }
                } else {
                    curImgItem.extraData = null
                }
                resultBlock()
                matteLiveData?.postValue(
                    RequestResult(1, curImgItem, false, null, null, isFromGalleryFragment)
                )
            }
        }
    }

    fun setCurrentItem(n: GalleryPhotoItem?) { this.currentItem = n }
    /**
     * Setting cancelled makes running coroutines skip their posts. With clearCacheData, it also
     * drops willMakeItems and itemGeneMap and deletes everything under artDir on a worker thread,
     * keeping that job in cleanJob for copyItems to cancel. saveDataMap is always cleared;
     * resultItems and currentItem are kept.
     */
    fun reset(
        clearCacheData: Boolean
    ) {
        cancelled = true
        batchJob?.cancel()
        mattingJob?.cancel()
        val rootCacheDir = File(artDir)
        if (clearCacheData) {
            willMakeItems = null
            if (rootCacheDir.exists()) {
                cleanJob = executeBlockOnWorkThread{
                    FileUtils.deleteAllFiles(rootCacheDir)
                }
            }
            this.itemGeneMap.clear()
        }
        //公用
        saveDataMap = null
    }

    /**
     * A later item with the same originPath overwrites an earlier one; a null list changes
     * nothing.
     */
    fun cacheGeneInfo(theCacheItems: List<GalleryPhotoItem>?) {
        theCacheItems?.forEach {
            itemGeneMap[it.originPath] = it
        }
    }

    /**
     * Returns false when there are no items or neither value is given; otherwise it returns true
     * and works in the background. Items whose decode or effect fails are skipped. Each result is
     * saved to the "mattings" folder and replaces the item's art, and code 100 with a null item is
     * posted to matteLiveData after all items are done.
     */
    fun batchBrightnessAndSaturation(
        imgPathCollection: List<GalleryPhotoItem>?,
        brightness: Double?,
        saturation: Double?
    ): Boolean {
        if (imgPathCollection.isNullOrEmpty()) {
            return false
        }
        if (null == brightness && null == saturation) {
            return false
        }
        executeBlockOnWorkThread {
            val resourceUtils = ResourceUtils()
            brightness?.let {
                resourceUtils.setBrightness(brightness.toFloat())
            }
            saturation?.let {
                resourceUtils.setSaturation(saturation.toFloat())
            }
            imgPathCollection.forEach { imgItem ->
                val srcBitmap: Bitmap =  BitmapUtil.decodeFileSafe(imgItem.path, null) ?: return@forEach
                val effectBitmap = resourceUtils.applyEffect(srcBitmap)
                //effect img color fail
                if (null == effectBitmap) {
                    return@forEach
                }
                // The source is only recycled once an effect bitmap exists. The effect bitmap's
                // width and height are read before it is recycled at the end of the loop.
                srcBitmap.recycle()
                val targetFile: File? = saveMatting(imgItem.path, effectBitmap)
                if (null != targetFile) {
                    imgItem.setCustomName(false)
                    imgItem.favorite = false
                    // Reuses the existing ExtraData object, but first deletes its old file because
                    // its name is about to be overwritten.
                    val bu = imgItem.extraData ?: ExtraData()
                    imgItem.extraData?.let {
                        FileUtils.deleteFile(it.name)
                    }
                    bu.apply {
                        this.name = targetFile.absolutePath
                        this.order = effectBitmap.width
                        this.level = effectBitmap.height
                        brightness?.let {
                            this.latitude = brightness
                        }
                        saturation?.let {
                            this.longitude = saturation
                        }
                        this.enabled = true
                        // Clears the DCIM copy path that copyImageToDir may have stored, since the
                        // art file has changed.
                        this.summary = null
                    }
                    imgItem.extraData = bu
                    com.winom.olog.Logger2.info(TAG, "--> batchEffectBrightnessAndSaturation() ")
                } else {
                    com.winom.olog.Logger2.error(TAG, "--> batchEffectBrightnessAndSaturation() imgItem=$imgItem, effect color fail" +
                        " when save bitmap to file ")
                }
                effectBitmap.recycle()
            }
            executeBlockOnUiThread {
                matteLiveData?.postValue(
                    RequestResult(100, null, false, null, null, null)
                )
            }
        }
        return true
    }

    /**
     * A null list is ignored, and getArtPath fixes artDir before any worker uses it. The outer
     * coroutine starts one child per item on a 3-thread pool, so at most three matteItem calls run
     * at once. Because children keep the job open, the pool is closed only after every item
     * finishes or is cancelled. An item with width 0 first gets its size from the file, taking
     * EXIF rotation into account.
     */
    fun batchMattingPics(allPics: List<GalleryPhotoItem>?) {
        if (allPics == null) {
            return
        }
        getArtPath()
        val count = 3
        val dispatcher = Executors.newFixedThreadPool(count).asCoroutineDispatcher()
        batchJob = CoroutineScope(dispatcher).launch {
            allPics.forEach {
                if (cancelled) {
                    return@launch
                }
                launch {
                    if (cancelled) {
                        return@launch
                    }
                    if (it.width == 0) {
                        val theWH = checkOutImgRightWH(it.path)
                        it.width = theWH.width
                        it.height = theWH.height

                        com.winom.olog.Logger2.info(TAG, "--> batchMattingPics() to checkOutImgRightWH srcImg width = ${theWH.width}, height =" +
                            "${theWH.height}")
                    }
                    com.winom.olog.Logger2.info(TAG, "--> batchMattingPics() to do matting work...")
                    val reqHolder: RequestResult<Int, GalleryPhotoItem> = matteItem(it)
                    if (cancelled) {
                        return@launch
                    }
                    executeBlockOnUiThread {
                        matteResultLive.postValue(reqHolder)
                    }
                }
            }
        }.also { job -> job.invokeOnCompletion { dispatcher.close() } }
    }

    /**
     * Fits the source size into the usable box while keeping the aspect ratio, with integer
     * division. For example, 4000x3000 (ratio 1.33) into 1080x1920 (ratio 0.56) is wider than the
     * box, so the result is 1080 x 3000*1080/4000 = 1080x810. A box or source side below 1 returns
     * the source size unchanged.
     */
    fun checkOutImgFinalShowSize(srcImgWidth: Int, srcImgHeight: Int, imgCanUseWidth: Int, imgCanUseMaxHeight: Int): Size {
        val finalImgSize = Size(srcImgWidth, srcImgHeight)
        if (imgCanUseWidth < 1 || imgCanUseMaxHeight < 1) {
            return finalImgSize
        }
        val final_ratio: Double = imgCanUseWidth * 1.0 / imgCanUseMaxHeight
        if (finalImgSize.width >= 1 && finalImgSize.height >= 1) {
            com.winom.olog.Logger2.info(TAG, "--> checkOutImgFinalShowSize() imgCanUseWidth = $imgCanUseWidth, " +
                "imgCanUseMaxHeight = $imgCanUseMaxHeight, srcImgWidth = ${finalImgSize.width}, srcImgHeight = ${finalImgSize.height}")
            val srcImgCutPartRatio: Double = finalImgSize.width * 1.0 / finalImgSize.height
            var resultW = imgCanUseWidth
            var resultH = imgCanUseMaxHeight
            if (srcImgCutPartRatio > final_ratio) {
                resultH = finalImgSize.height * imgCanUseWidth / finalImgSize.width
            } else {
                resultW = finalImgSize.width * imgCanUseMaxHeight / finalImgSize.height
            }
            return Size(resultW, resultH)
        }
        return finalImgSize
    }

    /**
     * Reads only the bounds, and swaps them for EXIF rotation 90 or 270. For example, 4000x3000
     * rotated 90 gives Size(3000, 4000).
     */
    fun checkOutImgRightWH(theImgFilePath: String): Size {
        val exif = BitmapUtil.readExifRotation(theImgFilePath)
        val need_rotate = exif == 90 || exif == 270
        val bounds = BitmapUtil.decodeBounds(theImgFilePath)
        return if (need_rotate) {
            Size(bounds.outHeight, bounds.outWidth)
        } else {
            Size(bounds.outWidth, bounds.outHeight)
        }
    }


    /**
     * Rebuilds itemGeneMap from resultItems. The map is cleared only when resultItems exists,
     * which drops entries registered for other items. Items with a null originPath are skipped.
     */
    fun getResultItems(): List<GalleryPhotoItem>? {
        if (resultItems != null) {
            this.itemGeneMap.clear()
        }
        resultItems?.forEach {
            val originPath: String? = it.originPath
            if (originPath != null) {
                itemGeneMap[originPath] = it
            }
        }
        return resultItems
    }

    fun getCurrentItem(): GalleryPhotoItem? { return this.currentItem }

    /**
     * Mattes with a 10-pixel border on every side. Success needs a non-null bitmap with positive
     * size and a saved file; a fresh ExtraData then replaces the item's extraData. The bitmap is
     * recycled in both cases. On failure the item is marked favorite, its extraData is left
     * unchanged and the error text goes into the result. It is called from pool threads and
     * mutates the item passed in.
     */
    fun matteItem(willImgMattingItem: GalleryPhotoItem): RequestResult<Int, GalleryPhotoItem> {
        val srcImgPath = willImgMattingItem.path
         val mattedBitmap: Bitmap? = imgMatting(srcImgPath, cutOutBorder = RectF(10f, 10f, 10f, 10f))
         var isOrNot = false
         var errMsg = "mattedBitmap is fail"
        mattedBitmap?.let {
            //check out it's right
            val w = it.width
            val h = it.height
            if (w <= 0 || h <= 0) {
                com.winom.olog.Logger2.info(TAG, "--> mattingAGalleryItem() crop mattinged bitmap fail: srcBitmapWidth= $w," +
                    "srcBitmapHeight=  $h, img path = $srcImgPath")
                it.recycle()
                isOrNot = false
                errMsg = "mattinged img isn't correct"
            } else {
                it.let {
                    // save bitmap
                    val saveSuccessFile: File? = saveMatting(srcImgPath, it)
                    isOrNot = (saveSuccessFile != null)
                    if (isOrNot) {
                        val bu = ExtraData().apply {
                            order = it.width
                            level = it.height
                            name = saveSuccessFile?.absolutePath
                            kind = 1
                        }
                        willImgMattingItem.extraData = bu
                    } else {
                        errMsg = "save bitmap to local fail"
                    }
                    it.recycle()
                }
            }
        }
        if (!isOrNot) {
            com.winom.olog.Logger2.error(TAG, "-->batchMattingPics() fail[$errMsg],srcImgPath = $srcImgPath")
            willImgMattingItem.favorite = true
        }
        return RequestResult(willImgMattingItem.requestCode, willImgMattingItem, false, if (isOrNot) null else errMsg, null, null)
    }


    /***
     * 拿到最终的会被拿去处理抠图，调色的图片源
     */
    fun getWillMakeItems(): List<GalleryPhotoItem>? {
        return willMakeItems
    }
    /**
     * 预处理待处理的图片 数据
     *
     * @param requestId: 待处理图片来源 的请求code / Int
     * @param willMakeArtsImgItems: 待处理的图片GalleryPhotoItem 集合 / List<GalleryPhotoItem>
     */
    fun prepareWillMake(requestId: Int, willMakeArtsImgItems: List<GalleryPhotoItem>) {
        // Mutates the given items directly, unlike copyItems. It clears favorite, which matteItem
        // sets on failure, and disables any existing art.
        willMakeArtsImgItems.forEach {
            it.favorite = false
            it.requestCode = requestId
            it.extraData?.enabled = false
        }
        this.willMakeItems = willMakeArtsImgItems
    }
    /**
     * Creates the holder on first call and returns the same one afterwards; posts made before the
     * first call are lost.
     */
    fun getMatteLiveData(): MutableLiveData<RequestResult<Int, GalleryPhotoItem>> {
        if (matteLiveData == null) {
            matteLiveData = MutableLiveData()
        }
        return matteLiveData!!
    }

    /**
     * Built once from the app cache directory. The trailing separator lets callers append a folder
     * name, as in "<cache>/artPictures/mattings".
     */
    fun getArtPath(): String {
        if (artDir.isBlank()) {
            artDir = "${AppProperties.getInstance().context.cacheDir}${File.separator}artPictures${File.separator}"
        }
        return artDir
    }
    fun getResultLiveData(): MutableLiveData<RequestResult<Int, List<GalleryPhotoItem>?>> {
        if (resultLiveData == null) {
            resultLiveData = MutableLiveData()
        }
        return resultLiveData!!
    }
    /**
     * A null border means 0 on all four sides. Both exceptions and OutOfMemoryError give null;
     * only the latter is logged.
     */
    fun imgMatting(
        imgAbsPath: String,
        imgCutOutWidth: Int = 4000,
        cutOutBorder: RectF? = null
    ): Bitmap? {
        val lef = cutOutBorder?.left ?: 0f
        val rig = cutOutBorder?.right ?: 0f
        val top = cutOutBorder?.top ?: 0f
        val bottom = cutOutBorder?.bottom ?: 0f
        var resultBitmap: Bitmap? = null
        try {
            resultBitmap = LQPicturePicker.Pick(
                imgAbsPath,
                imgCutOutWidth,
                lef, rig, top, bottom
            )
        } catch (ex: Exception) {
        } catch (outOfM: OutOfMemoryError) {
            com.winom.olog.Logger2.error(TAG, "--> imgMatting() imgAbsPath = $imgAbsPath, occur: $outOfM")
        }
        return resultBitmap
    }
}
