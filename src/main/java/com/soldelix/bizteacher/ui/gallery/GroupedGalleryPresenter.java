/*
 * Loads gallery photos on a worker thread, groups them into a GroupedData, flattens that into a
 * display list of headers, entries and albums, and posts the list to the view on the main thread.
 * loadPhotos and loadGroups set busy flags and count extra requests; notifyGalleryUpdated clears
 * the flags, starts album cover previews and replays one queued load. Which photos are chosen
 * lives in each item's hidden flag, mirrored by the selectedItems map, with per-album "user
 * touched" marks in groupCheckedState. That shared state is guarded by a one-permit semaphore. The
 * inner controller asks MixManager to lay out one album per class section and tells the view as
 * each album reports back.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.text.TextUtils;

import com.soldelix.bizgroup.guide.GuideDialogManager;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GalleryEntry;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupSection;
import com.soldelix.bizteacher.ui.gallery.item.GroupedData;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Log;
import app.album.mix.MixDailyData;
import app.album.mix.MixManager;
import app.album.mix.PhotoComparator;
import app.fentevia.GroupDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Several view callbacks check getView() for null first, because the view may detach while a
 * worker-thread load is still running.
 */
public class GroupedGalleryPresenter extends BasePresenter<GalleryCallback2> {
    /**
     * Fair single-permit semaphore used as a mutex; it is not reentrant, so a method that holds it
     * must not call another method that calls lockGallery.
     */
    private Semaphore galleryLock;
    /**
     * Replaced by loadPhotosInternal and read by rebuildGroups; it stays null until the first
     * photo load finishes.
     */
    private List<GalleryPhotoItem> photos;
    /**
     * The busy flags are set on the calling thread and cleared only in notifyGalleryUpdated; the
     * waiting counters only record that at least one request came in, and any count above zero
     * triggers a single reload.
     */
    private boolean loadingPhotos;
    private int waitingPhotos;
    private boolean loadingGroups;
    private int waitingGroups;
    /**
     * minTime and maxTime are outer bounds; startTime and endTime are the current query window and
     * are clamped to lie inside them.
     */
    private long minTime;
    private long maxTime;
    private long startTime;
    private long endTime;
    private int pageSize;
    /**
     * Once set to true, the code here never sets it back to false, so every later rebuild restores
     * selection.
     */
    private boolean needRefresh;
    private GroupedData groupData;
    /**
     * Maps each chosen item to itself. It holds the items whose hidden flag is true.
     * restoreSelection and toggleGroupSelection replace the whole map, so callers must not keep a
     * reference to it.
     */
    private Map<GroupedGalleryPhotoItem, GroupedGalleryPhotoItem> selectedItems;
    /**
     * Keyed by album display title. A true value makes restoreSelection copy that album's current
     * choice instead of refilling it from the selection type.
     */
    private Map<String, Boolean> groupCheckedState;
    /**
     * Holds the last selectType passed to applySelection, and is set to 0 by the manual toggles.
     */
    private int selectionMode;
    private int galleryMode;
    private Comparator<GroupedGalleryPhotoItem> photoComparator;
    private Comparator<GroupedGalleryPhotoItem> dateComparator;
    private AlbumPreviewController albumPreview;

    /**
     * Keeps the cover layout state for one round of requests: albumIds lists what was requested
     * and loadedAlbums lists what has reported back; ready stays false while requests are
     * outstanding.
     */
    private class AlbumPreviewController {
        private MixManager.Listener listener;
        private boolean ready = true;
        private boolean previewActive = true;
        /**
         * Sum of getPageCount() over every album callback in the current round.
         */
        private int loadedCount = 0;
        // 班级Id -> 班级名称
        private Map<Long, String> albumIds = new HashMap<>();
        // 班级名称 -> 班级数据
        private Map<String, MixDailyData> loadedAlbums = new HashMap<>();

        /**
         * Example: "12345678901234@c" loses its last two characters, then keeps its last ten
         * digits "5678901234", halves them to 2839450617 and, being odd, becomes 2839450616 before
         * withOffset. Any parse failure, including a null title, falls back to 1000.
         */
        private long parseAlbumId(String albumTitle) {
            try {
                // 去掉@c后缀
                if (albumTitle.contains("@c")) {
                    albumTitle = albumTitle.substring(0, albumTitle.length() - 2);
                }
                if (albumTitle.length() > 10) {
                    albumTitle = albumTitle.substring(albumTitle.length() - 10);
                }
                // For non-negative input, this halving followed by the odd check always yields an
                // even id.
                long albumId = Long.parseLong(albumTitle) / 2L;
                if (albumId % 2L == 1L) {
                    albumId = albumId - 1L;
                }
                return MixManager.withOffset(albumId, isGroupMode());
            } catch (Exception e) {
                Log.error("GroupedGalleryPresenter", "Weird, Invalid class ID");
                return MixManager.withOffset(1000L, isGroupMode());
            }
        }

