/*
 * Holds the data side of the photo editing screen: it loads photos from storage, tracks which md5s
 * belong to the group, and writes group relations when a photo is added or removed. Every storage
 * call runs off the main thread, through RxJava's io scheduler for photo loads or ThreadManager
 * for edits and face lookups. Results go back to the PhotoFeatureCallback view through
 * postIfViewAlive or observeOn(mainThread). groupMd5s and changedMd5s are shared between worker
 * threads and the view, which is why both are backed by ConcurrentHashMap.
 */
package com.soldelix.bizteacher.ui.editlist;

import android.annotation.SuppressLint;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class EditListAddPresenter extends BasePresenter<PhotoFeatureCallback> {

    /**
     * md5s of photos already in the group within the loaded range; rebuilt by each loadPhotos and
     * updated by each add or remove.
     */
    private Set<String> groupMd5s;
    /**
     * md5s added to the group during this screen; a removal takes an md5 out again, so only net
     * additions remain.
     */
    private Set<String> changedMd5s;
    public List<Long> selectedDates;
    /**
     * Group-only mode flag; read on the io thread in loadPhotos and flipped on the main thread by
     * toggleGroupOnly.
     */
    private AtomicBoolean groupOnly;

    /**
     * -1 means no group; the activity sets it from the intent before the first reload.
     */
    public int groupId;

    private GroupRelationDao photoRelationStore = GroupDataManager.getInstance().getTaskHelper();
    private GroupDao groupStore = GroupDataManager.getInstance().getFeatureHelper();
    private PhotoDao photoInfoStore = GroupDataManager.getInstance().getGroupDao();

    public EditListAddPresenter(PhotoFeatureCallback view) {
        super(view);
        groupMd5s = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        changedMd5s = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        selectedDates = new ArrayList<>();
        groupOnly = new AtomicBoolean(false);
        groupId = -1;
    }

    private void addPhotoToGroup(String md5, int dstGroupId) {
        GroupRelationInfo relationInfo = new GroupRelationInfo();
        relationInfo.setMd5(md5);
        relationInfo.setRetain(0);
        relationInfo.setFaceIndex(0);
        GroupInfo groupInfo = groupStore.getByGroupId(dstGroupId);
        // A missing group or one of type 0 gets the group and st-group ids set with class group id
        // 0; any other type gets only the class group id set.
        if (groupInfo == null || groupInfo.getType() == 0) {
            relationInfo.setGroupId(dstGroupId);
            relationInfo.setStGroupId(dstGroupId);
            relationInfo.setClassGroupId(0);
        } else {
            relationInfo.setClassGroupId(dstGroupId);
        }
        // Replace semantics means saving the same md5 and group again overwrites rather than
        // duplicates.
        photoRelationStore.saveEntityReplace(relationInfo);

        // The in-memory sets are updated only after the save, so the view's group check matches
        // storage.
        groupMd5s.add(md5);
        changedMd5s.add(md5);
        postIfViewAlive(()-> {
            notifyAddSuccess();
        });
    }

    private void removePhotoFromGroup(String md5, int dstGroupId) {
        final Set<String> md5s = new HashSet<>();
        md5s.add(md5);
        GroupInfo groupInfo = groupStore.getByGroupId(dstGroupId);

        // Type 1 groups lose the md5 through removeMd5FromGroup, while every other type, or a
        // missing group, has the relation deleted.
        boolean isClassGroup = (groupInfo != null) && (groupInfo.getType() == 1);
        for (String str : md5s) {
            if (isClassGroup) {
                photoRelationStore.removeMd5FromGroup(dstGroupId, str);
            } else {
                photoRelationStore.deleteMd5InGroup(dstGroupId, str);
            }
        }

        groupMd5s.remove(md5);
        changedMd5s.remove(md5);

        postIfViewAlive(()-> {
            notifyRemoveSuccess();
        });
    }

    private void loadFaceInfo(PhotoFeatureItem item) {
        String md5 = item.getPhotoInfo().getMd5();
        GroupRelationInfo relation;
        // With no group, any relation for the md5 is used. Where no relation exists, a
        // fresh GroupRelationInfo supplies default values.
        if (groupId == -1) {
            relation = photoRelationStore.getOneByMd5(md5);
            if (relation == null) {
                relation = new GroupRelationInfo();
            }
        } else {
            List<GroupRelationInfo> relations = photoRelationStore.getByMd5AndGroup(md5, groupId);
            relation = relations.isEmpty() ? new GroupRelationInfo() : relations.get(0);
        }
        // The item itself is filled in on the worker thread and then handed to the view on the
        // main thread.
        item.setFaceInfo(relation.getFaceInfo());
        item.setFaceIndex(relation.getFaceIndex());
        item.setRelationId(relation.getId());
        item.setPublishType(relation.getPublishType());
        postIfViewAlive(()-> {
            deliverFeatureItem(item);
        });
    }

    private List loadPhotos() throws Exception {
        // Cleared first so a reload after toggling never keeps md5s from the previous range.
        groupMd5s.clear();
        List items = new ArrayList();

        // In group-only mode just the photos already in the group are listed.
        boolean isGroupOnly = groupOnly.get();
        if (CollectionUtils.isEmpty(selectedDates)) {
            // With no selected days the whole group's md5s are loaded and every photo from stamp 0
            // to now is listed.
            groupMd5s.addAll(photoRelationStore.getMd5sByGroup(groupId));
            List<PhotoInfo> photos = photoInfoStore.getPhotosInTimeRange(0L, System.currentTimeMillis());
            for (PhotoInfo photoInfo : photos) {
                // The group-only filter only applies with a real group; with groupId -1 every
                // photo is listed even in group-only mode.
                if (isGroupOnly && groupId != -1) {
                    if (groupMd5s.contains(photoInfo.getMd5())) {
                        PhotoFeatureItem item = new PhotoFeatureItem();
                        item.setPhotoInfo(photoInfo);
                        items.add(item);
                    }
                } else {
                    PhotoFeatureItem item = new PhotoFeatureItem();
                    item.setPhotoInfo(photoInfo);
                    items.add(item);
                }
            }
        } else {
            // Each selected day is queried from its start to its end of day, and the group md5s of
            // that day are added; the same day listed twice lists its photos twice.
            for (Long time : selectedDates) {
                long start = DateUtils2.getStartOfDay(time);
                long end = DateUtils2.getEndOfDay(time);
                List<PhotoInfo> photosInTimeRange = photoInfoStore.getPhotosInTimeRange(start, end);

                groupMd5s.addAll(photoRelationStore.getMd5sByGroupAndTime(groupId, start, end));
                for (PhotoInfo photoInfo : photosInTimeRange) {
                    if (isGroupOnly && groupId != -1) {
                        if (groupMd5s.contains(photoInfo.getMd5())) {
                            PhotoFeatureItem item1 = new PhotoFeatureItem();
                            item1.setPhotoInfo(photoInfo);
                            items.add(item1);
                        }
                    } else {
                        PhotoFeatureItem item1 = new PhotoFeatureItem();
                        item1.setPhotoInfo(photoInfo);
                        items.add(item1);
                    }
                }
            }
        }
        return items;
    }

    private void deliverPhotos(List photos) throws Exception {
        if (getView() != null) {
            getView().onAllPhotoReturn(photos);
        }
    }

    private void deliverFeatureItem(PhotoFeatureItem item) {
        // groupId is passed in the personId slot, which onFeatureItemReturn reads as -1 for no
        // group.
        getView().onFeatureItemReturn(item, groupId);
    }

    private void notifyRemoveSuccess() {
        if (getView() != null) {
            getView().onAddOrRemoveSuccess();
        }
    }

    private void notifyAddSuccess() {
        if (getView() != null) {
            getView().onAddOrRemoveSuccess();
        }
    }

    public void addPhoto(int groupId, String md5) {
        ThreadManager.getInstance().execute(() -> {
            addPhotoToGroup(md5, groupId);
        });
    }

    public void removePhoto(int groupId, String md5) {
        ThreadManager.getInstance().execute(() -> {
            removePhotoFromGroup(md5, groupId);
        });
    }

    public void requestFaceInfo(PhotoFeatureItem item) {
        ThreadManager.getInstance().execute(() -> {
            loadFaceInfo(item);
        });
    }

    public Set<String> getChangedMd5s() {
        return changedMd5s;
    }

    public boolean isShowingGroupOnly() {
        return groupOnly.get();
    }

    public Set<String> getGroupMd5s() {
        return groupMd5s;
    }

    @SuppressLint("CheckResult")
    public void reloadPhotos() {
        // loadPhotos runs on the io scheduler and the result is delivered on the main thread,
        // where the view rebuilds its list.
        io.reactivex.Observable.fromCallable(() -> {
            return loadPhotos();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            deliverPhotos(result);
        });
    }

    public void toggleGroupOnly() {
        // The flip is followed by a full reload, since group-only filtering happens inside
        // loadPhotos.
        groupOnly.set(!groupOnly.get());
        reloadPhotos();
    }
}
