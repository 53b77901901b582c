/*
 * Supplies images for the album scene. Each read decodes the path into a bitmap and wraps it with
 * a unit rectangle. An empty path or a failed decode returns null and raises the shared failure
 * flag.
 */
package com.soldelix.bizalbum.ui.multiEdit

import android.graphics.RectF
import app.album.pack.FaceImageReaderImpl
import album.image.AlbumRenderManager
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage
import java.util.concurrent.atomic.AtomicBoolean

class FaceImageLoader(private val loadFailed: AtomicBoolean) : FaceImageReaderImpl() {
    override fun read(path: String?): LQFaceImage? {
        if (path.isNullOrEmpty()) {
            loadFailed.set(true)
            return null
        }

        val bitmap = AlbumRenderManager.decodeScaled(path, path, path)
        if (bitmap == null) {
            loadFailed.set(true)
            return null
        }
        return LQFaceImage(bitmap, RectF(0f, 0f, 1f, 1f))
    }
}