        // 注册封面监听
        private void registerAlbumListener() {
            // The listener is registered once per controller, and later preview rounds reuse it.
            if (null != this.listener) {
                return;
            }
            // Failed, skipped and finished all count as loaded, so ready can still become true
            // when some albums fail; progress events are ignored.
            this.listener = new MixManager.Listener() {
                @Override
                public void onLoadFailed(MixDailyData item) {
                    onAlbumLoaded(item);
                }

                @Override
                public void onLoadSkipped(MixDailyData item) {
                    onAlbumLoaded(item);
                }

                @Override
                public void onLoadFinished(MixDailyData item) {
                    onAlbumLoaded(item);
                }

                @Override
                public void onLayoutProgress(MixDailyData item, int cur, int total) {
                }
            };
            MixManager.getInstance().addListener(this.listener);
        }

        private void onAlbumLoaded(MixDailyData item) {
            // Callbacks for ids not requested in the current round find no name and are dropped,
            // which covers late replies from a cleared round.
            String name = albumIds.get(item.ownerId);
            if (null == getView() || TextUtils.isEmpty(name)) {
                return;
            }
            loadedCount += item.getPageCount();
            loadedAlbums.put(name, item);
            // Example: with three ids requested, the third distinct album to report makes the
            // sizes 3 >= 3 and sets ready.
            if (loadedAlbums.size() >= albumIds.size()) {
                ready = true;
            }
            // While paused, results are still recorded but the view is not told.
            if (previewActive) {
                getView().onAlbumPreviewLoaded();
            }
        }

        /**
         * Removes the listener and every album requested in the last round from MixManager.
         */
        public void unregisterAlbumListener() {
            if (null != this.listener) {
                MixManager.getInstance().removeListener(this.listener);
            }
            for (Long ownerId : this.albumIds.keySet()) {
                MixManager.getInstance().removeAlbum(ownerId);
            }
        }

        public void pausePreview() {
            this.previewActive = false;
        }

        public void resumePreview() {
            this.previewActive = true;
        }

        /**
         * Returns null when the album is unknown or laid out with zero pages.
         */
        public String getPreviewPath(String albumName, String childId) {
            if (this.loadedAlbums.get(albumName) != null) {
                MixDailyData data = this.loadedAlbums.get(albumName);
                if (data.getPageCount() > 0) {
                    return data.findDefaultAlbumId(childId);
                }
            }
            return null;
        }

        // 加载预览图
        public void loadPreview(BaseImageView view, String albumName, String childId) {
            MixDailyData data = this.loadedAlbums.get(albumName);
            if (data != null) {
                data.setPreviewAvatarByChild(view, childId);
            }
        }

        // 当前宝宝是否在已加载封面的预览中
        public boolean isPreviewLoaded(String albumName, String childId) {
            // A paused preview reports nothing as loaded.
            if (!previewActive) {
                return false;
            }
            MixDailyData data = this.loadedAlbums.get(albumName);
            if (data == null) {
                return false;
            }
            return data.containsChild(childId);
        }

        // 是否有更多封面要加载
        public boolean hasUnloadedAlbums() {
            return this.albumIds.size() > this.loadedAlbums.size();
        }

        // 当前图片是否在已显示的预览中
        public boolean isPhotoPreviewed(GroupedGalleryPhotoItem item) {
            // Looks up the item's group title and photo md5; it returns false if either is missing
            // or the album has no pages.
            String albumTitle = groupData.getGroupName(item.groupId);
            if (TextUtils.isEmpty(albumTitle)) {
                return false;
            }
            if (item.galleryPhoto.photoInfo == null || TextUtils.isEmpty(item.galleryPhoto.photoInfo.getMd5())) {
                return false;
            }
            MixDailyData data = this.loadedAlbums.get(albumTitle);
            if (data != null && data.getPageCount() > 0) {
                return data.hasSelectedPhoto(item.galleryPhoto.photoInfo.getMd5());
            }
            return false;
        }

        /**
         * getView() is used here without a null check, so this must only run while a view is
         * attached. When there is nothing to preview, or the preview is paused, the view is
         * notified at once and the previous round's state is left as it was.
         */
        public void loadAlbumPreviews() {
            if (null == groupData || CollectionUtils.isEmpty(groupData.classGroups) || !previewActive) {
                getView().onAlbumPreviewLoaded();
                return;
            }
            registerAlbumListener();
            // 清空状态
            this.albumIds.clear();
            this.loadedAlbums.clear();
            loadedCount = 0;
            ready = false;
            // 加载封面
            for (GroupSection group : groupData.classGroups) {
                if (CollectionUtils.isEmpty(group.groups)) {
                    continue;
                }
                ArrayList<PhotoInfo> photos = new ArrayList<>();
                for (List<PersonItem> subGroup : group.groups) {
                    if (CollectionUtils.isEmpty(subGroup)) {
                        continue;
                    }
                    // The first person's title in each sub-group is the photosByName key whose
                    // photos feed the section's album.
                    PersonItem groupItem = subGroup.get(0);
                    String groupId = groupItem.getTitle();
                    if (TextUtils.isEmpty(groupId)) {
                        continue;
                    }
                    // collectGroupPhotos takes the gallery lock itself, so this loop must run
                    // without holding it.
                    collectGroupPhotos(photos, groupId);
                }
                if (CollectionUtils.isEmpty(photos)) {
                    continue;
                }
                // Only sections that have photos are requested and counted in albumIds.
                long albumId = parseAlbumId(group.title);
                albumIds.put(albumId, group.title);
                MixManager.getInstance().requestLoad(albumId, photos, true);
            }
            // With no requests, no callback will ever arrive, so ready is set here.
            if (albumIds.size() <= 0) {
                ready = true;
            }
            getView().onAlbumPreviewLoaded();
        }
    }

