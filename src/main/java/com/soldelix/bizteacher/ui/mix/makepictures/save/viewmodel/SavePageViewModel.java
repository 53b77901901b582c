/*
 * Backs the save page: it checks whether the shared photo cache holds anything worth saving and
 * forwards reset, page results and saving to the PictureMaker controller singleton. The cache must
 * be supplied through setCache before hasPhotosToSave can return true.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.save.viewmodel;

import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.makepictures.PictureMaker;
import com.soldelix.bizteacher.ui.mix.makepictures.cache.PhotoPageCache;
import com.soldelix.tonot.uibase.mvx.data.RequestResult;
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel;

import com.winom.olog.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SavePageViewModel extends BaseViewModel {
    /**
     * Null until setCache runs; while null, hasPhotosToSave reports false.
     */
    private PhotoPageCache cache;

    @Override // com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel
    protected void onCleared() {
        super.onCleared();
        Log.debug(getClassName(), "--> onCleared() ");
    }

    public final void setSaveEnabled() {
        // Delegates to the controller's reset with true; no state in this view model changes.
        PictureMaker.MakePicturesController.getInstance().reset(true);
    }

    public final MutableLiveData<RequestResult<Integer, List<GalleryPhotoItem>>> getPages() {
        // Page results come from the controller's LiveData, not from the cache.
        return PictureMaker.MakePicturesController.getInstance().getResultLiveData();
    }

    public final void setCache(PhotoPageCache photoPageCache) {
        this.cache = photoPageCache;
    }

    // True if any page holds a photo that belongs to at least one group id above 2.
    public final boolean hasPhotosToSave() {
        PhotoPageCache photoPageCache = this.cache;
        if (photoPageCache == null) {
            return false;
        }
        MutableLiveData<ConcurrentHashMap<Integer, MutableLiveData<List<GalleryPhotoItem>>>> allPages = photoPageCache.getAllPages();
        // A null LiveData or an unset value both end the check with false.
        ConcurrentHashMap<Integer, MutableLiveData<List<GalleryPhotoItem>>> pageMap = allPages == null ? null : allPages.getValue();
        if (pageMap == null) {
            return false;
        }
        Iterator<Map.Entry<Integer, MutableLiveData<List<GalleryPhotoItem>>>> it = pageMap.entrySet().iterator();
        while (it.hasNext()) {
            // ConcurrentHashMap rejects null values, so the entry's LiveData is non-null; its list
            // may still be null, which leaves list null and skips the page.
            List<GalleryPhotoItem> photos = it.next().getValue().getValue();
            List list = null;
            if (photos != null) {
                list = new ArrayList();
                for (Object obj : photos) {
                    GalleryPhotoItem galleryPhotoItem = (GalleryPhotoItem) obj;
                    java.util.Set<Integer> groupSets = galleryPhotoItem.getGroupSets();
                    List matchedGroups = null;
                    if (groupSets != null) {
                        matchedGroups = new ArrayList();
                        for (Object groupId : groupSets) {
                            if (((Number) groupId).intValue() > 2) {
                                matchedGroups.add(groupId);
                            }
                        }
                    }
                    if (!(matchedGroups == null || matchedGroups.isEmpty())) {
                        list.add(obj);
                    }
                }
            }
            // The XOR with true negates the emptiness test, returning on the first page with a
            // matching photo. Example: page 0 holds a photo with groups {1, 2}, page 1 one with
            // {2, 7}; page 0 yields an empty list, page 1 keeps its photo because 7 > 2, so the
            // result is true.
            if ((list == null || list.isEmpty()) ^ true) {
                return true;
            }
        }
        return false;
    }

    public final boolean saveItems(int index, List<? extends GalleryPhotoItem> willSaveItems) {
        // The boolean is the controller's saveArts result, passed through unchanged.
        return PictureMaker.MakePicturesController.getInstance().saveArts(index, willSaveItems);
    }
}
