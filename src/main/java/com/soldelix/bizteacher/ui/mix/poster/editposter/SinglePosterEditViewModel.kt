/*
 * Keeps the editing state of one poster and turns user edits into an encoded diff string.
 * renderScene loads the poster by posterId, builds or reuses an effect scene, and places a sprite
 * in it using the saved diff (or, in text mode, resources built from that diff). It then posts the
 * scene, along with a list of editable items grouped by element. The photo, label, visibility and
 * reset methods change the sprite on a worker thread, re-encode it into the shared diff field and
 * post a result. savePoster snapshots the sprite to a file, and every edit method needs the sprite
 * from a completed render.
 */
package com.soldelix.bizteacher.ui.mix.poster.editposter

import android.text.TextUtils
import android.util.Size
import androidx.lifecycle.MutableLiveData
import album.batch.AlbumZipUtils
import album.image.AlbumResourceItem
import app.album.label.TypeMappersKt
import album.storage.ElementRelationInfo
import app.album.mix.ArtSaver
import app.album.mix.PosterRenderManager
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.bizteacher.model.PosterContentItem
import com.soldelix.bizteacher.model.PosterLabelItem
import com.soldelix.bizteacher.model.PosterTitleItem
import com.soldelix.bizteacher.ui.gallery.item.ExtraData
import com.soldelix.bizteacher.ui.mix.makepictures.PictureMaker
import com.soldelix.growalbum.model.TextErrorItem
import com.soldelix.tonot.common.network.EntityService
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.LQEffectControl
import com.soldelix.tonot.libmediaeffect.LQEffectView
import com.soldelix.tonot.libmediaeffect.poster.LQPoster
import com.soldelix.tonot.libmediaeffect.poster.LQPosterElement
import com.soldelix.tonot.libmediaeffect.poster.LQPosterImage
import com.soldelix.tonot.libmediaeffect.poster.LQPosterLabel
import com.soldelix.tonot.libmediaeffect.poster.scene.LQPosterScene
import com.soldelix.tonot.libmediaeffect.poster.scene.LQPosterSprite
import com.soldelix.tonot.uibase.mvx.data.UiState
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel
import com.winom.olog.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class SinglePosterEditViewModel : BaseViewModel() {
    val saveResult = MutableLiveData<Boolean>()
    val resetResult = MutableLiveData<Boolean>()
    val visibleResult = MutableLiveData<Boolean>()
    val labelItem = MutableLiveData<PosterLabelItem>()
    /**
     * Last visibility written by toggleElementVisibility; true means the element is shown.
     */
    var isVisible = true
    val saveImageResult = MutableLiveData<UiState<ExtraData>>()
    val itemListResult = MutableLiveData<List<Any>>()
    val sceneResult = MutableLiveData<UiState<LQPosterScene>>()
    var scene: LQPosterScene? = null
    var sprite: LQPosterSprite? = null
    /**
     * Encoded edit state of the poster. Every successful edit replaces it, and renderScene feeds
     * it back when rebuilding the sprite; only non-empty results are ever stored here.
     */
    var diff: String? = null
    /**
     * True until a render completes. While true, renderScene rebuilds the item list and does not
     * re-encode the diff from an older sprite.
     */
    var isRenderPending = true
    var posterId: String? = ""
    var selectedIndex = -1
    var isTextMode: Boolean = false
    var posterTag: String? = ""
    var timestamp = 0L
    var imagePath: String? = ""
    var schoolInfo: EntityService.SchoolInfoDataItem? = null
    private var outputDir = ""
    /**
     * Job of the latest render, kept so the next call can cancel and join it and so onCleared can
     * cancel it.
     */
    private var renderJob: Job? = null
    /**
     * Passed to buildResources when rendering in text mode.
     */
    var indexList = arrayListOf<Int>()


    fun toggleElementVisibility(item: PosterContentItem) {
        val imageElement = item.imageElement
        if (imageElement == null || sprite == null) {
            Logger2.w(className, "visibleOrGone elementRelationInfo is null")
            visibleResult.postValue(false)
            return
        }

        // Runs on a ThreadManager worker; results come back only through visibleResult via
        // postValue, so callers observe instead of waiting.
        ThreadManager.getInstance().execute({
            val imageElement = item.imageElement
            imageElement?.let {
                // isHidden is true for visible 0, which is the shown state, so this flips it.
                isVisible = !it.isHidden
                // setVisible must succeed before the element's visible field and the diff change;
                // visible 0 marks shown and 1 hidden. isVisible is already flipped even when this
                // call fails.
                if (sprite?.setVisible(item.imageElement?.childElementId, isVisible) == true) {
                    it.visible = if (isVisible) {
                        0
                    } else {
                        1
                    }
                    // Encodes the sprite's whole current state, so the new diff carries this
                    // change together with earlier edits.
                    val diffValue = PosterRenderManager.encodeDiff(sprite!!)
                    if (diffValue.isNullOrEmpty()) {
                        Logger2.w(className, "diff is null")
                        visibleResult.postValue(false)
                        return@execute
                    }
                    diff = diffValue
                } else {
                    Logger2.e(className, "setVisible false")
                    visibleResult.postValue(false)
                    return@execute
                }
            }
            visibleResult.postValue(true)
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception?) {
                Logger2.w(className, "visibleOrGone  error ----> $e")
                visibleResult.postValue(false)
            }
        })
    }

    fun updatePhotoDiff(item: PosterContentItem, photoInfo: PhotoInfo) {
        ThreadManager.getInstance().execute({
            val albumList = arrayListOf<AlbumResourceItem>()
            val imageElement = item.imageElement
            val poster = sprite
            if (imageElement == null || poster == null) {
                saveResult.postValue(false)
                return@execute
            }
            // A single resource for the chosen image slot, carrying the photo's md5, path and
            // state. An empty or null result from applyResources counts as failure.
            albumList.add(AlbumResourceItem(imageElement.childElementId, imageElement.isFullType, photoInfo.md5, photoInfo.path, photoInfo.state))
            val diffValue = PosterRenderManager.applyResources(poster, albumList, TextErrorItem())
            if (diffValue.isNullOrEmpty()) {
                saveResult.postValue(false)
            } else {
                // Only the diff changes here; the item's imageElement keeps its previous md5 and
                // path.
                diff = diffValue
                saveResult.postValue(true)
            }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception?) {
                com.winom.olog.Logger2.w(className, "getDiff  error ----> $e")
                saveResult.postValue(false)
            }
        })
    }

    fun updateLabelDiff(item: PosterContentItem, labelDiffMap: HashMap<String, AlbumResourceItem>, position: Int, needRefresh: Boolean) {
        ThreadManager.getInstance().execute {
            val itemList = arrayListOf<AlbumResourceItem>()
            // Every entry in the map is applied in one call, not only the one for position.
            itemList.addAll(labelDiffMap.values)
            val diffValue = PosterRenderManager.applyResources(sprite!!, itemList, TextErrorItem())
            if (TextUtils.isEmpty(diffValue)) {
                // On failure the third argument is false; position and needRefresh are echoed back
                // in both outcomes.
                labelItem.postValue(PosterLabelItem(needRefresh, position, false))
                return@execute
            }
            diff = diffValue
            item.labelElementList.forEach {
                // Full-type labels are left untouched, while the others take the md5 from the map
                // and are marked edited. Inside the let, item is the map's AlbumResourceItem, not
                // the method parameter.
                if (labelDiffMap.containsKey(it.childElementId) && !it.isFullType) {
                    labelDiffMap[it.childElementId]?.let { item ->
                        it.md5 = item.md5
                        it.edited = 1
                    }
                }
            }
            labelItem.postValue(PosterLabelItem(needRefresh, position))
        }
    }

    fun resetPhoto(item: PosterContentItem) {
        ThreadManager.getInstance().execute({
            val poster = sprite
            val elementRelationInfo = item.imageElement
            if (elementRelationInfo == null || poster == null) {
                Logger2.w(className, "elementRelationInfo is null")
                resetResult.postValue(false)
                return@execute
            }
            // Only an explicit false aborts, and in that case the item's fields keep their values.
            if (poster.resetWidget(elementRelationInfo.childElementId) == false) {
                Logger2.e(className, "resetWidget false")
                resetResult.postValue(false)
                return@execute
            }
            val diffValue = PosterRenderManager.encodeDiff(poster)
            if (diffValue.isNullOrEmpty()) {
                Logger2.w(className, "diff is null")
                resetResult.postValue(false)
            } else {
                // Local image data is cleared only after the diff is re-encoded, so a failed
                // encode leaves the item as it was. visible 0 matches the shown state used by
                // toggleElementVisibility.
                elementRelationInfo.md5 = ""
                elementRelationInfo.path = ""
                elementRelationInfo.localHeight = 0
                elementRelationInfo.localWidth = 0
                elementRelationInfo.visible = 0
                elementRelationInfo.edited = 0
                diff = diffValue
                resetResult.postValue(true)
            }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception?) {
                Logger2.w(className, "reSetPhoto  error ----> $e")
                resetResult.postValue(false)
            }
        })
    }

    fun renderScene(effectView: LQEffectView, listener: LQPosterSprite.LQPosterSpriteListener) {
        // The earlier render is cancelled and then joined inside the new job, so two renders never
        // work on scene and sprite at the same time.
        val previousJob = renderJob
        previousJob?.cancel()
        renderJob = CoroutineScope(Dispatchers.Default).launch {
            previousJob?.join()
            // On later renders, edits are captured from the current sprite first so they survive
            // the reload.
            if (!isRenderPending) {
                sprite?.let {
                    val poster = PosterRenderManager.encodeDiff(it)
                    if (!(poster.isNullOrEmpty())) {
                        diff = poster
                    }
                }
            }
            val loadedPoster = PosterRenderManager.loadPoster(posterId)
            if (loadedPoster == null) {
                Logger2.e(className, "poster is null")
                // A Success with a null payload is how each failure of this method is reported.
                sceneResult.postValue(UiState.Success(null, 0, null))
                return@launch
            }
            val errorFlag = AtomicBoolean(false)
            // The existing scene is reused when its sceneEnv matches the loaded poster; otherwise
            // it is replaced. createScene may set errorFlag, which is checked near the end.
            scene?.let {
                if (it.sceneEnv != loadedPoster.sceneEnv) {
                    loadPosterScene(effectView, loadedPoster, errorFlag)
                }
            } ?: kotlin.run {
                loadPosterScene(effectView, loadedPoster, errorFlag)
            }
            // In text mode the sprite starts without the diff; the diff is instead turned into
            // resources and applied below.
            sprite = PosterRenderManager.loadPosterIntoScene(scene!!, loadedPoster, if (isTextMode) null else diff?.toByteArray(), listener)
            if (sprite == null) {
                Logger2.e(className, "mPosterSprite is null")
                sceneResult.postValue(UiState.Success(null, 0, null))
                return@launch
            }
            if (isTextMode) {
                // posterTag must be non-null when text mode is on.
                val albumList = PosterRenderManager.buildResources(diff, loadedPoster, posterTag!!, schoolInfo, true, indexList)
                val posterDiff = PosterRenderManager.applyResources(sprite!!, albumList, TextErrorItem())
                if (posterDiff.isNullOrEmpty()) {
                    sceneResult.postValue(UiState.Success(null, 0, null))
                    Logger2.e(className, "getPosterDiff fail")
                    return@launch
                }
                diff = posterDiff
                buildPosterItems(loadedPoster)
            }
            // The item list is built on the first render and in text mode; other renders leave the
            // list the UI already has.
            if (isRenderPending) {
                buildPosterItems(loadedPoster)
            }
            if (errorFlag.get()) {
                Logger2.e(className, "load bitmap fail")
                sceneResult.postValue(UiState.Success(null, 0, null))
                return@launch
            }
            // A cancelled job throws here, so a superseded render never posts its scene or clears
            // isRenderPending.
            ensureActive()
            sceneResult.postValue(UiState.Success(scene, 0, null))
            isRenderPending = false
        }
    }

    private fun buildPosterItems(poster: LQPoster) {
        // Each item's layout is applied twice: first from the poster's own data as a base, then
        // from the diff. Only a change coming from the diff sets edited to 1.
        val diffGroup = PosterRenderManager.inflateGroup(diff)
        val posterInfoGroup = PosterRenderManager.inflatePosterGroup(poster)

        val itemsMaps = mutableMapOf<String, PosterContentItem>()
        poster.elements.forEach { element ->
            var pos = 0
            // Images of type 3 or 6 are skipped without using up a position.
            element.images.forEach { imagItem ->
                if (TypeMappersKt.getType(imagItem) == 3 || TypeMappersKt.getType(imagItem) == 6) {
                    return@forEach
                }
                val elementItem = createImageElement(element, imagItem, pos++)
                AlbumZipUtils.applyImageItemLayout(elementItem, posterInfoGroup, false)
                val applyDiff = AlbumZipUtils.applyImageItemLayout(elementItem, diffGroup, true)
                if (applyDiff) {
                    elementItem.edited = 1
                }
                // Only the first kept image of an element becomes its imageElement; later images
                // are built but dropped.
                if (!itemsMaps.containsKey(element.id)) {
                    itemsMaps[element.id] = PosterContentItem("", arrayListOf(), elementItem)
                }
            }
            // Example: images of types 1, 3, 1 followed by two labels give the images positions 0
            // and 1, and the labels 3 and 4, because pos is 2 after the last image.
            element.labels.forEach { labelItem ->
                // labels take the position after the increment
                val elementItem = createLabelElement(element, labelItem, ++pos)
                AlbumZipUtils.applyTextItemLayout(elementItem, posterInfoGroup, false)
                val applyDiff = AlbumZipUtils.applyTextItemLayout(elementItem, diffGroup, true)
                if (applyDiff) {
                    elementItem.edited = 1
                }
                // An element with labels but no kept image gets a null imageElement.
                if (!itemsMaps.containsKey(element.id)) {
                    itemsMaps[element.id] = PosterContentItem("", arrayListOf(elementItem), null)
                } else {
                    itemsMaps[element.id]?.labelElementList?.add(elementItem)
                }
            }
        }
        // A title item always comes first, then one item per element in first-seen order, since
        // mutableMapOf keeps insertion order.
        val itemList = mutableListOf<Any>()
        itemList.add(PosterTitleItem("", null))
        itemsMaps.values.forEach {
            itemList.add(it)
        }
        itemListResult.postValue(itemList)
    }

    /**
     * Copies the ids, the position and the ordinals of progress and blank into a new record;
     * createLabelElement does the same and also copies the date format.
     */
    private fun createImageElement(lqElement: LQPosterElement, lqImage: LQPosterImage, position: Int): ElementRelationInfo {
        val elementItem = ElementRelationInfo()
        elementItem.elementId = lqElement.id
        elementItem.childElementId = lqImage.id
        elementItem.setPosition(position)
        elementItem.progress = lqImage.progress.ordinal
        elementItem.setBlank(lqImage.blank.ordinal)
        elementItem.type = TypeMappersKt.getType(lqImage)
        return elementItem
    }

    private fun createLabelElement(lqElement: LQPosterElement, label: LQPosterLabel, position: Int): ElementRelationInfo {
        val elementItem = ElementRelationInfo()
        elementItem.elementId = lqElement.id
        elementItem.childElementId = label.id
        elementItem.setPosition(position)
        elementItem.progress = label.progress.ordinal
        elementItem.setBlank(label.blank.ordinal)
        elementItem.type = TypeMappersKt.getType(label)
        elementItem.format = label.dateFormat.toString()
        return elementItem
    }

    fun savePoster() {
        ThreadManager.getInstance().execute({
            // A missing posterId is reported with code 1; every other failure uses code 0.
            if (posterId.isNullOrEmpty()) {
                saveImageResult.postValue(UiState.Success(null, 1, null))
                return@execute
            }
            val poster = sprite
            if (poster == null) {
                saveImageResult.postValue(UiState.Success(null, 0, null))
                return@execute
            }
            // This local diff shadows the field, which stays unchanged; it is returned to the
            // caller as the result's tag.
            val diff = PosterRenderManager.encodeDiff(poster)
            if (diff.isNullOrEmpty()) {
                Logger2.w(className, "diff is null")
                saveImageResult.postValue(UiState.Success(null, 0, null))
                return@execute
            }
            val bitmap = poster.snapshot(Size(0, 0))
            if (bitmap == null) {
                Logger2.e(className, "bitmap is null")
                saveImageResult.postValue(UiState.Success(null, 0, null))
                return@execute
            }

            // The output folder is resolved once and reused for later saves.
            if (outputDir.isBlank()) {
                outputDir = PictureMaker.instance.getArtPath() + "poster"
            }
            // The file name comes from imagePath, so saving the same image again deletes and
            // replaces the earlier file.
            val file = File(imagePath!!)
            val outputFile = File(outputDir, file.name)
            outputFile.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            if (outputFile.exists()) {
                outputFile.delete()
            }
            outputFile.createNewFile()
            val result = ArtSaver.saveBitmap(bitmap, outputFile, posterTag, System.currentTimeMillis())
            // The bitmap is recycled after its result is posted, on both this failure path and the
            // success path.
            if (!result) {
                Logger2.e(className, "saveBmpToFile error")
                saveImageResult.postValue(UiState.Success(null, 0, null))
                bitmap.recycle()
                return@execute
            }

            // Width and height go into order and level, the saved path into name, and the diff
            // into tag.
            val imageItem = ExtraData()
            imageItem.order = bitmap.width
            imageItem.level = bitmap.height
            imageItem.name = outputFile.absolutePath
            imageItem.tag = diff
            imageItem.source = posterId
            imageItem.kind = 3

            saveImageResult.postValue(UiState.Success(imageItem, 0, null))
            bitmap.recycle()
        }, object : ThreadManager.ExceptionCallback {
            // Exceptions thrown on the worker are posted as an Error state.
            override fun onError(e: Exception) {
                Logger2.e(className, "savePoster error $e")
                saveImageResult.postValue(UiState.Error(e, 0, null))
            }
        })
    }

    /**
     * Unloads the current scene, if any, then creates one for the poster and loads it into the
     * view. The listeners are empty, so this returns without waiting for either load or unload to
     * finish, and scene is replaced before loadScene is called.
     */
    private fun loadPosterScene(effectView: LQEffectView, poster: LQPoster, errorFlag: AtomicBoolean) {
        // Unload the old scene
        scene?.let {
            effectView.unLoadScene(it, object : LQEffectControl.EffectListener {
                override fun onLoad(success: Boolean) {

                }

                override fun onUnload(success: Boolean) {

                }

                override fun onExportBegin() {

                }

                override fun onExportEnd(code: Int) {
                }
            })
        }
        scene = PosterRenderManager.createScene(poster, errorFlag)
        effectView.loadScene(scene, object : LQEffectControl.EffectListener {
            override fun onLoad(success: Boolean) {

            }

            override fun onUnload(success: Boolean) {

            }

            override fun onExportBegin() {

            }

            override fun onExportEnd(code: Int) {

            }
        })
    }

    /**
     * renderJob runs in its own CoroutineScope, not one tied to the ViewModel, so it has to be
     * cancelled here.
     */
    override fun onCleared() {
        super.onCleared()
        renderJob?.cancel()
        renderJob = null
    }
}
