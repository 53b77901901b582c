/*
 * Groups one day's photos for an owner by the user each photo belongs to, then matches those users
 * to album orders and auto-fills one album page per user. refreshPhotos sorts each photo into
 * per-user pending lists and copies them into the committed map only when their contents change.
 * buildGroups then groups the orders and indexes them by user, but only for users already in the
 * committed map, so refreshPhotos must run first. rebuildPages makes one page per user from the
 * newest order, and loadPages loads those pages on worker threads, auto-filling each and recording
 * the selected pages and photos.
 */
package app.album.mix;

import android.content.Context;
import android.text.TextUtils;

import app.album.render.AlbumOpenHelper;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.util.AppProperties;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.AlbumGroupItem;
import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.bizteacher.model.MixEditPhotoInfo;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 记录一天的混排数据
 */
public class MixDailyData {
    private static final String TAG = "MixDailyData";
    /**
     * Upper bound on page loads running at once; loadPages also reacquires this many permits to
     * wait for every task to finish.
     */
    private static final int PARALLEL_LOAD_COUNT = 6;
    /**
     * Key for photos with no md5, no group relations, or no relation that resolves to a member
     * with a user id.
     */
    private static final String UNKNOWN = "Unknown";

    /**
     * Last list given to refreshPhotos; hasPhotoData checks it.
     */
    public List<PhotoInfo> photos;
    /**
     * Set through setOrders and read by buildGroups.
     */
    private List<QueryOrderItem> orders;
    /**
     * Chosen by selectDefaultGroup after each buildGroups.
     */
    private AlbumGroupItem selectedGroup;
    /**
     * Created only by loadPages with fromCache true, and appended to by autoFillPage without a
     * null check, so a cache load must happen before a non-cache load.
     */
    private List<PhotoInfo> selectedPhotos;
    /**
     * Pages that got an auto-filled photo; after loadPages they are ordered by committed photo
     * count, and the index-based getters read this order.
     */
    private List<AlbumPageItem> selectedPages;
    // 标签 (对应班级) 出现次数统计
    private Map<String, Integer> tagCounts = new HashMap<>();
    // 每个userId对应的order
    private Map<String, List<QueryOrderItem>> ordersByUser = new HashMap<>();
    // 按userId记录已提交的图片
    private Map<String, List<MixEditPhotoInfo>> commitedPhotos = new HashMap<>();
    // 按userId记录即将提交的图片
    private Map<String, List<MixEditPhotoInfo>> pendingPhotos = new HashMap<>();
    // 按时间记录所有相册
    private List<AlbumGroupItem> groups = new ArrayList<>();
    // 记录所有相册页
    private List<AlbumPageItem> pages = new ArrayList<>();
    /**
     * Supplies group members during classification and restores or loads pages; set by each
     * refreshPhotos call.
     */
    private MixContext loader;
    private String accountId;
    /**
     * Recreated on every loadPages call and shared by all of that call's page tasks.
     */
    private AlbumOpenHelper imageLoader;

    /**
     * Passed to MixManager.isOdd to pick the photo sort, and written to the logs.
     */
    public long ownerId;

    public boolean dirty;
    /**
     * hasPhotoData reports photos only while this is true.
     */
    public boolean active;
    public boolean enabled;

    public AtomicBoolean running = new AtomicBoolean(false);

    public MixDailyData(long colonyId) {
        ownerId = colonyId;
    }

    /**
     * Appends to the pending list under key, creating the list on first use. A non-null gallery
     * item copies its retryCount into fromOwnGallery and its score into motionSpeed. A null photo
     * is dropped here, even though classifyPhoto routes null photos to this method.
     */
    private void addPhoto(PhotoInfo photo, String key, GroupRelationInfo groupInfo, GalleryPhotoItem galleryPhoto) {
        if (null == photo) {
            return;
        }

        List<MixEditPhotoInfo> editPhotoInfoList = pendingPhotos.get(key);
        if (editPhotoInfoList == null) {
            editPhotoInfoList = new ArrayList<>();
            pendingPhotos.put(key, editPhotoInfoList);
        }

        MixEditPhotoInfo editPhoto = new MixEditPhotoInfo(photo, groupInfo);
        if (galleryPhoto != null) {
            editPhoto.fromOwnGallery = galleryPhoto.retryCount;
            editPhoto.motionSpeed = galleryPhoto.score;
        }
        editPhotoInfoList.add(editPhoto);
    }

