/*
 * Declares a shared store of gallery photo lists held in LiveData: plain, selected and edited
 * photos, pages keyed by integer, and a page count. Callers reach the single implementation
 * through Companion rather than constructing one.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.cache;

import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public interface PhotoPageCache {
    public static final Provider Companion = Provider.INSTANCE;
    static final class Provider {
        static final Provider INSTANCE = new Provider();

        private Provider() {
        }
        /**
         * Returns the static GalleryPhotoCache.INSTANCE field, so every caller using Companion
         * reads and writes the same cache state.
         */
        public final PhotoPageCache getInstance() {
            return GalleryPhotoCache.INSTANCE;
        }
    }

    void clear();

    MutableLiveData<ConcurrentHashMap<Integer, MutableLiveData<List<GalleryPhotoItem>>>> getAllPages();

    ConcurrentHashMap<Integer, List<GalleryPhotoItem>> getPagesByName(String name);

    MutableLiveData<Integer> getPageCount();

    MutableLiveData<List<GalleryPhotoItem>> getPhotos();

    MutableLiveData<List<GalleryPhotoItem>> getSelectedPhotos();

    void removePage(int type);

    void setEditedPhotos(List<GalleryPhotoItem> list);

    void setPhotos(List<GalleryPhotoItem> list);

    void setSelectedPhotos(List<GalleryPhotoItem> list);
}
