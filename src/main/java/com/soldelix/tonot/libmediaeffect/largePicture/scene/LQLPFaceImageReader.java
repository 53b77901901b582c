/*
 * Wraps another LQFaceImageReader and filters what it returns. A null from the wrapped reader is
 * passed through unchanged. Images that are too large, or whose face size is out of range, are
 * logged and replaced by null.
 */
package com.soldelix.tonot.libmediaeffect.largePicture.scene;

import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageReader;
import com.winom.olog.Logger2;

public final class LQLPFaceImageReader implements LQFaceImageReader {

    private LQFaceImageReader mReader;

    LQLPFaceImageReader(LQFaceImageReader reader) {
        mReader = reader;
    }
    @Override
    public LQFaceImage read(String imageName) {
        LQFaceImage image = mReader.read(imageName);
        if (image != null) {
            // A longest side of exactly 2048 is accepted, and anything larger is rejected.
            if (2048 < Math.max(image.getFaceImage().getWidth(), image.getFaceImage().getHeight())) {
                Logger2.error("LQLPFaceImageReader", "read " + imageName + " image size too big");
                return null;
            }
            // Face width and height must each lie in (0, 1], so a value of 0 or 1.5 is rejected.
            if (image.getFaceWidth() > 1 || image.getFaceWidth() <= 0 || image.getFaceHeight() > 1 || image.getFaceHeight() <= 0) {
                Logger2.error("LQLPFaceImageReader", "read " + imageName + " not normalization rect");
                return null;
            }
        }
        return image;
    }
}
