/*
 * Exposes a LiveData list of gallery photos together with an integer type.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.source;

import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;

import java.util.List;

public interface PhotoSource {
    MutableLiveData<List<GalleryPhotoItem>> getPhotos();

    int getType();
}
