/*
 * Singleton repository that composites gallery photos into picture frames on a background
 * coroutine and saves each result as a JPEG under the art path's imgFrames folder. A batch loads a
 * frame mounter, either one from an explicit frame file or one per item from its template id, then
 * prepareScene starts the shared render surface and loads a scene. mountFrameImage sets the frame
 * and picture, takes a snapshot, saves it and writes the output path and size into the item's
 * extraData. After the loop the scene is unloaded and the surface stopped. Progress and loading
 * state go to LiveData objects that exist only after their getters are called, and batches run one
 * at a time under a shared lock.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.album.mix.ArtSaver
import app.album.render.AlbumRenderManager
import com.soldelix.bizteacher.ui.gallery.item.ExtraData
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateViewManager
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.common.utils.executeBlockOnUiThreadAlways
import com.soldelix.tonot.libmediaeffect.LQEffectControl
import com.soldelix.tonot.libmediaeffect.LQEffectSurface
import com.soldelix.tonot.libmediaeffect.fonts.LQFont
import com.soldelix.tonot.libmediaeffect.pictureMounter.LQPictureMounter
import com.soldelix.tonot.libmediaeffect.pictureMounter.scene.LQPictureMounterFontReader
import com.soldelix.tonot.libmediaeffect.pictureMounter.scene.LQPictureMounterScene
import com.soldelix.tonot.uibase.mvx.data.RequestResult
import com.winom.olog.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The constructor is private, so getInstance is the only way to reach the repository.
 */
class ImgFrameBizRepo private constructor() {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls to getInstance get the
         * same instance.
         */
        private val instanceHolder by lazy {
            ImgFrameBizRepo()
        }

