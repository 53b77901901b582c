/*
 * Backs the screen where photos are picked for art matching. loadData, called on the main thread,
 * starts doLoadData on a worker thread. That pass drops from a copy of the arts every photo whose
 * file md5 has a relation with group id above 2, rebuilds the art data from the copy, trims the
 * shared list on the main thread and posts it. It then queries all valid photos grouped by
 * GalleryState and posts them as a flat header-and-photo list. The selection is one set held in
 * selectedLiveData, changed in place and set again to notify observers. The group and relation
 * listeners only mark the data dirty, and reloadIfChanged turns that into a reload that also
 * clears the selection. openGallery stores the selection in artGallery and starts the matcher
 * gallery screen.
 */
package com.soldelix.bizteacher.ui.art;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.art.artdata.ArtItemEntity;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel;
import com.winom.olog.Log;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.data.base.BaseDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 意向相册匹配相册选择界面
 */
public class ArtMatcherSelectorViewModel extends BaseViewModel {
    private static final String TAG = "ArtMatcherSelectorViewModel";
    /**
     * Carries the arts list itself after doLoadData has trimmed it.
     */
    private MutableLiveData<List> dataLiveData = new MutableLiveData<>();
    /**
     * Flat list of ArtItemEntity objects: one header per GalleryState, followed by that state's
     * photos.
     */
    private MutableLiveData<List> itemsLiveData =
            new MutableLiveData<>();
    /**
     * The same HashSet instance is used for the ViewModel's lifetime. Every setter mutates it and
     * then sets it again so observers are notified.
     */
    private MutableLiveData<Set<GalleryPhotoItem>> selectedLiveData =
            new MutableLiveData<>(new HashSet<>());
    private Set<GalleryState> expandedKeys = new HashSet<>();
    /**
     * Latest grouped query result, written on the worker thread and read by getPhotosForKey.
     */
    private Map<GalleryState, List<GalleryPhotoItem>> photoGroups;
    /**
     * Set by either listener and cleared when a load starts.
     */
    private boolean dirty = false;
    private ArtGalleryData artGallery;
    /**
     * Set on the main thread and cleared at the end of doLoadData. Requests made while it is true
     * are dropped, not deferred.
     */
    private boolean loading = false;
    private BaseDao.ChangeListener<Long, GroupRelationInfo> relationListener;

    private void doLoadData() {
        // Filtering works on a copy, which loadArtFromPhotos then reads; the shared arts list is
        // only trimmed on the main thread, before the key list is posted. Computing a file md5
        // for each photo needs this worker thread.
        final ArtGalleryData gallery = artGallery;
        final List<GalleryPhotoItem> arts =
                gallery.getArts() == null ? null : new ArrayList<>(gallery.getArts());
        // Reading each file's md5 does disk I/O, which is one reason this runs on the worker
        // thread.
        removeAssignedPhotos(arts);
        gallery.loadArtFromPhotos(arts, true);
        if (arts != null) {
            // Keeps only the arts that survived filtering. It is posted ahead of
            // schedulePostKeyList, so the posted list is already trimmed.
            ThreadManager.getInstance().runOnMainThread(() -> gallery.getArts().retainAll(arts));
        }
        schedulePostKeyList();
        // Runs on the same worker thread after the key list is queued.
        queryPhotos();
        // Cleared once the posts are queued, not once they have run.
        loading = false;
        Log.info(TAG, "End loading data.");
    }

    private void postKeyList() {
        dataLiveData.setValue(artGallery.getArts());
    }

    private void postItems(Map<GalleryState, List<GalleryPhotoItem>> datas) {
        itemsLiveData.setValue(flattenToItems(datas));

        // Both listeners are registered after the first post, and each only once.
        registerRelationListener();
        registerGroupListener();
    }

    /**
     * 联系人分组变更监听器，变更后标记数据需要重新加载
     */
    private BaseDao.ChangeListener<Integer, GroupMember> groupListener;

    private void onGroupChanged(int type, Integer groupId, int oType) {
        Log.info(TAG, "Group changed.");
        // Only marks the data stale. Nothing reloads until reloadIfChanged is called.
        dirty = true;
    }

