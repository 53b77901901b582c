/*
 * Backs a screen that adds photos to one target group (groupId), drawing them either from an "all
 * photos" bucket under key -1 or from another group selected as the source (selectedGroupId).
 * loadData and loadCameraData each rebuild the groupPhotos map and a list of avatar items. In that
 * list the all-photos entry sits at index 0, and the result goes to the view through
 * loadAvatarSuccess. loadCurrentGroupPhotos turns the bucket of the selected id into a day-headed
 * list. addPhotos either links the selected photos to the target group or moves relations from the
 * source group, possibly merging it away. setGroupId must be called before any load, and callers
 * fill getSelectedPhotos and set progress before addPhotos.
 */
package com.soldelix.bizteacher.ui.editlist.add;

import android.graphics.BitmapFactory;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;

import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.AddPhotoAvatarItem;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.bizteacher.model.GroupResultDateItem;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class AddPhotoPresenter extends BasePresenter<AddPhotoView> {
    /**
     * Group lookup and deletion store, taken from GroupDataManager's getFeatureHelper in the
     * constructor.
     */
    private GroupDao groupDao;
    private PhotoDao photoDao;
    /**
     * Set by each successful load to the class name for type-1 groups or the member nickname
     * otherwise; stays empty when that name is null.
     */
    private String displayName;

    /**
     * Final, and handed out as the live list by getSelectedPhotos; callers fill it, and addPhotos
     * reads it on the worker, comparing its size with the size argument.
     */
    private final ArrayList<PhotoInfo> selectedPhotos;
    /**
     * Only stored and returned here; nothing in this class branches on it.
     */
    private boolean selectAll;
    /**
     * Source bucket id, where -1 means the all-photos bucket; the loads pick a default only while
     * it is still -1.
     */
    private int selectedGroupId;
    /**
     * Starts at -1; addPhotos treats exactly 100 as the case where the source group must be
     * checked for photos left behind.
     */
    private int progress;
    /**
     * Target group; -1 until setGroupId is called, and every load looks this id up and stops early
     * when no group matches.
     */
    private int groupId;
    private GroupRelationDao groupRelationDao;

    /**
     * Group id to the photos shown for it, with -1 holding the all-photos list; each load clears
     * it on the calling thread and refills it on the worker.
     */
    private HashMap<Integer, ArrayList<PhotoInfo>> groupPhotos;

    public AddPhotoPresenter(AddPhotoView addPhotoView) {
        super(addPhotoView);
        // The local names do not match what is stored; the field types decide the role of each:
        // relation store, group store and photo store.
        GroupRelationDao taskHelper = GroupDataManager.getInstance().getTaskHelper();
        this.groupRelationDao = taskHelper;
        GroupDao featureHelper = GroupDataManager.getInstance().getFeatureHelper();
        this.groupDao = featureHelper;
        PhotoDao groupDao = GroupDataManager.getInstance().getGroupDao();
        this.photoDao = groupDao;
        this.groupPhotos = new HashMap<>();
        // -1 for both ids marks "nothing chosen yet"; progress -1 keeps the progress == 100 branch
        // of addPhotos off until set.
        this.selectedGroupId = -1;
        this.groupId = -1;
        this.progress = -1;
        this.displayName = "";
        this.selectedPhotos = new ArrayList<>();
    }

    /**
     * Copies the member's ids, cover and type into the item, then resolves three names through the
     * account entity store; a null member leaves the item untouched, and each name is left unset
     * when its lookup finds nothing.
     */
    private final void fillGroupItem(GroupItem groupItem, GroupMember groupMember) {
        if (groupMember == null) {
            return;
        }
        groupItem.setGroupId(groupMember.getGroupId());
        String coverPath = groupMember.getCoverPath();
        if (coverPath == null) {
            // A null cover becomes "" so the item never holds a null path.
            coverPath = "";
        }
        groupItem.setCoverPath(coverPath);
        groupItem.setUserId(groupMember.getUserId());
        groupItem.setClassId(groupMember.getClassId());
        groupItem.setType(groupMember.getType());
        AccountStorage accStg = DataCenter.getAccountStorage();
        EntityInfo userInfo = accStg.getEntityDao().findByUid(groupMember.getUserId());
        if (userInfo != null) {
            groupItem.setNickName(userInfo.getNickname());
        }
        AccountStorage accStg2 = DataCenter.getAccountStorage();
        EntityInfo classInfo = accStg2.getEntityDao().findByUid(groupMember.getClassId());
        if (classInfo != null) {
            groupItem.setClassName(classInfo.getNickname());
        }
        AccountStorage accStg3 = DataCenter.getAccountStorage();
        // The school is found as the first entity related to the class id, not by a stored school
        // id.
        EntityInfo schoolInfo = accStg3.getEntityDao().findFirstRelated(groupMember.getClassId());
        if (schoolInfo != null) {
            groupItem.setSchoolName(schoolInfo.getNickname());
        }
    }

    /**
     * Folds every relation of the selected group into the target group, then deletes the now-empty
     * group row; combining first matters, since deleting first would leave the moved relations
     * pointing at a removed group.
     */
    private final void deleteSelectedGroup() {
        HashSet hashSet = new HashSet();
        hashSet.add(Integer.valueOf(this.selectedGroupId));
        this.groupRelationDao.combineGroups(hashSet, this.groupId);
        this.groupDao.deleteByGroupId(this.selectedGroupId);
    }

    /**
     * Moves only the selected photos: each relation row found for a photo's md5 in the source
     * group is saved again with source id, target id and false, keeping its face index, so the
     * source group survives with its other photos.
     */
    private final void updatePhotoRelations() {
        for (PhotoInfo photoInfo : this.selectedPhotos) {
            for (GroupRelationInfo groupRelationInfo : this.groupRelationDao.getByMd5AndGroup(photoInfo.getMd5(), this.selectedGroupId)) {
                this.groupRelationDao.saveRelation(groupRelationInfo.getMd5(), groupRelationInfo.getFaceIndex(), this.selectedGroupId, this.groupId, false);
            }
        }
    }

    /**
     * Runs on ThreadManager. size is the caller's count for the source bucket, and it decides
     * between moving all or part of a source group. Example: source 7, five photos selected, size
     * 5, progress 100 and photoDao counting 5 photos in group 7 merges and deletes group 7; the
     * same call with 8 counted moves just the five relations.
     */
    public final void addPhotos(final int size) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // Source is the all-photos bucket, so each photo may not be indexed yet and gets a
                // fresh relation to the target instead of a moved one.
                if (AddPhotoPresenter.this.getSelectedGroupId() == -1) {
                    for (PhotoInfo photoInfo : AddPhotoPresenter.this.getSelectedPhotos()) {
                        GroupRelationInfo groupRelationInfo = new GroupRelationInfo();
                        String md5 = photoInfo.getMd5();
                        // A null or empty md5 both count as missing.
                        boolean missingMd5 = true;
                        if (md5 != null && md5.length() != 0) {
                            missingMd5 = false;
                        }
                        if (missingMd5) {
                            String path = photoInfo.getPath();
                            if (!(path == null || path.length() == 0)) {
                                // Fill in the media details of a photo that has not been indexed yet
                                String fileMd5 = FileUtils.getFileMd5(photoInfo.getPath());
                                photoInfo.setMd5(fileMd5);
                                // Slots 0 and 1 are read back after getMediaSize as width and
                                // height; they stay 0 if that call leaves them unchanged.
                                int[] widthHeight = {0, 0};
                                File file = new File(photoInfo.getPath());
                                MediaUtils.getMediaSize(photoInfo.getPath(), widthHeight);
                                photoInfo.setTime(FileUtils.getMediaFileDate(file));
                                photoInfo.setSize(file.length());
                                photoInfo.setState(PhotoInfo.STATE_ONLY_LOCAL);
                                // Images always get a duration of 0.
                                photoInfo.setType(MediaUtils.isImageFile(photoInfo.getPath()) ? PhotoInfo.TYPE_PHOTO : PhotoInfo.TYPE_VIDEO);
                                photoInfo.setDuration(MediaUtils.isImageFile(photoInfo.getPath()) ? 0L : MediaUtils.getVideoDuration(photoInfo.getPath()));
                                photoInfo.setWidth(widthHeight[0]);
                                photoInfo.setHeight(widthHeight[1]);
                            } else {
                                AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                                    @Override
                                    public final void run() {
                                        AddPhotoView view = AddPhotoPresenter.this.getView();
                                        if (view != null) {
                                            view.onAddPhoto(false);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                        // The photo is stored before the relation that refers to its md5, and it
                        // carries the hash just computed when one was missing.
                        AddPhotoPresenter.this.photoDao.saveOrUpdate(photoInfo);
                        // Both group columns point at the target and class group, retain and face
                        // index are 0, so the row links the whole photo rather than one detected
                        // face.
                        groupRelationInfo.setStGroupId(AddPhotoPresenter.this.getGroupId());
                        groupRelationInfo.setGroupId(AddPhotoPresenter.this.getGroupId());
                        groupRelationInfo.setClassGroupId(0);
                        groupRelationInfo.setMd5(photoInfo.getMd5());
                        groupRelationInfo.setRetain(0);
                        groupRelationInfo.setFaceIndex(0);
                        AddPhotoPresenter.this.groupRelationDao.saveEntityReplace(groupRelationInfo);
                    }
                } else if (AddPhotoPresenter.this.getSelectedPhotos().size() == size) {
                    if (AddPhotoPresenter.this.getProgress() == 100) {
                        if (AddPhotoPresenter.this.photoDao.countPhotosInGroup(AddPhotoPresenter.this.getSelectedGroupId()) == size) {
                            AddPhotoPresenter.this.deleteSelectedGroup();
                        } else {
                            AddPhotoPresenter.this.updatePhotoRelations();
                        }
                    } else {
                        AddPhotoPresenter.this.deleteSelectedGroup();
                    }
                } else {
                    AddPhotoPresenter.this.updatePhotoRelations();
                }
                // Reached after either branch finishes, so success is reported only when no return
                // or exception cut the work short.
                AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AddPhotoView view = AddPhotoPresenter.this.getView();
                        if (view != null) {
                            view.onAddPhoto(true);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public final void onError(Exception exception) {
                com.winom.olog.Log.error("AddPhotoPresenter", "ADD PHOTO error " + exception);
                AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AddPhotoView view = AddPhotoPresenter.this.getView();
                        if (view != null) {
                            view.onAddPhoto(false);
                        }
                    }
                });
            }
        });
    }

    public final HashMap<Integer, ArrayList<PhotoInfo>> getGroupPhotos() {
        return this.groupPhotos;
    }

    public final int getGroupId() {
        return this.groupId;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final ArrayList<PhotoInfo> getSelectedPhotos() {
        return this.selectedPhotos;
    }

    public final boolean isSelectAll() {
        return this.selectAll;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final int getSelectedGroupId() {
        return this.selectedGroupId;
    }

    public final void checkSelect() {
        getView().onCheckSelect();
    }

    public final void clickPhoto(PhotoInfo photoInfo) {
        getView().onClickPhoto(photoInfo);
    }

    public final void selectItem(long itemId, boolean selected) {
        getView().onItemSelect(itemId, selected);
    }

    public final void longClickPhoto(int position) {
        getView().onLongClickPhoto(position);
    }

    public final void enterSelectMode() {
        getView().onSelect();
    }

    /**
     * Builds the list for the selected bucket on ThreadManager, and posts an empty list when the
     * bucket is absent or empty.
     */
    public final void loadCurrentGroupPhotos() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                final ArrayList items = new ArrayList();
                ArrayList<PhotoInfo> photos = AddPhotoPresenter.this.getGroupPhotos().get(Integer.valueOf(AddPhotoPresenter.this.getSelectedGroupId()));
                if (!(photos == null || photos.isEmpty())) {
                    // Insert a date header before the first photo of each day
                    long lastTime = 0;
                    for (PhotoInfo photoInfo : photos) {
                        long time = photoInfo.getTime();
                        if (!DateUtils2.isSameDay(lastTime, time)) {
                            items.add(new GroupResultDateItem(time));
                            lastTime = time;
                        }
                        items.add(photoInfo);
                    }
                }
                AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AddPhotoPresenter.this.getView().reLoadSuccess(items);
                    }
                });
            }
        });
    }

    /**
     * Variant of loadData fed by the caller: groupedItems maps group ids to mixed row objects, and
     * galleryPhotos becomes the all-photos bucket.
     */
    public final void loadCameraData(final HashMap<Integer, ArrayList<Object>> groupedItems, final ArrayList<GalleryPhotoItem> galleryPhotos) {
        // Cleared before the worker starts, so readers see an empty map until the new buckets are
        // put.
        this.groupPhotos.clear();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                final ArrayList avatarItems = new ArrayList();
                GroupMember byGroupId = AddPhotoPresenter.this.groupDao.getByGroupId(AddPhotoPresenter.this.getGroupId());
                // An unknown target group yields an empty avatar list, and groupPhotos keeps no
                // buckets.
                if (byGroupId == null) {
                    com.winom.olog.Log.error("AddPhotoPresenter", "map == null loadCameraData groupInfo == null mGroupId : " + AddPhotoPresenter.this.getGroupId());
                    AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                        @Override
                        public final void run() {
                            AddPhotoPresenter.this.getView().loadAvatarSuccess(avatarItems);
                        }
                    });
                    return;
                }
                GroupItem groupItem = new GroupItem();
                AddPhotoPresenter.this.fillGroupItem(groupItem, byGroupId);
                AddPhotoPresenter addPhotoPresenter = AddPhotoPresenter.this;
                String displayName = "";
                // Type 1 takes the class name; every other type takes the member nickname.
                if (byGroupId.getType() == 1) {
                    String className = groupItem.getClassName();
                    if (className != null) {
                        displayName = className;
                    }
                } else {
                    String nickName = groupItem.getNickName();
                    if (nickName != null) {
                        displayName = nickName;
                    }
                }
                addPhotoPresenter.setDisplayName(displayName);
                ArrayList<PhotoInfo> allPhotos = new ArrayList<>();
                HashMap rawMap = groupedItems;
                if (rawMap != null) {
                    Iterable<Map.Entry> iterable = rawMap.entrySet();
                    for (Map.Entry entry : iterable) {
                        Integer num = (Integer) entry.getKey();
                        int currentGroupId = AddPhotoPresenter.this.getGroupId();
                        // The target group is skipped so it is never offered as its own source.
                        if (num != null && num.intValue() == currentGroupId) {
                            continue;
                        } else {
                            ArrayList photos = new ArrayList();
                            // Only GroupedGalleryPhotoItem rows add photos; other objects in the
                            // list, such as headers, are ignored, so the count is photos only.
                            for (Object obj : (ArrayList) entry.getValue()) {
                                if (obj instanceof GroupedGalleryPhotoItem) {
                                    photos.add(((GroupedGalleryPhotoItem) obj).galleryPhoto.photoInfo);
                                }
                            }
                            // Looked up only for the cover path shown on the avatar.
                            GroupInfo findByGroupId = AddPhotoPresenter.this.groupDao.getByGroupId(((Number) entry.getKey()).intValue());
                            AddPhotoAvatarItem addPhotoAvatarItem = new AddPhotoAvatarItem();
                            addPhotoAvatarItem.setType(1);
                            addPhotoAvatarItem.setCount(photos.size());
                            String coverPath = findByGroupId.getCoverPath();
                            if (coverPath == null) {
                                coverPath = "";
                            }
                            addPhotoAvatarItem.setPath(coverPath);
                            Object key = entry.getKey();
                            addPhotoAvatarItem.setGroupId(((Number) key).intValue());
                            avatarItems.add(addPhotoAvatarItem);
                            Map groupPhotos = AddPhotoPresenter.this.getGroupPhotos();
                            Object key2 = entry.getKey();
                            groupPhotos.put(key2, photos);
                        }
                    }
                }
                // Sorted by AddPhotoAvatarItem's own ordering before the all-photos item is
                // inserted, so that item stays at index 0.
                kotlin.collections.CollectionsKt.sort(avatarItems);
                AddPhotoAvatarItem allPhotosItem = new AddPhotoAvatarItem();
                allPhotosItem.setType(0);
                allPhotosItem.setGroupId(-1);
                for (GalleryPhotoItem galleryPhotoItem : galleryPhotos) {
                    allPhotos.add(galleryPhotoItem.photoInfo);
                }
                AddPhotoPresenter.this.getGroupPhotos().put(Integer.valueOf(allPhotosItem.getGroupId()), allPhotos);
                avatarItems.add(0, allPhotosItem);
                // With only the all-photos entry, the choice is its id -1; otherwise it is the
                // first group after sorting. Example: [all(-1), 12, 5] selects 12.
                if (AddPhotoPresenter.this.getSelectedGroupId() == -1 && (!avatarItems.isEmpty())) {
                    AddPhotoPresenter.this.setSelectedGroupId(avatarItems.size() == 1 ? ((AddPhotoAvatarItem) avatarItems.get(0)).getGroupId() : ((AddPhotoAvatarItem) avatarItems.get(1)).getGroupId());
                }
                AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AddPhotoPresenter.this.getView().loadAvatarSuccess(avatarItems);
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public final void onError(Exception exception) {
                com.winom.olog.Log.error("AddPhotoPresenter", "load loadCameraData error " + exception);
                AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AddPhotoPresenter.this.getView().loadAvatarSuccess(new ArrayList<>());
                    }
                });
            }
        });
    }

    /**
     * Builds the source list from the store: gallery media not yet published for the target form
     * the all-photos bucket, and each orphan group other than the target becomes an avatar with
     * its photos.
     */
    public final void loadData() {
        this.groupPhotos.clear();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // Groups returned by findOrphanGroups become the avatars, one per group, leaving
                // out the target.
                List<GroupMember> findOrphanGroups = AddPhotoPresenter.this.groupDao.findOrphanGroups();
                final ArrayList avatarItems = new ArrayList();
                final ArrayList<PhotoInfo> newPhotos = new ArrayList<>();
                GroupMember byGroupId = AddPhotoPresenter.this.groupDao.getByGroupId(AddPhotoPresenter.this.getGroupId());
                if (byGroupId == null) {
                    com.winom.olog.Log.error("AddPhotoPresenter", "groupInfo == null mGroupId : " + AddPhotoPresenter.this.getGroupId());
                    AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                        @Override
                        public final void run() {
                            AddPhotoPresenter.this.getView().loadAvatarSuccess(avatarItems);
                        }
                    });
                    return;
                }
                GroupItem groupItem = new GroupItem();
                AddPhotoPresenter.this.fillGroupItem(groupItem, byGroupId);
                AddPhotoPresenter addPhotoPresenter = AddPhotoPresenter.this;
                String displayName = "";
                if (byGroupId.getType() == 1) {
                    String className = groupItem.getClassName();
                    if (!(className == null)) {
                        displayName = className;
                    }
                } else {
                    String nickName = groupItem.getNickName();
                    if (!(nickName == null)) {
                        displayName = nickName;
                    }
                }
                addPhotoPresenter.setDisplayName(displayName);
                // The boolean tells the relation store whether the target is a type-1 (class)
                // group.
                List<PhotoInfo> photosByPublishState = AddPhotoPresenter.this.groupRelationDao.getPhotosByPublishState(AddPhotoPresenter.this.getGroupId(), byGroupId.getType() == 1);
                GalleryPhotoManager galleryPhotoManager = GalleryPhotoManager.getInstance();
                for (ArrayList<GalleryPhotoItem> galleryGroup : galleryPhotoManager.copyGroups().values()) {
                    if (!(galleryGroup == null || galleryGroup.isEmpty())) {
                        for (GalleryPhotoItem galleryPhotoItem : galleryGroup) {
                            // Membership uses PhotoInfo's equals through contains, so gallery
                            // items already published for the target are left out.
                            if (!photosByPublishState.contains(galleryPhotoItem.photoInfo)) {
                                // Gallery items without a stored PhotoInfo get a local-only one
                                // built from the path, with dimensions from a bounds-only decode;
                                // md5 stays unset, which sends it through addPhotos' indexing
                                // branch.
                                if (galleryPhotoItem.photoInfo == null) {
                                    PhotoInfo photoInfo = new PhotoInfo();
                                    photoInfo.setType(galleryPhotoItem.video ? PhotoInfo.TYPE_VIDEO : PhotoInfo.TYPE_PHOTO);
                                    photoInfo.setState(PhotoInfo.STATE_ONLY_LOCAL);
                                    photoInfo.setPath(galleryPhotoItem.path);
                                    photoInfo.setSize(galleryPhotoItem.size);
                                    BitmapFactory.Options decodeBounds = BitmapUtil.decodeBounds(galleryPhotoItem.path);
                                    photoInfo.setWidth(decodeBounds.outWidth);
                                    photoInfo.setHeight(decodeBounds.outHeight);
                                    newPhotos.add(photoInfo);
                                } else {
                                    newPhotos.add(galleryPhotoItem.photoInfo);
                                }
                            }
                        }
                    }
                }
                if (!(findOrphanGroups == null || findOrphanGroups.isEmpty())) {
                    // Week bounds are inclusive at both ends in the count below.
                    Date firstDayOfWeek = DateUtils2.getFirstDayOfWeek();
                    long weekStart = firstDayOfWeek.getTime();
                    Date lastDayOfWeek = DateUtils2.getLastDayOfWeek();
                    long weekEnd = lastDayOfWeek.getTime();
                    for (GroupInfo groupInfo : findOrphanGroups) {
                        if (groupInfo.getGroupId() != AddPhotoPresenter.this.getGroupId()) {
                            List photoList = AddPhotoPresenter.this.photoDao.getPhotosByGroupId(groupInfo.getGroupId());
                            AddPhotoAvatarItem addPhotoAvatarItem = new AddPhotoAvatarItem();
                            // Count the photos created during the current week
                            int newCount = 0;
                            for (Object obj : photoList) {
                                PhotoInfo photoInfo = (PhotoInfo) obj;
                                long createTime = photoInfo.getCreateTime();
                                if (weekStart <= createTime && weekEnd >= createTime) {
                                    newCount++;
                                }
                            }
                            addPhotoAvatarItem.setType(1);
                            // count is the group's total, while newCount counts only photos
                            // created this week. Example: 10 photos, 3 created since the week
                            // began gives 10 and 3.
                            addPhotoAvatarItem.setCount(photoList.size());
                            String coverPath = groupInfo.getCoverPath();
                            if (coverPath == null) {
                                coverPath = "";
                            }
                            addPhotoAvatarItem.setPath(coverPath);
                            addPhotoAvatarItem.setNewCount(newCount);
                            addPhotoAvatarItem.setGroupId(groupInfo.getGroupId());
                            avatarItems.add(addPhotoAvatarItem);
                            // A copy is stored, so later edits to the bucket do not touch the list
                            // from photoDao.
                            AddPhotoPresenter.this.getGroupPhotos().put(Integer.valueOf(groupInfo.getGroupId()), new ArrayList<>(photoList));
                        }
                    }
                }
                kotlin.collections.CollectionsKt.sort(avatarItems);
                AddPhotoAvatarItem allPhotosItem = new AddPhotoAvatarItem();
                allPhotosItem.setType(0);
                allPhotosItem.setGroupId(-1);
                // Put after the orphan buckets; -1 is never an orphan key here, so this entry is
                // not overwritten.
                AddPhotoPresenter.this.getGroupPhotos().put(Integer.valueOf(allPhotosItem.getGroupId()), newPhotos);
                avatarItems.add(0, allPhotosItem);
                if (AddPhotoPresenter.this.getSelectedGroupId() == -1 && (!avatarItems.isEmpty())) {
                    AddPhotoPresenter.this.setSelectedGroupId(avatarItems.size() == 1 ? ((AddPhotoAvatarItem) avatarItems.get(0)).getGroupId() : ((AddPhotoAvatarItem) avatarItems.get(1)).getGroupId());
                }
                AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AddPhotoPresenter.this.getView().loadAvatarSuccess(avatarItems);
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public final void onError(Exception exception) {
                // Failure shows an empty avatar list; displayName and any buckets already put are
                // left as they are.
                com.winom.olog.Log.error("AddPhotoPresenter", "load data error " + exception);
                AddPhotoPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AddPhotoPresenter.this.getView().loadAvatarSuccess(new ArrayList<>());
                    }
                });
            }
        });
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Must be set before loadData, loadCameraData or addPhotos, since all of them read the target
     * from here.
     */
    public final void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Only the exact value 100 changes addPhotos' behaviour.
     */
    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    /**
     * Also set by the loads when still -1; setting it first keeps the caller's choice across
     * reloads.
     */
    public final void setSelectedGroupId(int selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
    }
}