    public GroupedGalleryPresenter(GalleryCallback2 view) {
        super(view);
        this.galleryLock = new Semaphore(1, true);
        this.loadingPhotos = false;
        this.waitingPhotos = 0;
        this.loadingGroups = false;
        this.waitingGroups = 0;
        this.minTime = 0;
        this.maxTime = Long.MAX_VALUE;
        this.startTime = 0;
        // The default window runs from 0 to the construction time; setMaxTime can lower it
        // further.
        this.endTime = System.currentTimeMillis();
        this.pageSize = 3;
        this.needRefresh = false;
        this.selectedItems = new HashMap<>();
        this.groupCheckedState = new HashMap<>();
        this.selectionMode = 1;
        this.galleryMode = 0;
        this.albumPreview = new AlbumPreviewController();
        // Order: selected items first, then hidden items first. Among hidden items retryCount
        // sorts descending, among the rest it sorts ascending. Example: two hidden items with
        // retryCount 0 and 2 sort as 2, 0.
        this.photoComparator = (item1, item2) -> {
            // 先按选择状态排序
            if (item1.selected != item2.selected) {
                return Boolean.compare(item2.selected, item1.selected);
            }
            if (item1.hidden != item2.hidden) {
                // hidden为true的在前，false的在后
                return Boolean.compare(item2.hidden, item1.hidden);
            } else if (item1.hidden) {
                // 都是hidden的，按类型号降序排列
                if (item1.galleryPhoto.retryCount != item2.galleryPhoto.retryCount) {
                    return Integer.compare(item2.galleryPhoto.retryCount, item1.galleryPhoto.retryCount);
                }
            } else {
                // 都不是hidden的，按类型号升序排列
                if (item1.galleryPhoto.retryCount != item2.galleryPhoto.retryCount) {
                    return Integer.compare(item1.galleryPhoto.retryCount, item2.galleryPhoto.retryCount);
                }
            }
            return 0;
        };
        this.dateComparator = PhotoComparator::compareGalleryItems;
        // The return values are not kept; these calls run only for whatever the getters do.
        GroupDataManager.getInstance().getFeatureHelper();
        StorageManager.getInstance().getPhotoDao();
        DataCenter.getAccountStorage().getEntityDao();
        GroupDataManager.getInstance().getTaskHelper();
    }

    /**
     * Raising the bound pushes startTime up so the window stays inside it; no reload is started.
     */
    public void setMinTime(long minTime) {
        this.minTime = minTime;
        if (this.minTime > this.startTime) {
            this.startTime = this.minTime;
        }
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
        if (this.maxTime < this.endTime) {
            this.endTime = this.maxTime;
        }
    }

    /**
     * Types 5 and 6 make fillGroupSelection mark every candidate hidden regardless of autoFilled.
     */
    private boolean isSpecialViewType(int selectType) {
        return 5 == selectType || 6 == selectType;
    }

    /**
     * Photo-manager updates are paused around the delete and resumed before the count is posted to
     * the main thread.
     */
    public void deletePhotos(final Set<GalleryPhotoItem> toDelete) {
        ThreadManager.getInstance().execute(() -> {
            GalleryPhotoManager.getInstance().pauseUpdates();
            int deletedCount = GalleryPresenter.deletePhotos(toDelete, true, true);
            GalleryPhotoManager.getInstance().resumeUpdates();
            ThreadManager.getInstance().runOnMainThread(() -> {
                notifyDeleteFinished(deletedCount);
            });
        });
    }

    public void setGalleryMode(int mode) {
        galleryMode = mode;
    }

    public void pauseAlbumPreview() {
        this.albumPreview.pausePreview();
    }

    /**
     * Resuming also re-requests every album cover for the current groups.
     */
    public void resumeAlbumPreview() {
        this.albumPreview.resumePreview();
        this.albumPreview.loadAlbumPreviews();
    }

    /**
     * Flips one item's hidden flag, keeps selectedItems in step, and marks the album as
     * user-touched so later restores keep its choice.
     */
    public void toggleItemSelection(GalleryAlbum group, GroupedGalleryPhotoItem item) {
        selectionMode = 0;
        lockGallery();
        if (item.hidden) {
            selectedItems.remove(item);
            item.hidden = false;
        } else {
            selectedItems.put(item, item);
            item.hidden = true;
        }
        groupCheckedState.put(group.getDisplayTitle(), true);
        unlockGallery();
    }

    /**
     * Returns a copy of each unnamed group's photo list keyed by group id, skipping groups with no
     * list; it returns null when there are no unnamed groups.
     */
    public HashMap<Integer, ArrayList<Object>> getPhotoGroupMap() {
        if (null == groupData || null == groupData.unnamedGroups || CollectionUtils.isEmpty(groupData.unnamedGroups.items)) {
            return null;
        }
        HashMap<Integer, ArrayList<Object>> groups = new HashMap<>();
        lockGallery();
        for (PersonItem group : groupData.unnamedGroups.items) {
            List<GroupedGalleryPhotoItem> selectedPhotos = groupData.photosByGroupId.get(group.getGroupId());
            if (selectedPhotos != null) {
                groups.put(group.getGroupId(), new ArrayList<>(selectedPhotos));
            }
        }
        unlockGallery();
        return groups;
    }