    /**
     * 图片分组关系监听器
     */
    private void onRelationChanged(int type, Long groupId, int oType) {
        Log.info(TAG, "Relation changed.");
        dirty = true;
    }

    private void queryPhotos() {
        long endMillis = System.currentTimeMillis();
        // Queries the whole range from time 0 up to now.
        long startTimeMillis = 0;
        Map<GalleryState, List<GalleryPhotoItem>> gallerys =
            GalleryPhotoManager.getInstance().getValidPhotosByGroup(startTimeMillis, endMillis);
        photoGroups = gallerys;
        postItemsAsync(gallerys);
    }

    private void schedulePostKeyList() {
        ThreadManager.getInstance().runOnMainThread(() -> postKeyList());
    }

    private void postItemsAsync(final Map<GalleryState, List<GalleryPhotoItem>> datas) {
        ThreadManager.getInstance().runOnMainThread(() -> postItems(datas));
    }

    private void registerGroupListener() {
        if (groupListener == null) {
            groupListener =
                (type, groupId, oType) -> onGroupChanged(type, groupId, oType);
            // The same listener goes under keys 0, 1 and 2, and unregisterGroupListener mirrors
            // this.
            BaseDao groupDao = GroupDataManager.getInstance().getFeatureHelper();
            groupDao.addChangeListener(0, groupListener);
            groupDao.addChangeListener(1, groupListener);
            groupDao.addChangeListener(2, groupListener);
        }
    }

    private void registerRelationListener() {
        if (relationListener == null) {
            relationListener =
                (type, groupId, oType) -> onRelationChanged(type, groupId, oType);
            GroupRelationDao relationDao = GroupDataManager.getInstance().getTaskHelper();
            relationDao.onPut(0, relationListener);
            relationDao.onPut(1, relationListener);
            relationDao.onPut(2, relationListener);
        }
    }

    private void unregisterGroupListener() {
        if (groupListener != null) {
            BaseDao groupDao = GroupDataManager.getInstance().getFeatureHelper();
            groupDao.removeChangeListener(0, groupListener);
            groupDao.removeChangeListener(1, groupListener);
            groupDao.removeChangeListener(2, groupListener);
            groupListener = null;
        }
    }

    private void unregisterRelationListener() {
        if (relationListener != null) {
            GroupRelationDao relationDao = GroupDataManager.getInstance().getTaskHelper();
            relationDao.onRemove(0, relationListener);
            relationDao.onRemove(1, relationListener);
            relationDao.onRemove(2, relationListener);
            relationListener = null;
        }
    }

    /**
     * 移除分组关系中存在 getGroupId() 大于 2 的图片
     *
     * @param keys 目标key列表
     */
    private void removeAssignedPhotos(List<GalleryPhotoItem> keys) {
        if (keys == null) {
            return;
        }

        Iterator<GalleryPhotoItem> iterator = keys.iterator();
        while (iterator.hasNext()) {
            GalleryPhotoItem photo = iterator.next();
            // Photos with no path are kept unchecked.
            if (photo.path == null) {
                continue;
            }
            String md5 = FileUtils.getFileMd5(photo.path);
            List<GroupRelationInfo> relations =
                GroupDataManager.getInstance().getTaskHelper().listByMd5(md5);
            // Example: relations with group ids [1, 5] remove the photo, while [0, 2] keep it.
            if (hasManyRelations(relations)) {
                iterator.remove();
            }
        }
    }

    private List flattenToItems(Map<GalleryState, List<GalleryPhotoItem>> datas) {
        List items = new ArrayList();
        // Section order follows the map's own iteration order.
        for (Map.Entry<GalleryState, List<GalleryPhotoItem>> entry : datas.entrySet()) {
            ArtItemEntity section = new ArtItemEntity();
            section.setGroup(entry.getKey());
            items.add(section);

            // Every photo entry follows its header, so a state with no photos still gets a header.
            for (GalleryPhotoItem photo : entry.getValue()) {
                ArtItemEntity item = new ArtItemEntity();
                item.setArt(photo);
                items.add(item);
            }
        }

        return items;
    }

