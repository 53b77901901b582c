/*
 * Fills poster templates with images and text and returns the result as an encoded widget diff
 * string and a snapshot bitmap. loadPoster finds a template by key. buildResources merges a saved
 * diff, per-tab type info and name lookups into a list of AlbumResourceItem. createScene and
 * startScene put the poster on an effect surface, and loadPosterIntoScene yields a sprite.
 * applyResources pushes each item into that sprite and encodes the sprite's diff.
 * renderPosterWithCache keeps poster, scene, sprite, surface and a failure flag in fields until
 * releasePoster; the other entry points build a throwaway surface and scene and always stop them
 * in a finally block.
 */
package app.album.mix

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Size
import android.widget.ImageView
import com.soldelix.bizteacher.model.PosterContentItem
import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateViewManager
import com.soldelix.growalbum.model.TextErrorItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.EntityService.CommonInfoItem
import com.soldelix.tonot.common.network.EntityService.SchoolInfoDataItem
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.network.TimelineService
import com.soldelix.tonot.common.utils.BitmapUtil
import com.soldelix.tonot.common.utils.DateUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.LQEffectControl
import com.soldelix.tonot.libmediaeffect.LQEffectSurface
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError
import com.soldelix.tonot.libmediaeffect.page.LQPageImage
import com.soldelix.tonot.libmediaeffect.page.LQPageLabel
import com.soldelix.tonot.libmediaeffect.poster.LQPoster
import com.soldelix.tonot.libmediaeffect.poster.LQPosterLabel
import com.soldelix.tonot.libmediaeffect.poster.diff.LQPosterDiff
import com.soldelix.tonot.libmediaeffect.poster.scene.LQPosterFontReader
import com.soldelix.tonot.libmediaeffect.poster.scene.LQPosterResReader
import com.soldelix.tonot.libmediaeffect.poster.scene.LQPosterScene
import com.soldelix.tonot.libmediaeffect.poster.scene.LQPosterSprite
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem.LQTextError
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff
import album.image.AlbumResourceItem
import album.storage.ElementRelationInfo
import app.album.render.AlbumRenderManager
import app.album.pack.FontPackManager
import app.album.label.TypeMappersKt
import app.fentevia.GroupDataManager
import app.resources.ids.ResourceIdsSecondary
import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions.Builder as DisplayOptionsBuilder
import app.util.AppUtils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object PosterRenderManager {
    private const val TAG = "PosterRenderManager"
    /**
     * Image loader from the service locator; every bitmap load in downloadOrDecodeBitmap goes
     * through it, either direct or cache-only.
     */
    private val bitmapLoader = ServiceManager.getInstance().getService(ImageLoader::class.java)
    /**
     * Used only by downloadOrDecodeBitmap to resolve a resource id or md5 to a remote path, with a
     * blocking call.
     */
    private val mTimelineService = RetrofitClient.instance().createApiService(TimelineService::class.java)
    /**
     * cachedPoster, cachedScene, cachedSprite and effectSurface are filled lazily by
     * renderPosterWithCache and cleared by releasePoster. The sprite lives inside the scene, and
     * the scene is loaded on the surface, so they are meant to be dropped together.
     */
    private var cachedPoster: LQPoster? = null
    private var cachedScene: LQPosterScene? = null
    private var cachedSprite: LQPosterSprite? = null
    private var effectSurface: LQEffectSurface? = null
    /**
     * Maps a resolved id or md5 key to the remote path returned by getResourcePath. Entries are
     * only added in this object, never removed.
     */
    private val resourcePathCache = HashMap<String, String>()
    /**
     * Replaced by a fresh flag each time renderPosterWithCache creates a new cached scene. That
     * scene's FaceImageReader holds this same instance, so a failure seen during one call stays
     * set for later calls on that scene.
     */
    private var cachedLoadBitmapFail = AtomicBoolean(false)

    /**
     * Gives the inflater a font file path for a template font id: the first absolute path of the
     * matching font pack entry. It returns an empty string when the font is unknown or has no
     * paths.
     */
    private class PictureFontPathReader(private val fontPack: FontPackManager) : com.soldelix.tonot.libmediaeffect.pictureMounter.scene.LQPictureMounterFontReader {
        override fun getAbsFontPath(font: com.soldelix.tonot.libmediaeffect.fonts.LQFont?): String {
            val posterFont = fontPack.getFontByName(font?.id)
            if (posterFont == null) {
                com.winom.olog.Log.error(TAG, "font is null")
                return ""
            }
            val paths = posterFont.absolutePath.toTypedArray()
            return if (paths.isEmpty()) "" else paths[0]
        }
    }
    /**
     * Same lookup as PictureFontPathReader, for the scene's font reader interface; createScene
     * passes one to every scene it builds.
     */
    private class PosterFontPathReader(private val fontPack: FontPackManager) : LQPosterFontReader {
        override fun getAbsFontPath(font: com.soldelix.tonot.libmediaeffect.fonts.LQFont?): String {
            val posterFont = fontPack.getFontByName(font?.id)
            if (posterFont == null) {
                com.winom.olog.Log.error(TAG, "font is null")
                return ""
            }
            val paths = posterFont.absolutePath.toTypedArray()
            return if (paths.isEmpty()) "" else paths[0]
        }
    }
    /**
     * Image source for a scene. A null or empty path, or a failed decode, sets the shared flag and
     * returns null instead of throwing, so callers find out only by checking the flag after load
     * and apply.
     */
    private class FaceImageReader(private val loadBitmapFail: java.util.concurrent.atomic.AtomicBoolean) : LQPosterResReader() {
        override fun readFaceImage(imgPath: String?): LQFaceImage? {
            if (imgPath.isNullOrEmpty()) {
                loadBitmapFail.set(true)
                return null
            }
            // The same string is passed as all three decode arguments.
            val bitmap = AlbumRenderManager.decodeBitmap(imgPath, imgPath, imgPath)
            if (bitmap == null) {
                loadBitmapFail.set(true)
                return null
            }
            // Face rectangle spans 0 to 1 on both axes, the same value applyResources uses.
            val faceRect = RectF(0f, 0f, 1f, 1f)
            return LQFaceImage(bitmap, faceRect)
        }
    }
    /**
     * Logs any exception thrown by AvatarLoadTask on the worker thread.
     */
    private object ErrorLogCallback : ThreadManager.ExceptionCallback {
        override fun onError(e: Exception) {
            com.winom.olog.Log.error(TAG, "loadAvatar error $e")
        }
    }
    /**
     * Runs on a ThreadManager worker: it renders a whole poster or one widget at 100 dp square,
     * then posts the bitmap to the main thread.
     */
    private class AvatarLoadTask(
        private val view: com.soldelix.libimage.BaseImageView, private val path: String?, private val item: PosterContentItem, private val uri: String?
    ) : Runnable {
        override fun run() {
            val weakView: java.lang.ref.WeakReference<ImageView> = java.lang.ref.WeakReference(view)
            val itemWidth = AppUtils.dpToPx(100.0f)
            val size = Size(itemWidth, itemWidth)
            // path goes into the slot that renderPosterBitmap reads as the template key; uri is
            // later turned into the initial diff bytes, and childElementId selects a single-widget
            // snapshot.
            val imageInfo = ImageInfo(path, item.imageElement?.elementId, item.imageElement?.childElementId, uri, size)
            val bitmap = renderPosterBitmap(imageInfo)
            // The view is touched only on the main thread. The updater holds only a weak
            // reference, so if the view has been collected the update is skipped; a null bitmap
            // clears the image.
            ThreadManager.getInstance().runOnMainThread(ImageViewUpdater(weakView, bitmap))
        }

        private class ImageViewUpdater(
            private val weakView: java.lang.ref.WeakReference<ImageView>, private val bitmap: Bitmap?
        ) : Runnable {
            override fun run() {
                weakView.get()?.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * cachedPoster is dropped at once. The scene, sprite and surface are cleared only inside
     * onUnload, after the surface reports the unload. When either the surface or the scene is
     * missing, nothing else is released.
     */
    fun releasePoster() {
        cachedPoster = null
        try {
            val surface = effectSurface
            val scene = cachedScene
            if (surface != null && scene != null) {
                val listener = object : LQEffectControl.EffectListener {
                    override fun onLoad(isSuccess: Boolean) {}
                    override fun onUnload(isSuccess: Boolean) {
                        com.winom.olog.Log.error(TAG, "releasePoster $isSuccess")
                        cachedScene = null
                        cachedSprite = null
                        // The surface is stopped after its scene is unloaded, the reverse of
                        // startScene's start-then-load order.
                        surface.stop()
                        effectSurface = null
                    }
                    override fun onExportBegin() {}
                    override fun onExportEnd(isSuccess: Int) {}
                }
                surface.unLoadScene(scene, listener)
            }
        } catch (e: Exception) {
            // When unloading throws, the surface is stopped and dropped directly.
            com.winom.olog.Log.error(TAG, "releasePoster error $e")
            effectSurface?.stop()
            effectSurface = null
        }
    }

    /**
     * Reuses cached state across calls. md5 is read only while no poster is cached, so a different
     * md5 takes effect only after releasePoster. Returns the encoded diff and a snapshot, or null
     * on any failure.
     */
    fun renderPosterWithCache(md5: String, path: String, posterJson: String?, typeInfoItem: SchoolInfoDataItem?, isFree: Boolean, categoryIdArray: ArrayList<Int>?): Pair<String, Bitmap?>? {
        if (cachedPoster == null) {
            cachedPoster = loadPoster(md5)
        }
        val localizedCachedPoster = cachedPoster
        if (localizedCachedPoster == null) {
            com.winom.olog.Log.error(TAG, "poster is null")
            return null
        }
        // posterJson is the saved diff string that buildResources inflates to keep earlier edits.
        val resources = buildResources(posterJson, localizedCachedPoster, path, typeInfoItem, isFree, categoryIdArray)
        // A new flag is made only together with a new scene, because the scene's reader captures
        // the flag when the scene is created.
        if (cachedScene == null) {
            cachedLoadBitmapFail = AtomicBoolean(false)
        }
        val loadBitmapFail = cachedLoadBitmapFail
        if (effectSurface == null) {
            effectSurface = AlbumRenderManager.createSurface()
        }
        if (cachedScene == null) {
            cachedScene = createScene(cachedPoster!!, loadBitmapFail)
            startScene(effectSurface!!, cachedScene!!)
        }
        if (cachedSprite == null) {
            // If the sprite cannot be loaded, the scene and surface stay cached, and the next call
            // retries loading into the same scene.
            cachedSprite = loadPosterIntoScene(cachedScene!!, cachedPoster!!, null) ?: return null
        }
        // The TextErrorItem is discarded here. Text that fails is reset by applyResources and not
        // reported to the caller.
        val result = applyResources(cachedSprite!!, resources, TextErrorItem())
        if (result.isNullOrEmpty()) {
            return null
        }
        // Checked after applyResources because the reader can fail during both the poster load and
        // the later image updates.
        if (loadBitmapFail.get()) {
            com.winom.olog.Log.error(TAG, "load bitmap fail")
            return null
        }
        // The snapshot may be null even when the diff string is returned.
        return Pair(result, cachedSprite?.snapshot(Size(0, 0)))
    }

    /**
     * Same pipeline as renderPosterWithCache but with a new surface and scene per call; isFree is
     * always false. The finally block stops the scene on every return path, including the early
     * nulls.
     */
    fun renderPosterSnapshot(md5: String, path: String, posterJson: String?, typeInfoItem: SchoolInfoDataItem?, categoryIdArray: ArrayList<Int>?): Pair<String, Bitmap?>? {
        val poster = loadPoster(md5)
        if (poster == null) {
            com.winom.olog.Log.error(TAG, "poster is null")
            return null
        }
        val resources = buildResources(posterJson, poster, path, typeInfoItem, false, categoryIdArray)
        val loadBitmapFail = AtomicBoolean(false)
        val surface = AlbumRenderManager.createSurface()
        val scene = createScene(poster, loadBitmapFail)
        startScene(surface, scene)
        try {
            val sprite = loadPosterIntoScene(scene, poster, null) ?: return null
            val result = applyResources(sprite, resources, TextErrorItem())
            if (result.isNullOrEmpty()) {
                return null
            }
            if (loadBitmapFail.get()) {
                com.winom.olog.Log.error(TAG, "load bitmap fail")
                return null
            }
            return Pair(result, sprite.snapshot(Size(0, 0)))
        } finally {
            stopScene(surface, scene)
        }
    }

    /**
     * Checks whether text fits one label of a freshly loaded template with no diff. Returns null
     * when it fits, otherwise a localized message; for example, LQTextError.OutOfMaxLine maps to
     * the textOutOfMaxLine string, and any unlisted error maps to textCheckFailed.
     */
    fun validateText(posterMd5: String?, text: String, childElementId: String): String? {
        val poster = loadPoster(posterMd5)
        if (poster == null) {
            com.winom.olog.Log.error(TAG, "poster is null")
            return AppUtils.getString(ResourceIdsSecondary.textCheckFailed)
        }
        val surface = AlbumRenderManager.createSurface()
        val scene = createScene(poster, AtomicBoolean(false))
        startScene(surface, scene)
        try {
            // A failed load is reported as a generic check failure, not as success.
            val sprite = loadPosterIntoScene(scene, poster, null) ?: return AppUtils.getString(ResourceIdsSecondary.textCheckFailed)
            val textError = sprite.setText(childElementId, text, false)
            com.winom.olog.Log.error("GrowAlbumRenderManager", "test text result: $textError")
            return when (textError) {
                LQTextError.Success -> null
                LQTextError.OutOfMaxLength -> AppUtils.getString(ResourceIdsSecondary.textOutOfMaxLength)
                LQTextError.OutOfMaxLine -> AppUtils.getString(ResourceIdsSecondary.textOutOfMaxLine)
                LQTextError.OutOfMaxRange -> AppUtils.getString(ResourceIdsSecondary.textOutOfMaxRange)
                else -> AppUtils.getString(ResourceIdsSecondary.textCheckFailed)
            }
        } finally {
            stopScene(surface, scene)
        }
    }

    /**
     * Applies items in list order. Any failed sprite call returns null at once, leaving the sprite
     * partly updated. Text errors do not stop the loop: the widget is reset and its id recorded in
     * textErrorItem. On success it returns the sprite's encoded diff.
     */
    fun applyResources(posterSprite: LQPosterSprite, resourceList: List<AlbumResourceItem>, textErrorItem: TextErrorItem): String? {
        for (item in resourceList) {
            if (item.isImage) {
                // Only state 4 items pass an id argument, taken from md5 or, if md5 is null, from
                // path. For example, a state 4 item with md5 "k1" passes "k1" as the id, while a
                // state 0 item passes null and relies on md5 or path.
                val path = if (item.state == 4) item.md5 ?: item.path else null
                // An item that is not ready and has no md5 or path, such as buildResources'
                // hidden-widget placeholder, is only hidden; no bitmap is loaded.
                if (!item.isReady && item.md5.isNullOrEmpty() && item.path.isNullOrEmpty()) {
                    if (!posterSprite.setVisible(item.childElementId, false)) {
                        com.winom.olog.Log.error(TAG, "visibleSuccess fail: $item")
                        return null
                    }
                    continue
                }
                // loadScaledBitmap tries the local path first, then the id or md5 over the
                // network, and caps the longer side at 2048 px.
                val bitmap = loadScaledBitmap(path, item.md5, item.path)
                if (bitmap == null) {
                    com.winom.olog.Log.error(TAG, "Update bitmap fail: $item")
                    return null
                }
                val faceRect = RectF(0f, 0f, 1f, 1f)
                // The stored image path prefers the local path and falls back to md5.
                val imgPath = if (item.path.isNullOrEmpty()) item.md5 else item.path
                // A not-ready item that still has a source gets its bitmap set but stays hidden.
                if (!item.isReady && !posterSprite.setVisible(item.childElementId, false)) {
                    com.winom.olog.Log.error(TAG, "visibleSuccess fail: $item")
                    return null
                }
                if (!posterSprite.setImage(item.childElementId, bitmap, imgPath, faceRect)) {
                    com.winom.olog.Log.error(TAG, "Update image fail: $item")
                    return null
                }
                // Inflates the saved diff from item.url once per image item. The saved scale,
                // rotation, translation and anchor are reapplied only when that saved widget had a
                // background.
                val posterGroup = inflateGroup(item.url)
                val widgetItem = posterGroup?.findItem(item.childElementId)
                if (widgetItem != null && widgetItem.background != null) {
                    val scale = widgetItem.scale
                    val transform = widgetItem.transform
                    val anchor = widgetItem.anchor
                    val success = posterSprite.setSRTA(item.childElementId, scale.x, scale.y, widgetItem.rotationZ, transform.x, transform.y, anchor.x, anchor.y)
                    if (!success) {
                        com.winom.olog.Log.error(TAG, "setSRTASuccess false")
                        return null
                    }
                }
            } else {
                // Text items carry their text in the md5 field; a null or empty value becomes "".
                val text = if (item.md5.isNullOrEmpty()) "" else item.md5
                val textError = posterSprite.setText(item.childElementId, text, true)
                if (textError != LQTextError.Success) {
                    // If the reset fails, the whole apply fails with null.
                    if (!posterSprite.resetWidget(item.childElementId)) {
                        return null
                    }
                    if (textErrorItem.elementMap == null) {
                        textErrorItem.elementMap = HashMap()
                    }
                    // Only the id is recorded; the value is always an empty string.
                    textErrorItem.elementMap?.put(item.childElementId, "")
                }
            }
        }
        return encodeDiff(posterSprite)
    }

    /**
     * Returns at once; the render and the view update happen on ThreadManager threads, and errors
     * are only logged.
     */
    fun loadAvatarInto(view: com.soldelix.libimage.BaseImageView, item: PosterContentItem, uri: String?, path: String?) {
        ThreadManager.getInstance().execute(AvatarLoadTask(view, path, item, uri), ErrorLogCallback)
    }

    /**
     * The template is looked up by item.path, and item.uri's bytes are loaded as the initial diff.
     * It returns a whole-poster snapshot, or one widget's snapshot when childElementId is set.
     */
    private fun renderPosterBitmap(item: ImageInfo): Bitmap? {
        val poster = loadPoster(item.path)
        if (poster == null) {
            com.winom.olog.Log.error(TAG, "poster is null")
            return null
        }
        val surface = AlbumRenderManager.createSurface()
        val loadBitmapFail = AtomicBoolean(false)
        val scene = createScene(poster, loadBitmapFail)
        startScene(surface, scene)
        try {
            val sprite = loadPosterIntoScene(scene, poster, item.uri?.toByteArray()) ?: return null
            if (loadBitmapFail.get()) {
                com.winom.olog.Log.error(TAG, "load bitmap fail")
                return null
            }
            val size = item.size
            if (item.childElementId.isNullOrEmpty()) {
                var snapshot = sprite.snapshot(size)
                // A failed sized snapshot is retried once with Size(0, 0). For example, a 100 dp
                // request that returns null is tried again at (0, 0); a request already at (0, 0)
                // is not retried.
                if (snapshot == null && size.width != 0 && size.height != 0) {
                    snapshot = sprite.snapshot(Size(0, 0))
                }
                return snapshot
            } else {
                return sprite.widgetSnapshot(item.childElementId, size)
            }
        } finally {
            stopScene(surface, scene)
        }
    }

    /**
     * Starts the surface before loading the scene. The listener ignores every callback, so the
     * load result is not checked here.
     */
    private fun startScene(surface: LQEffectSurface, scene: LQPosterScene) {
        surface.start()
        surface.loadScene(scene, object : LQEffectControl.EffectListener {
            override fun onLoad(isSuccess: Boolean) {}
            override fun onUnload(isSuccess: Boolean) {}
            override fun onExportBegin() {}
            override fun onExportEnd(isSuccess: Int) {}
        })
    }

    /**
     * Unloads, then stops, reversing startScene; callers run it in finally blocks.
     */
    private fun stopScene(surface: LQEffectSurface, scene: LQPosterScene) {
        surface.unLoadScene(scene, object : LQEffectControl.EffectListener {
            override fun onLoad(isSuccess: Boolean) {}
            override fun onUnload(isSuccess: Boolean) {}
            override fun onExportBegin() {}
            override fun onExportEnd(isSuccess: Int) {}
        })
        surface.stop()
    }

    /**
     * Loads the poster with the given diff bytes. On DiffError it retries once with no diff, so a
     * bad saved diff falls back to the plain template. A null scene yields a null result, which
     * fails the Success check and returns null.
     */
    fun loadPosterIntoScene(scene: LQPosterScene?, poster: LQPoster, uri: ByteArray?, listener: LQPosterSprite.LQPosterSpriteListener? = null): LQPosterSprite? {
        var result = scene?.loadPoster(poster, true, uri, listener)
        if (result?.second == LQPageError.DiffError) {
            com.winom.olog.Log.error(TAG, "loadPoster diff error")
            result = scene?.loadPoster(poster, true, null, listener)
        }
        if (result?.second != LQPageError.Success) {
            com.winom.olog.Log.error(TAG, "loadPoster fail: ${result}.second")
            return null
        }
        return unwrapSprite(result.first)
    }

    /**
     * The scene hands the sprite back through a weak reference; null means it has already been
     * collected.
     */
    private fun unwrapSprite(spriteRef: java.lang.ref.WeakReference<LQPosterSprite>?): LQPosterSprite? {
        val sprite = spriteRef?.get()
        if (sprite == null) {
            com.winom.olog.Log.error(TAG, "posterSprite is null")
            return null
        }
        return sprite
    }

    /**
     * posterMd5 is passed to inflateGroup, which parses its bytes as a widget diff. Each image or
     * label becomes at most a few AlbumResourceItem entries: image items carry an id or path, and
     * text items carry text in the md5 slot.
     */
    fun buildResources(posterMd5: String?, poster: LQPoster, path: String, typeInfoItem: SchoolInfoDataItem?, isFree: Boolean, categoryIdArray: ArrayList<Int>?): List<AlbumResourceItem> {
        val resources = ArrayList<AlbumResourceItem>()
        val widgetGroup = inflateGroup(posterMd5)
        // Groups type info by id in arrival order, with typeInfoIndex as the next unused position
        // per id. For example, data ids [a, a, b] give a -> [a1, a2] and b -> [b1], with both
        // indexes at 0.
        val typeInfoMap = HashMap<String, ArrayList<CommonInfoItem>>()
        val typeInfoIndex = HashMap<String, Int>()
        if (typeInfoItem?.data != null) {
            for (data in typeInfoItem.data) {
                if (typeInfoMap[data.id] == null) {
                    typeInfoMap[data.id] = arrayListOf(data)
                    typeInfoIndex[data.id] = 0
                } else {
                    typeInfoMap[data.id]?.add(data)
                }
            }
        }
        // Category ids map to user ids; teacherNames holds the non-empty nicknames found for those
        // ids.
        val featureList = getTeacherGroupNames(categoryIdArray)
        val teacherNames = resolveEntityNames(featureList)
        // The loop variable shadows the poster parameter. selectedTypeInfo resets for each element
        // but carries from image to image and into that element's labels.
        for (poster in poster.elements) {
            var selectedTypeInfo: CommonInfoItem? = null
            for (image in poster.images) {
                val type = TypeMappersKt.getType(image)
                if (type == 3) {
                    continue
                }
                val widget = widgetGroup?.findItem(image.id)
                val typeInfoList = typeInfoMap[image.tab]
                // Each image takes the next unused entry for its tab. Example: three images with
                // tab a and entries [a1, a2] take a1 and then a2; the third finds index 2 out of
                // range, keeps a2 as selected, and so matches a2 again below.
                var listIndex = typeInfoIndex[image.tab] ?: -1
                if (typeInfoList != null && typeInfoList.isNotEmpty() && listIndex >= 0 && listIndex < typeInfoList.size) {
                    selectedTypeInfo = typeInfoList[listIndex]
                    listIndex = (typeInfoIndex[image.tab] ?: 0) + 1
                    typeInfoIndex[image.tab] = listIndex
                }
                when {
                    // Poster-picture images always get the caller's path with state 0, ignoring
                    // any saved widget.
                    image.contentType == LQPageImage.ContentType.PosterPicture -> {
                        val resItem = AlbumResourceItem(image.id, true, "", path, 0)
                        resItem.url = posterMd5
                        resources.add(resItem)
                    }
                    // With no saved widget, an image gets the selected rid (state 4) only when its
                    // tab matches the selected entry.
                    widget == null -> {
                        if (image.tab == selectedTypeInfo?.id) {
                            val resItem = AlbumResourceItem(image.id, true, selectedTypeInfo?.rid, null, 4)
                            resItem.url = posterMd5
                            resources.add(resItem)
                        }
                    }
                    // When a saved widget exists and isFree is false, a matching type-info entry
                    // overrides the saved image.
                    image.tab == selectedTypeInfo?.id && !isFree -> {
                        val resItem = AlbumResourceItem(image.id, true, selectedTypeInfo?.rid, null, 4)
                        resItem.url = posterMd5
                        resources.add(resItem)
                    }
                    else -> {
                        var resItem: AlbumResourceItem? = null
                        val bg = widget?.background
                        if (widget != null && bg != null) {
                            // A saved background shorter than 25 characters goes into the md5 slot
                            // with state 4, which applyResources passes as the id. A longer one
                            // goes into the path slot with state 0.
                            val state = if (bg.length < 25) 4 else 0
                            resItem = if (state == 0) {
                                AlbumResourceItem(image.id, true, "", bg, state)
                            } else {
                                AlbumResourceItem(image.id, true, bg, null, state)
                            }
                            resItem.url = posterMd5
                            resources.add(resItem)
                        }
                        // A hidden saved widget is marked not ready so applyResources hides it.
                        // Without a background, an empty placeholder item is used.
                        if (widget != null && !widget.isVisible) {
                            if (resItem == null) {
                                resItem = AlbumResourceItem(image.id, true, "", null, 0)
                                resItem.url = posterMd5
                            }
                            resItem.isReady = false
                            resources.add(resItem)
                        }
                    }
                }
            }
            for (label in poster.labels) {
                val widget = widgetGroup?.findItem(label.id) as LQTextItem?
                if (widget == null) {
                    addLabelFromContentType(label, resources, teacherNames, featureList)
                    addInfoLabel(label, resources, selectedTypeInfo, typeInfoItem)
                } else if (!isFree && !isNonSchoolLabel(label, selectedTypeInfo)) {
                    addInfoLabel(label, resources, selectedTypeInfo, typeInfoItem)
                } else {
                    resources.add(AlbumResourceItem(label.id, false, widget.text, null, 0))
                }
            }
        }
        return resources
    }

    /**
     * True only when the label's tab differs from the selected entry's descType (or none is
     * selected) and its content type is none of school name, address or phone.
     */
    private fun isNonSchoolLabel(label: LQPosterLabel, selectedTypeInfo: CommonInfoItem?): Boolean {
        return !(selectedTypeInfo != null && label.tab == selectedTypeInfo.descType) &&
                label.contentType != LQPageLabel.ContentType.SchoolName &&
                label.contentType != LQPageLabel.ContentType.SchoolAddress &&
                label.contentType != LQPageLabel.ContentType.SchoolTel
    }

    /**
     * Adds at most one text item per label. For example, teacher names [x, y] on a Name label give
     * "x y". An empty name list adds nothing for Name, while ClassName can still add an empty
     * text.
     */
    private fun addLabelFromContentType(label: LQPosterLabel, resources: ArrayList<AlbumResourceItem>, teacherNames: List<String>?, featureIds: List<String>?) {
        when (label.contentType) {
            LQPageLabel.ContentType.Date -> {
                // Uses the current time formatted with the label's own date format.
                val dateText = DateUtils.formatDateOrDefault(System.currentTimeMillis(), label.dateFormat.toString())
                resources.add(AlbumResourceItem(label.id, false, dateText, null, 0))
            }
            LQPageLabel.ContentType.Name -> {
                if (teacherNames.isNullOrEmpty()) {
                    return
                }
                val builder = StringBuilder()
                for (teacherName in teacherNames) {
                    if (builder.isNotEmpty()) {
                        builder.append(" ")
                    }
                    builder.append(teacherName)
                }
                resources.add(AlbumResourceItem(label.id, false, builder.toString(), null, 0))
            }
            LQPageLabel.ContentType.ClassName -> {
                // featureIds is the same list whose nicknames produced teacherNames, so these
                // lookups repeat resolveEntityNames.
                if (featureIds.isNullOrEmpty()) {
                    return
                }
                val builder = StringBuilder()
                // An id is included only if it has a class entry with a non-empty nickname, and
                // that nickname is what gets appended. If none qualify, an empty text is still
                // added.
                for (featureId in featureIds) {
                    val entityInfo = DataCenter.getAccStg().entityDao.findByUid(featureId)
                    if (entityInfo != null) {
                        val nickname = entityInfo.nickname
                        if (!nickname.isNullOrEmpty()) {
                            if (builder.isNotEmpty()) {
                                builder.append(" ")
                            }
                            builder.append(nickname)
                        }
                    }
                }
                resources.add(AlbumResourceItem(label.id, false, builder.toString(), null, 0))
            }
            else -> {}
        }
    }

    /**
     * The description and the school field checks are independent, so one label can get two items.
     */
    private fun addInfoLabel(label: LQPosterLabel, resources: ArrayList<AlbumResourceItem>, selectedTypeInfo: CommonInfoItem?, typeInfoItem: SchoolInfoDataItem?) {
        if (label.tab == selectedTypeInfo?.descType) {
            resources.add(AlbumResourceItem(label.id, false, selectedTypeInfo?.desc, null, 0))
        }
        if (typeInfoItem == null) {
            return
        }
        when (label.contentType) {
            LQPageLabel.ContentType.SchoolName -> resources.add(AlbumResourceItem(label.id, false, typeInfoItem.name, null, 0))
            LQPageLabel.ContentType.SchoolAddress -> resources.add(AlbumResourceItem(label.id, false, typeInfoItem.address, null, 0))
            LQPageLabel.ContentType.SchoolTel -> resources.add(AlbumResourceItem(label.id, false, typeInfoItem.number, null, 0))
            else -> {}
        }
    }

    /**
     * Maps each category id to the value from getUserIdByGroupId, keeping order and skipping null
     * or empty results.
     */
    private fun getTeacherGroupNames(categoryIdArray: ArrayList<Int>?): List<String> {
        if (categoryIdArray.isNullOrEmpty()) {
            return ArrayList()
        }
        val names = ArrayList<String>()
        for (categoryId in categoryIdArray) {
            var name = GroupDataManager.getInstance().featureHelper.getUserIdByGroupId(categoryId)
            if (!name.isNullOrEmpty()) {
                names.add(name)
            }
        }
        return names
    }

    /**
     * Ids with no stored entity or an empty nickname are dropped without notice, so the result can
     * be shorter than the input.
     */
    private fun resolveEntityNames(ids: List<String>?): List<String> {
        val names = ArrayList<String>()
        if (ids.isNullOrEmpty()) {
            return names
        }
        for (id in ids) {
            val entityInfo = DataCenter.getAccStg().entityDao.findByUid(id)
            if (entityInfo != null && !entityInfo.nickname.isNullOrEmpty()) {
                names.add(entityInfo.nickname)
            }
        }
        return names
    }

    /**
     * Caps the longer side at 2048 px and keeps the aspect ratio. For example, 4096x3000 becomes
     * 2048x1500 (2048 / 4096 * 3000), and 1000x800 is returned unchanged. Square images take the
     * height branch.
     */
    private fun loadScaledBitmap(id: String?, md5: String?, path: String?): Bitmap? {
        val bitmap = downloadOrDecodeBitmap(id, md5, path)
        if (bitmap == null) {
            return null
        }
        if (bitmap.width > bitmap.height) {
            return if (bitmap.width > 2048) {
                val targetHeight = (2048f / bitmap.width * bitmap.height).toInt()
                BitmapUtil.scaleBitmap(bitmap, 2048, targetHeight, true)
            } else {
                bitmap
            }
        } else {
            return if (bitmap.height > 2048) {
                val targetWidth = (2048f / bitmap.height * bitmap.width).toInt()
                BitmapUtil.scaleBitmap(bitmap, targetWidth, 2048, true)
            } else {
                bitmap
            }
        }
    }

    /**
     * Tries a local file first, then the loader cache for a known remote path, and then a blocking
     * network lookup. It returns null when every step fails.
     */
    private fun downloadOrDecodeBitmap(id: String?, md5: String?, localPath: String?): Bitmap? {
        // Try local path first
        if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
            val size = computeTargetSize(localPath)
            val options = DisplayOptionsBuilder()
            options.setTag(localPath)
            options.setScaleType(ImageView.ScaleType.FIT_CENTER)
            options.setWidth(size.width)
            options.setHeight(size.height)
            options.setConfig(Bitmap.Config.ARGB_8888)
            return bitmapLoader.loadBitmap(options.build())
        }
        // Try downloading via API
        if (id.isNullOrEmpty() && md5.isNullOrEmpty()) {
            return null
        }
        val request = TimelineService.GetResourcePathInOssRequest()
        // The id wins only if shorter than 25 characters; otherwise md5 is used only if longer
        // than 25. For example, a null id with a 30-character md5 sends md5, while an md5 of
        // exactly 25 characters yields null.
        val resolvedKey = if (id != null && id.length < 25) {
            request.id = id
            id
        } else if (md5 != null && md5.length > 25) {
            request.md5 = md5
            md5
        } else {
            null
        }
        if (resolvedKey == null) {
            return null
        }
        val cachedPath = resourcePathCache[resolvedKey]
        // Remote images load at 100 dp square in pixels; local files use computeTargetSize
        // instead.
        val density = AppUtils.dpToPx(100.0f)
        if (cachedPath != null) {
            val options = DisplayOptionsBuilder()
            options.setWidth(density)
            options.setHeight(density)
            options.setScaleType(ImageView.ScaleType.FIT_CENTER)
            options.setConfig(Bitmap.Config.ARGB_8888)
            options.setTag(cachedPath)
            // Only the loader's cache is tried; on a miss, the network request below is made
            // again.
            bitmapLoader.loadBitmapFromCache(options.build())?.let { return it }
        }
        try {
            // blockingFirst blocks the calling thread until the service replies.
            val response = mTimelineService.getResourcePath(request).blockingFirst() as? TimelineService.GetResourcePathInOssResponse
            // Only errCode 0 with type 1 and a non-empty path is accepted and cached; any other
            // reply falls through to null.
            if (response?.errCode == 0 && response.type == 1 && !response.p.isNullOrEmpty()) {
                resourcePathCache[resolvedKey] = response.p
                val options = DisplayOptionsBuilder()
                options.setTag(response.p)
                options.setWidth(density)
                options.setHeight(density)
                options.setScaleType(ImageView.ScaleType.FIT_CENTER)
                options.setConfig(Bitmap.Config.ARGB_8888)
                return bitmapLoader.loadBitmap(options.build())
            }
        } catch (e: Exception) {
            com.winom.olog.Log.exception(TAG, "downloadOrDecodeBitmapInternal error: $id $md5 $localPath", e)
        }
        return null
    }

    /**
     * Reads only the image bounds. If either side exceeds 2048, scale = ceil(longer side / 2048),
     * and the size is multiplied by it and then capped. Example: 5000x3000 gives scale 3, then
     * 15000x9000, capped to 2048 x 1228 (2048 / 5000 * 3000 = 1228.8, truncated).
     */
    private fun computeTargetSize(path: String): Size {
        val options = BitmapUtil.decodeBounds(path)
        options.inJustDecodeBounds = false
        options.inMutable = true
        val width = options.outWidth
        val height = options.outHeight
        var scale = 1
        val maxDimension = 2048
        if (width > maxDimension || height > maxDimension) {
            val ratio = if (width > height) {
                Math.ceil(width.toFloat().toDouble() / maxDimension).toInt()
            } else {
                Math.ceil(height.toFloat().toDouble() / maxDimension).toInt()
            }
            scale = ratio
        }
        options.inSampleSize = scale
        var targetWidth = width * scale
        var targetHeight = height * scale
        if (targetWidth > maxDimension || targetHeight > maxDimension) {
            if (width > height) {
                targetWidth = maxDimension
                targetHeight = (maxDimension.toFloat() / width * height).toInt()
            } else {
                targetHeight = maxDimension
                targetWidth = (maxDimension.toFloat() / height * width).toInt()
            }
        }
        return Size(targetWidth, targetHeight)
    }

    /**
     * Returns null for null input or when the bytes do not parse as a diff; otherwise it returns
     * the inflated widget group.
     */
    fun inflateGroup(posterMd5: String?): LQImageGroup? {
        if (posterMd5 == null) {
            return null
        }
        val bytes = posterMd5.toByteArray()
        val diff = LQPosterDiff.GenDiff(bytes) ?: return null
        return diff.inflate()
    }

    /**
     * Turns the sprite's current diff into a string using the platform default charset. The diff
     * is released in finally, even when encode returns null.
     */
    fun encodeDiff(mPosterSprite: LQPosterSprite): String? {
        var diff: LQWidgetDiff? = null
        try {
            diff = mPosterSprite.diff()
            val bytes = diff?.encode() ?: return null
            return String(bytes)
        } finally {
            diff?.release()
        }
    }

    /**
     * Inflates the template itself, not a saved diff, using PictureFontPathReader for font paths.
     */
    fun inflatePosterGroup(poster: LQPoster): LQImageGroup? {
        val fontPack = FontPackManager.getInstance()
        return poster.inflate(PictureFontPathReader(fontPack))
    }

    /**
     * Needs a template record with a non-empty unzip path; otherwise it logs and returns null
     * before any load is attempted.
     */
    fun loadPoster(md5: String?): LQPoster? {
        val frameItem = ArtTemplateViewManager.findItemByMd5(md5)
        if (frameItem == null || frameItem.getUnZipPath().isNullOrEmpty()) {
            com.winom.olog.Log.error(TAG, "posterFrameItem is null")
            return null
        }
        return LQPoster.load(frameItem.getUnZipPath())
    }

    /**
     * Each scene gets its own reader, bound to the given flag, so a failure marks only the caller
     * that owns that flag.
     */
    fun createScene(lqPoster: LQPoster, loadBitmapFail: AtomicBoolean): LQPosterScene {
        val fontPack = FontPackManager.getInstance()
        return LQPosterScene(lqPoster, FaceImageReader(loadBitmapFail), PosterFontPathReader(fontPack))
    }

    /**
     * Maps known date format strings to type codes and keeps item.type for any other format. For
     * example, "MM.dd" gives 2, "yyyy" gives 5 and "yyyy.M" gives 4.
     */
    fun mapDateFormatType(item: ElementRelationInfo): Int {
        var type = item.type
        when (item.format) {
            "M", "d", "MM", "dd", "M.d", "MM.dd" -> type = 2
            "yyyy" -> type = 5
            "yyyy.M", "yyyy.MM" -> type = 4
        }
        return type
    }
}
