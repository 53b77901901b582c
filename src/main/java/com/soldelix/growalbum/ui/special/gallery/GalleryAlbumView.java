/*
 * Receives the gallery rows once they are built, or an empty list.
 */
package com.soldelix.growalbum.ui.special.gallery;

import com.soldelix.growalbum.model.GalleryAlbumItem;

import java.util.ArrayList;

public interface GalleryAlbumView {
    void loadSuccess(ArrayList<GalleryAlbumItem> items);
}
