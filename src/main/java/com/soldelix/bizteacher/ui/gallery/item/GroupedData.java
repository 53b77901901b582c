/*
 * Sorts gallery photos by the groups they relate to and arranges those groups by class for
 * display. loadData or appendData first buckets photos by group id using relationCache, with 0 for
 * none. It then indexes every known group by id and by user id or class id, and keeps groups whose
 * class is linked to the current user. Their photos are merged per key into photosByName,
 * buildClasses makes one GroupSection per class, attachChildGroups fills the sections, and the
 * lists are sorted by pinyin. Photo buckets, group ids, day keys and pinned classes persist across
 * calls and are only added to, while classGroups is rebuilt each time.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import android.text.TextUtils;

import app.util.AppUtils;
import app.resource.StringIds;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

import com.soldelix.bizgroup.model.GroupRelationState;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.winom.olog.Log;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupedData {
    private static final String TAG = "GroupedData";

    /**
     * 按名字汇总的照片，名字是子群的用户id，没有用户id时用班级id。
     */
    public Map<String, List<GroupedGalleryPhotoItem>> photosByName = new HashMap<>();

    /**
     * 为没有现成子群的班级成员新建的子群，以及这些班级的名字。
     */
    public GalleryItems childGroupSet = new GalleryItems();

    /**
     * 按班级组织的子群。
     */
    public List<GroupSection> classGroups = new ArrayList<>();

    /**
     * 不属于任何班级的群组。
     */
    public ItemsHolder unnamedGroups;

    /**
     * 照片所属的日期。
     */
    private final Set<Long> photoKeys = new HashSet<>();

    /**
     * 照片涉及到的群组，按群组id索引。
     */
    private final Map<Integer, PersonItem> groupsById = new HashMap<>();
    /**
     * Child groups from pinned classes, keyed like photosByName by user id or else class id.
     * buildGroups fills it, buildClasses removes keys whose groups are inactive or have no photos,
     * and attachChildGroups hands the remaining lists to class sections.
     */
    private final Map<String, List<PersonItem>> childGroupsByName = new HashMap<>();


    /**
     * 按群组id分组的照片，0 表示未分组。
     */
    public Map<Integer, List<GroupedGalleryPhotoItem>> photosByGroupId = new HashMap<>();

    /**
     * 这一次照片中涉及到的所有群组id。
     */
    private final Set<Integer> groupIds = new HashSet<>();

    /**
     * 照片中涉及到的班级。
     */
    private final Set<String> resolvedClassIds = new HashSet<>();

    /**
     * 老师关注的班级。
     */
    private final Set<String> pinnedClassIds = new HashSet<>();
    /**
     * 照片与群组的关系。
     */
    private final GroupStateCache relationCache = new GroupStateCache();

    /**
     * 未分组照片。
     */
    public EmptyItem ungroupedPhotos;

    /**
     * Orders class sections by the pinyin of their subtitle, the class nickname; an empty subtitle
     * compares as an empty string and so sorts first. Inside each section, child-group lists are
     * ordered by the pinyin of their first item's name, except that a list whose first item has an
     * empty user id is put ahead, and an empty list compares equal to anything.
     */
    private void sortGroups() {
        if (classGroups == null) {
            return;
        }
        if (classGroups.size() > 1) {
            Collections.sort(classGroups, new Comparator<GroupSection>() {
                @Override
                public int compare(GroupSection lhs, GroupSection rhs) {
                    String rhsName = rhs.subtitle;
                    String lhsName = lhs.subtitle;
                    String p1 = TextUtils.isEmpty(lhsName) ? "" : PinyinUtils.toPinyin(lhsName);
                    String p2 = TextUtils.isEmpty(rhsName) ? "" : PinyinUtils.toPinyin(rhsName);
                    return p1.compareTo(p2);
                }
            });
        }

        for (GroupSection classGroup : classGroups) {
            if (classGroup.groups != null && classGroup.groups.size() > 1) {
                Collections.sort(classGroup.groups, new Comparator<List<PersonItem>>() {
                    @Override
                    public int compare(List<PersonItem> lhs, List<PersonItem> rhs) {
                        if (lhs.size() <= 0 || rhs.size() <= 0) {
                            return 0;
                        }
                        String rhsName = rhs.get(0).getUserId();
                        String lhsName = lhs.get(0).getUserId();
                        if (TextUtils.isEmpty(lhsName)) {
                            return -1;
                        }
                        if (TextUtils.isEmpty(rhsName)) {
                            return 1;
                        }
                        String p1 = lhs.get(0).getName();
                        String p2 = rhs.get(0).getName();
                        String m1 = TextUtils.isEmpty(p1) ? "" : PinyinUtils.toPinyin(p1);
                        String m2 = TextUtils.isEmpty(p2) ? "" : PinyinUtils.toPinyin(p2);
                        return m1.compareTo(m2);
                    }
                });
            }
        }

    }

    /**
     * Orders the child groups created by buildClasses by the pinyin of their names, which
     * buildClasses set to the member nickname; an empty name compares as an empty string and so
     * sorts first.
     */
    private void sortChildGroups() {
        if (childGroupSet == null || childGroupSet.items == null) {
            return;
        }
        if (childGroupSet.items.size() > 1) {
            Collections.sort(childGroupSet.items, new Comparator<PersonItem>() {
                @Override
                public int compare(PersonItem lhs, PersonItem rhs) {
                    String rhsName = rhs.getName();
                    String lhsName = lhs.getName();
                    String p1 = TextUtils.isEmpty(lhsName) ? "" : PinyinUtils.toPinyin(lhsName);
                    String p2 = TextUtils.isEmpty(rhsName) ? "" : PinyinUtils.toPinyin(rhsName);
                    return p1.compareTo(p2);
                }
            });
        }
    }

    /**
     * Uses the photo's own PhotoInfo when present; otherwise a fresh PhotoInfo is built with only
     * the path set here.
     */
    public static PhotoFeatureItem toFeatureItem(GalleryPhotoItem photo) {
        PhotoFeatureItem result = new PhotoFeatureItem();
        if (photo.photoInfo != null) {
            result.setPhotoInfo(photo.photoInfo);
        } else {
            PhotoInfo photoInfo = new PhotoInfo();
            photoInfo.setPath(photo.path);
            result.setPhotoInfo(photoInfo);
        }
        return result;
    }

    public static PhotoFeatureItem toFeatureItemOrNull(GroupedGalleryPhotoItem photo) {
        if (photo == null || photo.galleryPhoto == null) {
            return null;
        }
        return toFeatureItem(photo.galleryPhoto);
    }

    /**
     * Photos that are null or lack a gallery photo are dropped, so the result can be shorter than
     * the input; the list capacity is sized to the input.
     */
    public static List<PhotoFeatureItem> toFeatureItems(Collection<GroupedGalleryPhotoItem> photos) {
        List<PhotoFeatureItem> list = new ArrayList<>(photos.size());
        for (GroupedGalleryPhotoItem photo : photos) {
            PhotoFeatureItem item = toFeatureItemOrNull(photo);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Runs after fillPhotoLists, because countPhotos reads photosByName. For each resolved class
     * id it walks the class's related members from the entity store. A member that already has
     * child groups is dropped from childGroupsByName when none is in state 0 or the first has no
     * photos; otherwise every one of its groups is renamed to the member's nickname. A member
     * without child groups gets a new PersonItem in childGroupSet, copied from the first group
     * indexed under its uid, but only if some group there is in state 0.
     */
    private void buildClasses(Map<String, List<GroupMember>> userIdKeyedIndex) {
        EntityDao dao = DataCenter.getAccountStorage().getEntityDao();
        classGroups.clear();
        for (String classUserId : resolvedClassIds) {
            boolean valid = false;
            List<EntityInfo> classNameUsers = dao.findRelatedType3(classUserId);
            for (EntityInfo classMember : classNameUsers) {
                List<PersonItem> personalGroups = childGroupsByName.get(classMember.getUid());
                if (!CollectionUtils.isEmpty(personalGroups)) {
                    // 如果没有有效群组或者群组中没有照片，直接移除
                    if (!hasActiveGroup(personalGroups) || countPhotos(personalGroups.get(0)) <= 0) {
                        childGroupsByName.remove(classMember.getUid());
                        continue;
                    }
                    assignIdToAll(personalGroups, classMember.getNickname());
                    continue;
                }
                // Set before the state check below, so a class is marked valid as soon as any
                // member lacks child groups, whether or not a group is created for that member.
                valid = true;
                List<GroupMember> groupDesc = userIdKeyedIndex.get(classMember.getUid());

                if (!hasActiveItem(groupDesc)) {
                    continue;
                }
                PersonItem group = new PersonItem();
                copyGroupInfo(group, groupDesc.get(0));
                // 使用班级成员的昵称作为名字
                group.setName(classMember.getNickname());
                childGroupSet.items.add(group);
            }

            // A class nickname joins childGroupSet.names only when the class is valid and its
            // entity exists, but a section is built for every resolved class. Its title holds the
            // class id that attachChildGroups matches on, and its key holds the nickname of the
            // first related entity.
            EntityInfo classInfo = dao.findByUid(classUserId);
            EntityInfo achievement = dao.findFirstRelated(classUserId);
            if (valid && classInfo != null) {
                childGroupSet.names.add(classInfo.getNickname());
            }
            GroupSection group = new GroupSection();
            group.title = classUserId;
            if (classInfo != null) {
                group.subtitle = classInfo.getNickname();
            }
            if (achievement != null) {
                achievement.getUid();
                group.key = achievement.getNickname();
            }
            classGroups.add(group);
        }
    }

    /**
     * Turns each group id seen in photos into a PersonItem in groupsById, skipping ids that
     * indexAllGroups did not find. Only groups whose class id is in pinnedClassIds are also
     * indexed as child groups, and their class becomes a resolved class that buildClasses turns
     * into a section, so pinned classes must be loaded before this runs.
     */
    private void buildGroups(Map<Integer, GroupMember> data) {
        for (Integer groupId : groupIds) {
            GroupMember galleryItem = data.get(groupId);
            if (galleryItem == null) {
                Log.warnFormat(TAG, "Weird, can't find group info for %d", groupId);
                continue;
            }
            PersonItem personItem = new PersonItem();
            copyGroupInfo(personItem, galleryItem);
            groupsById.put(groupId, personItem);
            if (!TextUtils.isEmpty(personItem.getClassId())
                    // 仅加载关注的班级内容
                    && pinnedClassIds.contains(personItem.getClassId())) {
                indexChildGroup(childGroupsByName, personItem);
                resolvedClassIds.add(personItem.getClassId());
            }
        }
    }

    /**
     * Copies ten fields from the group record. The name is left for callers to set, and nothing
     * happens if either argument is null.
     */
    private void copyGroupInfo(PersonItem personItem, GroupMember galleryItem) {
        if (personItem != null && galleryItem != null) {
            personItem.setGroupId(galleryItem.getGroupId());
            personItem.setCoverPath(galleryItem.getCoverPath());
            personItem.setPublishTime(galleryItem.getPublishTime());
            personItem.setCoverScore(galleryItem.getCoverScore());
            personItem.setState(galleryItem.getState());
            personItem.setType(galleryItem.getType());
            personItem.setCreateTime(galleryItem.getCreateTime());
            personItem.setUserId(galleryItem.getUserId());
            personItem.setClassId(galleryItem.getClassId());
            personItem.setSchoolId(galleryItem.getSchoolId());
        }
    }

    /**
     * Both overloads use the same key, user id else class id, so the GroupMember index and
     * childGroupsByName line up. For example, a group with an empty user id in class c1 gets key
     * c1.
     */
    private String resolveKey(GroupMember group) {
        if (!TextUtils.isEmpty(group.getUserId())) {
            return group.getUserId();
        }
        return fallbackKey(group);
    }

    private String resolveKey(PersonItem group) {
        if (!TextUtils.isEmpty(group.getUserId())) {
            return group.getUserId();
        }
        return getClassId(group);
    }

    private String fallbackKey(GroupMember group) {
        return group.getClassId();
    }

    /**
     * Adds the uids of entities that findRelatedOfType returns for the current user. It does
     * nothing without a current uid, skips blank uids, and never removes earlier entries.
     */
    private void loadPinnedClassIds() {
        String teacherUid = DataCenter.getInstance().getCurrentUid();
        if (TextUtils.isEmpty(teacherUid)) {
            return;
        }
        List<EntityInfo> pinnedClasses = DataCenter.getAccountStorage().getEntityDao().findRelatedOfType(teacherUid, 4);
        if (CollectionUtils.isEmpty(pinnedClasses)) {
            return;
        }
        for (EntityInfo pinnedClass : pinnedClasses) {
            if (!TextUtils.isEmpty(pinnedClass.getUid())) {
                pinnedClassIds.add(pinnedClass.getUid());
            }
        }
    }

    /**
     * Counts the merged photos under the group's key, not only this group's own photos; the count
     * is 0 when the key has no list.
     */
    private int countPhotos(PersonItem group) {
        List<GroupedGalleryPhotoItem> photos = photosByName.get(resolveKey(group));
        if (CollectionUtils.isEmpty(photos)) {
            return 0;
        }
        return photos.size();
    }

    /**
     * 将各子群的照片按名字写入到 <code>photosByName</code> 中。
     */
    private void fillPhotoLists(boolean hideRetain) {
        // For each state-0 child group with a class id, appends its photos from photosByGroupId to
        // the photosByName list of its key, so several groups sharing one key merge. Each photo's
        // published flag is refreshed from relationCache first, which is why loadData and
        // appendData call this before clearing the cache. contains() uses
        // GroupedGalleryPhotoItem.equals, so an item with the same photo, group and score is added
        // once.
        for (Map.Entry<String, List<PersonItem>> entry : childGroupsByName.entrySet()) {
            List<PersonItem> groupsOfName = entry.getValue();
            if (CollectionUtils.isEmpty(groupsOfName)) {
                continue;
            }
            for (PersonItem group : groupsOfName) {
                if (TextUtils.isEmpty(group.getClassId())) {
                    Log.warn(TAG, "Weird, class id is empty in childGroups");
                    continue;
                }
                if (group.getState() != 0) {
                    continue;
                }
                List<GroupedGalleryPhotoItem> photos = photosByGroupId.get(group.getGroupId());
                if (CollectionUtils.isEmpty(photos)) {
                    Log.warn(TAG, "Weird, can't find photos");
                    continue;
                }

                String personName = group.getUserId();
                if (TextUtils.isEmpty(personName)) {
                    personName = getClassId(group);
                }
                List<GroupedGalleryPhotoItem> photoList = photosByName.get(personName);
                if (photoList == null) {
                    photoList = new ArrayList<>();
                    photosByName.put(personName, photoList);
                }
                for (GroupedGalleryPhotoItem p : photos) {
                    if (p.galleryPhoto.photoInfo != null) {
                        p.published = relationCache
                                .getPublishedState(p.galleryPhoto.photoInfo.getMd5(), p.groupId);
                    }
                    // With hideRetain true, a photo with retain 1 or any nonzero published flag is
                    // left out; for example, retain 0 with published 1 is skipped. loadData passes
                    // false, so it keeps every photo.
                    if (hideRetain && (p.retain == 1 || p.published != 0)) {
                        continue;
                    }
                    if (photoList.contains(p)) {
                        continue;
                    }
                    photoList.add(p);
                }
            }
        }
    }

    /**
     * Shares the group-0 list rather than copying it, so photos added to that bucket later show up
     * here. The list is null when no photo has been filed without a group.
     */
    private EmptyItem buildUngroupedPhotos() {
        EmptyItem group = new EmptyItem();
        List<GroupedGalleryPhotoItem> ungrouped = photosByGroupId.get(0);
        group.photoEntries = ungrouped;
        return group;
    }

    /**
     * Collects cached groups with an id above 2, a state other than 1 and no class id. Only
     * appendData calls this, so unnamedGroups stays null until appendData has run.
     */
    private ItemsHolder buildUnnamedGroups() {
        ItemsHolder unnamedGroups = new ItemsHolder();
        unnamedGroups.items = new ArrayList<>();
        for (Map.Entry<Integer, PersonItem> entry : groupsById.entrySet()) {
            PersonItem unnamedGroup = entry.getValue();
            if (unnamedGroup.getGroupId() > 2
                    && unnamedGroup.getState() != 1
                    && TextUtils.isEmpty(unnamedGroup.getClassId())) {
                unnamedGroups.items.add(unnamedGroup);
            }
        }
        return unnamedGroups;
    }

    /**
     * Returns true as soon as one record is in state 0, and false for null or empty lists.
     * hasActiveGroup applies the same test to PersonItems.
     */
    private boolean hasActiveItem(List<GroupMember> items) {
        if (CollectionUtils.isEmpty(items)) {
            return false;
        }
        for (GroupMember groupMember : items) {
            if (groupMember.getState() == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean hasActiveGroup(List<PersonItem> items) {
        if (CollectionUtils.isEmpty(items)) {
            return false;
        }
        for (PersonItem item : items) {
            if (item.getState() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads every group the feature helper returns, not only those found in photos. dataMap keeps
     * the last record per group id, while the key index keeps all records, in returned order, per
     * user id or class id.
     */
    private void indexAllGroups(Map<Integer, GroupMember> dataMap,
                                Map<String, List<GroupMember>> index) {
        for (GroupMember group : GroupDataManager.getInstance().
                getFeatureHelper().findAll()) {
            dataMap.put(group.getGroupId(), group);

            indexGroupByKey(index, group);
        }
    }

    /**
     * 将照片按群组关系放到对应的分组中，并记录照片所属的日期。
     */
    private void assignPhotosToGroups(Collection<GalleryPhotoItem> photoItems) {
        // Each photo goes to group 0 when it has no md5 or no relation. Own relations count only
        // for group ids above 2, while every group relation counts. For example, own relations
        // with ids 1 and 5 put the photo under 5 alone, and own relations with only id 2 leave it
        // under 0. Each group id used is recorded in groupIds for buildGroups.
        for (GalleryPhotoItem photo : photoItems) {
            // The day is recorded before the md5 check, so photos without a group still count
            // toward getPhotoKeyCount.
            photoKeys.add(DateUtils2.getStartOfDay(photo.timeMillis));

            if (photo.photoInfo == null || TextUtils.isEmpty(photo.photoInfo.getMd5())) {
                Log.debugFormat(TAG, "No md5 for %s.", photo.path == null ? "" : photo.path);
                addPhotoToGroup(photo, null);
                continue;
            }
            Set<GroupRelationState> ownRelations =
                    relationCache.getOwnRelations(photo.photoInfo.getMd5());
            Set<GroupRelationState> groupRelations =
                    relationCache.getGroupRelations(photo.photoInfo.getMd5());
            if (CollectionUtils.isEmpty(ownRelations)
                    && CollectionUtils.isEmpty(groupRelations)) {
                Log.debugFormat(TAG, "No groups for %s.",
                        photo.path == null ? "" : photo.path);
                addPhotoToGroup(photo, null);
                continue;
            }
            boolean hasGroups = false;
            if (!CollectionUtils.isEmpty(ownRelations)) {
                for (GroupRelationState relationState : ownRelations) {
                    // 只取 id 大于 2 的群组
                    if (relationState.groupId > 2) {
                        addPhotoToGroup(photo, relationState);
                        groupIds.add(relationState.groupId);
                        hasGroups = true;
                    }
                }
            }
            if (!CollectionUtils.isEmpty(groupRelations)) {
                for (GroupRelationState relationState : groupRelations) {
                    addPhotoToGroup(photo, relationState);
                    groupIds.add(relationState.groupId);
                    hasGroups = true;
                }
            }
            if (!hasGroups) {
                Log.debugFormat(TAG, "No groups for %s.",
                        photo.path == null ? "" : photo.path);
                addPhotoToGroup(photo, null);
            }
        }
    }

    /**
     * Members whose user id and class id are both empty are not indexed.
     */
    private void indexGroupByKey(Map<String, List<GroupMember>> index, GroupMember member) {
        String userId = resolveKey(member);
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        List<GroupMember> groups = index.get(userId);
        if (groups == null) {
            groups = new ArrayList<>();
            index.put(userId, groups);
        }
        groups.add(member);
    }

    private void indexChildGroup(Map<String, List<PersonItem>> index, PersonItem member) {
        String userId = resolveKey(member);
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        List<PersonItem> groups = index.get(userId);
        if (groups == null) {
            groups = new ArrayList<>();
            index.put(userId, groups);
        }
        groups.add(member);
    }

    /**
     * A null relation files the photo under group 0. The scan compares photo objects by identity,
     * so the same photo object is stored only once per group, with the first relation's scores.
     * This holds whether it is reached through both an own and a group relation or passed again in
     * a later call.
     */
    private void addPhotoToGroup(GalleryPhotoItem photo, GroupRelationState relationState) {
        int groupId = relationState == null ? 0 : relationState.groupId;
        List<GroupedGalleryPhotoItem> group = photosByGroupId.get(groupId);
        if (group == null) {
            group = new ArrayList<>();
            photosByGroupId.put(groupId, group);
        } else {
            for (GroupedGalleryPhotoItem item : group) {
                if (item.galleryPhoto == photo) {
                    return;
                }
            }
        }

        group.add(new GroupedGalleryPhotoItem(photo, relationState));
    }

    /**
     * Must follow buildClasses. Sections are indexed by title, the class id, and each remaining
     * childGroupsByName list is appended to its class's section when its first item has a class id
     * and its key has photos. Lists whose class has no section are logged and skipped.
     */
    private void attachChildGroups() {
        Map<String, GroupSection> indexedClasses = new HashMap<>(classGroups.size());
        for (GroupSection childClass : classGroups) {
            if (childClass.groups == null) {
                childClass.groups = new ArrayList<>();
            }
            indexedClasses.put(childClass.title, childClass);
        }
        for (Map.Entry<String, List<PersonItem>> entry : childGroupsByName.entrySet()) {
            List<PersonItem> items = entry.getValue();
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            PersonItem personItem = items.get(0);
            if (TextUtils.isEmpty(personItem.getClassId())) {
                continue;
            }
            if (countPhotos(personItem) <= 0) {
                continue;
            }
            // Only the list's first item is renamed, replacing any nickname buildClasses set.
            if (TextUtils.isEmpty(personItem.getUserId())) {
                // 改掉名字
                personItem.setName(AppUtils.getString2(StringIds.unbound_child_name));
            }
            GroupSection classGroup = indexedClasses.get(personItem.getClassId());
            if (classGroup == null) {
                Log.warn(TAG, "Weird, can't find class.");
                continue;
            }
            classGroup.groups.add(items);
        }
    }

    private void assignIdToAll(List<PersonItem> personalGroups, String newName) {
        for (PersonItem personItem : personalGroups) {
            personItem.setName(newName);
        }
    }

    /**
     * Returns the cached group's class id, or an empty string for an id no load has cached.
     */
    public String getGroupName(int groupId) {
        PersonItem cached = groupsById.get(groupId);
        return cached == null ? "" : cached.getClassId();
    }

    public String getClassId(PersonItem cached) {
        return cached.getClassId();
    }

    /**
     * Counts distinct photo days across every load since the object was created.
     */
    public int getPhotoKeyCount() {
        return photoKeys.size();
    }

    /**
     * Returns the group id of the first child group under the key, or -1 when the key has none,
     * including keys that buildClasses removed.
     */
    public int getCountByName(String name) {
        List<PersonItem> groups = childGroupsByName.get(name);
        if (CollectionUtils.isEmpty(groups)) {
            return -1;
        }
        return groups.get(0).getGroupId();
    }

    /**
     * 加载照片，并按群组和班级整理。两个集合都为空时直接返回。
     * <p> 整理时汇总照片与群组的关系、群组信息和关注班级的信息，通过
     * <code>groupId</code> 将它们整合起来。
     */
    public void loadData(Collection<GalleryPhotoItem> albums,
                         Collection<GalleryPhotoItem> groupedPhotos) {
        // When both collections are empty, the method returns before touching relationCache,
        // leaving all earlier results in place.
        if (CollectionUtils.isEmpty(albums) && CollectionUtils.isEmpty(groupedPhotos)) {
            return;
        }
        Log.info(TAG, "Begin loadData: " + MemoryUtils.getMemoryInfo());
        // Relations must be loaded before photos are bucketed, since assignPhotosToGroups reads
        // them.
        relationCache.load(false);
        if (!CollectionUtils.isEmpty(albums)) {
            assignPhotosToGroups(albums);
        }
        if (!CollectionUtils.isEmpty(groupedPhotos)) {
            assignPhotosToGroups(groupedPhotos);
        }
        Map<Integer, GroupMember> groupData = new HashMap<>();
        Map<String, List<GroupMember>> classData = new HashMap<>();
        indexAllGroups(groupData, classData);
        loadPinnedClassIds();
        buildGroups(groupData);
        // Order matters here. Published flags are read from relationCache before it is cleared,
        // buildClasses counts the photos this step fills, attachChildGroups needs the sections
        // buildClasses rebuilds, and sorting comes last.
        fillPhotoLists(false);
        relationCache.clear();
        buildClasses(classData);
        attachChildGroups();
        sortChildGroups();
        sortGroups();
        ungroupedPhotos = buildUngroupedPhotos();
        Log.info(TAG, "End loadData: " + MemoryUtils.getMemoryInfo());
    }

    /**
     * Processes one page like loadData, but lets the caller force the relation cache to reload,
     * hides retained or published photos when filling per-key lists, and also rebuilds
     * unnamedGroups. Results from earlier pages stay in the shared maps.
     */
    public void appendData(List<GalleryPhotoItem> currentPage, boolean forceReload) {
        if (CollectionUtils.isEmpty(currentPage)) {
            return;
        }
        Log.info(TAG, "Begin loadData: " + MemoryUtils.getMemoryInfo());
        relationCache.load(forceReload);
        assignPhotosToGroups(currentPage);
        Map<Integer, GroupMember> groupData = new HashMap<>();
        Map<String, List<GroupMember>> classData = new HashMap<>();
        indexAllGroups(groupData, classData);
        loadPinnedClassIds();
        buildGroups(groupData);
        fillPhotoLists(true);
        relationCache.clear();
        buildClasses(classData);
        attachChildGroups();
        sortChildGroups();
        sortGroups();
        unnamedGroups = buildUnnamedGroups();
        ungroupedPhotos = buildUngroupedPhotos();
        Log.info(TAG, "End loadData: " + MemoryUtils.getMemoryInfo());
    }
}
