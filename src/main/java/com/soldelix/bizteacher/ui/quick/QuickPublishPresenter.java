/*
 * Prepares and publishes photo and video groups for a quick-publish screen. loadGroupedItems, on a
 * worker thread, sorts the incoming items by group, buckets each group's photos by day and by a
 * before/after cutoff time, and splits them into video entries and photo pages of 30. It then
 * rebuilds the avatar list from the persistent avatarItems map and posts both lists to the view.
 * publish builds PublishTask objects on an Rx io thread, hands them to PublishBridgeManager, and
 * marks left-over photos as retained. It then logs statistics and calls the view back on the main
 * thread. avatarItems persists across loads, while groupedItems is only scratch space inside
 * updateAvatarItems.
 */
package com.soldelix.bizteacher.ui.quick;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.bizteacher.model.QuickPublishAvatarItem;
import com.soldelix.bizteacher.model.SmartPublishItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.resource.StringIds;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class QuickPublishPresenter extends BasePresenter<QuickPublishCallback> {
    /**
     * Keyed by group id and kept across loads; counts are reset to zero on each load, so a group
     * from an earlier load stays with count 0.
     */
    private HashMap<Integer, QuickPublishAvatarItem> avatarItems;
    /**
     * Scratch buckets of items per group id, filled and emptied within one updateAvatarItems call.
     */
    public HashMap<Integer, List<SmartPublishItem>> groupedItems;
    private GroupDao groupRepository;
    private GroupRelationDao photoRepository;
    private EntityDao entityStore;
    /**
     * Compared with the integer parsed from formatHourMinute: a parsed value of 1331 or more
     * counts as afternoon, 1330 or less as morning.
     */
    private int cutoffTime = 1330;
    private long rangeStart;
    private long rangeEnd;
    private int publishType;
    private boolean publishing;

    public QuickPublishPresenter(QuickPublishCallback callback) {
        super(callback);
        avatarItems = new HashMap<>();
        groupedItems = new HashMap<>();
        groupRepository = GroupDataManager.getInstance().getFeatureHelper();
        photoRepository = GroupDataManager.getInstance().getTaskHelper();
        entityStore = DataCenter.getAccountStorage().getEntityDao();
    }

    /**
     * Orders any objects by descending toString, so the TreeMap of day keys iterates from the
     * greatest string to the smallest.
     */
    public class ReverseStringComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            return o2.toString().compareTo(o1.toString());
        }
    }


    /**
     * Orders photos newest first: the times are read swapped, with t1 from b and t2 from a, so
     * comparing t1 to t2 is descending.
     */
    private int compareByPhotoTime(PhotoFeatureItem a, PhotoFeatureItem b) {
        long t1 = b.getPhotoInfo().getTime();
        long t2 = a.getPhotoInfo().getTime();
        // Within one day the exact timestamps decide the order; across days only the parsed
        // compact dates are compared.
        if (DateUtils2.isSameDay(t2, t1)) {
            return Long.compare(t1, t2);
        } else {
            // If b's compact date parses larger than a's, the result is 1 and a sorts after b;
            // days never compare equal here, because different days never return 0.
            return Long.parseLong(DateUtils2.formatCompactDate(t1)) > Long.parseLong(DateUtils2.formatCompactDate(t2)) ? 1 : -1;
        }
    }

    /**
     * Appends a fresh copy of each stored avatar item, with only group id, name, path, count and
     * type, so the list given to the view does not share objects with the map.
     */
    private void copyAvatarItems(List<QuickPublishAvatarItem> list) {
        for (QuickPublishAvatarItem item : avatarItems.values()) {
            QuickPublishAvatarItem newItem = new QuickPublishAvatarItem();
            newItem.setGroupId(item.getGroupId());
            newItem.setName(item.getName());
            newItem.setPath(item.getPath());
            newItem.setCount(item.getCount());
            newItem.setType(item.getType());
            list.add(newItem);
        }
    }

    /**
     * A null group leaves the item untouched; nickname, class name and school name are each set
     * only when the matching entity lookup finds a record.
     */
    private void fillGroupItem(GroupItem item, GroupMember group) {
        if (group == null) {
            return;
        }
        item.setGroupId(group.getGroupId());
        item.setCoverPath(group.getCoverPath());
        item.setUserId(group.getUserId());
        EntityInfo userInfo = entityStore.findByUid(group.getUserId());
        if (userInfo != null) {
            item.setNickName(userInfo.getNickname());
        }

        EntityInfo classInfo = entityStore.findByUid(group.getClassId());
        if (classInfo != null) {
            item.setClassName(classInfo.getNickname());
        }

        // The school name comes from the first entity related to the class id, not from the user.
        EntityInfo schoolInfo = entityStore.findFirstRelated(group.getClassId());
        if (schoolInfo != null) {
            item.setSchoolName(schoolInfo.getNickname());
        }
    }

    /**
     * Runs on the Rx io thread. It turns each item with selected photos into one PublishTask, and
     * walks every photo of every item to fill the shared counters and the earliest time. A throw
     * from any step reaches onPublishError through the Rx chain; otherwise the result is always
     * true.
     */
    private Boolean buildPublishTasks(List<SmartPublishItem> smartItems,
            final AtomicInteger publishedComments,
            final AtomicInteger publishedItemsCount,
            int publishShared,
            String taskBatchId,
            AtomicInteger unpublishedImageCount,
            AtomicInteger unpublishedVideoCount,
            boolean shouldSplitRemaining,
            AtomicInteger publishedImageCount,
            AtomicInteger publishedVideoCount,
            AtomicLong earliestTimestamp) throws Exception {
        Set<Long> idsToMarkRetained = new HashSet<>();
        List<PublishTask> publishTasks = new ArrayList<>();
        for (SmartPublishItem smartItem : smartItems) {
            // Items with no selected photos make no task, but their photos still count as
            // unpublished in the loop below.
            if (!CollectionUtils.isEmpty(smartItem.getmSelectPhotoInfos())) {
                if (!TextUtils.isEmpty(smartItem.getContent())) {
                    publishedComments.getAndIncrement();
                }
                publishedItemsCount.getAndIncrement();
                int publishJobType;
                // Job type: a photo item with more than one selected photo gets 3, a single photo
                // gets 1, and any non-zero item type gets 2.
                if (smartItem.getType() == 0) {
                    if (smartItem.getmSelectPhotoInfos().size() > 1) {
                        publishJobType = 3;
                    } else {
                        publishJobType = 1;
                    }
                } else {
                    publishJobType = 2;
                }
                List<PublishResource> subResources = new ArrayList<>();
                for (PhotoFeatureItem featureItem : smartItem.getmSelectPhotoInfos()) {
                    PhotoInfo photoInfo = featureItem.getPhotoInfo();
                    // Photos without info are left out of the resources, so a task can carry fewer
                    // resources than its selection holds.
                    if (photoInfo == null) {
                        continue;
                    }
                    PublishResource publishResource = new PublishResource();
                    publishResource.setPath(photoInfo.getPath());
                    publishResource.setMd5(photoInfo.getMd5());
                    // The group id list is copied so the resource does not share the feature
                    // item's list.
                    List<Integer> groupIds = new ArrayList<>(featureItem.getGroupIds());
                    publishResource.setGroupId(groupIds);
                    subResources.add(publishResource);
                }
                int isShared = smartItem.isCollection() ? 1 : 0;
                PublishTask task = new PublishTask();
                task.setCollectionFlag(isShared);
                task.setType(publishJobType);
                task.setPublishShared(publishShared);
                task.setContent(smartItem.getContent());
                task.setClassId(smartItem.getClassId());
                task.setResources(subResources);
                task.setBatchId(taskBatchId);
                // A user id is attached only when it is non-empty, as a one-element list.
                if (!TextUtils.isEmpty(smartItem.getUserId())) {
                    List<String> uids = Collections.singletonList(smartItem.getUserId());
                    task.setUserIds(uids);
                }
                publishTasks.add(task);
            }
            // Walks all photos, selected or not, because the counters and the earliest time cover
            // the whole item.
            for (PhotoFeatureItem featureItem : smartItem.getPhotoInfos()) {
                PhotoInfo photoInfo = featureItem.getPhotoInfo();
                if (photoInfo == null) {
                    continue;
                }
                // Membership uses PhotoFeatureItem.equals against the selection; the item type,
                // not the photo's own type, decides whether it counts as an image or a video.
                if (!smartItem.getmSelectPhotoInfos().contains(featureItem)) {
                    if (smartItem.getType() == 0) {
                        unpublishedImageCount.getAndIncrement();
                    } else {
                        unpublishedVideoCount.getAndIncrement();
                    }
                    // When splitting, ids of records with the same md5 in this group are gathered
                    // into a set, so duplicates are marked only once.
                    if (shouldSplitRemaining){
                        idsToMarkRetained.addAll(photoRepository.getIdsByMd5AndGroup(photoInfo.getMd5(), smartItem.getGroupId()));
                    }
                } else {
                    if (smartItem.getType() == 0) {
                        publishedImageCount.getAndIncrement();
                    } else {
                        publishedVideoCount.getAndIncrement();
                    }
                }
                // earliestTimestamp starts at the current time in publish, so only photos older
                // than that lower it.
                if (photoInfo.getTime() < earliestTimestamp.get()) {
                    earliestTimestamp.set(photoInfo.getTime());
                }
            }
        }

        // All tasks go up in one call before any retain marks, so a failure here leaves every
        // photo unmarked.
        PublishBridgeManager.getInstance().uploadAndPublish(publishTasks);
        for (Long id : idsToMarkRetained) {
            photoRepository.markRetained(id);
        }
        return true;
    }

    /**
     * Runs on the main thread after a successful build, and does nothing when the view is gone.
     * The counters are printed through AtomicInteger.toString, which gives their current values.
     */
    private void reportPublishResult(boolean shouldSplitRemaining,
            AtomicLong earliestTimestamp,
            AtomicInteger publishedImageCount,
            AtomicInteger publishedVideoCount,
            AtomicInteger unpublishedImageCount,
            AtomicInteger unpublishedVideoCount,
            final AtomicInteger publishedItemsCount,
            final AtomicInteger publishedComments,
            Boolean result) throws Exception {
        if (getView() != null) {
            // In split mode the computed earliest time is replaced by the current time before the
            // view is told.
            if (shouldSplitRemaining) {
                earliestTimestamp.set(System.currentTimeMillis());
            }

            Map<String, String> params = new HashMap<>();
            params.put("event", "QuickPublishPublish");
            // Type 6 reports the stored range as "start-end"; any other type reports the type
            // number alone.
            if (publishType == 6) {
                params.put("value0", rangeStart + "-" + rangeEnd);
            } else {
                params.put("value0", String.valueOf(publishType));
            }
            params.put("value1", String.valueOf(0));
            params.put("value2", String.valueOf(publishedImageCount));
            params.put("value3", String.valueOf(publishedVideoCount));
            // Unpublished counts go to value4 and value5 in split mode and to value6 and value7
            // otherwise; the unused pair is 0.
            params.put("value4", String.valueOf(shouldSplitRemaining ? unpublishedImageCount : 0));
            params.put("value5", String.valueOf(shouldSplitRemaining ? unpublishedVideoCount : 0));
            params.put("value6", String.valueOf(shouldSplitRemaining ? 0 : unpublishedImageCount));
            params.put("value7", String.valueOf(shouldSplitRemaining ? 0 : unpublishedVideoCount));
            params.put("value8", String.valueOf(publishedItemsCount));
            params.put("value9", String.valueOf(publishedComments));
            params.put("value10", String.valueOf(0));
            StatisticsUploader.INSTANCE.logParams(params);

            // Called after the statistics are logged, with the timestamp that was possibly reset
            // above.
            getView().onPublishSuccess(earliestTimestamp.get());
        }
    }

    /**
     * Logs the error and tells the view, if one is still attached, that publishing failed.
     */
    private void onPublishError(Throwable throwable) throws Exception {
        Logger2.d("QuickPublishPresenter", "Publish Fail", throwable);
        if (getView() != null) {
            getView().onPublishFail();
        }
    }

    /**
     * Runs on a ThreadManager worker from loadGroupedItems, and sorts and mutates the source list
     * and each item's photo list in place. Items whose group is no longer found are dropped. Each
     * remaining group is turned into day and half-day entries, and the regrouped list is posted to
     * the view with avatars.
     */
    private void groupSmartItemsByDate(List<SmartPublishItem> source, int type) {
        List<SmartPublishItem> formattedItems = new ArrayList<>();
        // Items with more photos come first; this order only matters until updateAvatarItems
        // regroups by avatar order.
        Collections.sort(source, (o1, o2) -> {
            int s1 = o2.getPhotoInfos().size();
            int s2 = o1.getPhotoInfos().size();
            return Integer.compare(s1, s2);
        });
        for (SmartPublishItem smartItem : source) {
            GroupMember group = groupRepository.getByGroupId(smartItem.getGroupId());
            if (group == null) {
                continue;
            }
            GroupItem groupItem = new GroupItem();
            fillGroupItem(groupItem, group);
            // Type 1 groups are collections labeled by class name, which is left unchanged when it
            // is empty; other groups are labeled by nickname or "".
            if (group.getType() == 1) {
                smartItem.setCollection(true);
                if (!TextUtils.isEmpty(groupItem.getClassName())) {
                    smartItem.setClassOrPerson(groupItem.getClassName());
                }
            } else {
                smartItem.setCollection(false);
                smartItem.setClassOrPerson(TextUtils.isEmpty(groupItem.getNickName()) ? "" : groupItem.getNickName());
            }

            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(groupItem.getClassName())) {
                sb.append(groupItem.getClassName());
            }
            smartItem.setDesc(sb.toString());
            smartItem.setGroupId(group.getGroupId());
            // Both select flags start true, and every split entry copies them.
            smartItem.setSelectAll(true);
            smartItem.setSelectGroupAll(true);
            smartItem.setPath(group.getCoverPath());
            smartItem.setClassId(group.getClassId());
            smartItem.setUserId(group.getUserId());

            // Sorting newest first before bucketing keeps each day's list in newest-first order.
            Collections.sort(smartItem.getPhotoInfos(), (a, b) -> compareByPhotoTime(a, b));

            // Keys are formatDate strings; the reversed comparator makes later strings come out
            // first.
            TreeMap<String, List<PhotoFeatureItem>> dataList = new TreeMap<>(new ReverseStringComparator());
            for (PhotoFeatureItem item : smartItem.getPhotoInfos()) {
                // Adds this group id to every photo, and buildPublishTasks later copies these ids
                // into each PublishResource.
                item.getGroupIds().add(smartItem.getGroupId());
                String key = DateUtils2.formatDate(item.getPhotoInfo().getTime());

                if (dataList.containsKey(key)) {
                    dataList.get(key).add(item);
                } else {
                    List<PhotoFeatureItem> items = new ArrayList<>();
                    items.add(item);
                    dataList.put(key, items);
                }
            }

            // Within each day, the morning entries are appended before the afternoon ones.
            for (Map.Entry<String, List<PhotoFeatureItem>> data : dataList.entrySet()) {
                List<PhotoFeatureItem> tempInfos = data.getValue();
                List<PhotoFeatureItem> morning = new ArrayList<>();
                List<PhotoFeatureItem> afternoon = new ArrayList<>();
                for (PhotoFeatureItem photoInfo : tempInfos) {
                    // A parsed value above cutoffTime goes to afternoon, so 1330 itself stays in
                    // morning.
                    if (Integer.parseInt(DateUtils2.formatHourMinute(photoInfo.getPhotoInfo().getTime())) > cutoffTime) {
                        afternoon.add(photoInfo);
                    } else {
                        morning.add(photoInfo);
                    }
                }

                if (!CollectionUtils.isEmpty(morning)) {
                    addSplitItems(formattedItems, morning, smartItem, AppUtils.getString(StringIds.morningTitle), false);
                }

                if (!CollectionUtils.isEmpty(afternoon)) {
                    addSplitItems(formattedItems, afternoon, smartItem, AppUtils.getString(StringIds.afternoonTitle), false);
                }
            }
        }

        List<QuickPublishAvatarItem> avatarItems = new ArrayList<>();
        updateAvatarItems(avatarItems, formattedItems);
        // The regrouped item list and the avatar copies reach the view through postIfViewAlive and
        // notifyLoadSuccess.
        postIfViewAlive(() -> notifyLoadSuccess(formattedItems, avatarItems, type));
    }

    private void notifyLoadSuccess(List<SmartPublishItem> formattedItems, List<QuickPublishAvatarItem> avatarItems, int type) {
        if (getView() != null) {
            getView().loadSingleSuccess(formattedItems, avatarItems, type);
        }
    }

    /**
     * Removes every non-zero-type photo from photoInfos, turning each into its own type 1 entry.
     * The rest become type 0 pages of at most 30 photos, each titled with a date and dayDesc. The
     * caller's list is changed by the removals.
     */
    private void addSplitItems(List<SmartPublishItem> formattedItems,
            List<PhotoFeatureItem> photoInfos,
            SmartPublishItem smartItem,
            String dayDesc,
            boolean padTailItem) {
        Iterator<PhotoFeatureItem> iterator = photoInfos.iterator();
        while (iterator.hasNext()) {
            final PhotoFeatureItem photoFeatureItem = iterator.next();
            // Photos without info are never treated as videos, so they stay in the photo pages.
            if (photoFeatureItem.getPhotoInfo() != null && photoFeatureItem.getPhotoInfo().getType() != 0) {
                SmartPublishItem videoItem = new SmartPublishItem();
                List<PhotoFeatureItem> groupList = new ArrayList<>();
                groupList.add(photoFeatureItem);
                videoItem.setmSelectPhotoInfos(new ArrayList<>(groupList));
                videoItem.setPhotoInfos(new ArrayList<>(groupList));
                videoItem.setType(1);
                videoItem.setDesc(smartItem.getDesc());
                videoItem.setPath(smartItem.getPath());
                videoItem.setClassOrPerson(smartItem.getClassOrPerson());
                videoItem.setGroupId(smartItem.getGroupId());
                // The title takes its date from the list's first photo.
                String date = DateUtils2.formatChineseDate(photoInfos.get(0).getPhotoInfo().getTime());
                videoItem.setTitle(date + " " + dayDesc);
                videoItem.setSelectVideo(true);
                videoItem.setCollection(smartItem.isCollection());
                videoItem.setSelectAll(smartItem.isSelectAll());
                videoItem.setSelectGroupAll(smartItem.isSelectGroupAll());
                videoItem.setClassId(smartItem.getClassId());
                videoItem.setUserId(smartItem.getUserId());
                formattedItems.add(videoItem);
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is walked.
                iterator.remove();
            }
        }

        if (!CollectionUtils.isEmpty(photoInfos)) {
            int pageSize = 30;
            // Example: 65 photos give ceil(65 / 30) = 3 pages, covering 0-30, 30-60 and 60-65,
            // where last is capped at the list size.
            double totalPage = Math.ceil((double) photoInfos.size() / pageSize);
            for (int t = 0; t < totalPage; t++) {
                int page = t + 1;
                int yu = pageSize * page;
                int last = yu > photoInfos.size() ? photoInfos.size() : yu;
                List<PhotoFeatureItem> items = photoInfos.subList(t * pageSize, last);
                // subList is only a view of photoInfos, so it is copied before the pages are
                // built.
                List<PhotoFeatureItem> groupItems = new ArrayList<>(items);
                SmartPublishItem itemTemp = new SmartPublishItem();
                // The selection is copied before any padding, so a padded empty item is never
                // selected or published.
                itemTemp.setmSelectPhotoInfos(new ArrayList<>(groupItems));
                itemTemp.setType(0);
                itemTemp.setDesc(smartItem.getDesc());
                itemTemp.setClassOrPerson(smartItem.getClassOrPerson());
                itemTemp.setGroupId(smartItem.getGroupId());
                if (groupItems.get(0).getPhotoInfo() != null) {
                    String date = DateUtils2.formatChineseDate(groupItems.get(0).getPhotoInfo().getTime());
                    itemTemp.setTitle(date + " " + dayDesc);
                }
                itemTemp.setPath(smartItem.getPath());
                itemTemp.setCollection(smartItem.isCollection());
                itemTemp.setSelectAll(smartItem.isSelectAll());
                itemTemp.setClassId(smartItem.getClassId());
                itemTemp.setSelectGroupAll(smartItem.isSelectGroupAll());
                itemTemp.setUserId(smartItem.getUserId());

                // With padding, one empty PhotoFeatureItem is added to the displayed photos only.
                if (padTailItem) {
                    groupItems.add(new PhotoFeatureItem());
                }

                itemTemp.setPhotoInfos(new ArrayList<>(groupItems));
                formattedItems.add(itemTemp);
            }
        }
    }

    /**
     * Counts selected photos per group into the persistent avatar map, creating entries for new
     * groups. It writes sorted copies into avatarItems, then refills smartItems grouped in avatar
     * order. Example: items 1:A, 2:B, 3:A with avatars sorted B then A give [2, 1, 3].
     */
    private void updateAvatarItems(List<QuickPublishAvatarItem> avatarItems, List<SmartPublishItem> smartItems) {
        List<SmartPublishItem> cloneItems = new ArrayList<>(smartItems);
        // Counts restart from zero on each load, so counts from earlier loads are not added again.
        for (QuickPublishAvatarItem item : this.avatarItems.values()) {
            item.setCount(0);
        }
        for (SmartPublishItem item : cloneItems) {
            // Buckets keep the input order within each group, which is the order they are appended
            // back in below.
            if (groupedItems.containsKey(item.getGroupId())) {
                groupedItems.get(item.getGroupId()).add(item);
            } else {
                List<SmartPublishItem> items = new ArrayList<>();
                items.add(item);
                groupedItems.put(item.getGroupId(), items);
            }

            // An existing avatar keeps its first path, name and type, and only its count grows.
            QuickPublishAvatarItem avatarItem = this.avatarItems.get(item.getGroupId());
            if (avatarItem != null) {
                avatarItem.setCount(avatarItem.getCount() + item.getmSelectPhotoInfos().size());
            } else {
                QuickPublishAvatarItem quickPublishAvatarItem = new QuickPublishAvatarItem();
                quickPublishAvatarItem.setCount(item.getmSelectPhotoInfos().size());
                quickPublishAvatarItem.setPath(item.getPath());
                quickPublishAvatarItem.setName(item.getClassOrPerson());
                quickPublishAvatarItem.setGroupId(item.getGroupId());
                quickPublishAvatarItem.setType(item.isCollection() ? 1 : 0);
                this.avatarItems.put(item.getGroupId(), quickPublishAvatarItem);
            }
        }

        // Copies are taken after counting, so the sorted list holds the final counts.
        copyAvatarItems(avatarItems);
        // Uses QuickPublishAvatarItem's own natural ordering.
        Collections.sort(avatarItems);
        smartItems.clear();

        // Groups whose avatars remain from earlier loads have no bucket and add nothing.
        for (QuickPublishAvatarItem item : avatarItems) {
            if (groupedItems.containsKey(item.getGroupId())) {
                smartItems.addAll(groupedItems.get(item.getGroupId()));
            }
        }
        // Emptied so the next load starts with no buckets.
        groupedItems.clear();
    }

    /**
     * Collects the counters, starts the build on the io thread and handles the result or error on
     * the main thread.
     */
    @SuppressLint("CheckResult")
    public void publish(final List<SmartPublishItem> smartItems, final boolean shouldSplitRemaining, final int publishShared) {
        // One batch id, from the current time in milliseconds, is shared by every task built in
        // this call.
        String taskBatchId = "smartID" + System.currentTimeMillis();
        final AtomicInteger publishedImageCount = new AtomicInteger();
        final AtomicInteger publishedVideoCount = new AtomicInteger();
        final AtomicInteger unpublishedVideoCount = new AtomicInteger();
        final AtomicInteger unpublishedImageCount = new AtomicInteger();
        final AtomicInteger publishedComments = new AtomicInteger();
        final AtomicInteger publishedItemsCount = new AtomicInteger();
        // Atomics let the io-thread build write the values and the main-thread callback read them.
        final AtomicLong earliestTimestamp = new AtomicLong(System.currentTimeMillis());

        // fromCallable runs the build once per subscription; its true result is passed to
        // reportPublishResult, and any throw goes to onPublishError.
        io.reactivex.Observable
                .fromCallable(() -> buildPublishTasks(
                        smartItems,
                        publishedComments,
                        publishedItemsCount,
                        publishShared,
                        taskBatchId,
                        unpublishedImageCount,
                        unpublishedVideoCount,
                        shouldSplitRemaining,
                        publishedImageCount,
                        publishedVideoCount,
                        earliestTimestamp
                ))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        result -> reportPublishResult(
                                shouldSplitRemaining,
                                earliestTimestamp,
                                publishedImageCount,
                                publishedVideoCount,
                                unpublishedImageCount,
                                unpublishedVideoCount,
                                publishedItemsCount,
                                publishedComments,
                                result
                        ),
                        throwable -> onPublishError(throwable)
                );
    }

    /**
     * Reads back the flag stored by setPublishing; nothing else in this class changes it.
     */
    public boolean isPublishing() {
        return publishing;
    }

    @SuppressLint("CheckResult")
    public void loadGroupedItems(List<SmartPublishItem> smartPublishItems, int type) {
        // Hands the work to a ThreadManager worker; the result reaches the view later through
        // loadSingleSuccess.
        ThreadManager.getInstance().execute(() -> groupSmartItemsByDate(smartPublishItems, type));
    }

    /**
     * Read only for the statistics value0 when the publish type is 6.
     */
    public void setRangeEnd(long rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    /**
     * Only stored here and read back through isPublishing.
     */
    public void setPublishing(boolean publishing) {
        this.publishing = publishing;
    }

    /**
     * Read only for the statistics value0 when the publish type is 6.
     */
    public void setRangeStart(long rangeStart) {
        this.rangeStart = rangeStart;
    }

    /**
     * Written to statistics value0, where type 6 switches it to the time range.
     */
    public void setPublishType(int publishType) {
        this.publishType = publishType;
    }
}
