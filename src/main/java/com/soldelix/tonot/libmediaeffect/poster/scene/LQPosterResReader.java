/*
 * Checks the face images that a subclass's readFaceImage returns before they are handed out
 * through the LQFaceImageReader read method. An image is dropped, and null returned, when its
 * longer side exceeds LQPosterScene.MaxImageLength or when the face rectangle's width or height
 * falls outside (0, 1].
 */
package com.soldelix.tonot.libmediaeffect.poster.scene;

import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageReader;
import com.winom.olog.Logger2;

public abstract class LQPosterResReader implements LQFaceImageReader {
    @Override
    public LQFaceImage read(String resId) {
        LQFaceImage image = readFaceImage(resId);
        if(null != image) {
            // With the default limit of 2048, a 2048x1000 image passes and a 2049x10 image fails;
            // a face width of 0 or 1.2 fails, while exactly 1.0 passes.
            if (LQPosterScene.MaxImageLength < Math.max(
                    image.getFaceImage().getWidth(), image.getFaceImage().getHeight())) {
                Logger2.error("LQPosterResReader", "read " + resId + " image size too big");
                image = null;
            } else if(image.getFaceWidth() > 1.0f || image.getFaceWidth() <= 0.0f
                    || image.getFaceHeight() > 1.0f || image.getFaceHeight() <= 0.0f) {
                Logger2.error("LQPosterResReader", "read " + resId + " not normalization rect");
                image = null;
            }
        }
        return image;
    }

    /**
     * read a face image without check face rect valid
     * @param resId res id
     * @return face image
     */
    public abstract LQFaceImage readFaceImage(String resId);
}