    private boolean hasManyRelations(List<GroupRelationInfo> relations) {
        if (relations != null) {
            for (GroupRelationInfo relation : relations) {
                if (relation.getGroupId() > 2) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadData(boolean clearSelection) {
        if (artGallery == null) {
            dataLiveData.setValue(new ArrayList<>());
            itemsLiveData.setValue(new ArrayList<>());
            return;
        }

        if (loading) {
            // ignore now
            Log.info(TAG, "Loading data, abort.");
            return;
        }

        Log.info(TAG, "Start loading data.");

        loading = true;
        dirty = false;
        // Empties the shared set in place and sets it again so observers redraw before the load
        // begins.
        if (clearSelection) {
            Set<GalleryPhotoItem> set = selectedLiveData.getValue();
            set.clear();
            selectedLiveData.setValue(set);
        }
        ThreadManager.getInstance().execute(() -> doLoadData());
    }

    public void reloadIfChanged() {
        // Reloading always clears the selection, because the photos shown may have changed.
        if (dirty) {
            // group or relationship has been changed
            // simply reload this page now
            loadData(true);
        }
    }

    public void setPhotoSelected(GalleryPhotoItem photo, boolean selected) {
        Set<GalleryPhotoItem> selectedPhotos = selectedLiveData.getValue();

        if (selected) {
            selectedPhotos.add(photo);
        } else {
            selectedPhotos.remove(photo);
        }
        selectedLiveData.setValue(selectedPhotos);
    }

    public void setArtGallery(ArtGalleryData artGallery) {
        if (artGallery == null) {
            Log.error(TAG, "Weird, can't get art gallery data.");
        }

        this.artGallery = artGallery;
    }

    /**
     * Returns the new state: true when the photo is now selected.
     */
    public boolean togglePhotoSelected(GalleryPhotoItem photo) {
        Set<GalleryPhotoItem> selectedPhotos = selectedLiveData.getValue();
        if (selectedPhotos.contains(photo)) {
            selectedPhotos.remove(photo);
            selectedLiveData.setValue(selectedPhotos);
            return false;
        } else {
            selectedPhotos.add(photo);
            selectedLiveData.setValue(selectedPhotos);
            return true;
        }
    }

    /**
     * Returns true when the key has just become expanded.
     */
    public boolean toggleExpanded(GalleryState key) {
        if (expandedKeys.contains(key)) {
            expandedKeys.remove(key);
            return false;
        }

        expandedKeys.add(key);
        return true;
    }

    @Override
    protected void onCleared() {
        unregisterRelationListener();
        unregisterGroupListener();
        super.onCleared();
    }

    public MutableLiveData<List> getDataLiveData() {
        return dataLiveData;
    }

    public int getGalleryCount() {
        // Returns 0 until gallery data has been set.
        return artGallery == null ? 0 : artGallery.getArtCount();
    }

    public List<GalleryPhotoItem> getPhotosForKey(GalleryState key) {
        // Returns null before the first query or for a state that has no entry.
        if (key == null || photoGroups == null) {
            return null;
        }

        return photoGroups.get(key);
    }

    public MutableLiveData<Set<GalleryPhotoItem>> getSelectedLiveData() {
        return selectedLiveData;
    }

    public MutableLiveData<List> getItemsLiveData() {
        return itemsLiveData;
    }

    public void openGallery(Context context) {
        Set<GalleryPhotoItem> photos = selectedLiveData.getValue();
        // The live selection set is handed to artGallery before the intent is built from it.
        artGallery.setSelected(photos);
        Intent intent = ArtMatcherGalleryActivity.newIntent(context, artGallery);
        context.startActivity(intent);
    }

    public boolean isPhotoSelected(GalleryPhotoItem selected) {
        Set<GalleryPhotoItem> selectedPhotos = selectedLiveData.getValue();
        return selectedPhotos.contains(selected);
    }

    public boolean isExpanded(GalleryState key) {
        return expandedKeys.contains(key);
    }
}
