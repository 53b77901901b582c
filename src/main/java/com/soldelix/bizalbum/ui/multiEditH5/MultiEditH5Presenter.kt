/*
 * Builds an album render scene for one shared page on a worker thread and hands it to the view, or
 * null when a step fails. The chain finds the album pack, loads the album, its sheet and page,
 * gathers font paths, creates the scene with an image reader, loads it into the effect view, then
 * applies the page with its diff. Each failing step logs, posts null and returns, so later steps
 * never run. The worker blocks on a latch until the effect view reports the scene load, and
 * image-read failures are checked only at the end.
 */
package com.soldelix.bizalbum.ui.multiEditH5

import android.annotation.SuppressLint
import android.graphics.RectF
import android.text.TextUtils
import app.album.pack.AlbumPackManager
import app.album.pack.FaceImageReaderImpl
import app.album.pack.FontPackManager
import app.album.render.AlbumRenderManager
import com.soldelix.bizalbum.model.EditShareAlbumPage
import com.soldelix.bizgroup.share.AlbumLoader
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.LQEffectControl
import com.soldelix.tonot.libmediaeffect.LQEffectView
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumSceneListener
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError
import com.soldelix.tonot.uibase.BasePresenter
import com.winom.olog.Logger2
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class MultiEditH5Presenter(view: MultiEditH5View): BasePresenter<MultiEditH5View>(view) {


    @SuppressLint("CheckResult")
    fun loadMultiEditScene(h5: LQEffectView, editShareAlbumPage: EditShareAlbumPage, listener: LQAlbumSceneListener) {
        // All work, including the latch wait, runs on a ThreadManager worker, so the caller
        // returns at once and only the worker blocks.
        ThreadManager.getInstance().execute {
            val albumItem = AlbumPackManager.getInstance().getAlbum(editShareAlbumPage.albumId)
            if (null == albumItem) {
                Logger2.e(TAG, "album Item is null", editShareAlbumPage.albumId)
                postRenderScene(null)
                return@execute
            }
            val album = AlbumLoader.loadAlbum(albumItem.unZipPath)
            if (album == null) {
                Logger2.error(TAG, "album is null")
                postRenderScene(null)
                return@execute
            }
            val sheet = album.loadSheet(editShareAlbumPage.sheetId)
            if (sheet == null) {
                Logger2.error(TAG, "sheet is null")
                postRenderScene(null)
                return@execute
            }
            val page = sheet.findPage(editShareAlbumPage.pageId)
            if (page == null) {
                Logger2.error(TAG, "page is null")
                postRenderScene(null)
                return@execute
            }
            val fontList: MutableList<String> = ArrayList()
            val fontManager = FontPackManager.getInstance()
            // One missing font aborts the whole load instead of rendering with a partial set; an
            // empty fontSet gives an empty font array.
            for (name in albumItem.fontSet) {
                val lqFont = fontManager.getFontByName(name)
                if (lqFont == null) {
                    Logger2.error(TAG, "font is null")
                    postRenderScene(null)
                    return@execute
                }
                // Each font contributes its paths through addAll, flattened into one list for the
                // scene.
                fontList.addAll(lqFont.absolutePath)
            }
            // Records failed image reads from the reader below; it is checked only after loadPage
            // succeeds, so a bad image fails the load even when scene and page report success.
            val loadFailed = AtomicBoolean(false)
            val scene = LQAlbumScene(album, object : FaceImageReaderImpl() {
                // An empty path or an undecodable file returns null and sets the flag; a decoded
                // bitmap is wrapped with the rect 0..1 on both axes, covering the whole image.
                override fun read(filePath: String?): LQFaceImage? {
                    if (TextUtils.isEmpty(filePath)) {
                        loadFailed.set(true)
                        return null
                    }
                    val bitmap = AlbumRenderManager.decodeBitmap(filePath, filePath, filePath)
                    if (bitmap == null) {
                        loadFailed.set(true)
                        return null
                    }
                    return LQFaceImage(bitmap, RectF(0f, 0f, 1f, 1f))
                }
            }, fontList.toTypedArray(), listener)
            // Count 1 so the single countDown in onLoad releases the worker, carrying the success
            // value through loadSceneSuccess.
            val countDownLatch = CountDownLatch(1)
            val loadSceneSuccess = AtomicBoolean(false)
            // The scene goes to unLoadScene first with a listener that ignores every callback, so
            // that call's outcome never affects the result.
            h5.unLoadScene(scene, object : LQEffectControl.EffectListener{
                override fun onLoad(success: Boolean) {

                }
                override fun onUnload(success: Boolean) {

                }
                override fun onExportBegin() {

                }
                override fun onExportEnd(code: Int) {
                }
            })
            h5.loadScene(scene, object : LQEffectControl.EffectListener{
                override fun onLoad(success: Boolean) {
                    loadSceneSuccess.set(success)
                    countDownLatch.countDown()
                }
                override fun onUnload(success: Boolean) {
                }
                override fun onExportBegin() {
                }
                override fun onExportEnd(code: Int) {
                }
            })
            try {
                // await waits without a time limit for onLoad; an interrupt counts as a failed
                // load.
                countDownLatch.await()
            } catch (e: InterruptedException) {
                loadSceneSuccess.set(false)
            }
            if (!loadSceneSuccess.get()) {
                Logger2.error(TAG, "load Scene fail")
                postRenderScene(null)
                return@execute
            }
            // A null diff passes null instead of bytes; any result other than LQPageError.Success
            // aborts.
            val loadPageSuccess = scene.loadPage(page, editShareAlbumPage.diff?.toByteArray(), true)
            if (LQPageError.Success != loadPageSuccess) {
                Logger2.error(TAG, "load Page fail")
                postRenderScene(null)
                return@execute
            }
            if (loadFailed.get()) {
                Logger2.error(TAG, "load bitmap fail")
                postRenderScene(null)
                return@execute
            }
            postRenderScene(scene)
        }
    }

    companion object {
        private const val TAG = "MultiEditPresenter"
    }

    /**
     * Wraps the result in a Runnable for postIfViewAlive; the safe call skips delivery when view
     * is null at run time.
     */
    private fun postRenderScene(scene: LQAlbumScene?) {
        postIfViewAlive(Runnable {
            view?.onRenderSceneReturn(scene)
        })
    }
}
