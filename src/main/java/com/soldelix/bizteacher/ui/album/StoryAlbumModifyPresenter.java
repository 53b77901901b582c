/*
 * Builds the grouped photo list for the story-album edit screen on an io thread and delivers it to
 * the view on the main thread. loadPathData resolves each selected path to a stored photo and
 * looks up its face-group relations by MD5. It files the photo in photoFeatureMap under a class
 * group id, a person group id, 0 (a face whose group has no user) or -1 (no usable relation),
 * skipping repeated MD5s within a group. The map's descending key order then shapes the output:
 * each shown positive group gets a header and photos sorted by face area, followed by the 0 and -1
 * sections. The first photo of each shown positive group is preselected and pushed into
 * featureLiveData, which holds the chosen features.
 */
package com.soldelix.bizteacher.ui.album;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;

import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.bizteacher.model.StoryAlbumModifyItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Log;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StoryAlbumModifyPresenter extends BasePresenter<StoryAlbumModifyView> {

    /**
     * The reversed comparator makes iteration run from the highest group id down, so positive
     * groups come first and 0 and -1 come last.
     */
    private Map<Integer, List<PhotoFeatureItem>> photoFeatureMap = new TreeMap<>(new ReverseIntComparator());
    /**
     * Collects ids of users, classes and schools whose display names were not found in local
     * storage.
     */
    private Set<String> userIds = new HashSet<>();
    /**
     * Chosen features; addFeature inserts new entries at index 0, so the newest is first.
     */
    private MutableLiveData<List<PhotoFeatureItem>> featureLiveData = new MutableLiveData<>();
    private PhotoDao photoStorage;
    private GroupDao groupRepository;
    private GroupRelationDao relationRepository;
    private EntityDao userInfoStore;
    /**
     * Starts as every user group, keyed by group id; addPhotoToGroup removes a group once any
     * photo is filed into it.
     */
    private HashMap<Integer, FaceRelationItem> faceRelations;
    /**
     * Group id to photo count for each non-empty group, including 0 and -1; it is passed to the
     * view by reference.
     */
    private HashMap<Integer, Integer> classCounts;
    /**
     * Per-group set of photo MD5s, so the same picture is filed at most once in each group.
     */
    private HashMap<Integer, Set<String>> md5Groups;

    public StoryAlbumModifyPresenter(StoryAlbumModifyView view) {
        super(view);
        groupRepository = GroupDataManager.getInstance().getFeatureHelper();
        relationRepository = GroupDataManager.getInstance().getTaskHelper();
        photoStorage = StorageManager.getInstance().getPhotoDao();
        userInfoStore = DataCenter.getAccountStorage().getEntityDao();
        // postValue applies the empty list later on the main thread; until then getValue is null,
        // and addFeature does nothing.
        featureLiveData.postValue(new ArrayList<>());
        classCounts = new HashMap<>();
        md5Groups = new HashMap<>();
        faceRelations = new HashMap<>();
    }

    public HashMap<Integer, FaceRelationItem> getFaceRelations() {
        return faceRelations;
    }

    /**
     * Runs on the io thread. The maps persist across calls, so with isFirst true no paths are
     * read, and rows come only from what earlier calls already collected.
     */
    private List loadPathData(boolean isFirst, ArrayList<String> selectList, AtomicInteger counterTotalSize) throws Exception {
        Log.error("StoryAlbumModifyPresenter", "loadPathData start: ");
        List<StoryAlbumModifyItem> items = new ArrayList<>();

        if (!isFirst) {
            // Seeds faceRelations with every user group, using each group's cover path and the
            // user's nickname when a record exists.
            List<GroupMember> groupMembers = groupRepository.findUserGroups();
            for (GroupMember member : groupMembers) {
                FaceRelationItem relationItem = new FaceRelationItem();
                relationItem.setPath(member.getCoverPath());
                if (!TextUtils.isEmpty(member.getUserId())) {
                    EntityInfo userInfo = userInfoStore.findByUid(member.getUserId());
                    if (userInfo != null) {
                        relationItem.setName(userInfo.getNickname());
                    }
                }
                faceRelations.put(member.getGroupId(), relationItem);
            }
            // Caches group lookups for this call, so a group shared by many photos is read from
            // storage once.
            Map<Integer, GroupMember> groupMembersMap = new HashMap<>();
            int groupId;
            for (String filePath : selectList) {
                PhotoInfo photoInfo = photoStorage.findByPath(filePath);
                if (photoInfo != null) {
                    String md5 = photoInfo.getMd5();
                    List<GroupRelationInfo> relationInfoList = relationRepository.listByMd5(md5);
                    // A stored photo with no relation rows goes straight to group -1.
                    if (CollectionUtils.isEmpty(relationInfoList)) {
                        PhotoFeatureItem photoFeatureItem = new PhotoFeatureItem();
                        photoFeatureItem.setPhotoInfo(photoInfo);
                        addPhotoToGroup(-1, md5, photoFeatureItem);
                        continue;
                    }
                    // If any relation of this photo has a class group, the photo is filed only
                    // under class groups, and person groups are skipped for all of its relations.
                    boolean hasClassGroupId = false;
                    for (GroupRelationInfo info : relationInfoList) {
                        if (info != null && info.getClassGroupId() > 0) {
                            hasClassGroupId = true;
                            break;
                        }
                    }
                    for (GroupRelationInfo relationInfo : relationInfoList) {
                        PhotoFeatureItem photoFeatureItem = new PhotoFeatureItem();
                        if (relationInfo != null) {
                            if (relationInfo.getFaceInfo() != null) {
                                // Example: relations (group 5, class 0) and (group 7, class 12)
                                // give hasClassGroupId true, so the photo lands only in 12. With
                                // no class group it lands in 5, or in 0 if group 5 has no user id.
                                groupId = relationInfo.getGroupId();
                                GroupMember groupMembers1 = groupMembersMap.get(groupId);
                                if (groupMembers1 == null) {
                                    groupMembers1 = groupRepository.getByGroupId(groupId);
                                    groupMembersMap.put(groupId, groupMembers1);
                                }
                                photoFeatureItem.setPhotoInfo(photoInfo);
                                photoFeatureItem.copyFromGroupRelationInfo(relationInfo);
                                if (relationInfo.getClassGroupId() > 0) {
                                    addPhotoToGroup(relationInfo.getClassGroupId(), md5, photoFeatureItem);
                                }
                                if (!hasClassGroupId) {
                                    if (TextUtils.isEmpty(groupMembers1.getUserId())) {
                                        addPhotoToGroup(0, md5, photoFeatureItem);
                                    } else {
                                        addPhotoToGroup(groupId, md5, photoFeatureItem);
                                    }
                                }
                            } else {
                                photoFeatureItem.setPhotoInfo(photoInfo);
                                addPhotoToGroup(-1, md5, photoFeatureItem);
                            }
                        } else {
                            photoFeatureItem.setPhotoInfo(photoInfo);
                            addPhotoToGroup(-1, md5, photoFeatureItem);
                        }
                    }
                } else {
                    // A path missing from storage is hashed and saved as a new record in state 0.
                    // It then goes to -1 through addToGroupMap, which skips the MD5 check and
                    // leaves faceRelations unchanged.
                    PhotoFeatureItem photoF = new PhotoFeatureItem();
                    File file = new File(filePath);
                    String md5 = FileUtils.getFileMd5(file);
                    PhotoInfo photo = new PhotoInfo();
                    photo.setPath(filePath);
                    photo.setMd5(md5);
                    photo.setTime(FileUtils.getMediaFileDate(file));
                    photo.setSize(file.length());
                    photo.setState(0);
                    photoStorage.saveEntity(photo);

                    photoF.setPhotoInfo(photo);
                    addToGroupMap(-1, photoF);
                }
            }
        }

        // Walks the groups from the highest id down; positive groups emit rows here, while 0 and
        // -1 are only counted and get their rows after the loop.
        for (Integer groupId : photoFeatureMap.keySet()) {
            List<PhotoFeatureItem> photoFeatureItems = new ArrayList<>(photoFeatureMap.get(groupId));
            if (groupId > 0) {
                if (!CollectionUtils.isEmpty(photoFeatureItems)) {
                    classCounts.put(groupId, photoFeatureItems.size());
                    // The total counts entries per group, so a photo filed under two groups adds
                    // 2.
                    counterTotalSize.addAndGet(photoFeatureItems.size());
                    GroupMember member = groupRepository.getByGroupId(groupId);
                    // A group whose type is 0 and whose user id is null is counted but gets no
                    // header or photo rows.
                    if (member.getType() != 0 || member.getUserId() != null) {
                        GroupItem groupItem = new GroupItem();
                        fillGroupInfo(groupItem, member);
                        if (member.getType() == 0) {
                            if (TextUtils.isEmpty(groupItem.getNickName())) {
                                userIds.add(groupItem.getUserId());
                            }
                        }
                        if (TextUtils.isEmpty(groupItem.getClassName())) {
                            userIds.add(member.getClassId());
                        }
                        if (TextUtils.isEmpty(groupItem.getSchoolName())) {
                            userIds.add(member.getSchoolId());
                        }

                        // Largest face area first, so the photo addPhotoItems preselects is the
                        // one with the biggest face.
                        Collections.sort(photoFeatureItems, (p1, p2) -> Double.compare(p2.getFaceArea(), p1.getFaceArea()));
                        // The description is "school · class", or just the class name; a school
                        // with no class leaves a trailing " · ".
                        StringBuilder stringBuilder = new StringBuilder();
                        if (!TextUtils.isEmpty(groupItem.getSchoolName())) {
                            stringBuilder.append(groupItem.getSchoolName()).append(" · ");
                        }
                        if (!TextUtils.isEmpty(groupItem.getClassName())) {
                            stringBuilder.append(groupItem.getClassName());
                        }
                        // For type 1 groups the header title is the class name, or empty if none
                        // was found.
                        if (member.getType() == 1) {
                            if (!TextUtils.isEmpty(groupItem.getClassName())) {
                                groupItem.setNickName(groupItem.getClassName());
                            } else {
                                groupItem.setNickName("");
                            }
                        }

                        addGroupHeader(groupId, groupItem.getNickName(), stringBuilder.toString(), items);
                        addPhotoItems(groupId, items, photoFeatureItems);
                    }
                }
            } else {
                if (!CollectionUtils.isEmpty(photoFeatureItems)) {
                    counterTotalSize.addAndGet(photoFeatureItems.size());
                    classCounts.put(groupId, photoFeatureItems.size());
                }
            }
        }

        // Groups 0 and -1 are appended last, in insertion order, because only positive groups are
        // sorted by face area.
        if (!CollectionUtils.isEmpty(photoFeatureMap.get(0))) {
            addGroupHeader(0, "", "", items);
            addPhotoItems(0, items, photoFeatureMap.get(0));
        }
        if (!CollectionUtils.isEmpty(photoFeatureMap.get(-1))) {
            addGroupHeader(-1, "", "", items);
            addPhotoItems(-1, items, photoFeatureMap.get(-1));
        }
        return items;
    }

    /**
     * Only positive groups get a count of 1, a title and a description; the 0 and -1 headers carry
     * just their id and type.
     */
    private void addGroupHeader(int groupId, String groupName, String desc, List<StoryAlbumModifyItem> items) {
        StoryAlbumModifyItem albumItem = new StoryAlbumModifyItem();
        albumItem.setGroupId(groupId);
        albumItem.setType(StoryAlbumModifyItem.HEAD);
        if (groupId > 0) {
            albumItem.setCount(1);
            albumItem.setTitle(groupName);
            albumItem.setDesc(desc);
        }
        items.add(albumItem);
    }

    private void addPhotoItems(int groupId, List<StoryAlbumModifyItem> items, List<PhotoFeatureItem> elements) {
        for (int i = 0; i < elements.size(); i++) {
            PhotoFeatureItem feature = elements.get(i);
            StoryAlbumModifyItem item = new StoryAlbumModifyItem();
            item.setPhotoFeatureItem(feature);
            item.setGroupId(groupId);
            // The first photo of each positive group starts selected, and its feature is added to
            // the chosen list; addFeature reposts itself to the main thread when called from io.
            if (groupId > 0 && i == 0) {
                addFeature(feature);
                item.setSelect(true);
            }
            item.setType(StoryAlbumModifyItem.PHOTO);
            items.add(item);
        }
    }

    private void fillGroupInfo(GroupItem groupItem, GroupMember group) {
        // Ids of 2 or below leave groupItem empty, so its names stay unset and the caller adds the
        // missing ids to userIds.
        if (group != null && group.getGroupId() > 2) {
            groupItem.setGroupId(group.getGroupId());
            groupItem.setCoverPath(group.getCoverPath());
            groupItem.setUserId(group.getUserId());
            EntityInfo entity = userInfoStore.findByUid(group.getUserId());
            if (entity != null) {
                groupItem.setNickName(entity.getNickname());
            }
            entity = userInfoStore.findByUid(group.getClassId());
            if (entity != null) {
                groupItem.setClassName(entity.getNickname());
            }
            // The school name comes from the first entity related to the class id, not from the
            // group itself.
            entity = userInfoStore.findFirstRelated(group.getClassId());
            if (entity != null) {
                groupItem.setSchoolName(entity.getNickname());
            }
        }
    }

    private void notifyPathSuccess(AtomicInteger counterTotalSize, boolean isFirst, List items) throws Exception {
        Log.error("StoryAlbumModifyPresenter", "loadPathData End: ");
        // Hands over the shared classCounts map itself, not a copy.
        getView().onPathSuccess(items, counterTotalSize.get(), classCounts, isFirst);
    }

    /**
     * 加载图片数据，按分组排序（分组内按facearea排序）
     */
   @SuppressLint({"CheckResult", "UseSparseArrays"})
    public void loadPaths(ArrayList<String> selectList, boolean isFirst) {
        // The counter is filled on the io thread and read in the main-thread callback; the Rx
        // thread hop orders these accesses.
        AtomicInteger counterTotalSize = new AtomicInteger();
        // The list is built off the main thread and delivered on it, with no error consumer passed
        // to subscribe.
        Observable.fromCallable(() -> loadPathData(isFirst, selectList, counterTotalSize))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> notifyPathSuccess(counterTotalSize, isFirst, items));
    }

    /**
     * Example: the same MD5 filed twice into group 5 returns early the second time, but the same
     * MD5 can still go into groups 5 and 12.
     */
    private void addPhotoToGroup(int groupId, String md5, PhotoFeatureItem photoInfo) {
        if (md5Groups.containsKey(groupId)) {
            Set<String> fileMD5s = md5Groups.get(groupId);
            if (!CollectionUtils.isEmpty(fileMD5s)) {
                if (fileMD5s.contains(md5)) {
                    return;
                } else {
                    fileMD5s.add(md5);
                }
            }
        } else {
            Set<String> fileMD5s = new HashSet<>();
            fileMD5s.add(md5);
            md5Groups.put(groupId, fileMD5s);
        }
        addToGroupMap(groupId, photoInfo);

        // Once a group has a photo, it is dropped from faceRelations, so only user groups with no
        // filed photo remain.
        faceRelations.remove(groupId);
    }

    private void addToGroupMap(int groupId, PhotoFeatureItem photoInfo) {
        if (photoFeatureMap.containsKey(groupId)) {
            List<PhotoFeatureItem> photoFeatureItems = photoFeatureMap.get(groupId);
            photoFeatureItems.add(photoInfo);
        } else {
            List<PhotoFeatureItem> photoFeatureItems = new ArrayList<>();
            photoFeatureItems.add(photoInfo);
            photoFeatureMap.put(groupId, photoFeatureItems);
        }
    }

    public LiveData<List<PhotoFeatureItem>> getFeatureLiveData() {
        return featureLiveData;
    }

    public void addFeature(PhotoFeatureItem featureItem) {
        // LiveData.setValue must run on the main thread, so calls from other threads are reposted
        // there and return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AndroidSchedulers.mainThread().scheduleDirect(() -> addFeature(featureItem));
            return;
        }
        if (featureItem != null && featureLiveData.getValue() != null) {
            List<PhotoFeatureItem> list = featureLiveData.getValue();
            // Duplicates are detected with equals, and an existing entry keeps its position.
            if (!list.contains(featureItem)) {
                list.add(0, featureItem);
                // The same list instance is set again, which still notifies observers.
                featureLiveData.setValue(list);
                getView().onAdd();
            }
        }
    }

    public void removeFeature(PhotoFeatureItem featureItem) {
        List<PhotoFeatureItem> list = featureLiveData.getValue();
        list.remove(featureItem);
        featureLiveData.setValue(list);
    }

    public List<PhotoFeatureItem> getFeatureList() {
        return featureLiveData.getValue();
    }

    /**
     * A null list is ignored, so the current selection stays as it is.
     */
    public void setFeatureList(List<PhotoFeatureItem> featureList) {
        if (featureList != null) {
            featureLiveData.setValue(featureList);
        }
    }

    class ReverseIntComparator implements Comparator<Integer> {

        @Override
        public int compare(Integer o1, Integer o2) {
            // Subtracting gives descending order: compare(3, 5) returns 2, so 5 sorts before 3.
            return o2 - o1;
        }
    }
}