        fun getInstance() = instanceHolder
    }


    /**
     * Shared between prepareScene, mountFrameImage and the batch's finally block; it is set back
     * to null only when prepareScene unloads it for replacement.
     */
    @Volatile
    private var scene: LQPictureMounterScene? = null

    /**
     * Created on the first prepareScene call and then kept. Each batch starts it and stops it
     * again in its finally block.
     */
    @Volatile
    private var effectSurface: LQEffectSurface? = null

    @Volatile
    private var batchJob: Job? = null

    /**
     * A SupervisorJob is not failed by a failing child, and cancelChildren leaves the parent
     * active, so new batches can still launch after cancel.
     */
    private val batchParent = SupervisorJob()


    /**
     * These stay null until their getters are called, and every post checks for null first, so
     * nothing is published before a caller asks for the LiveData.
     */
    private var loadingLiveData: MutableLiveData<Boolean>? = null
    private var batchLiveData: MutableLiveData<RequestResult<Int, GalleryPhotoItem>>? = null
    private var singleLiveData: MutableLiveData<RequestResult<Int, GalleryPhotoItem>>? = null

    /**
     * Counts mounts into the current scene. mountFrameImage increments it before each mount, and
     * prepareScene resets it to 1 when it replaces the scene.
     */
    private val mountCounter = AtomicInteger(0)
    /**
     * Starting from 0, mounts 1 to 7 reuse the first scene. The 8th mount reaches reuseCount 8,
     * which replaces the scene and sets the counter to 1. Each later scene then serves 7 mounts.
     */
    private val maxReuseCount = 8
    /**
     * Every batch body synchronizes on this object, so batches launched on IO threads mount one
     * after another and never share the scene at the same time.
     */
    private val syncLock = "syncObj"

    /**
     * Returns the same path whatever font is passed, so no font-specific lookup takes place.
     */
    private val fontReaderHolder: LQPictureMounterFontReader by lazy {
        //实际上我们不使用特定字体，所有传空字体
        Log.e("ImgFrameBizRepo","---> to get the theFontReader")
        object : LQPictureMounterFontReader {
            override fun getAbsFontPath(font: LQFont?): String = ""
        }
    }
    private val effectListenerHolder by lazy {
        // All callbacks are empty, so load, unload and export results from the surface are
        // ignored.
        object : LQEffectControl.EffectListener {
            override fun onExportBegin() {
            }

            override fun onExportEnd(error: Int) {

            }

            override fun onLoad(ret: Boolean) {
            }

            override fun onUnload(ret: Boolean) {
            }
        }
    }

    private fun getEffectListener() = effectListenerHolder

    /**
     * Keyed by frame or template path. A successful load is reused by later batches, and a failed
     * load is not stored, so it is tried again next time.
     */
    private val mounterCacheHolder by lazy { ConcurrentHashMap<String, LQPictureMounter>() }

    private fun getMounterCache() = mounterCacheHolder

    //保存合成图片的路径
    private val imgFramesDirHolder: String by lazy {
        // No separator is inserted here, so the joined path relies on the string that getArtPath
        // returns.
        PictureMaker.instance.getArtPath() + "imgFrames"
    }

    private fun getImgFramesDir() = imgFramesDirHolder


    /**
     * Returns true once a batch has been requested, because the return value of mountImgFrames is
     * ignored. sortKey 2 is passed on as the RequestResult key and extraData.kind.
     */
    fun mountSingleImage(theFrameFilePath: String, srcPath: String?): Boolean {
        if (srcPath.isNullOrBlank()) return false
        if (!isValidFile(theFrameFilePath)) return false
        var imgItem = GalleryPhotoItem()
        imgItem.path = srcPath
        imgItem.sortKey = 2
        mountImgFrames(theFrameFilePath, listOf(imgItem))
        return true
    }

    /**
     * Both return false when no surface has been created yet.
     */
    fun pause() = effectSurface?.pause() ?: false
    fun resume() = effectSurface?.resume() ?: false

    private fun isValidFile(filePath: String): Boolean {
        // Blank paths are rejected before any File is built.
        return if (filePath.isBlank()) false else File(filePath).exists()
    }


    /**
     * 测量图片的长宽
     */
    private fun measureImageSize(imgItemData: GalleryPhotoItem) {
        // Only measures when a dimension is unset, meaning below 1. If checkOutImgRightWH returns
        // null, the item keeps its old size.
        if (imgItemData.width < 1 || imgItemData.height < 1) {
            PictureMaker.instance
                .checkOutImgRightWH(imgItemData.path)?.let {
                    imgItemData.width = it.width
                    imgItemData.height = it.height
                }
        }
    }


    /**
     * Sets value directly, so it must run on the main thread. It posts only when singleLiveData
     * exists and both paths are non-blank.
     */
    fun postSingleResult(srcPath: String?, framePath: String?, templateId: String?) {
        if (singleLiveData != null) {
            if (!framePath.isNullOrBlank() && !srcPath.isNullOrBlank()) {
                var imgItem = GalleryPhotoItem()
                imgItem.path = srcPath
                var ext = ExtraData()
                ext.name = framePath
                ext.note = templateId
                ext.enabled = true
                ext.starred = false
                // The frame's own size is stored in order and level. Unlike batch results, enabled
                // is set to true.
                var size = PictureMaker.instance.checkOutImgRightWH(framePath)
                ext.order = size.width
                ext.level = size.height
                imgItem.extraData = ext
                singleLiveData?.value = RequestResult(2, imgItem, false, null, null, null)
            }
        }
    }


    /**
     * Returns null for a blank or missing path or a failed load, and otherwise returns the cached
     * or newly loaded mounter.
     */
    private fun loadMounter(filePath: String): LQPictureMounter? {
        var theMounter: LQPictureMounter? = null
        if (isValidFile(filePath)) {
            val cache = getMounterCache().get(filePath)
            if (cache != null) {
                theMounter = cache
            } else {
                var loadedMounter = LQPictureMounter.load(filePath)
                if (loadedMounter != null) {
                    getMounterCache().put(filePath, loadedMounter)
                }
                theMounter = loadedMounter
            }
        }
        return theMounter
    }


    /** 这是 [batchMountImgFrames] 方法的简化方法。
     * 结果统一通过 batchLiveData 方式回调。从中获取异步任务的结果状态。
     * 通过方法返回值,可以知道本次操作的是否启动成功。
     * */
    fun mountImgFrames(
        theFrameFilePath: String,
        imgItemDatas: List<GalleryPhotoItem>
    ): Boolean {
        if (imgItemDatas.isEmpty()) return false
        // The empty callback means callers learn about the results only through batchLiveData.
        return batchMountImgFrames(theFrameFilePath, imgItemDatas) {

        }
    }


    /**  使用场景相框文件 [theFrameFilePath] 给多个相片 [imgItemDatas] 添加相框的方法。
     *[resultBlock] 这是结果回调。如果需要获取更详细的结果，可以通过 batchLiveData 来实现。
     * @param theFrameFilePath 场景相框文件路径。为空白时，
     * 按每张图片 extraData 中记录的模板ID获取相框。
     *
     * @param imgItemDatas 传入的图片列表，合成结果会写回到每一项中。
     * @param resultBlock  整个事件的结果回调，在UI线程执行。
     *
     *
     * @return 是否成功启动任务。成功的话，则返回 true ,失败，则时 false
     * */
    fun batchMountImgFrames(
        theFrameFilePath: String,
        imgItemDatas: List<GalleryPhotoItem>,
        resultBlock: () -> Unit
    ): Boolean {

        if (imgItemDatas.isEmpty()) {
            return false
        }

        // With a non-blank path, one mounter serves every item and progress and loading states are
        // posted. With a blank path, each item resolves its own template and nothing is posted to
        // batchLiveData or loadingLiveData.
        val isFrame = !theFrameFilePath.isBlank()

        // The first post carries the total item count in its last field, before any work starts.
        if (isFrame && batchLiveData != null) {
            executeBlockOnUiThreadAlways {
                batchLiveData?.value =
                    RequestResult(2, null, true, null, null, imgItemDatas.size)
            }
        }

        // Each call replaces batchJob. Every job is a child of batchParent, so cancel() reaches
        // earlier jobs too.
        batchJob = CoroutineScope(Dispatchers.IO + batchParent).launch {
            val lock = syncLock
            var tmMounter: LQPictureMounter? = null
            // The lock is held for the whole batch, including saving files, so a second batch
            // waits here until the first one finishes.
            synchronized(lock) {
                val startTm = System.currentTimeMillis()
                if (isFrame) {
                    tmMounter = loadMounter(theFrameFilePath)
                    // favorite = true marks an item as failed, matching the per-item rule later in
                    // the loop. Sizes are still measured so callers get dimensions.
                    if (tmMounter == null) {
                        imgItemDatas.forEach { item ->
                            item.apply {
                                favorite = true
                                measureImageSize(item)
                            }
                        }

                        if (batchLiveData != null) {
                            executeBlockOnUiThreadAlways {
                                batchLiveData?.value =
                                    RequestResult<Int, GalleryPhotoItem>(2, null, false, "the theFrameMounter is null", null, null)
                            }
                        }

                        Logger2.error(
                            "ImgFrameBizRepo",
                            "-->batchMounteImgFrames() fail,due to theFrameMounter is null, theFrameFilePath = $theFrameFilePath"
                        )
                        notifyLoading(false)
                        // This return happens before the try, so the finally block below does not
                        // run. resultBlock is called here; the surface was not started on this
                        // path.
                        executeBlockOnUiThreadAlways(resultBlock)
                        return@launch //到了这里，停止后面的工作 ，结束了
                    }
                }
                if (isFrame) {
                    //此时已经得到了 相框场景文件 mounter
                    notifyLoading(true)
                }
                //prepare the scene for once all
                prepareScene(mountCounter.get(), tmMounter, true)
                try {
                    for (every in imgItemDatas.indices) {
                        // Cancellation is checked between items. An image already being mounted
                        // finishes before the loop stops.
                        if (!isActive) break //已经被取消，直接退出所有工作
                        val imgItem = imgItemDatas[every]
                        //获取图片合适的合成场景
                        if (!isFrame) {
                            // In template mode the template id is read from extraData.note and
                            // resolved to an unzipped template path.
                            val temId = imgItem.extraData?.note
                            if (!temId.isNullOrBlank()) {
                                val downloadable =
                                    ArtTemplateViewManager.findItemById(temId)
                                val tmPath = downloadable?.unZipPath
                                if (downloadable != null && tmPath != null) {
                                    Logger2.info(
                                        "ImgFrameBizRepo",
                                        "--> getFrameMounter()templatePath = $tmPath, usedFrameTemplateId = $temId"
                                    )
                                    tmMounter = loadMounter(tmPath)
                                } else tmMounter = null
                            } else {
                                //没有模板ID的图片直接跳过
                                tmMounter = null
                                // Items without a template id are skipped and left unchanged,
                                // including their favorite flag.
                                continue
                            }

                            if (tmMounter == null) {
                                Logger2.error(
                                    "ImgFrameBizRepo",
                                    "--> the img = ${imgItem.path},can't get theFrameMounter "
                                )
                                continue
                            }

                        }
                        measureImageSize(imgItem)

                        var info = " madeFrameImgBitmap is null"
                        // The !! holds: frame mode has already returned when the mounter was null,
                        // and template mode continues past a null mounter.
                        val imgPath = mountFrameImage(imgItem, tmMounter!!)
                        // mountFrameImage returns an empty string when there is no snapshot and
                        // null when saving fails, and both count as failure.
                        val state = !imgPath.isNullOrBlank()
                        if (!state) {
                            info = "save bitmap to local fail"
                            Logger2.error(
                                "ImgFrameBizRepo",
                                "-->batchMounteImgFrames() fail[$info],srcImgPath = ${imgItem.path}"
                            )
                        }
                        imgItem.favorite = !state
                        if (isFrame && batchLiveData != null) {
                            executeBlockOnUiThreadAlways {
                                // The last field is the number of items processed so far. For
                                // example, the 3rd item posts 3 against the initial total.
                                batchLiveData?.value = RequestResult<Int, GalleryPhotoItem>(imgItem.sortKey, imgItem, false, info, null, every + 1)
                            }
                        }
                    }
                } finally {
                    //直接再把所有场景脱离
                    effectSurface?.unLoadScene(scene, getEffectListener())
                    effectSurface?.stop()
                    val endTm = System.currentTimeMillis()
                    if (isFrame) {
                        notifyLoading(false)
                    }
                    //在UI线程回调结果
                    executeBlockOnUiThreadAlways(resultBlock)
                    Logger2.info(
                        "ImgFrameBizRepo",
                        "-->batchMounteImgFrames() tast waste time: ${endTm - startTm}"
                    )
                }
            }
        }
        return true
    }

    private fun notifyLoading(start: Boolean) {
        if (loadingLiveData != null) {
            executeBlockOnUiThreadAlways {
                loadingLiveData?.value = start
            }
        }
    }

    /**
     * A newly created surface forces a start even when remount is false. With a null mounter, only
     * the surface is prepared.
     */
    private fun prepareScene(reuseCount: Int, mounter: LQPictureMounter?, remount: Boolean) {
        var bRemount = remount
        if (effectSurface == null) {
            effectSurface = AlbumRenderManager.createSurface()
            bRemount = true
        }
        if (bRemount) effectSurface?.start()
        if (mounter == null) return

        val currentScene = scene
        //合成次数达到上限，或场景环境与新的相框不同时，卸载旧场景并重新计数。
        if (currentScene != null && (reuseCount >= maxReuseCount || currentScene.sceneEnv != mounter.sceneEnv)) {
            effectSurface?.unLoadScene(currentScene, getEffectListener())
            scene = null
            mountCounter.set(1)
        }

        if (scene == null) {
            scene = creatScene(mounter)
        }

        // loadScene is called on every mount, including when the same scene object is reused.
        effectSurface?.loadScene(scene, getEffectListener())
    }

    private fun mountFrameImage(imgItem: GalleryPhotoItem, mounter: LQPictureMounter): String? {
        // The incremented count is what prepareScene compares against maxReuseCount.
        val times = mountCounter.incrementAndGet()

        Logger2.info("ImgFrameBizRepo", "--> mountImgFrame() curTimes = $times")
        prepareScene(times, mounter, false)

        val srcImgPath = imgItem.path


        // The frame is updated before the picture, and the snapshot is taken only after both are
        // set.
        scene?.updateFrame(mounter)
        scene?.updatePicture(mounter, srcImgPath)


        //get the madeFrameImgBitmap form scene，没有快照时直接返回空路径
        val madeFrameImgBitmap = scene?.snapshot(mounter, 0, 0) ?: return ""
        var savedImgPath: String? = null
        var savedResult = false

        var failReason = " madeFrameImgBitmap is null"

        madeFrameImgBitmap.let {

            // The name has millisecond precision. An existing file with the same name is deleted
            // before saveBitmap writes it.
            var nowDate = DateUtils2.formatCurrentTime("yyyy-MM-dd-HH-mm-ss-SSS")
            //get the target save path and file object
            var file = File(getImgFramesDir(), "$nowDate.jpeg")

            var parent = file.parentFile
            if (parent?.exists() == false) {
                parent?.mkdirs()
            }
            if (file.exists()) {
                file.delete()
            } else {
                file.createNewFile()
            }

            savedResult = ArtSaver.saveBitmap(
                madeFrameImgBitmap,
                file,
                srcImgPath,
                System.currentTimeMillis()
            )

            if (savedResult) {
                // A missing extraData is created and attached to the item, so every successful
                // item ends up with one.
                var extraData: ExtraData? = imgItem.extraData ?: let {
                    ExtraData().apply {
                        imgItem.extraData = this
                    }
                }
                // order and level hold the saved bitmap's width and height, and name holds the
                // output file path, which the caller reads back.
                extraData?.apply {
                    enabled = false
                    order = it.width
                    level = it.height
                    name = file.absolutePath
                    kind = imgItem.sortKey
                }
                Logger2.info(
                    "ImgFrameBizRepo",
                    "--> imgSrcPath = $srcImgPath,usedTemplateId = ${extraData?.note}"
                )
                savedImgPath = file.absolutePath
            } else {
                failReason = "save bitmap to local fail"
            }

            // The snapshot is recycled after the save attempt whether or not it succeeded, so it
            // must not be used after this point.
            madeFrameImgBitmap.recycle() //释放每一个快照对象
        }

        if (!savedResult) {
            Logger2.error("ImgFrameBizRepo", "--> mountImgFrame() fail[$failReason]")
        }
        return savedImgPath
    }

    fun cancel() {
        //终止工作
        batchJob?.cancel()
        batchParent.cancelChildren()
        batchJob = null
        batchLiveData?.value = null
    }


    private fun creatScene(mounter: LQPictureMounter): LQPictureMounterScene {
        // The second argument is passed as null. Scenes are created only through prepareScene.
        return LQPictureMounterScene(mounter, null)
    }


    /**
     * The first call creates and stores the LiveData. Batch progress is posted only after this has
     * been called.
     */
    fun getBatchLiveData() = batchLiveData
        ?: MutableLiveData<RequestResult<Int, GalleryPhotoItem>>().also {
            batchLiveData = it
        }

    fun getSingleLiveData() = singleLiveData
        ?: MutableLiveData<RequestResult<Int, GalleryPhotoItem>>().also {
            singleLiveData = it
        }

    /**
     * Starts at false, so observers see the not-loading state before any batch runs.
     */
    fun getLoadingLiveData() = loadingLiveData ?: MutableLiveData<Boolean>(false).also {
        loadingLiveData = it
    }


}
