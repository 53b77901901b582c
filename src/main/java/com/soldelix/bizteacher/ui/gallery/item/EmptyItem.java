/*
 * Album placeholder that never reports an empty raw title, always shows the title "0" and holds
 * zero photos.
 */
package com.soldelix.bizteacher.ui.gallery.item;

public class EmptyItem extends GalleryAlbum {
    @Override
    public boolean isRawTitleEmpty() {
        return false;
    }

    @Override
    public String getDisplayTitle() {
        return "0";
    }

    @Override
    public int getPhotoCount() {
        return 0;
    }
}
