package com.soldelix.tonot.libmediaeffect.album.photoGrid;

/**
 * Subclasses map a person ID to an image resource with its name and info, at the requested size.
 */
public abstract class LQPhotoGridReader {

    /**
     * Reads the face image for a photo.
     * @param personID ID of the person
     * @param width    width for output image size
     * @param height   height for output image size
     * @return photo face image
     */
    public abstract LQPhotoGridRes read(String personID, int width, int height);
}
