/*
 * Builds a preview scene for one album page on a worker thread and hands the finished scene, or
 * null on failure, to the view callback. It resolves the album package, then the sheet and page,
 * collects font paths, and loads the scene into the given effect view, blocking on a latch until
 * the view reports the load result. It then fetches stored page data, loads the page with it, and
 * checks a flag set by the face image reader. Each failure branch logs and posts null through
 * returnScene, then ends the task.
 */
package com.soldelix.bizalbum.ui.preview

import android.annotation.SuppressLint
import android.graphics.RectF
import android.text.TextUtils
import com.soldelix.bizgroup.share.AlbumLoader
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.LQEffectControl
import com.soldelix.tonot.libmediaeffect.LQEffectView
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError
import com.soldelix.tonot.uibase.BasePresenter
import com.winom.olog.Log
import app.album.pack.AlbumPackManager
import app.album.pack.FaceImageReaderImpl
import app.album.pack.FontPackManager
import album.image.AlbumRenderManager
import album.storage.AlbumDatabaseManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class LQEffectViewPresenter(View: RenderSceneCallback) :
    BasePresenter<RenderSceneCallback>(View) {

    /**
     * Holds the stored page data fetched during the last loadPreviewScene; it is written on the
     * worker thread, not on the caller's thread.
     */
    var extraData: String? = null
    /**
     * Wraps the callback in a Runnable passed to postIfViewAlive, and uses a safe call because
     * view may be null when the Runnable runs.
     */
    private fun returnScene(scene: LQAlbumScene?) {
        postIfViewAlive(Runnable {
            view?.onRenderSceneReturn(scene)
        })
    }

    @SuppressLint("CheckResult")
    fun loadPreviewScene(view: LQEffectView, orderId:String,sheetId: String, albumId: String, childId: String, pageId: String) {
        // Runs on ThreadManager's executor because the steps below block on a latch; each
        // return@execute ends the whole task, not only the enclosing let.
        ThreadManager.getInstance().execute {
            AlbumPackManager.getInstance().getAlbum(albumId)?.let { albumItem ->
                val album = AlbumLoader.loadAlbum(albumItem.unZipPath)
                if (album == null) {
                    Log.error("SingleDetailPresenter", "album is null")
                    returnScene(null)
                    return@execute
                }
                val sheet = album.loadSheet(sheetId)
                if (sheet == null) {
                    Log.error("SingleDetailPresenter", "sheet is null")
                    returnScene(null)
                    return@execute
                }
                val page = sheet.findPage(pageId)
                if (page == null) {
                    Log.error("SingleDetailPresenter", "page is null")
                    returnScene(null)
                    return@execute
                }
                val fontLibs = ArrayList<String>()
                FontPackManager.getInstance().run {
                    // A single missing font aborts the preview, since return@execute leaves the
                    // executor lambda rather than skipping that font.
                    for (fontId in albumItem.fontSet) {
                        getFontByName(fontId)?.let {
                            fontLibs.addAll(it.absolutePath)
                        } ?: run {
                            Log.error("SingleDetailPresenter", "font is null")
                            returnScene(null)
                            return@execute
                        }
                    }
                }
                // The reader only records an empty path or a failed decode here instead of failing
                // at once; the flag is checked after loadPage returns, once the page's images have
                // been read.
                val loadFail = AtomicBoolean(false)
                val faceReader = object : FaceImageReaderImpl() {
                    override fun read(path: String?): LQFaceImage? {
                        if (TextUtils.isEmpty(path)) {
                            loadFail.set(true)
                            return null
                        }
                        AlbumRenderManager.decodeScaled(path, path, path)?.let {
                            // Passes the unit rectangle from 0,0 to 1,1 along with the decoded
                            // image.
                            return LQFaceImage(it, RectF(0f, 0f, 1f, 1f))
                        }
                        loadFail.set(true)
                        return null
                    }
                }
                val scene = LQAlbumScene(album, faceReader, fontLibs.toTypedArray(), null)
                val loadLatch = CountDownLatch(1)
                val loadResult = AtomicBoolean(false)
                run {
                    // unLoadScene is called on the same new scene before loadScene, with a
                    // listener that ignores every callback, so nothing waits on its outcome.
                    view.unLoadScene(scene, object : LQEffectControl.EffectListener {
                        override fun onExportEnd(errorCode: Int) {}
                        override fun onUnload(result: Boolean) {}
                        override fun onLoad(result: Boolean) {}
                        override fun onExportBegin() {}
                    })
                    view.loadScene(scene, object : LQEffectControl.EffectListener {
                        override fun onExportEnd(errorCode: Int) {}

                        // The result is stored before countDown so that the waiting thread reads
                        // the final value once await returns.
                        override fun onLoad(result: Boolean) {
                            loadResult.set(result)
                            loadLatch.countDown()
                        }

                        override fun onExportBegin() {}

                        override fun onUnload(result: Boolean) {}
                    })
                }
                // block until the scene reports its load result
                try {
                    // await has no timeout, so this thread waits until onLoad fires; an interrupt
                    // is treated as a failed load.
                    loadLatch.await()
                } catch (e: InterruptedException) {
                    loadResult.set(false)
                }
                if (!loadResult.get()) {
                    Log.error("SingleDetailPresenter", "load Scene fail")
                    returnScene(null)
                    return@execute
                }
                // When no stored data exists for this order, child, album, sheet and page
                // combination, extraData is null and loadPage receives null bytes.
                extraData = AlbumDatabaseManager.INSTANCE.getPageRelationDao().getDiffByPage(orderId, childId, albumId, sheetId, pageId)
                // Kotlin's toByteArray encodes the string as UTF-8.
                scene.loadPage(page, extraData?.toByteArray(), true).let {
                    if (LQPageError.Success != it) {
                        Log.error("SingleDetailPresenter", "load Page fail")
                        returnScene(null)
                        return@execute
                    }
                    if (loadFail.get()) {
                        Log.error("SingleDetailPresenter", "load bitmap fail")
                        returnScene(null)
                        return@execute
                    }
                }
                returnScene(scene)
            } ?: run {
                // Reached when the package manager has no entry for albumId, which is passed as
                // the format argument.
                Log.errorFormat("SingleDetailPresenter", "album Item is null", albumId)
                returnScene(null)
            }
        }
    }
}