    /**
     * A photo can be stored under several users. Example: relations to group 1, to group 10
     * (member user A, class C1) and to group 11 (member with an empty user id) store the photo
     * once, under A, and raise the C1 count to 1.
     */
    private void classifyPhoto(PhotoInfo photo) {
        if (null == photo || TextUtils.isEmpty(photo.getMd5())) {
            addPhoto(photo, UNKNOWN, null, null);
            return;
        }

        GalleryPhotoItem galleryPhoto = GalleryPhotoManager.getInstance().getPhotoByMd5(photo.getMd5());
        List<GroupRelationInfo> groupList = GroupDataManager.getInstance().getTaskHelper().listByMd5(photo.getMd5());
        if (groupList == null || groupList.isEmpty()) {
            addPhoto(photo, UNKNOWN, null, galleryPhoto);
            return;
        }

        int addCount = 0;
        for (GroupRelationInfo groupInfo : groupList) {
            // Relations with group ids of 2 or below are skipped without a member lookup.
            if (groupInfo.getGroupId() <= 2) {
                continue;
            }
            GroupMember groupMember = loader.getItemById(groupInfo.getGroupId());
            if (null == groupMember || TextUtils.isEmpty(groupMember.getUserId())) {
                continue;
            }

            addPhoto(photo, groupMember.getUserId(), groupInfo, galleryPhoto);

            // 记录班级相册标签
            ++addCount;
            Integer count = tagCounts.get(groupMember.getClassId());
            count = count == null ? 1 : (count + 1);
            tagCounts.put(groupMember.getClassId(), count);
        }

        // Ensures every non-null photo with an md5 ends up in at least one list.
        if (addCount <= 0) {
            addPhoto(photo, UNKNOWN, null, galleryPhoto);
        }
    }

