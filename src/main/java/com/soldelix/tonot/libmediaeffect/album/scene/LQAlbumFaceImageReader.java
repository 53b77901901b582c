/*
 * Wraps another face image reader and passes its result on only when the image fits the album
 * scene's size limit and the face rectangle is normalized; otherwise it logs and returns null, as
 * it does when the wrapped reader returns null.
 */
package com.soldelix.tonot.libmediaeffect.album.scene;

import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageReader;
import com.winom.olog.Logger2;

final class LQAlbumFaceImageReader implements LQFaceImageReader {

    private LQFaceImageReader mReader = null;

    LQAlbumFaceImageReader(LQFaceImageReader reader) {
        mReader = reader;
    }

    @Override
    public LQFaceImage read(String path) {
        LQFaceImage faceImage = mReader.read(path);
        if (faceImage == null)
            return null;

        // Rejects the image only when its longer side exceeds LQAlbumScene.MaxImageLength, so a
        // side exactly at the limit passes.
        if (LQAlbumScene.MaxImageLength < Math.max(faceImage.getFaceImage().getWidth(), faceImage.getFaceImage().getHeight())) {
            Logger2.e("LQAlbumFaceImageReader", "read " + path + " image size too big");
            return null;
        }

        // Face width and height must each lie in (0, 1]: 0.5 passes, while 0 or 1.2 fails.
        if (faceImage.getFaceWidth() > 1.0f || faceImage.getFaceWidth() <= 0
            || faceImage.getFaceHeight() > 1.0f || faceImage.getFaceHeight() <= 0) {
            Logger2.e("LQAlbumFaceImageReader", "read " + path + " not normalization rect");
            return null;
        }

        return faceImage;
    }
}
