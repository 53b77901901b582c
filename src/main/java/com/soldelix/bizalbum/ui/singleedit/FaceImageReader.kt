/*
 * Supplies decoded images to the effect library while a scene loads a page. Any image that can't
 * be read sets the shared failure flag, which the presenter checks after the page load.
 */
package com.soldelix.bizalbum.ui.singleedit

import android.graphics.RectF
import android.text.TextUtils
import app.album.pack.FaceImageReaderImpl
import album.image.AlbumRenderManager
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage
import java.util.concurrent.atomic.AtomicBoolean

class FaceImageReader(private val failed: AtomicBoolean) : FaceImageReaderImpl() {
    override fun read(path: String?): LQFaceImage? {
        // A null or empty path counts as a failure. The flag stays set until the presenter clears
        // it before its next page load.
        if (TextUtils.isEmpty(path)) {
            failed.set(true)
            return null
        }
        val bitmap = AlbumRenderManager.decodeScaled(path, path, path)
        if (bitmap == null) {
            failed.set(true)
            return null
        }

        // The region is passed as the unit rectangle, from 0 to 1 on both axes.
        return LQFaceImage(bitmap, RectF(0f, 0f, 1f, 1f))
    }
}