    /**
     * Example: with 5 entries and totalCount 3, the two unchosen items are chosen and totalCount
     * becomes 5. With totalCount 5, all five are cleared and it drops to 0.
     */
    public void selectAllInGroup(GalleryAlbum group) {
        selectionMode = 0;
        lockGallery();
        boolean selectOthers = group.totalCount < group.photoEntries.size();
        for (GroupedGalleryPhotoItem item : group.photoEntries) {
            if (selectOthers) {
                if (!item.hidden) {
                    selectedItems.put(item, item);
                    item.hidden = true;
                    group.totalCount++;
                }
            } else {
                if (item.hidden) {
                    selectedItems.remove(item);
                    item.hidden = false;
                    group.totalCount--;
                }
            }
        }
        groupCheckedState.put(group.getDisplayTitle(), true);
        unlockGallery();
    }

    public String getAlbumThumbPath(String albumName, String childId) {
        return this.albumPreview.getPreviewPath(albumName, childId);
    }

    public int getAlbumPreviewCount() {
        return this.albumPreview.loadedCount;
    }

    /**
     * Returns null when no photos are loaded; items without photoInfo are skipped.
     */
    public List<PhotoInfo> getPhotoInfos() {
        if (CollectionUtils.isEmpty(this.photos)) {
            return null;
        }
        List<PhotoInfo> photoInfos = new ArrayList<>();
        lockGallery();
        for (GalleryPhotoItem item : this.photos) {
            PhotoInfo info = item.photoInfo;
            if (info == null) {
                continue;
            }
            photoInfos.add(info);
        }
        unlockGallery();
        return photoInfos;
    }

    public int getGroupCount() {
        if (null == this.groupData) {
            return 0;
        }
        return this.groupData.getPhotoKeyCount();
    }

    /**
     * Picks the class section with the most sub-groups, keeping the first on ties. It falls back
     * to the account nickname when there are no sections or none has a sub-group.
     */
    public String getLargestGroupName() {
        if (null == this.groupData || this.groupData.classGroups.size() <= 0) {
            return DataCenter.getAccountStorage().getAccount().getNickname();
        }
        int count = 0;
        String largestName = "";
        lockGallery();
        for (GroupSection section : this.groupData.classGroups) {
            if (section.groups != null && section.groups.size() > count) {
                largestName = section.title;
                count = section.groups.size();
            }
        }
        unlockGallery();
        return TextUtils.isEmpty(largestName) ? DataCenter.getAccountStorage().getAccount().getNickname() : largestName;
    }

    /**
     * Set difference on the underlying gallery photos, sorted newest first by timeMillis; photos
     * must already be loaded.
     */
    public List<GalleryPhotoItem> getUnselectedPhotos(List<GroupedGalleryPhotoItem> selectedPhotos) {
        Set<GalleryPhotoItem> unselectedPhotos = new HashSet<>(photos.size());
        unselectedPhotos.addAll(photos);
        for (GroupedGalleryPhotoItem selectedPhoto : selectedPhotos) {
            unselectedPhotos.remove(selectedPhoto.galleryPhoto);
        }
        ArrayList<GalleryPhotoItem> ret = new ArrayList<>(unselectedPhotos);
        Collections.sort(ret, new Comparator<GalleryPhotoItem>() {
            @Override
            public int compare(GalleryPhotoItem item1, GalleryPhotoItem item2) {
                return Long.compare(item2.timeMillis, item1.timeMillis);
            }
        });
        return ret;
    }

    /**
     * Names whose getCountByName is -1 are skipped. The result is the total number of hidden items
     * across the remaining names. The local selectedItems shadows the field.
     */
    public int splitAllSelected(HashMap<Integer, ArrayList<Object>> selectedGroups, HashMap<Integer, ArrayList<Object>> unselectedGroups) {
        if (null == groupData) {
            return 0;
        }
        int totalCount = 0;
        lockGallery();
        Set<String> groupNames = groupData.photosByName.keySet();
        for (String name : groupNames) {
            List<GroupedGalleryPhotoItem> selectedItems = groupData.photosByName.get(name);
            int id = groupData.getCountByName(name);
            if (-1 != id) {
                if (CollectionUtils.isEmpty(selectedItems)) {
                    continue;
                }
                totalCount += splitSelected(selectedGroups, unselectedGroups, id, selectedItems);
            }
        }
        unlockGallery();
        return totalCount;
    }

