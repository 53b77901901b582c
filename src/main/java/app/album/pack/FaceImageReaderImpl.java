/*
 * Partial LQFaceImageReader that classifies an LQFaceImage by comparing its type with the portrait
 * and original type constants.
 */
package app.album.pack;

import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageReader;

public abstract class FaceImageReaderImpl implements LQFaceImageReader {
    @Override
    public boolean isPortrait(LQFaceImage image) {
        // Comparing through Integer.equals yields false, not an exception, if getType() returns
        // null.
        return Integer.valueOf(LQFaceImage.LQFaceImageType.FACEIMAGE_TYPE_PORTRAIT).equals(image.getType());
    }

    @Override
    public boolean isOriginal(LQFaceImage image) {
        return Integer.valueOf(LQFaceImage.LQFaceImageType.FACEIMAGE_TYPE_ORIGINAL).equals(image.getType());
    }
}
