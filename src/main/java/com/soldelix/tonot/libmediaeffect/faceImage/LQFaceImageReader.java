package com.soldelix.tonot.libmediaeffect.faceImage;

/**
 * Gives the effect engine the face image for a path or resource id (null when there is none), and tells
 * whether an image is a portrait or the original photo.
 */
public interface LQFaceImageReader {
    LQFaceImage read(String path);

    default boolean isPortrait(LQFaceImage image) {
        return false;
    }

    default boolean isOriginal(LQFaceImage image) {
        return false;
    }
}