    /**
     * Reads the committed lists, not the pending ones, so the result follows the sort chosen in
     * refreshPhotos and the last commit.
     */
    private MixEditPhotoInfo findManualPhoto(String uid) {
        // 排除非手动填充的图片
        List<MixEditPhotoInfo> vacantPhotos = getEditPhotos(uid);
        if (vacantPhotos != null && vacantPhotos.size() > 0) {
            for (MixEditPhotoInfo info : vacantPhotos) {
                if (!info.autoFilled) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Acts only when the page's selected page is available and no image slot is selected yet.
     * Returns true only when a photo was put into a slot. It is called from loadPageTask on worker
     * threads, so the shared selection lists are changed under a lock.
     */
    private boolean autoFillPage(AlbumPageItem page) {
        boolean needFill = page.isSelectedPageAvailable() && page.getImageSlotSelected() < 0;
        boolean filled = false;
        if (needFill) {
            if (null == page.getItemData()) {
                Log.error(TAG, "Weird, order not found, abort.");
                return false;
            }

            // 获取手动填充的图片
            MixEditPhotoInfo photoInfo = findManualPhoto(page.getChildId());
            if (photoInfo == null) {
                return false;
            }

            // A negative index means the page has no free slot.
            int index = page.getNextAvailImageSlotIndex();
            if (index < 0) {
                if (photoInfo.autoSelected) { // 发生了变化，去除标签
                    photoInfo.autoSelected = false;
                }
                return false;
            }

            filled = fillSlot(page, photoInfo, index);
            // autoSelected ends up matching whether this fill succeeded.
            photoInfo.autoSelected = filled;

            if (filled) {
                // Several page tasks can finish at the same time; both appends happen in one block
                // so the two lists grow together.
                synchronized (this) {
                    selectedPhotos.add(photoInfo.photoInfo);
                    selectedPages.add(page);
                }
            }
        }
        return filled;
    }

    /**
     * Expects groups sorted newest first, as buildGroups leaves them. The first group of album
     * type 6 wins; otherwise index 0, the latest updated, is used.
     */
    private void selectDefaultGroup() {
        selectedGroup = null;
        for (AlbumGroupItem groupItem : groups) {
            if (groupItem.getAlbumType() == 6) {
                selectedGroup = groupItem;
                break;
            }
        }
        // 没有类型为6的相册时，选择最近更新的一个
        if (selectedGroup == null) {
            selectedGroup = groups.get(0);
        }

        if (selectedGroup != null) {
            Log.infoFormat(TAG, "Select album group %s:%d for %d", selectedGroup.getUniqueId(),
                    selectedGroup.getAlbumType(), ownerId);
        }
    }

    /**
     * Sorts descending by the number of committed photos for each page's child id, with a missing
     * list counting as 0. Example: child A with 5 photos comes before child B with 2.
     */
    private void sortPagesByPhotoCount() {
        if (CollectionUtils.isEmpty(selectedPages)) {
            return;
        }

        Collections.sort(selectedPages, new Comparator<AlbumPageItem>() {
            @Override
            public int compare(AlbumPageItem page1, AlbumPageItem page2) {
                if (null == page1 || null == page2) {
                    return -1;
                }

                List<MixEditPhotoInfo> photos1 = getEditPhotos(page1.getChildId());
                List<MixEditPhotoInfo> photos2 = getEditPhotos(page2.getChildId());
                int count1 = 0, count2 = 0;
                if (null != photos1) {
                    count1 = photos1.size();
                }
                if (null != photos2) {
                    count2 = photos2.size();
                }
                return Integer.compare(count2, count1);
            }
        });
    }

    /**
     * Within each user's list, sorts newest diff time first, and a missing timestamp counts as 0.
     * When times are equal, album type 6 comes first, and a null type counts as 0. Example: X
     * (t=100, type 3), Y (t=100, type 6) and Z (t=200) become Z, Y, X. rebuildPages depends on
     * index 0 being the newest.
     */
    private void sortOrdersByTime(final Map<String, Long> orderTimeStamps) {
        if (ordersByUser.size() <= 0) {
            return;
        }

        for (List<QueryOrderItem> userOrders : ordersByUser.values()) {
            Collections.sort(userOrders, new Comparator<QueryOrderItem>() {
                @Override
                public int compare(QueryOrderItem o1, QueryOrderItem o2) {
                    Long time1 = orderTimeStamps.get(o1.getOrderId());
                    Long time2 = orderTimeStamps.get(o2.getOrderId());
                    time1 = time1 == null ? 0 : time1;
                    time2 = time2 == null ? 0 : time2;

                    int type1 = o1.getAlbumType() == null ? 0 : o1.getAlbumType();
                    int type2 = o2.getAlbumType() == null ? 0 : o2.getAlbumType();
                    if (!time1.equals(time2)) {
                        return Long.compare(time2, time1);
                    }

                    // 如果时间相等，类型为6的靠前
                    return Boolean.compare(type2 == 6, type1 == 6);
                }
            });
        }
    }

    /**
     * Sorts each user's pending list by adjusted face quality, highest first.
     */
    private void sortByFaceQuality() {
        for (Map.Entry<String, List<MixEditPhotoInfo>> entry : pendingPhotos.entrySet()) {
            Collections.sort(entry.getValue(), (MixEditPhotoInfo p1, MixEditPhotoInfo p2) -> Float.compare(p2.getAdjustFaceQuality(), p1.getAdjustFaceQuality()));
        }
    }

    /**
     * The order is whatever PhotoComparator.compareMixPhotos defines.
     */
    private void sortByCustomOrder() {
        for (Map.Entry<String, List<MixEditPhotoInfo>> entry : pendingPhotos.entrySet()) {
            Collections.sort(entry.getValue(), PhotoComparator::compareMixPhotos);
        }
    }

    // 提交当前变动图片
    private boolean commitPendingPhotos() {
        // The committed map takes the pending map's list objects, not copies. refreshPhotos clears
        // the pending map and builds new lists, so the committed lists stay intact. Returns false
        // when nothing differs, which lets callers skip a rebuild.
        if (hasChanges(commitedPhotos, pendingPhotos)) {
            commitedPhotos.clear();
            commitedPhotos.putAll(pendingPhotos);
            return true;
        }

        return false;
    }

    /**
     * Finds the group whose unique id matches the one derived from the order, or creates it.
     * Raises the group's updateTS to the order's latest diff time. Returns that order's own time,
     * which buildGroups uses to sort orders.
     */
    private long registerGroup(QueryOrderItem order) {
        String groupId = AlbumGroupItem.getGroupUniqueId(order);

        AlbumGroupItem groupItem = null;
        for (AlbumGroupItem item : groups) {
            if (TextUtils.equals(groupId, item.getUniqueId())) {
                groupItem = item;
            }
        }
        if (groupItem == null) {
            groupItem = new AlbumGroupItem(order);
            groups.add(groupItem);
        }

        long timeStamp = latestDiffTime(order);
        if (groupItem.updateTS < timeStamp) {
            groupItem.updateTS = timeStamp;
        }
        return timeStamp;
    }

    /**
     * Orders are indexed only for users who already have committed photos; orders without a user
     * id are ignored.
     */
    private void indexOrder(QueryOrderItem order) {
        String userId = order.getUserId();
        if (!TextUtils.isEmpty(userId) && commitedPhotos.containsKey(userId)) {
            List<QueryOrderItem> userOrders = ordersByUser.get(userId);
            if (userOrders == null) {
                userOrders = new ArrayList<>();
                ordersByUser.put(userId, userOrders);
            }
            userOrders.add(order);
        }
    }

    private void addPage(QueryOrderItem order) {
        AlbumPageItem page = new AlbumPageItem();
        page.setItemData(order);
        pages.add(page);
    }

    private boolean fillSlot(AlbumPageItem page, MixEditPhotoInfo photoInfo, int targetSlot) {
        return page.fillPhotoIntoElement(photoInfo, targetSlot, true);
    }

    /**
     * Largest time among the order's diff entries, skipping null entries; 0 when there is no diff.
     * Example: diffs at 50, 120 and null give 120.
     */
    private long latestDiffTime(QueryOrderItem orderItem) {
        Map<String, QueryOrderItem.DiffItem> diffItemMap = orderItem.getDiff();
        long maxTime = 0;
        if (diffItemMap != null && diffItemMap.size() > 0) {
            for (Map.Entry<String, QueryOrderItem.DiffItem> entry : diffItemMap.entrySet()) {
                QueryOrderItem.DiffItem diff = entry.getValue();
                if (diff != null) {
                    if (diff.getTime() > maxTime) {
                        maxTime = diff.getTime();
                    }
                }
            }
        }
        return maxTime;
    }

    /**
     * Compares map sizes, then checks that each key of the second map exists in the first with a
     * list of the same size and the same elements in the same order.
     */
    private boolean hasChanges(Map<String, List<MixEditPhotoInfo>> collection, Map<String, List<MixEditPhotoInfo>> anotherCollection) {
        if (collection.size() != anotherCollection.size()) {
            return true;
        }

        for (Map.Entry<String, List<MixEditPhotoInfo>> entry : anotherCollection.entrySet()) {
            List<MixEditPhotoInfo> self = collection.get(entry.getKey());
            if (self == null) {
                return true;
            }
            if (self.size() != entry.getValue().size() || listDiffers(self, entry.getValue())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The caller has already matched the lengths. Elements are compared position by position on
     * md5 and groupId, so the same photos in a new order count as a change.
     */
    private boolean listDiffers(List<MixEditPhotoInfo> list1, List<MixEditPhotoInfo> list2) {
        for (int i = 0; i < list1.size(); ++i) {
            MixEditPhotoInfo one = list1.get(i);
            MixEditPhotoInfo two = list2.get(i);
            if (!TextUtils.equals(one.photoInfo.getMd5(), two.photoInfo.getMd5())
                    || one.groupId != two.groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds tag counts and pending lists from scratch for the given photos, which must not be
     * null. Returns whether the committed photos changed.
     */
    public boolean refreshPhotos(MixContext loader, List<PhotoInfo> photos) {
        this.loader = loader;
        this.photos = photos;

        tagCounts.clear();
        pendingPhotos.clear();
        for (PhotoInfo photoInfo : photos) {
            classifyPhoto(photoInfo);
        }

        // MixManager.isOdd on the owner id picks between the custom order and face-quality order.
        if (MixManager.isOdd(ownerId)) {
            sortByCustomOrder();
        } else {
            sortByFaceQuality();
        }

        return commitPendingPhotos();
    }

    public void clearSelection() {
        if (selectedPages.size() > 0) {
            selectedPages.clear();
            selectedPhotos.clear();
        }
    }


    /**
     * Makes one page per user who has both committed photos and at least one indexed order, built
     * from the first order, which sortOrdersByTime makes the newest.
     */
    public void rebuildPages() {
        pages.clear();
        if (ordersByUser.size() > 0 && commitedPhotos.size() > 0) {
            for (String userId : commitedPhotos.keySet()) {
                List<QueryOrderItem> userOrders = ordersByUser.get(userId);
                if (CollectionUtils.isEmpty(userOrders)) {
                    continue;
                }
                addPage(userOrders.get(0)); // Only consider the latest order
            }
        }
    }

    public void setOrders(List<QueryOrderItem> orders) {
        this.orders = orders;
    }

    /**
     * Returns true only when the id changes; TextUtils.equals treats two nulls as equal.
     */
    public boolean updateAccountId(String accountId) {
        if (!TextUtils.equals(accountId, this.accountId)) {
            this.accountId = accountId;
            return true;
        }
        return false;
    }

    /**
     * The cache path auto-fills only when the cached page was restored. The permit is released in
     * finally, so a failing load still frees its slot and loadPages' final wait can finish.
     */
    private void loadPageTask(boolean fromCache, AlbumPageItem page, Semaphore semaphore) {
        long startTs = System.currentTimeMillis();

        try {
            if (fromCache) {
                if (loader.restoreCachedPage(page)) {
                    autoFillPage(page);
                }
            } else {
                loader.loadAlbumPage(imageLoader, page);
                autoFillPage(page);
            }

            Log.debugFormat(TAG, "Load album %s cost %dms", page.getOrderId(), System.currentTimeMillis() - startTs);
        } finally {
            semaphore.release();
        }
    }

    /**
     * Blocks the calling thread until every started page task has finished. Each task takes a
     * permit before it is submitted and returns it when done. Taking all PARALLEL_LOAD_COUNT
     * permits at the end therefore waits for the last task. Example: with 10 pages, at most 6 run
     * at once. Every shown path returns true.
     */
    public boolean loadPages(boolean fromCache) {
        Log.infoFormat(TAG, "Loading %d pages for %d, cache: " + fromCache, pages.size(), ownerId);
        if (CollectionUtils.isEmpty(pages)) {
            return true;
        }

        // A non-cache load keeps the existing selection lists and appends to them.
        if (fromCache) {
            selectedPhotos = new ArrayList<>(pages.size());
            selectedPages = new ArrayList<>(pages.size());
        }

        Context context = AppProperties.getInstance().getContext();
        imageLoader = new AlbumOpenHelper(context, loader.getUserId(), accountId);

        // 限制同时加载的页数，最后等待全部完成
        Semaphore lock = new Semaphore(PARALLEL_LOAD_COUNT);
        for (AlbumPageItem page : pages) {
            // Pages that already have a preview diff are not loaded, matching the ids that
            // getPendingOrderIds reports.
            if (!TextUtils.isEmpty(page.getPreviewDiff())) {
                continue;
            }

            if (null == page.getItemData()) {
                Log.error(TAG, "Weird, no order data found.");
                continue;
            }

            lock.acquireUninterruptibly();
            ThreadManager.getInstance().execute(() -> loadPageTask(fromCache, page, lock));
        }

        lock.acquireUninterruptibly(PARALLEL_LOAD_COUNT);

        sortPagesByPhotoCount();

        Log.infoFormat(TAG, "Loaded %d pages for %d, cache: " + fromCache, pages.size(), ownerId);
        return true;
    }

    /**
     * Returns the default album id of the first selected page for that child, or null.
     */
    public String findDefaultAlbumId(String childId) {
        if (CollectionUtils.isEmpty(selectedPages)) {
            return null;
        }
        for (AlbumPageItem albumPageItem : selectedPages) {
            if (TextUtils.equals(albumPageItem.getChildId(), childId)) {
                return albumPageItem.getDefaultAlbumId();
            }
        }

        return null;
    }

    /**
     * Indexes into selectedPages; an index at or past the end returns null.
     */
    public String getChildIdAt(int index) {
        if (selectedPages != null && selectedPages.size() > index) {
            return selectedPages.get(index).getChildId();
        }

        return null;
    }

    public String getChildNameAt(int index) {
        if (selectedPages != null && selectedPages.size() > index) {
            return selectedPages.get(index).getChildName();
        }

        return null;
    }

    public String getClassIdAt(int index) {
        if (selectedPages != null && selectedPages.size() > index) {
            return selectedPages.get(index).getClassId();
        }

        return null;
    }

    public String getPreviewDiffAt(int index) {
        if (selectedPages != null && selectedPages.size() > index) {
            return selectedPages.get(index).getPreviewDiff();
        }

        return null;
    }

    /**
     * Keys are class ids counted in classifyPhoto. A key equal to the current account's uid sorts
     * first, and the rest sort by count, highest first. Example: C1=3 and C2=5 give C2, C1.
     * Returns null when no tags were counted.
     */
    public List<String> getSortedTags() {
        if (tagCounts.size() <= 0) {
            return null;
        }

        final String currentUid = DataCenter.getAccountStorage().getAccount().getUid();
        List<String> sortedGroups = new ArrayList<>(tagCounts.keySet());
        Collections.sort(sortedGroups, new Comparator<String>() {
            @Override
            public int compare(String one, String another) {
                if (TextUtils.equals(one, currentUid)) {
                    return -1;
                }

                if (TextUtils.equals(another, currentUid)) {
                    return 1;
                }

                Integer count1 = tagCounts.get(one);
                Integer count2 = tagCounts.get(another);
                if (count1 != null && count2 != null && !count1.equals(count2)) {
                    return Integer.compare(count2, count1);
                }

                return 0;
            }
        });

        return sortedGroups;
    }

    /**
     * Order ids of pages without a preview diff, which are the pages loadPages would load; null
     * when there are no pages.
     */
    public Set<String> getPendingOrderIds() {
        if (CollectionUtils.isEmpty(pages)) {
            return null;
        }

        Set<String> orderIds = new HashSet<>();
        for (AlbumPageItem page : pages) {
            if (TextUtils.isEmpty(page.getPreviewDiff())) {
                orderIds.add(page.getOrderId());
            }
        }

        return orderIds;
    }

    /**
     * Reads committed lists only, so photos classified but not yet committed are not visible here.
     */
    public List<MixEditPhotoInfo> getEditPhotos(String key) {
        return commitedPhotos == null ? null : commitedPhotos.get(key);
    }

    public int getPageCount() {
        return selectedPages == null ? 0 : selectedPages.size();
    }

    public List<QueryOrderItem> getOrders() {
        return orders;
    }

    /**
     * Needs a non-empty account id and orders, and otherwise returns false without changing
     * anything. It rebuilds groups and the per-user order index from scratch. The per-order
     * timestamps are only needed for sorting orders.
     */
    public boolean buildGroups() {
        if (TextUtils.isEmpty(accountId) || CollectionUtils.isEmpty(getOrders())) {
            return false;
        }
        groups.clear();
        ordersByUser.clear();

        Map<String, Long> timestamps = new HashMap<>(getOrders().size());
        for (QueryOrderItem orderItem : getOrders()) {
            long timeStamp = registerGroup(orderItem);
            timestamps.put(orderItem.getOrderId(), timeStamp);
            indexOrder(orderItem);
        }

        sortOrdersByTime(timestamps);

        // Newest group first, which selectDefaultGroup's fallback relies on.
        Collections.sort(groups, (AlbumGroupItem g1, AlbumGroupItem g2) -> Long.compare(g2.updateTS, g1.updateTS));

        selectDefaultGroup();

        timestamps.clear();
        return true;
    }

    public void setPreviewAvatarAt(BaseImageView view, int index) {
        if (selectedPages != null && selectedPages.size() > index) {
            selectedPages.get(index).setPreviewAvatar(view);
        }
    }

    /**
     * Unlike findDefaultAlbumId, which stops at the first match, this sets the view on every page
     * for the child.
     */
    public void setPreviewAvatarByChild(BaseImageView view, String childId) {
        if (!CollectionUtils.isEmpty(selectedPages)) {
            for (AlbumPageItem page : selectedPages) {
                if (TextUtils.equals(page.getChildId(), childId)) {
                    page.setPreviewAvatar(view);
                }
            }
        }
    }

    /**
     * An empty child id never matches.
     */
    public boolean containsChild(String childId) {
        if (!CollectionUtils.isEmpty(selectedPages) && !TextUtils.isEmpty(childId)) {
            for (AlbumPageItem page : selectedPages) {
                if (TextUtils.equals(childId, page.getChildId())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasPhotoData() {
        return active && !CollectionUtils.isEmpty(photos);
    }

    /**
     * Linear scan of selectedPhotos by md5.
     */
    public boolean hasSelectedPhoto(String md5) {
        if (CollectionUtils.isEmpty(selectedPhotos)) {
            return false;
        }

        for (PhotoInfo photoInfo : selectedPhotos) {
            if (TextUtils.equals(photoInfo.getMd5(), md5)) {
                return true;

            }
        }

        return false;
    }
}