    /**
     * Splits one group's items by hidden flag. Only non-empty lists are stored, and they replace
     * any list already stored under the same id.
     */
    private int splitSelected(HashMap<Integer, ArrayList<Object>> selectedGroups, HashMap<Integer, ArrayList<Object>> unselectedGroups, int id, List<GroupedGalleryPhotoItem> selectedItems) {
        ArrayList<Object> group = new ArrayList<>();
        ArrayList<Object> unselecteds = new ArrayList<>();
        int selectedCount = 0;
        for (GroupedGalleryPhotoItem item : selectedItems) {
            if (item.hidden) {
                group.add(item);
                selectedCount++;
            } else {
                unselecteds.add(item);
            }
        }
        if (!CollectionUtils.isEmpty(group)) {
            selectedGroups.put(id, group);
        }
        if (!CollectionUtils.isEmpty(unselecteds)) {
            unselectedGroups.put(id, unselecteds);
        }
        return selectedCount;
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * A null group returns every chosen photo; otherwise it returns the hidden items of that album
     * only.
     */
    public Set<GalleryPhotoItem> getSelectedPhotos(GalleryAlbum group) {
        Set<GalleryPhotoItem> selectedItems = new HashSet<>(this.selectedItems.size());
        lockGallery();
        if (null == group) {
            for (GroupedGalleryPhotoItem item : this.selectedItems.values()) {
                selectedItems.add(item.galleryPhoto);
            }
        } else if (!CollectionUtils.isEmpty(group.photoEntries)) {
            for (GroupedGalleryPhotoItem item : group.photoEntries) {
                if (item.hidden) {
                    selectedItems.add(item.galleryPhoto);
                }
            }
        }
        unlockGallery();
        return selectedItems;
    }

    public int getUngroupedCount() {
        if (null == groupData || null == groupData.unnamedGroups || CollectionUtils.isEmpty(groupData.unnamedGroups.items)) {
            return 0;
        }
        return groupData.unnamedGroups.items.size();
    }

    /**
     * Returns null when there are no unnamed groups; the order follows unnamedGroups.items, which
     * buildDisplayList sorts by size.
     */
    public List<Integer> getPhotoIds() {
        if (null == groupData || null == groupData.unnamedGroups || CollectionUtils.isEmpty(groupData.unnamedGroups.items)) {
            return null;
        }
        List<Integer> groupIds = new ArrayList<>();
        lockGallery();
        for (PersonItem subGroup : groupData.unnamedGroups.items) {
            groupIds.add(Integer.valueOf(subGroup.getGroupId()));
        }
        unlockGallery();
        return groupIds;
    }

    public void loadAlbumPreview(BaseImageView groupFace, String albumName, String childId) {
        this.albumPreview.loadPreview(groupFace, albumName, childId);
    }

    public boolean isAlbumPreviewLoaded(String albumName, String childId) {
        return this.albumPreview.isPreviewLoaded(albumName, childId);
    }

    public boolean isAlbumPreviewReady() {
        return this.albumPreview.ready;
    }

    public boolean hasMoreAlbumPreview() {
        return this.albumPreview.hasUnloadedAlbums();
    }

    /**
     * Needs the preview active, every requested album reported, and at least one laid-out page.
     */
    public boolean canShowAlbumPreview() {
        return this.albumPreview.previewActive && this.albumPreview.ready && this.albumPreview.loadedCount > 0;
    }

    public boolean isPhotoInAlbum(GroupedGalleryPhotoItem photo) {
        return this.albumPreview.isPhotoPreviewed(photo);
    }

    public boolean isGroupMode() {
        return 0 == this.galleryMode;
    }

    @Override
    public void onDestroy() {
        this.albumPreview.unregisterAlbumListener();
        super.onDestroy();
    }

    /**
     * Only loadingGroups is checked, but loadPhotos also sets it, so a group rebuild also waits
     * behind a running photo load.
     */
    public void loadGroups(boolean refresh) {
        if (!this.needRefresh) {
            this.needRefresh = refresh;
        }
        if (this.loadingGroups) {
            Log.warn("GroupedGalleryPresenter", "Loading groups, delay it.");
            this.waitingGroups++;
            return;
        }
        this.loadingGroups = true;
        ThreadManager.getInstance().execute(() -> {
            runLoadGroups();
        });
    }

    private void runLoadGroups() {
        rebuildGroups();
    }

    /**
     * Example: with minTime 100 and start 50, the window starts at 100.
     */
    void loadPhotosInRange(long start, long end, boolean refresh) {
        this.startTime = Math.max(minTime, start);
        this.endTime = Math.min(maxTime, end);
        loadPhotos(refresh);
    }

    /**
     * Both flags are set because a photo load ends with a group rebuild.
     */
    public void loadPhotos(boolean refresh) {
        if (!this.needRefresh) {
            this.needRefresh = refresh;
        }
        if (this.loadingPhotos || this.loadingGroups) {
            Log.warn("GroupedGalleryPresenter", "Loading photos, delay it.");
            this.waitingPhotos++;
            return;
        }
        this.loadingPhotos = true;
        this.loadingGroups = true;
        ThreadManager.getInstance().execute(() -> {
            loadPhotosInternal();
        });
    }

    /**
     * Group mode asks for recent photos limited by pageSize; otherwise it takes every photo in the
     * window.
     */
    private void loadPhotosInternal() {
        Log.infoFormat("GroupedGalleryPresenter", "Loading photo from %d to %d", this.startTime, this.endTime);
        if (isGroupMode()) {
            this.photos = GalleryPhotoManager.getInstance().queryRecentPhotos(startTime, endTime, this.pageSize);
        } else {
            this.photos = GalleryPhotoManager.getInstance().getPhotosInSet(startTime, endTime);
        }
        rebuildGroups();
    }

    /**
     * Grouping runs outside the lock. The new data is then swapped in, the list built and
     * selection restored under one lock hold. If no photo load has happened yet, appendData
     * receives null photos.
     */
    private void rebuildGroups() {
        GroupedData groupData = new GroupedData();
        Log.infoFormat("GroupedGalleryPresenter", "Loading group for %d photos.", this.photos == null ? 0 : this.photos.size());
        groupData.appendData(this.photos, isGroupMode());
        lockGallery();
        this.groupData = groupData;
        List build = buildDisplayList();
        if (needRefresh) {
            // A refresh re-applies selection type 1 to every album; photos are re-sorted only in
            // group mode.
            restoreSelection(build, null, 1, isGroupMode());
        }
        GuideDialogManager.getInstance().setPendingCount(getUngroupedCount());
        unlockGallery();
        ThreadManager.getInstance().runOnMainThread(() -> {
            notifyGalleryUpdated(build);
        });
    }

    /**
     * When the view is gone this returns before clearing the busy flags, so later load requests
     * only raise the waiting counters.
     */
    private void notifyGalleryUpdated(List build) {
        if (null == getView()) {
            return;
        }
        getView().onGalleryUpdated(build);
        this.loadingPhotos = false;
        this.loadingGroups = false;
        // Cover previews start only after the view has the new list, and queued loads are replayed
        // last.
        this.albumPreview.loadAlbumPreviews();
        flushPendingLoads();
    }

    private void notifyDeleteFinished(int deletedCount) {
        if (null == getView()) {
            return;
        }
        getView().onDeleteFinished(deletedCount);
    }

    /**
     * Order: the child group set (group mode, view group state false), then each class section's
     * optional subtitle header with an entry and album per sub-group, then ungrouped photos, then
     * an unnamed-groups header with an entry and album per group. Example: into an empty list an
     * entry is added with position 0, its album gets version 1 and sits at index 1.
     */
    private List buildDisplayList() {
        List list = new ArrayList<>();
        if (null == groupData) {
            return list;
        }
        if (isGroupMode() && null != getView() && !getView().getGroupState()) {
            if (groupData.childGroupSet != null && !CollectionUtils.isEmpty(groupData.childGroupSet.items)) {
                list.add(groupData.childGroupSet);
            }
        }
        if (!CollectionUtils.isEmpty(groupData.classGroups)) {
            for (GroupSection sub : groupData.classGroups) {
                if (CollectionUtils.isEmpty(sub.groups)) {
                    continue;
                }
                if (!TextUtils.isEmpty(sub.subtitle)) {
                    list.add(sub);
                }
                for (List<PersonItem> albums : sub.groups) {
                    GalleryAlbum albumItem = new GalleryAlbum();
                    albumItem.items = albums;
                    PersonItem subGroup = albums.get(0);
                    String classId = subGroup.getTitle();
                    // Sub-groups without a title are keyed by getClassId instead.
                    if (TextUtils.isEmpty(classId)) {
                        classId = groupData.getClassId(subGroup);
                    }
                    albumItem.photoEntries = groupData.photosByName.get(classId);
                    if (CollectionUtils.isEmpty(albumItem.photoEntries)) {
                        Log.warn("GroupedGalleryPresenter", "Weird, found empty child: " + subGroup.getGroupId());
                    } else {
                        list.add(new GalleryEntry(albumItem, list.size()));
                        albumItem.version = list.size();
                        list.add(albumItem);
                    }
                }
            }
        }
        if (null != groupData.ungroupedPhotos && !CollectionUtils.isEmpty(groupData.ungroupedPhotos.photoEntries)) {
            list.add(new GalleryEntry(groupData.ungroupedPhotos, list.size()));
            groupData.ungroupedPhotos.version = list.size();
            list.add(groupData.ungroupedPhotos);
        }
        if (null != groupData.unnamedGroups && !CollectionUtils.isEmpty(groupData.unnamedGroups.items)) {
            list.add(new GroupSection(groupData.unnamedGroups.items, true));
            // Sorts unnamedGroups.items in place, largest first, so getPhotoIds and
            // getPhotoGroupMap later see this order.
            sortGroupsBySize(groupData.unnamedGroups.items);
            for (PersonItem groupItem : groupData.unnamedGroups.items) {
                List<GroupedGalleryPhotoItem> subPhotos = groupData.photosByGroupId.get(groupItem.getGroupId());
                if (CollectionUtils.isEmpty(subPhotos)) {
                    continue;
                }
                GalleryAlbum subAlbum = new GalleryAlbum();
                subAlbum.items = new ArrayList<>(1);
                subAlbum.items.add(groupItem);
                subAlbum.photoEntries = subPhotos;
                list.add(new GalleryEntry(subAlbum, list.size()));
                subAlbum.version = list.size();
                list.add(subAlbum);
            }
        }
        return list;
    }

    /**
     * Descending by photo count; a group with no list counts as 0.
     */
    private void sortGroupsBySize(List<PersonItem> subGroups) {
        Collections.sort(subGroups, new Comparator<PersonItem>() {
            @Override
            public int compare(PersonItem o1, PersonItem o2) {
                List<GroupedGalleryPhotoItem> left = groupData.photosByGroupId.get(o1.getGroupId());
                List<GroupedGalleryPhotoItem> right = groupData.photosByGroupId.get(o2.getGroupId());
                int count1 = CollectionUtils.isEmpty(left) ? 0 : left.size();
                int count2 = CollectionUtils.isEmpty(right) ? 0 : right.size();
                return Integer.compare(count2, count1);
            }
        });
    }

    private void flushPendingLoads() {
        // A photo reload takes precedence and absorbs pending group reloads, because it rebuilds
        // groups too.
        if (this.waitingPhotos > 0) {
            this.waitingGroups = 0;
            this.waitingPhotos = 0;
            loadPhotos(this.needRefresh);
        } else if (this.waitingGroups > 0) {
            this.waitingGroups = 0;
            // Don't reset needRefresh value!
            loadGroups(this.needRefresh);
        }
    }

    /**
     * Type 4 flips the chosen state; every other type resets the choice and refills it from the
     * type's limits.
     */
    public void applySelection(List list, int selectType, GalleryAlbum toUpdate) {
        lockGallery();
        if (selectType != 4) {
            restoreGroupState(list, toUpdate, selectType);
        } else {
            toggleGroupSelection(list, toUpdate);
        }
        this.selectionMode = selectType;
        unlockGallery();
    }

    /**
     * A null album wipes every choice and every user mark; otherwise only the given album's choice
     * and mark are dropped. The refill runs with needRestore false, so nothing is re-sorted.
     */
    private void restoreGroupState(List list, GalleryAlbum toUpdate, int selectType) {
        boolean needRestore;
        if (null == toUpdate) {
            selectedItems.clear();
            groupCheckedState.clear();
        } else {
            String namedTitle = toUpdate.getDisplayTitle();
            groupCheckedState.remove(namedTitle);
            for (GroupedGalleryPhotoItem item : toUpdate.photoEntries) {
                selectedItems.remove(item);
            }
        }
        needRestore = false;
        restoreSelection(list, toUpdate, selectType, needRestore);
    }

    /**
     * For a user-touched album, each new item takes hidden and selected from the matching key in
     * the current map; other albums are refilled by fillGroupSelection. With toUpdate set, only
     * that album is processed.
     */
    private void restoreSelection(List list, GalleryAlbum toUpdate, int selectType, boolean needRestore) {
        // 1. 已选中的组单独复选
        // 2. 未选中的组根据选择类型做复选
        HashMap<GroupedGalleryPhotoItem, GroupedGalleryPhotoItem> selected = new HashMap<>();
        Map<GroupedGalleryPhotoItem, GroupedGalleryPhotoItem> current = selectedItems;
        Object data;
        for (int i = 0; i < list.size(); i++) {
            data = list.get(i);
            if (!(data instanceof GalleryAlbum)) {
                continue;
            }
            GalleryAlbum group = (GalleryAlbum) data;
            if (CollectionUtils.isEmpty(group.photoEntries)) {
                continue;
            }
            // 如果明确指定了要更新的组，则其它组保持当前状态
            if (null != toUpdate && toUpdate != group) {
                continue;
            }
            List<GroupedGalleryPhotoItem> subItems = group.photoEntries;
            String namedTitle = group.getDisplayTitle();
            Boolean selectedGroup = groupCheckedState.get(namedTitle);
            if (null != selectedGroup && selectedGroup) {
                for (GroupedGalleryPhotoItem item : subItems) {
                    GroupedGalleryPhotoItem current_item = current.get(item);
                    if (null != current_item) {
                        item.hidden = current_item.hidden;
                        item.selected = current_item.selected;
                        selected.put(item, item);
                    }
                }
            } else {
                fillGroupSelection(group, selected, selectType, needRestore);
            }
            // Sorting happens only while restoring after a reload, and only for titled, non-empty
            // albums.
            if (needRestore && !group.isTitleEmpty() && !group.isEmpty()) {
                Collections.sort(subItems, photoComparator);
            }
            // totalCount is recomputed from the hidden flags so it matches the refill.
            group.totalCount = countSelected(subItems);
        }
        // Other albums keep their current choice; the target album's entries were already removed
        // by restoreGroupState.
        if (null != toUpdate) {
            // 指定组更新时，直接保留当前状态
            selected.putAll(current);
        }
        // current is the same object as the old field, so its contents must be copied into
        // selected before this clear.
        selectedItems.clear();
        selectedItems = selected;
    }

    private void collectGroupPhotos(List<PhotoInfo> photos, String groupName) {
        // photosByName is read before the lock; the lock covers only the copy loop.
        List<GroupedGalleryPhotoItem> subItems = groupData.photosByName.get(groupName);
        if (CollectionUtils.isEmpty(subItems)) {
            return;
        }
        lockGallery();
        for (GroupedGalleryPhotoItem item : subItems) {
            PhotoInfo info = item.galleryPhoto.photoInfo;
            if (null == info) {
                continue;
            }
            photos.add(info);
        }
        unlockGallery();
    }

    private int countSelected(List<GroupedGalleryPhotoItem> subItems) {
        int count = 0;
        for (GroupedGalleryPhotoItem item : subItems) {
            if (item.hidden) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses two budgets: typeTwoLimit for items with retryCount 2 and typeOtherLimit for the rest.
     * Example: type 1 in group mode on a titled album with a raw title gives budgets 3 and
     * unlimited, so the first three retryCount-2 items and every other item become candidates.
     * Type 6 gets both budgets at 0 and chooses nothing.
     */
    private void fillGroupSelection(GalleryAlbum group, HashMap<GroupedGalleryPhotoItem, GroupedGalleryPhotoItem> selected, int selectType, boolean needRestore) {
        int selected_count = 0, ignored_count = 0;
        boolean selectAll = isSpecialViewType(selectType);
        int typeTwoLimit = getGroupLimit(group, selectType);
        int typeOtherLimit = getUnselectedLimit(group, selectType);
        // The album's user mark becomes false except for types 5 and 6.
        groupCheckedState.put(group.getDisplayTitle(), selectAll);
        List<GroupedGalleryPhotoItem> subItems = group.photoEntries;
        // Date order is applied before counting, so the type-2 budget goes to the first items in
        // date order.
        if (typeTwoLimit > 0 && needRestore && group.getPhotoCount() > 0) {
            Collections.sort(subItems, dateComparator);
        }
        for (GroupedGalleryPhotoItem item : subItems) {
            boolean canSelect = false;
            if (typeTwoLimit > selected_count && isTypeTwo(item)) {
                selected_count++;
                canSelect = true;
            }
            if (typeOtherLimit > ignored_count && !isTypeTwo(item)) {
                ignored_count++;
                canSelect = true;
            }
            if (canSelect) {
                // A candidate is chosen unless it was autoFilled; types 5 and 6 choose it
                // regardless.
                item.hidden = selectAll || !item.autoFilled;
                if (isTypeTwo(item) && isGroupMode() && needRestore && selected_count <= 3 && typeTwoLimit > 0) {
                    // 前三张类型为2的照片另外标记selected
                    item.selected = true;
                }
            } else {
                item.hidden = false;
            }
            if (item.hidden) {
                selected.put(item, item);
            }
        }
    }

    private boolean isTypeTwo(GroupedGalleryPhotoItem item) {
        return item.galleryPhoto.retryCount == 2;
    }

    /**
     * Types 1 and 2 give unlimited room to non-type-2 items in titled, non-empty albums; type 5
     * always gives unlimited room; every other case gives 0.
     */
    private int getUnselectedLimit(GalleryAlbum group, int selectType) {
        switch (selectType) {
            case 1:
            case 2:
                if (group.isEmpty() || group.isTitleEmpty()) {
                    return 0;
                }
                return Integer.MAX_VALUE;
            case 5:
                return Integer.MAX_VALUE;
            default:
                return 0;
        }
    }

    /**
     * Types 1 and 3 give 0 to empty or untitled albums, unlimited when the raw title is empty or
     * not in group mode, and 3 otherwise; type 5 is unlimited; every other case gives 0.
     */
    private int getGroupLimit(GalleryAlbum group, int selectType) {
        switch (selectType) {
            case 1:
            case 3:
                if (group.isEmpty() || group.isTitleEmpty()) {
                    return 0;
                } else if (group.isRawTitleEmpty() || !isGroupMode()) {
                    return Integer.MAX_VALUE;
                }
                return 3;
            case 5:
                return Integer.MAX_VALUE;
            default:
                return 0;
        }
    }

    /**
     * Flips every item in the target album, or in every album when group is null. Example: an
     * album with 2 of 5 hidden ends with the other 3 hidden and totalCount 3. With a null group
     * the new map starts empty and holds only the items that became hidden.
     */
    private void toggleGroupSelection(List list, GalleryAlbum group) {
        HashMap<GroupedGalleryPhotoItem, GroupedGalleryPhotoItem> selected = new HashMap<>();
        if (null != group) {
            for (GroupedGalleryPhotoItem item : group.photoEntries) {
                selectedItems.remove(item);
            }
            selected.putAll(selectedItems);
        }
        Object data;
        for (int i = 0; i < list.size(); i++) {
            data = list.get(i);
            if (!(data instanceof GalleryAlbum)) {
                continue;
            }
            GalleryAlbum subGroup = (GalleryAlbum) data;
            if (CollectionUtils.isEmpty(subGroup.photoEntries)) {
                continue;
            }
            // 如果明确指定了要更新的组，则其它组保持当前状态
            if (null != group && group != subGroup) {
                continue;
            }
            for (GroupedGalleryPhotoItem item : subGroup.photoEntries) {
                if (!item.hidden) {
                    item.hidden = true;
                    selected.put(item, item);
                    subGroup.totalCount++;
                } else {
                    item.hidden = false;
                    subGroup.totalCount--;
                }
            }
            groupCheckedState.put(subGroup.getDisplayTitle(), true);
        }
        selectedItems.clear();
        selectedItems = selected;
    }

    /**
     * Blocks until the single permit is free; every call must be paired with unlockGallery.
     */
    private void lockGallery() {
        try {
            this.galleryLock.acquire(1);
        } catch (InterruptedException e) {
            Log.exception("GroupedGalleryPresenter", "lockGallery failed", e);
        }
    }

    private void unlockGallery() {
        this.galleryLock.release();
    }
}
