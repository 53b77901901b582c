/*
 * Keeps a gallery screen's photo list, the user's photo selection and an ArtGalleryData table that
 * links photo paths to a key path. updateRelation clears the arts in a time range at once, queries
 * recent photos on a worker thread and hands the result back on the main thread to setPhotos,
 * which publishes it through photosLiveData. addToGroups converts a photo set to feature items on
 * a worker thread and migrates them into each group id that resolves to a GroupInfo. The selection
 * is one HashSet that is toggled in place, and getSelectedPhotos returns that same set.
 */
package com.soldelix.bizteacher.ui.art;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupedData;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferViewModel;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel;
import com.winom.olog.Log;
import app.fentevia.GroupDataManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArtGalleryViewModel extends BaseViewModel {

    /**
     * Last list passed to setPhotos. It is only written here and is not read in this class.
     */
    private List<GalleryPhotoItem> photos;
    /**
     * Membership follows GalleryPhotoItem equals/hashCode. Callers of getSelectedPhotos get this
     * instance, so their changes show up here too.
     */
    private Set<GalleryPhotoItem> selectedPhotos = new HashSet<>();
    /**
     * Starts as an empty ArtGalleryData, so addPhotosByKey and updateRelation work before
     * setArtGallery replaces it.
     */
    private ArtGalleryData artGallery = new ArtGalleryData();
    private MutableLiveData<List> photosLiveData = new MutableLiveData<>();

    /**
     * The parameter shadows the field, so this links the given set, not the current selection, to
     * artPath. A null set does nothing.
     */
    public void addPhotosByKey(String artPath, Set<GalleryPhotoItem> selectedPhotos) {
        if (selectedPhotos == null) {
            return;
        }

        for (GalleryPhotoItem photo : selectedPhotos) {
            artGallery.addPictureToTarget(artPath, photo.path);
        }
    }

    public void addToGroups(List<Integer> groupIds, final Set<GalleryPhotoItem> photoSet, final Runnable callback) {
        Log.info("ArtGalleryViewModel", "[addToGroup] groupIds: " + groupIds + " photoItemSet: " + photoSet);
        // Returns without running the callback when either argument is null.
        if (groupIds == null || photoSet == null) {
            return;
        }

        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The conversion runs once, and the same list is reused for every group.
                List photos = new ArrayList<>();
                for (GalleryPhotoItem item : photoSet) {
                    photos.add(GroupedData.toFeatureItem(item));
                }

                PhotoTransferViewModel model = new PhotoTransferViewModel();
                for (Integer groupId : groupIds) {
                    // Group ids with no GroupInfo are skipped without a log line.
                    GroupInfo groupInfo = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(groupId);
                    if (groupInfo != null) {
                        Log.info("ArtGalleryViewModel", "[addToGroup]migrate to " + groupId + " photoFeatureItemList: " + photos);
                        // The flag passed is whether the group's type equals 1. The callback goes
                        // to each migrateToGroup call rather than being run once here.
                        model.migrateToGroup(groupId, photos, groupInfo.getType() == 1, callback);
                    }
                }
            }
        });
    }
    /**
     * 获取相册图片livedata
     *
     * @return 相册图片结果livedata
     */
    public LiveData<List> getPhotosLiveData() {
        return photosLiveData;
    }

    public Set<GalleryPhotoItem> getSelectedPhotos() {
        return selectedPhotos;
    }

    public boolean isPhotoSelected(GalleryPhotoItem item) {
        return selectedPhotos.contains(item);
    }

    /**
     * 设置相册匹配数据
     *
     * @param artGallery 相册匹配数据
     */
    public void setArtGallery(ArtGalleryData artGallery) {
        this.artGallery = artGallery;
    }

    public void updateRelation(long startTime, long endTime, int type) {
        // Clearing happens on the calling thread before the query starts, so the old arts in the
        // range are gone even if the query returns nothing.
        artGallery.clearArts(startTime, endTime, type);
        ThreadManager.getInstance().execute(() -> {
            List<GalleryPhotoItem> list = GalleryPhotoManager.getInstance().queryRecentPhotos(startTime, endTime, type);
            // The result is handed back to the main thread because setPhotos uses
            // LiveData.setValue, which must be called there.
            ThreadManager.getInstance().runOnMainThread(() -> setPhotos(list));
        });
    }

    public void setPhotos(List<GalleryPhotoItem> list) {
        this.photos = list;
        photosLiveData.setValue(list);
    }

    public void togglePhotoSelected(GalleryPhotoItem item) {
        if (selectedPhotos.contains(item)) {
            selectedPhotos.remove(item);
        } else {
            selectedPhotos.add(item);
        }
    }
}
