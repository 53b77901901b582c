/*
 * A read-only pairing of a GalleryState with its photo list; the class offers only getters.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import java.util.List;

public class PhotoGroupData {
    private GalleryState state;
    private List<GalleryPhotoItem> photos;

    public List<GalleryPhotoItem> getPhotos() {
        return photos;
    }

    public GalleryState getState() {
        return state;
    }
}
