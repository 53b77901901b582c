/*
 * Loads the photos that the adjust screen shows and saves which of them are chosen for publishing.
 * Before loadPhotos runs, the activity fills the public fields. loadPhotos clears the selection,
 * builds the items on an io thread and delivers them to the view on the main thread. While the
 * items are built, photos found in selectedPhotos or selectedMd5s are added to the selection.
 * savePhotos runs on ThreadManager: it splits the items into selected and unselected md5s, writes
 * publish type 0 or 1 to their relation records, and reports success or error through
 * postIfViewAlive.
 */
package com.soldelix.bizteacher.ui.publish.adjust;

import android.annotation.SuppressLint;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdjustPhotoPresenter extends BasePresenter<PhotoLoadCallback> {

    private GroupRelationDao photoDao = GroupDataManager.getInstance().getTaskHelper();
    /**
     * Synchronized because the io thread adds to it during loading while the main thread reads and
     * changes it. LinkedHashSet keeps the order of insertion, and membership relies on
     * PhotoFeatureItem's equals and hashCode.
     */
    private Set<PhotoFeatureItem> selectedItems = Collections.synchronizedSet(new LinkedHashSet<>());

    public int groupId = -1;
    public List<Long> selectedTimes = new ArrayList<>();
    public List<String> selectedMd5s = new ArrayList<>();
    public List<PhotoInfo> selectedPhotos = new ArrayList<>();

    public AdjustPhotoPresenter(PhotoLoadCallback view) {
        super(view);
    }

    public Set<PhotoFeatureItem> getSelectedItems() {
        return selectedItems;
    }

    @SuppressLint("CheckResult")
    public void loadPhotos() {
        // Cleared before the background load so preselections from an earlier load do not mix with
        // the new ones.
        selectedItems.clear();
        Observable
                .fromCallable(this::loadPhotoFeatures)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::dispatchAllPhotos);
    }

    /**
     * Goes through the days in selectedTimes order. A photo is skipped if it is null or has no
     * relation record in the group, and only the first relation record is used. An item whose
     * first record is null is still listed, but without face data and never preselected.
     */
    private List<PhotoFeatureItem> loadPhotoFeatures() throws Exception {
        List<PhotoFeatureItem> itemList = new ArrayList<>();
        for (Long time : selectedTimes) {
            List<PhotoInfo> photos = photoDao.getPhotosByGroupInDay(groupId, time);
            if (CollectionUtils.isEmpty(photos)) {
                continue;
            }
            for (PhotoInfo photo : photos) {
                if (photo == null) {
                    continue;
                }
                List<GroupRelationInfo> groupRelationInfos = photoDao.getByMd5AndGroup(photo.getMd5(), groupId);
                if (CollectionUtils.isEmpty(groupRelationInfos)) {
                    continue;
                }
                PhotoFeatureItem item = new PhotoFeatureItem();
                item.setPhotoInfo(photo);
                GroupRelationInfo groupRelationInfo = groupRelationInfos.get(0);
                if (groupRelationInfo != null) {
                    item.setFaceInfo(groupRelationInfo.getFaceInfo());
                    item.setFaceIndex(groupRelationInfo.getFaceIndex());
                    item.setRelationId(groupRelationInfo.getId());
                    item.setRetain(groupRelationInfo.getRetain());
                    item.setPublishType(groupRelationInfo.getPublishType());
                    if (selectedPhotos.contains(photo)) {
                        selectedItems.add(item);
                    } else if (selectedMd5s.contains(photo.getMd5())) {
                        selectedItems.add(item);
                    }
                }
                itemList.add(item);
            }
        }
        return itemList;
    }

    private void dispatchAllPhotos(List<PhotoFeatureItem> items) throws Exception {
        if (getView() != null) {
            getView().onAllPhotoReturn(items);
        }
    }

    @SuppressLint("CheckResult")
    public void savePhotos(List<?> itemList) {
        // onSaveError is given to ThreadManager as the error handler for the save task.
        ThreadManager.getInstance().execute(() -> saveSelection(itemList), this::onSaveError);
    }

    private void saveSelection(List<?> itemList) {
        List<PhotoInfo> photoInfos = new ArrayList<>();
        List<String> ignoreMd5s = new ArrayList<>();
        List<String> acceptMd5s = new ArrayList<>();
        Set<PhotoFeatureItem> selected;
        // The copy is taken under the set's own lock, because iterating a
        // Collections.synchronizedSet needs manual synchronization; the loop then reads the copy
        // without holding the lock.
        synchronized (selectedItems) {
            selected = new LinkedHashSet<>(selectedItems);
        }
        for (Object item : itemList) {
            if (!(item instanceof PhotoFeatureItem)) {
                continue;
            }
            PhotoFeatureItem photoFeatureItem = (PhotoFeatureItem) item;
            String md5 = photoFeatureItem.getPhotoInfo().getMd5();
            // Both md5 lists are deduplicated. An md5 can land in both if one item with it is
            // selected and another is not; type 1 is written first and type 0 second, so such an
            // md5 ends with 0.
            if (!selected.contains(photoFeatureItem)) {
                if (!ignoreMd5s.contains(md5)) {
                    ignoreMd5s.add(md5);
                }
                continue;
            }
            photoInfos.add(photoFeatureItem.getPhotoInfo());
            if (!acceptMd5s.contains(md5)) {
                acceptMd5s.add(md5);
            }
        }
        if (!CollectionUtils.isEmpty(ignoreMd5s)) {
            updatePublishType(groupId, ignoreMd5s, 1);
        }
        if (!CollectionUtils.isEmpty(acceptMd5s)) {
            updatePublishType(groupId, acceptMd5s, 0);
        }
        postIfViewAlive(() -> dispatchIgnoreSuccess(photoInfos));
    }


    /**
     * Collects into a set the ids of every relation record, for each md5 in the group, so that
     * updatePublishState is called once with no duplicate ids.
     */
    private void updatePublishType(int groupId, List<String> md5s, int publishType) {
        Set<Long> ids = new java.util.HashSet<>();
        for (String md5 : md5s) {
            for (GroupRelationInfo info : photoDao.getByMd5AndGroup(md5, groupId)) {
                ids.add(info.getId());
            }
        }
        photoDao.updatePublishState(ids, publishType);
    }

    /**
     * Any failure of the save is reported to the view, which then finishes without a result.
     */
    private void onSaveError(Exception e) {
        postIfViewAlive(this::dispatchIgnoreError);
    }

    private void dispatchIgnoreSuccess(List<PhotoInfo> photoInfos) {
        if (getView() != null) {
            getView().updateIgnoreSuccess(photoInfos);
        }
    }

    private void dispatchIgnoreError() {
        if (getView() != null) {
            getView().updateIgnoreError();
        }
    }

}
