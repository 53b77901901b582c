/*
 * Builds the data for a teacher's publish screen and publishes it. Photos come from one of two
 * places: the group DAO's stored records (loadGalleryData), or a map of picked gallery items keyed
 * by group id (loadCameraData). Both paths run on a background thread and pass each group's photos
 * through addGroupPhotos. That method splits them by day and by morning or afternoon into
 * NewPublishItem batches in mGroupData, plus one NewPublishAvatarItem per group, and
 * notifyAvatarLoaded then hands both lists to the view. publish later reads mGroupData on an io
 * thread, turns each item with a selection into a PublishTask, and deletes or collects records for
 * unselected photos. loadParents fetches and caches a class's parent list.
 */
package com.soldelix.bizteacher.ui.publish.newpublish;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.util.AppUtils;
import app.cache.art.ArtInfo;
import app.resource.StringIds;
import app.fentevia.GroupDao;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.fentevia.GroupDataManager;

import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.bizteacher.model.NewPublishAvatarItem;
import com.soldelix.bizteacher.model.NewPublishItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;

import com.winom.olog.Logger2;

import io.reactivex.functions.Consumer;

import kotlin.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public final class NewPublishPresenter extends BasePresenter<NewPublishView> {
    private static final String TAG = "NewPublishPresenter";

    /**
     * Both come from the shared GroupDataManager. The relation DAO is queried for photos by
     * publish state and for record ids by md5 and group, and it deletes records by id.
     */
    private GroupDao mGroupDao;
    private GroupRelationDao mGroupPhotoDao;
    /**
     * Parent lists per class id. Only successful loadParents responses fill it, so a cached list
     * is reused without a network call.
     */
    private HashMap<String, ArrayList<EntityService.ParentItem>> mParentMap = new HashMap<>();
    /**
     * Publish items per group id. addSinglePhotoItem and splitPhotosIntoItems append to a group's
     * list, creating it on first use, and publish reads every list.
     */
    private HashMap<Integer, ArrayList<NewPublishItem>> mGroupData = new HashMap<>();
    /**
     * 未选择的图片
     */
    private HashMap<Integer, ArrayList<Object>> mUnSelectPhoto = new HashMap<>();
    /**
     * In camera mode, publish adds each unselected photo here instead of looking up record ids to
     * delete.
     */
    private HashSet<PhotoInfo> mCamera = new HashSet<>();
    /**
     * One avatar item per group id, written by addGroupPhotos; a later load of the same group
     * replaces it.
     */
    private HashMap<Integer, NewPublishAvatarItem> mGroupAvatarData = new HashMap<>();
    /**
     * Class id used in camera mode to find the class group that absorbs the photos under key 0,
     * and set as the class of a group-0 member.
     */
    private String mDateTab = "";
    /**
     * 照片时分（HHmm）大于此值时归入下午组
     */
    private final int MAX_DATE_CIVIL_TIME = 1330;

    private boolean mNeedRefresh;
    private boolean mIsFromCamera;

    private int mSelectPosition = -1;
    /**
     * When greater than zero, loadGalleryData asks only for photos in the day of this time.
     */
    private long mStartTime;

    public NewPublishPresenter(NewPublishView view) {
        super(view);
        mGroupDao = GroupDataManager.getInstance().getFeatureHelper();
        mGroupPhotoDao = GroupDataManager.getInstance().getTaskHelper();
    }

    public void setFromCamera(boolean isFromCamera) {
    }

    public boolean isFromCamera() {
        return mIsFromCamera;
    }

    public void setDateTab(String dateTab) {
        mDateTab = dateTab;
    }

    public String getDateTab() {
        return mDateTab;
    }

    public HashMap<String, ArrayList<EntityService.ParentItem>> getParentMap() {
        return mParentMap;
    }

    public HashMap<Integer, ArrayList<NewPublishItem>> getGroupData() {
        return mGroupData;
    }

    public boolean isNeedRefresh() {
        return mNeedRefresh;
    }

    public int getSelectPosition() {
        return mSelectPosition;
    }

    public HashSet<PhotoInfo> getCamera() {
        return mCamera;
    }

    public HashMap<Integer, ArrayList<Object>> getUnselectPhoto() {
        return mUnSelectPhoto;
    }

    public void setUnselectPhoto(HashMap<Integer, ArrayList<Object>> map) {
        mUnSelectPhoto = map;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
    }

    /**
     * Runs on the io scheduler: it collects tasks and record ids, collects more ids from
     * mUnSelectPhoto, uploads and publishes, then deletes the ids if uploadImmediately is set. The
     * view hears of success or failure on the main thread. An exception at any step skips the
     * later steps and reports failure.
     */
    @SuppressLint("CheckResult")
    public void publish(final boolean uploadImmediately, final int publishType) {
        io.reactivex.Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All tasks from one publish call share the smartId made by generateSmartId.
                Pair<ArrayList<PublishTask>, HashSet<Long>> pair = collectPublishData(publishType, uploadImmediately);
                ArrayList<PublishTask> tasks = pair.getFirst();
                HashSet<Long> ids = pair.getSecond();
                collectUnselectedIds(uploadImmediately, ids);

                // Deletion comes after this call, so records are removed only if uploadAndPublish
                // returns without throwing.
                PublishBridgeManager.getInstance().uploadAndPublish(tasks);
                removeSelectedIds(uploadImmediately, ids);
                return true;
            }
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {
                Logger2.info(TAG, "Publish success");
                NewPublishView view = getView();
                if (view != null) {
                    view.onPublishSuccess();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger2.warn(TAG, "Publish Fail", throwable);
                NewPublishView view = getView();
                if (view != null) {
                    view.onPublishFail();
                }
            }
        });
    }

    /**
     * 从分组信息构建发布任务
     */
    private void buildPublishTask(NewPublishItem item, int publishType, String smartId, ArrayList<PublishTask> tasks) {
        // Items with no selected photo produce no task.
        if (item.getSelect() == null || item.getSelect().isEmpty()) {
            return;
        }
        // Type is 2 for any item with a non-zero type (single items take their photo's type), 3
        // for a type-0 batch holding more than one photo, and 1 otherwise. The count covers all
        // photos, not just the selected ones, so a batch of 5 with 1 selected still gets type 3.
        int type = 1;
        if (item.getType() == 0) {
            if (item.getPhotos().size() > 1) {
                type = 3;
            }
        } else {
            type = 2;
        }
        List<PublishResource> resources = new ArrayList<>();
        for (PhotoInfo photoInfo : item.getSelect()) {
            PublishResource resource = new PublishResource();
            resource.setPath(photoInfo.getPath());
            resource.setMd5(photoInfo.getMd5());
            // Each resource carries the item's group id as a one-element list.
            resource.setGroupId(kotlin.collections.CollectionsKt.listOf(item.getGroupId()));
            resources.add(resource);
        }
        PublishTask task = new PublishTask();
        task.setIsClass(item.isClass() ? 1 : 0);
        task.setType(type);
        task.setPublishType(publishType);
        task.setContent(item.getContent());
        task.setClassId(item.getClassId());
        task.setGroupId(item.getGroupId());
        task.setResources(resources);
        task.setSmartId(smartId);
        // User ids are set only when the item has a non-empty user id.
        if (!TextUtils.isEmpty(item.getUserId())) {
            task.setUserIds(kotlin.collections.CollectionsKt.listOf(item.getUserId()));
        }
        tasks.add(task);
    }

    /**
     * 收集未选中的图片id
     */
    private void collectPhotoIds(NewPublishItem item, boolean uploadImmediately, HashSet<Long> ids) {
        // Only photos missing from the selection count. Camera mode keeps the PhotoInfo itself;
        // gallery mode with an immediate upload gathers every stored record id matching the
        // photo's md5 in this group; any other case gathers nothing.
        for (PhotoInfo photoInfo : item.getPhotos()) {
            if (!item.getSelect().contains(photoInfo)) {
                if (mIsFromCamera) {
                    mCamera.add(photoInfo);
                } else if (uploadImmediately) {
                    ids.addAll(mGroupPhotoDao.getIdsByMd5AndGroup(photoInfo.getMd5(), item.getGroupId()));
                }
            }
        }
    }

    /**
     * 收集未选中图片的id
     */
    private void collectUnselectedIds(boolean uploadImmediately, HashSet<Long> ids) {
        // Nothing is gathered unless in camera mode or uploading immediately, mirroring the
        // branches in collectPhotoIds. The map key serves as the group id for the record lookup.
        if (!mIsFromCamera && !uploadImmediately) {
            return;
        }
        for (Map.Entry<Integer, ArrayList<Object>> entity : mUnSelectPhoto.entrySet()) {
            if (entity.getValue() == null || entity.getValue().isEmpty()) {
                continue;
            }
            for (Object obj : entity.getValue()) {
                if (obj instanceof GroupedGalleryPhotoItem) {
                    // Only gallery items with an attached PhotoInfo contribute; other objects and
                    // items without one are ignored.
                    PhotoInfo photoInfo = ((GroupedGalleryPhotoItem) obj).galleryPhoto.photoInfo;
                    if (photoInfo != null) {
                        if (mIsFromCamera) {
                            mCamera.add(photoInfo);
                        } else {
                            ids.addAll(mGroupPhotoDao.getIdsByMd5AndGroup(photoInfo.getMd5(), entity.getKey()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 将分组信息填充到GroupItem中
     */
    private void fillGroupItem(GroupItem groupItem, GroupMember member) {
        if (null == member) {
            return;
        }
        groupItem.setGroupId(member.getGroupId());
        groupItem.setCoverPath(member.getCoverPath() == null ? "" : member.getCoverPath());
        groupItem.setUserId(member.getUserId());
        groupItem.setClassId(member.getClassId());
        groupItem.setType(member.getType());
        // Three entity lookups: the member's user gives the nickname, the class id gives the class
        // name, and the first entity related to the class gives the school name. A missing entity
        // leaves that field unset.
        EntityInfo info = DataCenter.getAccStg().getEntityDao().findByUid(member.getUserId());
        if (info != null) {
            groupItem.setNickName(info.getNickname());
        }
        EntityInfo classInfo = DataCenter.getAccStg().getEntityDao().findByUid(member.getClassId());
        if (classInfo != null) {
            groupItem.setClassName(classInfo.getNickname());
        }
        EntityInfo schoolInfo = DataCenter.getAccStg().getEntityDao().findFirstRelated(member.getClassId());
        if (schoolInfo != null) {
            groupItem.setSchoolName(schoolInfo.getNickname());
        }
    }

    /**
     * 从分组信息填充NewPublishItem
     */
    private void fillFromGroup(NewPublishItem item, GroupItem groupItem) {
        item.setGroupId(groupItem.getGroupId());
        item.setClassId(groupItem.getClassId());
        item.setUserId(groupItem.getUserId());
        item.setPath(groupItem.getCoverPath() == null ? "" : groupItem.getCoverPath());
        item.setClassName(groupItem.getClassName() == null ? "" : groupItem.getClassName());
        item.setSchoolName(groupItem.getSchoolName() == null ? "" : groupItem.getSchoolName());
        // An item is a class item when its group id is 0 or its type is 1, and then it is named
        // after the class instead of the user.
        if (groupItem.getGroupId() == 0 || groupItem.getType() == 1) {
            item.setClass(true);
        }
        if (item.isClass()) {
            item.setName(groupItem.getClassName() == null ? "" : groupItem.getClassName());
        } else {
            item.setName(groupItem.getNickName() == null ? "" : groupItem.getNickName());
        }
    }

    /**
     * 填充PhotoItem
     */
    private void fillPhotoItem(NewPublishItem item, NewPublishItem group, ArrayList<PhotoInfo> photoInfos) {
        item.setClassId(group.getClassId());
        item.setUserId(group.getUserId());
        item.setPath(group.getPath());
        item.setName(group.getName() == null ? "" : group.getName());
        item.setGroupId(group.getGroupId());
        item.setDate(group.getDate());
        item.setCount(group.getCount());
        item.setClass(group.isClass());
        item.setSchoolId(group.getSchoolId());
        item.setSchoolName(group.getSchoolName() == null ? "" : group.getSchoolName());
        item.setClassName(group.getClassName() == null ? "" : group.getClassName());

        item.setPhotos(photoInfos);
        // The selection starts as a separate copy of all photos, so every photo is selected by
        // default and removing one from the selection leaves the photo list intact.
        item.setSelect(new ArrayList<>(photoInfos));
    }

    /**
     * 收集发布任务和需要处理的图片id
     */
    private Pair<ArrayList<PublishTask>, HashSet<Long>> collectPublishData(int publishType,
                                                                          boolean uploadImmediately) {
        ArrayList<PublishTask> tasks = new ArrayList<>();
        HashSet<Long> photoIds = new HashSet<>();
        // One id per publish call, shared by every task built in the loop below.
        String smartId = generateSmartId();

        // Iteration follows HashMap order, so task order across groups is not tied to the display
        // order.
        for (ArrayList<NewPublishItem> items : mGroupData.values()) {
            for (NewPublishItem item : items) {
                buildPublishTask(item, publishType, smartId, tasks);
                collectPhotoIds(item, uploadImmediately, photoIds);
            }
        }
        return new Pair<>(tasks, photoIds);
    }

    private String generateSmartId() {
        return "smartID" + System.currentTimeMillis();
    }

    /**
     * 从分组信息构建照片分组
     */
    private void splitPhotosIntoItems(NewPublishItem item, ArrayList<PhotoInfo> list, boolean isAm) {
        // The iterator allows removal while scanning. Non-photo items and posters leave the list
        // as single items, and only the remaining photos are batched below.
        Iterator<PhotoInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            PhotoInfo photoInfo = iterator.next();
            if (photoInfo.getType() == PhotoInfo.TYPE_PHOTO) {
                ArtInfo artInfo = DataCenter.getAccStg().getGroupCache().findByMd5(photoInfo.getMd5());
                // A photo whose cached art info has type 3 is flagged as a poster and becomes its
                // own item.
                if (artInfo != null && artInfo.getType() == 3) {
                    photoInfo.setPoster(true);
                    addSinglePhotoItem(photoInfo, item, isAm);
                    iterator.remove();
                }
            } else {
                addSinglePhotoItem(photoInfo, item, isAm);
                iterator.remove();
            }
        }
        if (!CollectionUtils.isEmpty(list)) {
            // 剩余图片按每组最多30张拆分
            final int MAX_ITEM_COUNT = 30;
            // Remaining photos are cut into runs of at most 30 in list order. For 65 photos,
            // ceil(65/30) = 3, giving sublists [0,30), [30,60) and [60,65).
            for (int i = 0; i < Math.ceil((double) list.size() / MAX_ITEM_COUNT); i++) {
                List<PhotoInfo> photoInfos = list.subList(i * MAX_ITEM_COUNT, kotlin.ranges.RangesKt.coerceAtMost((i + 1) * MAX_ITEM_COUNT, list.size()));
                // Copied out of the subList view, so the batch does not depend on the source list.
                ArrayList<PhotoInfo> subList = new ArrayList<>(photoInfos);
                NewPublishItem groupItem = new NewPublishItem();
                groupItem.setType(0);
                if (!subList.isEmpty()) {
                    long time;
                    // Morning batches are stamped with the start of the first photo's day and
                    // afternoon batches with its end, so within one day the morning item has the
                    // smaller time.
                    if (isAm) {
                        time = DateUtils.getStartOfDay(subList.get(0).getTime());
                    } else {
                        time = DateUtils.getEndOfDay(subList.get(0).getTime());
                    }
                    groupItem.setTime(time);
                }
                fillPhotoItem(groupItem, item, subList);
                // Appends to the group's list, creating it on first use, the same way
                // addSinglePhotoItem does.
                if (mGroupData.get(item.getGroupId()) == null) {
                    ArrayList<NewPublishItem> groupItems = new ArrayList<>();
                    groupItems.add(groupItem);
                    mGroupData.put(item.getGroupId(), groupItems);
                } else {
                    ArrayList<NewPublishItem> groupItems = mGroupData.get(item.getGroupId());
                    if (groupItems != null) {
                        groupItems.add(groupItem);
                    }
                }
            }
        }
    }

    private void notifyAvatarLoaded() {
        final ArrayList<NewPublishAvatarItem> avatarItems = new ArrayList<>();
        final ArrayList<NewPublishItem> items = new ArrayList<>();
        avatarItems.addAll(mGroupAvatarData.values());
        // Sorts by NewPublishAvatarItem's natural ordering; the item list built below follows this
        // avatar order.
        kotlin.collections.CollectionsKt.sort(avatarItems);
        for (NewPublishAvatarItem avatarItem : avatarItems) {
            ArrayList<NewPublishItem> list = mGroupData.get(avatarItem.getGroupId());
            if (list == null || list.isEmpty()) {
                continue;
            }
            ArrayList<Long> dateList = new ArrayList<>();
            for (NewPublishItem item : list) {
                item.setAvatar(avatarItem.getPath() == null ? "" : avatarItem.getPath());
                //将每个相册中图片的日期去重后添加到第一个item中
                long date = DateUtils.getStartOfDay(item.getTime());
                // Suppose a group's items are stamped Monday start, Monday end and Tuesday start.
                // The list becomes Monday then Tuesday, because both Monday stamps reduce to the
                // same start of day.
                if (!dateList.contains(date)) {
                    dateList.add(date);
                }
                item.setPersonSelect(true);
            }
            // Only the first item of each group carries the date list; the empty check above
            // guarantees that item exists.
            list.get(0).setDateList(dateList);
            items.addAll(list);
        }
        // Both lists are delivered to the view through postIfViewAlive.
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                getView().loadSuccess(avatarItems, items);
            }
        });
    }

    /**
     * Registers the group's avatar item, then sorts the photos newest first and buckets them by
     * formatted day in reverse string order. For each day it builds a template item, which
     * splitPhotosIntoItems turns into morning and afternoon entries.
     */
    private void addGroupPhotos(ArrayList<PhotoInfo> photos, GroupMember member, GroupItem groupItem) {
        NewPublishAvatarItem item = new NewPublishAvatarItem();
        item.setGroupId(member.getGroupId());
        if (member.getGroupId() == 0 || member.getType() == 1) {
            item.setClass(true);
        }
        item.setCount(photos.size());
        item.setClassId(member.getClassId());
        item.setUserId(member.getUserId());
        item.setPath(member.getCoverPath() == null ? "" : member.getCoverPath());
        item.setSchoolId(member.getSchoolId());
        if (item.isClass()) {
            item.setName(groupItem.getClassName() == null ? "" : groupItem.getClassName());
        } else {
            item.setName(groupItem.getNickName() == null ? "" : groupItem.getNickName());
        }
        item.setSchoolName(groupItem.getSchoolName() == null ? "" : groupItem.getSchoolName());
        mGroupAvatarData.put(member.getGroupId(), item);

        // PhotoTimeComparator puts later photos first, so each day's list below keeps that order.
        kotlin.collections.CollectionsKt.sortWith(photos, PhotoTimeComparator.INSTANCE);
        // Keys are iterated in reverse lexicographic order of the formatted day.
        TreeMap<String, ArrayList<PhotoInfo>> group = new TreeMap<>(new ReverseStringComparator());
        for (PhotoInfo photoInfo : photos) {
            String day = DateUtils.formatDate(photoInfo.getTime());
            if (group.containsKey(day)) {
                //noinspection ConstantConditions
                group.get(day).add(photoInfo);
            } else {
                ArrayList<PhotoInfo> values = new ArrayList<>();
                values.add(photoInfo);
                group.put(day, values);
            }
        }

        for (Map.Entry<String, ArrayList<PhotoInfo>> entry : group.entrySet()) {
            ArrayList<PhotoInfo> amList = new ArrayList<>();
            ArrayList<PhotoInfo> pmList = new ArrayList<>();
            for (PhotoInfo info : entry.getValue()) {
                // HHmm is parsed as a number: 13:45 gives 1345 and goes to the afternoon list,
                // while 13:30 gives 1330 and 09:05 gives 905, both morning.
                if (Integer.parseInt(DateUtils.getHoursAndMinute(info.getTime())) > MAX_DATE_CIVIL_TIME) {
                    pmList.add(info);
                } else {
                    amList.add(info);
                }
            }
            if (amList.size() + pmList.size() > 0) {
                NewPublishItem publishItem = new NewPublishItem();
                fillFromGroup(publishItem, groupItem);
                publishItem.setSchoolId(member.getSchoolId());
                // The template's date is set to the morning label before the morning split copies
                // it, and only then overwritten with the afternoon label, so each generated item
                // keeps its own half-day label.
                if (!amList.isEmpty()) {
                    publishItem.setDate(DateUtils.formatChineseDate(amList.get(0).getTime()) + " " + AppUtils.getString2(StringIds.morning));
                    splitPhotosIntoItems(publishItem, amList, true);
                }
                if (!pmList.isEmpty()) {
                    publishItem.setDate(DateUtils.formatChineseDate(pmList.get(0).getTime()) + " " + AppUtils.getString2(StringIds.afternoon));
                    splitPhotosIntoItems(publishItem, pmList, false);
                }
            }
        }
    }

    private void addSinglePhotoItem(PhotoInfo photoInfo, NewPublishItem item, boolean isAm) {
        NewPublishItem photoItem = new NewPublishItem();
        // Single items take the photo's own type, which buildPublishTask later reads to pick task
        // type 2 when it is non-zero.
        photoItem.setType(photoInfo.getType());
        long time = photoInfo.getTime();
        // Uses the same start-of-day or end-of-day stamping as batches, so singles get the same
        // stamp as batches of the same half day.
        if (isAm) {
            time = DateUtils.getStartOfDay(time);
        } else {
            time = DateUtils.getEndOfDay(time);
        }
        photoItem.setTime(time);
        ArrayList<PhotoInfo> infos = new ArrayList<>();
        infos.add(photoInfo);
        fillPhotoItem(photoItem, item, infos);
        if (mGroupData.get(item.getGroupId()) == null) {
            ArrayList<NewPublishItem> groupItems = new ArrayList<>();
            groupItems.add(photoItem);
            mGroupData.put(item.getGroupId(), groupItems);
        } else {
            ArrayList<NewPublishItem> groupItems = mGroupData.get(item.getGroupId());
            if (groupItems != null) {
                groupItems.add(photoItem);
            }
        }
    }

    /**
     * Serves a cached parent list through postIfViewAlive. Otherwise it requests the list for the
     * class on the io scheduler and handles the response on the main thread; errors go to
     * ParentErrorLogger.
     */
    @SuppressLint("CheckResult")
    public void loadParents(final String classid) {
        final ArrayList<EntityService.ParentItem> parentItems = mParentMap.get(classid);
        if (parentItems == null) {
            RetrofitClient.instance().createApiService(EntityService.class)
                    .getParents(new EntityService.MyClassRequest(classid))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<EntityService.GetParentResponse>() {
                        @Override
                        public void accept(EntityService.GetParentResponse getParentResponse) {
                            // A null response, a non-zero errCode or missing data is only logged
                            // and not cached, so the next call requests again.
                            if (getParentResponse != null && getParentResponse.errCode == 0 && getParentResponse.data != null) {
                                NewPublishView view = getView();
                                if (view != null) {
                                    view.getParentSuccess(getParentResponse.data.rs);
                                }
                                // Cached after the view is notified; the view and the cache get
                                // the same list object.
                                mParentMap.put(classid, getParentResponse.data.rs);
                            } else {
                                Logger2.info(TAG, "getParent error");
                            }
                        }
                    }, ParentErrorLogger.INSTANCE);
        } else {
            postIfViewAlive(new Runnable() {
                @Override
                public void run() {
                    NewPublishView view = getView();
                    if (view != null) {
                        view.getParentSuccess(parentItems);
                    }
                }
            });
        }
    }

    /**
     * On a ThreadManager thread, builds items for every active group with photos in the wanted
     * publish state, then notifies the view. Any exception delivers two empty lists instead.
     */
    @SuppressLint("CheckResult")
    public void loadGalleryData() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (GroupMember member : mGroupDao.findActiveGroups()) {
                    if (null == member) {
                        continue;
                    }
                    GroupItem groupItem = new GroupItem();
                    fillGroupItem(groupItem, member);
                    ArrayList<PhotoInfo> photos;
                    if (mStartTime > 0) {
                        // Whether the member's type is 1 is passed as a flag to both queries.
                        photos = new ArrayList<>(mGroupPhotoDao.getPhotosByPublishStateInDay(member.getGroupId(), mStartTime, member.getType() == 1));
                    } else {
                        photos = new ArrayList<>(mGroupPhotoDao.getPhotosByPublishState(member.getGroupId(), member.getType() == 1));
                    }

                    // Groups without photos get no avatar item, so they are absent from the lists
                    // sent to the view.
                    if (photos.isEmpty()) {
                        continue;
                    }
                    addGroupPhotos(photos, member, groupItem);
                }
                notifyAvatarLoaded();
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Logger2.error(TAG, "error " + e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        getView().loadSuccess(new ArrayList<NewPublishAvatarItem>(), new ArrayList<NewPublishItem>());
                    }
                });
            }
        });

    }

    /**
     * uploadImmediately 为 true 时删除收集到的图片记录
     */
    private void removeSelectedIds(boolean uploadImmediately, HashSet<Long> ids) {
        // Ids are gathered only in gallery mode, from photos left unselected; camera mode leaves
        // the set empty.
        if (!uploadImmediately) {
            return;
        }
        for (Long id : ids) {
            mGroupPhotoDao.deleteById(id);
        }
    }


    /**
     * Sets camera mode, which makes later publish calls collect unselected photos into mCamera. On
     * a ThreadManager thread, it merges the key-0 photos into the class group, converts each
     * group's entries into PhotoInfo objects and feeds them to addGroupPhotos. It then notifies
     * the view, falling back to empty lists on any exception.
     */
    @SuppressLint("CheckResult")
    public void loadCameraData(final HashMap<Integer, ArrayList<Object>> map) {
        mIsFromCamera = true;
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, ArrayList<Object>> entry : map.entrySet()) {
                    // Only key 0 is handled; the null check comes first so unboxing cannot throw.
                    if (entry.getKey() == null || entry.getKey() != 0) {
                        continue;
                    }
                    // If the class group for mDateTab already has a non-empty list in the map, the
                    // key-0 entries are appended to it and key 0 is dropped. Otherwise key 0 stays
                    // as its own group.
                    GroupInfo groupInfo = mGroupDao.findClassGroup(mDateTab);
                    if (groupInfo != null) {
                        ArrayList<Object> objects = map.get(groupInfo.getGroupId());
                        if (objects != null && !objects.isEmpty()) {
                            objects.addAll(entry.getValue());
                            map.remove(0);
                        }
                    }
                    // Leaving the loop right after the removal means the entry-set iterator is
                    // never advanced over the modified map.
                    break;
                }
                for (Map.Entry<Integer, ArrayList<Object>> entry : map.entrySet()) {
                    GroupMember member = mGroupDao.getByGroupId(entry.getKey());
                    if (null == member) {
                        // Unknown positive ids are skipped; key 0 or a negative key gets a blank
                        // member so its photos are still shown.
                        if (entry.getKey() > 0) {
                            continue;
                        }
                        member = new GroupMember();
                    }
                    GroupItem groupItem = new GroupItem();
                    // A group-0 member is tied to the class in mDateTab, so its class and school
                    // names resolve from that class.
                    if (member.getGroupId() == 0) {
                        member.setClassId(mDateTab);
                    }
                    fillGroupItem(groupItem, member);
                    if (entry.getValue() == null || entry.getValue().isEmpty()) {
                        continue;
                    }
                    ArrayList<PhotoInfo> photos = new ArrayList<>();
                    for (Object object : entry.getValue()) {
                        if (object instanceof GroupedGalleryPhotoItem) {
                            GroupedGalleryPhotoItem item = (GroupedGalleryPhotoItem) object;
                            PhotoInfo photoInfo = item.galleryPhoto.photoInfo;
                            if (photoInfo == null) {
                                // Gallery items without stored info are rebuilt from the file:
                                // md5, size, dimensions, date and duration, marked local-only.
                                // Items without a path are dropped.
                                photoInfo = new PhotoInfo();
                                if (TextUtils.isEmpty(item.galleryPhoto.path)) {
                                    continue;
                                } else {
                                    photoInfo.setPath(item.galleryPhoto.path);
                                    photoInfo.setMd5(FileUtils.getFileMd5(photoInfo.getPath()));
                                }
                                int[] size = new int[2];
                                File file = new File(photoInfo.getPath());
                                MediaUtils.getMediaSize(photoInfo.getPath(), size);
                                photoInfo.setTime(FileUtils.getMediaFileDate(file));
                                photoInfo.setSize(file.length());
                                photoInfo.setState(PhotoInfo.STATE_ONLY_LOCAL);
                                // Anything that is not an image file is typed as video and gets
                                // its duration; images get duration 0.
                                photoInfo.setType(MediaUtils.isImageFile(photoInfo.getPath()) ? PhotoInfo.TYPE_PHOTO : PhotoInfo.TYPE_VIDEO);
                                photoInfo.setDuration(MediaUtils.isImageFile(photoInfo.getPath()) ? 0 : MediaUtils.getVideoDuration(photoInfo.getPath()));
                                photoInfo.setWidth(size[0]);
                                photoInfo.setHeight(size[1]);
                                photos.add(photoInfo);
                            } else {
                                photos.add(photoInfo);
                            }
                        } else if (object instanceof PhotoInfo) {
                            // Plain PhotoInfo objects in the map are used as they are.
                            photos.add((PhotoInfo) object);
                        }
                    }
                    if (photos.isEmpty()) {
                        continue;
                    }
                    addGroupPhotos(photos, member, groupItem);
                }
                notifyAvatarLoaded();
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Logger2.error(TAG, "loadCameraData error " + e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        getView().loadSuccess(new ArrayList<NewPublishAvatarItem>(), new ArrayList<NewPublishItem>());
                    }
                });
            }
        });

    }

    public int getPhotoLimit() {
        return mPhotoLimit;
    }

    /**
     * Stored for callers; nothing in this class reads it.
     */
    private int mPhotoLimit;

    public void setPhotoLimit(int photoLimit) {
        this.mPhotoLimit = photoLimit;
    }

    /**
     * Descending string order, so "b" sorts before "a"; used for the day buckets in
     * addGroupPhotos.
     */
    public static final class ReverseStringComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }
}
