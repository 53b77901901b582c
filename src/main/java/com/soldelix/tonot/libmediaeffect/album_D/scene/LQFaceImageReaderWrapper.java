/*
 * Wraps another LQFaceImageReader and filters what it returns. An image becomes null when its
 * longer side exceeds LQAlbumScene.MaxImageLength, or when its face width or height falls outside
 * (0, 1]. A null from the wrapped reader passes straight through.
 */
package com.soldelix.tonot.libmediaeffect.album_D.scene;

import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageReader;
import com.winom.olog.Logger2;

@Deprecated
public class LQFaceImageReaderWrapper implements LQFaceImageReader {
    private LQFaceImageReader mReader;

    public LQFaceImageReaderWrapper(LQFaceImageReader reader) {
        mReader = reader;
    }

    @Override
    public LQFaceImage read(String path) {
        LQFaceImage faceImage = mReader.read(path);
        if (faceImage != null) {
            if (LQAlbumScene.MaxImageLength < Math.max(faceImage.getFaceImage().getWidth(), faceImage.getFaceImage().getHeight())) {
                Logger2.error("LQFaceImageReaderWrapper", "read " + path + " image size too big");
                return null;
            }

            // The face size must be a fraction of the image: 0.5 passes, while 0 or 1.2 is
            // rejected.
            if (faceImage.getFaceWidth() > 1 || faceImage.getFaceWidth() <= 0 || faceImage.getFaceHeight() > 1 || faceImage.getFaceHeight() <= 0) {
                Logger2.error("LQFaceImageReaderWrapper", "read " + path + " not normalization rect");
                return null;
            }
        }
        return faceImage;
    }
}
