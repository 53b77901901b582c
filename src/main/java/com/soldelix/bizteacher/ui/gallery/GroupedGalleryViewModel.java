/*
 * Backs a grouped photo gallery screen. Photos in a time window are loaded from
 * GalleryPhotoManager on a worker thread, grouped into GroupedData, flattened into adapter lists
 * and published through LiveData on the main thread. One loadingPhotos flag keeps loads from
 * overlapping: requests made while a load runs, and relation changes from GroupRelationDao, only
 * bump pending counters, which reloadIfPending replays once loading finishes and edit mode is off.
 * In edit mode a photo's hidden flag marks it selected, and each album's totalCount counts its
 * selected photos. The galleryLock semaphore guards the swap of groupData and every change to the
 * selection.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.gallery.item.GalleryEntry;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupSection;
import com.soldelix.bizteacher.ui.gallery.item.GroupedData;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.SelectionCounts;
import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel;

import app.resource.StringIds;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;
import app.events.EventPoster;

import app.data.base.BaseDao;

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
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupedGalleryViewModel extends BaseViewModel {
    private static final String TAG = "GroupedGalleryViewModel";
    /**
     * Outer bounds set by setStartTime and setEndTime; startTime and endTime are the current
     * window, which applyTimeFilter clamps inside these bounds before loading.
     */
    private long minStartTime = 0L;
    private long maxEndTime = Long.MAX_VALUE;
    private long startTime = minStartTime;
    private long endTime = maxEndTime;

    /**
     * Groups the MD5s of the given items by groupId, skipping items without photo info or with an
     * empty MD5, and returns null rather than an empty map for a null or empty input. For example,
     * items in group 4 with MD5s a, b and a give {4: {a, b}}, because the set drops the duplicate.
     */
    public static Map<Integer, Set<String>> buildMd5Map(Collection<GroupedGalleryPhotoItem> photoItems) {
        if (CollectionUtils.isEmpty(photoItems)) {
            return null;
        }
        Map<Integer, Set<String>> groupMap = new HashMap<>();
        for (GroupedGalleryPhotoItem groupedItem : photoItems) {
            PhotoInfo photoInfo = groupedItem.galleryPhoto.photoInfo;
            if (photoInfo == null || TextUtils.isEmpty(photoInfo.getMd5())) {
                continue;
            }
            Set<String> md5Set = groupMap.get(groupedItem.groupId);
            if (md5Set == null) {
                md5Set = new HashSet<>();
                groupMap.put(groupedItem.groupId, md5Set);
            }
            md5Set.add(groupedItem.galleryPhoto.photoInfo.getMd5());
        }
        return groupMap;
    }

    /**
     * Collects MD5s under the count key of each name in photosByName, skipping names whose
     * getCountByName is -1 or whose list is empty. Only photos with sortKey 2 or 3 are collected,
     * and in edit mode only those whose hidden flag is set. The result is passed to
     * getArtSourcesByTypeMap in splitPhotosByFilter.
     */
    private Map<Integer, Set<String>> buildGroupMd5Map(GroupedData groupedData) {
        Map<Integer, Set<String>> groupMd5Sets = new HashMap<>(groupedData.photosByName.size());
        Set<Map.Entry<String, List<GroupedGalleryPhotoItem>>> photoSet = groupedData.photosByName.entrySet();
        for (Map.Entry<String, List<GroupedGalleryPhotoItem>> entrySet : photoSet) {
            String name = entrySet.getKey();
            List<GroupedGalleryPhotoItem> photoInfos = entrySet.getValue();

            int count = groupedData.getCountByName(name);
            if (count == -1 || CollectionUtils.isEmpty(photoInfos)) {
                continue;
            }
            for (GroupedGalleryPhotoItem groupedItem : photoInfos) {
                PhotoInfo photoInfo = groupedItem.galleryPhoto.photoInfo;
                if (photoInfo == null || TextUtils.isEmpty(photoInfo.getMd5())) {
                    continue;
                }

                if (isEditMode() && !groupedItem.hidden) {
                    // Only collect hidden items;
                    continue;
                }
                int sortKey = groupedItem.galleryPhoto.sortKey;
                if (sortKey == 2 || sortKey == 3) {
                    Set<String> md5Set = groupMd5Sets.get(count);
                    if (md5Set == null) {
                        md5Set = new HashSet<>();
                        groupMd5Sets.put(count, md5Set);
                    }

                    md5Set.add(groupedItem.galleryPhoto.photoInfo.getMd5());
                }
            }
        }
        return groupMd5Sets;
    }

    /**
     * A photo counts as filtered only when the map is non-empty, the photo has an MD5, and that
     * MD5 is in the set stored under the photo's groupId. Any missing piece yields false, so the
     * photo stays visible.
     */
    private boolean isPhotoFiltered(Map<Integer, Set<String>> filterMap, GroupedGalleryPhotoItem groupedItem) {
        if (filterMap == null || filterMap.size() <= 0) {
            return false;
        }

        PhotoInfo photoInfo = groupedItem.galleryPhoto.photoInfo;
        if (photoInfo == null || TextUtils.isEmpty(photoInfo.getMd5())) {
            return false;
        }
        Set<String> md5Set = filterMap.get(groupedItem.groupId);
        if (CollectionUtils.isEmpty(md5Set)) {
            return false;
        }

        boolean filtered = md5Set.contains(groupedItem.galleryPhoto.photoInfo.getMd5());
        if (filtered) {
            Log.infoFormat(TAG, "Photo %s is filtered.", groupedItem.galleryPhoto.path);
        }
        return filtered;
    }

    /**
     * Check photos loading state.
     */
    private boolean isLoadingPhotos() {
        return loadingPhotos;
    }

    /**
     * Whether photos is loading right now.
     */
    private boolean loadingPhotos = false;

    /**
     * If loading photos request pending, store it for later.
     */
    private int pendingPhotoReload = 0;

    /**
     * If loading groups request pending, store it for later.
     */
    private int pendingGroupReload = 0;

    /**
     * Processed grouped data.
     */
    private GroupedData groupData;

    /**
     * Photos loaded from {@link GalleryPhotoManager}.
     */
    private List<GalleryPhotoItem> photos;

    /**
     * {@link GalleryEntry} mapped by group id.
     */
    private Map<Integer, GalleryEntry> groupItemsById = new HashMap<>();

    /**
     * Currently selected photos set.
     */
    private Set<GroupedGalleryPhotoItem> selectedPhotos = new HashSet<>();


    /**
     * Livedata of the group sections.
     */
    private final MutableLiveData<List<GroupSection>> groupsLiveData = new MutableLiveData<>();

    /**
     * Livedata of the adapter's list.
     */
    private final MutableLiveData<List> itemsLiveData = new MutableLiveData<>();

    /**
     * Holds the ungrouped photos, published apart from the grouped list in itemsLiveData.
     */
    private final MutableLiveData<List<GroupedGalleryPhotoItem>> photoItemsLiveData = new
            MutableLiveData<>();

    /**
     * Loading state used to show progress. Specify by
     * {@link StringIds#deleting}
     * if we are deleting, otherwise
     * {@link StringIds#loading}
     * if we are loading. Set to -1 to hide progress.
     */
    private final MutableLiveData<Integer> loadingStateLiveData = new MutableLiveData<>();

    /**
     * Livedata notification to update selected status.
     */
    public final MutableLiveData<SelectionCounts> statusLiveData = new MutableLiveData<>();

    /**
     * Livedata of the edit mode state.
     */
    private final MutableLiveData<Boolean> editModeLiveData = new MutableLiveData<>();

    /**
     * Fair single-permit semaphore used as a mutex between the worker thread that swaps groupData
     * and the main-thread selection changes. It is not reentrant, so a thread that already holds
     * it and calls lockGallery again blocks; locked sections must not call other locking methods.
     */
    private final Semaphore galleryLock = new Semaphore(1, true);

    /**
     * Whether registered self as {@link EventBus} receiver.
     */
    private boolean eventsRegistered = false;
    /**
     * One listener shared by the DAO keys 0, 1 and 2. A non-null value means it is registered,
     * which stops registerRelationListener from adding it twice.
     */
    private BaseDao.ChangeListener<Long, GroupRelationInfo> relationListener;

    /**
     * Enter edit mode.
     */
    public void enterEditMode() {
        editModeLiveData.setValue(true);
        // Clearing after the flag is set starts edit mode with no photos selected and every
        // album's totalCount at zero.
        clearSelection();
    }

    /**
     * Whether the gallery is in edit mode. Pending reloads wait until edit mode is left.
     */
    public boolean isEditMode() {
        Boolean result = editModeLiveData.getValue();
        // Edit mode counts as off until a value has been set.
        return result != null ? result : false;
    }

    /**
     * Leave edit mode and run pending reloads.
     */
    public void exitEditMode() {
        editModeLiveData.setValue(false);
        clearSelection();
        // Reloads deferred during edit mode run here, after the flag is false, because
        // reloadIfPending returns early while in edit mode.
        reloadIfPending();
    }

    /**
     * Shares the loadingPhotos flag with requestLoadPhotos, so a group rebuild is deferred while
     * either kind of load runs. Must be called on the main thread, because LiveData.setValue
     * requires it.
     */
    public void requestLoadGroups() {
        if (isLoadingPhotos()) {
            Log.warn(TAG, "Loading groups, delay it.");
            pendingGroupReload++;
            return;
        }
        loadingPhotos = true;
        loadingStateLiveData.setValue(StringIds.loading);
        // Regroups the photos already held in the photos field without fetching them again from
        // the manager.
        ThreadManager.getInstance().execute(() -> loadGroupsNow());
    }

    public void requestLoadPhotos() {
        if (isLoadingPhotos()) {
            Log.warn(TAG, "Loading photos, delay it.");
            // Deferred requests are counted, but reloadIfPending resets the counter and runs a
            // single reload for all of them.
            pendingPhotoReload++;
            return;
        }
        loadingPhotos = true;
        loadingStateLiveData.setValue(StringIds.loading);
        ThreadManager.getInstance().execute(() -> loadPhotos());
    }

    /**
     * Delete photos and report the result on the main thread.
     *
     * @param photos Photos that will be deleted.
     */
    private void deletePhotos(Collection photos) {
        GalleryPhotoManager gpm = GalleryPhotoManager.getInstance();
        // The delete runs on the worker thread started by deleteSelectedPhotos and is bracketed by
        // markReloadPending and resumeUpdates on the manager. The deleted count goes back to the
        // main thread because handleDeleteResult sets LiveData.
        gpm.markReloadPending();
        final int count = GalleryPresenter.deletePhotos(photos, true, true);
        gpm.resumeUpdates();
        ThreadManager.getInstance().runOnMainThread(() -> {
            handleDeleteResult(count);
        });
    }

    /**
     * Runs on the main thread after a load. It clears the flag, hides progress with -1, then
     * replays any request deferred during the load.
     */
    private void finishLoading() {
        loadingPhotos = false;
        loadingStateLiveData.setValue(-1);
        reloadIfPending();
    }

    /**
     * Load photos and build the groups.
     */
    private void loadPhotos() {
        Log.infoFormat(TAG, "Loading photo from %d to %d", startTime, endTime);
        // Runs on a worker thread. The loaded list replaces photos and is grouped by loadGroupsNow
        // on the same thread.
        photos = GalleryPhotoManager.getInstance().getPhotosInSet(startTime, endTime);

        loadGroupsNow();
    }

    private void handleDeleteResult(int count) {
        loadingStateLiveData.setValue(-1);
        // A zero count means nothing was deleted, so the list is left as it is. Otherwise photos
        // are reloaded, or the reload is deferred if a load is already running.
        if (count > 0) {
            requestLoadPhotos();
        }
    }

    private void publishAdapterData(List items, List photoItems,
                                    List<GroupSection> groupSections, SelectionCounts result,
                                    Map<Integer, GalleryEntry> groupItemsMap) {
        itemsLiveData.setValue(items);
        photoItemsLiveData.setValue(photoItems);
        groupsLiveData.setValue(groupSections);
        statusLiveData.setValue(result);
        // Runs on the main thread. The group map is swapped together with the LiveData values, so
        // getGroupForPhoto and the toggle methods work on entries from the list just published.
        // EventBus registration happens only on the first publish, and onCleared undoes it.
        groupItemsById = groupItemsMap;
        if (!eventsRegistered) {
            eventsRegistered = true;
            EventBus.getDefault().register(this);
        }
        registerRelationListener();
    }

    private void onRelationChanged(int fromClass, Long relation, int groupId) {
        Log.info(TAG, "Relation changed.");
        // A relation change does not reload at once. It only adds a deferred photo reload, which
        // runs the next time reloadIfPending is called, for example from finishLoading or
        // exitEditMode.
        pendingPhotoReload++;
    }

    /**
     * Count the photo items of the adapter lists.
     */
    private SelectionCounts buildSelectionStats(List items, List photoItems) {
        // total counts the photo items in the grouped list and cloud counts those in the ungrouped
        // list; headers and album entries are not counted. local is the size of the feature
        // helper's full list. For example, 1 header, 3 entries and 10 photos in items give total
        // 10.
        SelectionCounts sel = new SelectionCounts();
        for (Object item : items) {
            if (item instanceof GroupedGalleryPhotoItem) {
                ++sel.total;
            }
        }
        for (Object item : photoItems) {
            if (item instanceof GroupedGalleryPhotoItem) {
                ++sel.cloud;
            }
        }
        sel.local = GroupDataManager.getInstance().getFeatureHelper().getAll().size();
        return sel;
    }

    /**
     * Load and show groups in UI.
     */
    private void loadGroupsNow() {
        // The new GroupedData is built without the lock. Only the reference swap and the adapter
        // rebuild happen while galleryLock is held, so selection changes wait for that part alone.
        // finishLoading is posted to the main thread after the adapter data has been posted.
        GroupedData groupedData = new GroupedData();
        Log.infoFormat(TAG, "Loading group for %d photos.", photos == null ? 0 : photos.size());
        // photos is still null when groups are requested before any photo load; the log line above
        // allows for that.
        groupedData.appendData(photos, false);
        lockGallery();
        groupData = groupedData;
        refreshAdapterData();
        unlockGallery();
        ThreadManager.getInstance().runOnMainThread(() -> {
            finishLoading();
        });
    }


    private Map<Integer, GalleryEntry> toGroupItemMap(List items) {
        // Maps each photo's groupId to the album entry that contains it. Only GalleryEntry items
        // contribute, and when two entries hold the same groupId, the later entry in the list
        // wins.
        Map<Integer, GalleryEntry> groupItems = new HashMap<>();
        for (Object item : items) {
            if (item instanceof GalleryEntry) {
                GalleryEntry entry = (GalleryEntry) item;
                for (GroupedGalleryPhotoItem photo : entry.item.photoEntries) {
                    groupItems.put(photo.groupId, entry);
                }
            }
        }
        return groupItems;
    }

    /**
     * Acquire the gallery lock.
     */
    private void lockGallery() {
        // If the wait is interrupted, the exception is only logged and the method returns without
        // a permit.
        try {
            galleryLock.acquire(1);
        } catch (InterruptedException e) {
            Log.exception(TAG, "lockGallery failed", e);
        }
    }

    private void buildAdapterDataAsync(List items, List photoItems, List<GroupSection> groupSections) {
        // Counts and the group map are computed on the calling thread, which is the loading worker
        // thread when reached from loadGroupsNow. Only the publishing step moves to the main
        // thread.
        SelectionCounts result = buildSelectionStats(items, photoItems);
        Map<Integer, com.soldelix.bizteacher.ui.gallery.item.GalleryEntry> groupItemsMap =
                toGroupItemMap(items);
        ThreadManager.getInstance().runOnMainThread(() -> publishAdapterData(items, photoItems, groupSections,
                result, groupItemsMap));
    }

    /**
     * Create change listener of {@link GroupRelationDao}. Add listeners for all types of group.
     */
    private void registerRelationListener() {
        if (relationListener == null) {
            // Any put on the relation DAO under these keys defers a photo reload through
            // onRelationChanged.
            relationListener = (BaseDao.ChangeListener<Long, GroupRelationInfo>) (fromClass, integerStringPair, integer) -> {
                onRelationChanged(fromClass, integerStringPair, integer);
            };
            GroupRelationDao groupRelationDao = GroupDataManager.getInstance().getTaskHelper();
            groupRelationDao.onPut(0, relationListener);
            groupRelationDao.onPut(1, relationListener);
            groupRelationDao.onPut(2, relationListener);
        }
    }

    private void applyTimeFilter(long start, long end) {
        // Clamps the request into the bounds. With minStartTime 1000 and maxEndTime 5000, a
        // request for 500 to 8000 becomes 1000 to 5000. The following request loads photos in that
        // window, or defers the load if one is running.
        startTime = minStartTime > start ? minStartTime : start;
        endTime = maxEndTime < end ? maxEndTime : end;
        requestLoadPhotos();
    }

    private int splitGroupPhotos(Map<Integer, Set<String>> filterMap, HashMap<Integer, ArrayList<Object>> passItems,
                                 HashMap<Integer, ArrayList<Object>> filterItems, int count,
                                 List<GroupedGalleryPhotoItem> photoItems) {
        // Each photo goes to exactly one list. In edit mode every unselected photo is filtered
        // out; otherwise a photo is filtered when its MD5 is in the filter map. Non-empty lists
        // are stored under the count key, and only passed photos add to the return value.
        ArrayList<Object> pass = new ArrayList<>();
        ArrayList<Object> filted = new ArrayList<>();
        int passCount = 0;
        for (GroupedGalleryPhotoItem item : photoItems) {
            if ((isEditMode() && !item.hidden) || isPhotoFiltered(filterMap, item)) {
                filted.add(item);
            } else {
                pass.add(item);
                passCount++;
            }
        }
        if (!CollectionUtils.isEmpty(pass)) {
            passItems.put(count, pass);
        }

        if (!CollectionUtils.isEmpty(filted)) {
            filterItems.put(count, filted);
        }
        return passCount;
    }

    private void buildGroupItems(GroupedData groupedData, List<GroupSection> groupSections, List items) {
        // Flattens the sections into one adapter list: an optional section header, then for each
        // person group a GalleryEntry followed by its photos. For example, a header at index 0 and
        // an album of 3 photos give the entry index 1 and the photos indexes 2 to 4, so the next
        // entry gets index 5.
        for (GroupSection group : groupedData.classGroups) {
            if (CollectionUtils.isEmpty(group.groups)) {
                continue;
            }

            // Add the section header when it has a subtitle.
            if (!TextUtils.isEmpty(group.subtitle)) {
                groupSections.add(group);
                items.add(group);
            }

            for (List<PersonItem> personItems : group.groups) {
                GalleryAlbum groupAlbum = new GalleryAlbum();
                groupAlbum.items = personItems;
                PersonItem person = personItems.get(0);
                // Photos are looked up by the first person's user id, falling back to the class id
                // when that is empty. Albums without photos are skipped and get no entry.
                String groupName = person.getUserId();
                if (TextUtils.isEmpty(groupName)) {
                    groupName = groupedData.getClassId(person);
                }
                groupAlbum.photoEntries = groupedData.photosByName.get(groupName);

                if (CollectionUtils.isEmpty(groupAlbum.photoEntries)) {
                    Log.warn(TAG, "Weird, found empty child: " + person.getDisplayName());
                    continue;
                }
                // The entry records its own position in items, taken before it is added.
                GalleryEntry parentEntry = new GalleryEntry(groupAlbum, items.size());
                items.add(parentEntry);
                addAllItems(groupAlbum.photoEntries, items);
            }
        }
    }

    private void addAllItems(List items, List target) {
        target.addAll(items);
    }

    private void selectGroupItems(GalleryAlbum album, boolean isSelectAll) {
        // Callers hold galleryLock. Selecting touches only unselected photos and deselecting only
        // selected ones, so totalCount moves in step with the album's selected photos and
        // repeating a call changes nothing.
        for (GroupedGalleryPhotoItem photoItem : album.photoEntries) {
            if (isSelectAll) {
                if (!photoItem.hidden) {
                    selectedPhotos.add(photoItem);
                    photoItem.hidden = true;
                    album.totalCount++;
                }
            } else if (photoItem.hidden) {
                selectedPhotos.remove(photoItem);
                photoItem.hidden = false;
                album.totalCount--;
            }
        }
    }

    private void clearSelection() {
        // Clear selected photos
        lockGallery();
        for (GroupedGalleryPhotoItem item : selectedPhotos) {
            item.hidden = false;
        }
        selectedPhotos.clear();
        // Clear total count in all groups.
        Collection<GalleryEntry> entries = groupItemsById.values();
        for (GalleryEntry group : entries) {
            group.item.totalCount = 0;
        }
        unlockGallery();
    }

    private void unlockGallery() {
        galleryLock.release();
    }

    /**
     * Stop listening to relation changed.
     */
    private void unregisterRelationListener() {
        if (relationListener != null) {
            GroupRelationDao groupRelationDao = GroupDataManager.getInstance().getTaskHelper();
            groupRelationDao.onRemove(0, relationListener);
            groupRelationDao.onRemove(1, relationListener);
            groupRelationDao.onRemove(2, relationListener);
            relationListener = null;
        }
    }

    /**
     * Build the adapter lists from the grouped data and publish them.
     */
    private void refreshAdapterData() {
        Log.info(TAG, "getAndSetAdapterData");

        List items = new ArrayList<>();
        List<GroupedGalleryPhotoItem> photoItems = new ArrayList<>();
        List<GroupSection> groupSections = new ArrayList<>();
        // Reads groupData once into a local, so the whole build works from one snapshot. With no
        // grouped data, empty lists are still published, which clears the screen.
        GroupedData groupedData = groupData;
        if (groupedData == null) {
            // Build Async, and return
            buildAdapterDataAsync(items, photoItems, groupSections);
            return;
        }
        // Ungrouped photos go only to the separate photo list, not into the grouped items.
        if (groupedData.ungroupedPhotos != null && !CollectionUtils.isEmpty(groupedData.ungroupedPhotos.photoEntries)) {
            addAllItems(groupedData.ungroupedPhotos.photoEntries, photoItems);
        }
        if (groupedData.unnamedGroups != null) {
            // Do not show unnamed group
            CollectionUtils.isEmpty(groupedData.unnamedGroups.items);
        }
        if (!CollectionUtils.isEmpty(groupedData.classGroups)) {
            buildGroupItems(groupedData, groupSections, items);
        }
        buildAdapterDataAsync(items, photoItems, groupSections);
    }

    public GalleryEntry getGroupForPhoto(GroupedGalleryPhotoItem item) {
        // Returns null when no published album holds the photo's groupId, for example before the
        // first publish.
        return groupItemsById.get(item.groupId);
    }

    public Map<Integer, Set<String>> getSelectedMd5Map() {
        // Returns null when nothing is selected, as buildMd5Map does for an empty input.
        return buildMd5Map(selectedPhotos);
    }

    public LiveData<Integer> getLoadingState() {
        return loadingStateLiveData;
    }

    public String getLargestGroupName() {
        // Picks the title of the section with the most person groups; the strict comparison keeps
        // the first such section on a tie. The account nickname is used when there is no grouped
        // data, there are no sections, or the chosen title is empty.
        if (groupData == null || groupData.classGroups.size() <= 0) {
            return DataCenter.getAccountStorage().getAccount().getNickname();
        }

        String name = "";
        int count = 0;

        lockGallery();
        for (GroupSection group : groupData.classGroups) {
            if (group.groups != null && group.groups.size() > count) {
                count = group.groups.size();
                name = group.title;
            }
        }
        unlockGallery();

        if (TextUtils.isEmpty(name)) {
            name = DataCenter.getAccountStorage().getAccount().getNickname();
        }
        return name;
    }

    public int splitPhotosByFilter(HashMap<Integer, ArrayList<Object>> passItems, HashMap<Integer,
            ArrayList<Object>> filterItems) {
        // Fills both maps from every name with a count other than -1 and returns how many photos
        // passed. The filter map is built only outside edit mode. In edit mode it stays null, so
        // the selection alone decides, and selected photos pass.
        int photoCount = 0;
        GroupedData groupedData = groupData;
        if (groupedData == null) {
            return photoCount;
        }
        Map<Integer, Set<String>> filterMap = null;
        if (!isEditMode()) {
            Map<Integer, Set<String>> groupMd5Map = buildGroupMd5Map(groupedData);
            filterMap = DataCenter.getAccountStorage().getGroupCache().getArtSourcesByTypeMap(groupMd5Map);
        }
        Set<Map.Entry<String, List<GroupedGalleryPhotoItem>>> photoSet = groupedData.photosByName
                .entrySet();
        for (Map.Entry<String, List<GroupedGalleryPhotoItem>> entrySet : photoSet) {
            String name = entrySet.getKey();
            List<GroupedGalleryPhotoItem> photoItems = entrySet.getValue();

            int count = groupedData.getCountByName(name);
            if (count != -1 && !CollectionUtils.isEmpty(photoItems)) {
                photoCount += splitGroupPhotos(filterMap, passItems, filterItems, count,
                        photoItems);
            }
        }
        return photoCount;
    }

    public int getSelectedCount() {
        return selectedPhotos.size();
    }

    public Collection<GalleryPhotoItem> getSelectedPhotos() {
        // Copies the photos of the selected items under the lock, then sorts outside it, newest
        // first by timeMillis.
        List<GalleryPhotoItem> photos = new ArrayList<>(selectedPhotos.size());
        lockGallery();
        for (GroupedGalleryPhotoItem photoItem : selectedPhotos) {
            photos.add(photoItem.galleryPhoto);
        }
        unlockGallery();
        Collections.sort(photos, new Comparator<GalleryPhotoItem>() {
            @Override
            public int compare(GalleryPhotoItem gpi1, GalleryPhotoItem gpi2) {
                return Long.compare(gpi2.timeMillis, gpi1.timeMillis);
            }
        });
        return photos;
    }

    public Set<GroupedGalleryPhotoItem> getSelectedPhotoSet() {
        // Returns a copy, so callers can change it without altering the selection.
        return new HashSet<>(selectedPhotos);
    }

    public LiveData<List<GroupedGalleryPhotoItem>> getPhotoItems() {
        return photoItemsLiveData;
    }

    public LiveData<SelectionCounts> getStatusLiveData() {
        return statusLiveData;
    }

    public LiveData<List> getItemsLiveData() {
        return itemsLiveData;
    }

    /**
     * Return the group sections.
     */
    public LiveData<List<GroupSection>> getGroupsLiveData() {
        return groupsLiveData;
    }

    public LiveData<Boolean> getEditModeLiveData() {
        return editModeLiveData;
    }

    @Override
    protected void onCleared() {
        // Both EventBus and the relation DAO are detached before the view model is cleared.
        if (eventsRegistered) {
            EventBus.getDefault().unregister(this);
        }
        unregisterRelationListener();
        super.onCleared();
    }

    public void setEndTime(long endTime) {
        // Only narrows the bound and the current window and does not reload, so a new bound takes
        // effect on the next load. For example, with endTime 9000, setEndTime(6000) moves endTime
        // to 6000, while setEndTime(12000) leaves it at 9000.
        this.maxEndTime = endTime;
        if (this.endTime > endTime) {
            this.endTime = endTime;
        }
    }

    public void setStartTime(long startTime) {
        // Mirrors setEndTime: the current startTime only moves forward to a later bound.
        this.minStartTime = startTime;
        if (this.startTime < startTime) {
            this.startTime = startTime;
        }
    }

    public void togglePhotoSelection(GalleryEntry entry, GroupedGalleryPhotoItem photoItem) {
        // Flips one photo's selection. The hidden flag, the selected set and the album's
        // totalCount change together under the lock. The caller passes the album entry that holds
        // the photo, for example one found through getGroupForPhoto.
        lockGallery();
        if (photoItem.hidden) {
            entry.item.totalCount--;
            selectedPhotos.remove(photoItem);
            photoItem.hidden = false;
        } else {
            entry.item.totalCount++;
            selectedPhotos.add(photoItem);
            photoItem.hidden = true;
        }
        unlockGallery();
    }

    public void toggleSelectAll() {
        lockGallery();
        SelectionCounts status = getStatusLiveData().getValue();
        // Selects everything when the published total exceeds the number selected, and otherwise
        // clears the selection; with no counts published yet it selects. For example, total 10
        // with 10 selected deselects every album.
        boolean isSelectAll = status == null || status.total > selectedPhotos.size();
        Collection<GalleryEntry> entries = groupItemsById.values();
        for (GalleryEntry entry : entries) {
            selectGroupItems(entry.item, isSelectAll);
        }
        unlockGallery();
    }

    public void toggleGroupSelection(GalleryEntry entry) {
        GalleryAlbum album = entry.item;
        lockGallery();
        // An album that is partly selected or not selected at all becomes fully selected; a fully
        // selected album is cleared.
        boolean isSelectAll = album.totalCount < album.photoEntries.size();
        selectGroupItems(album, isSelectAll);
        unlockGallery();
    }

    public void reloadIfPending() {
        // A photo reload also regroups, since loadPhotos ends in loadGroupsNow. It therefore
        // clears both counters and takes precedence over a group reload.
        if (isEditMode()) {
            return;
        }
        if (pendingPhotoReload > 0) {
            pendingPhotoReload = 0;
            pendingGroupReload = 0;
            requestLoadPhotos();
            return;
        }

        if (pendingGroupReload > 0) {
            pendingGroupReload = 0;
            requestLoadGroups();
        }
    }

    public void deleteSelectedPhotos(Collection<GalleryPhotoItem> photos) {
        Log.info(TAG, "deleteSelectedPhotos: " + photos.size());
        // Shows the deleting progress text. The delete runs on a worker thread, and
        // handleDeleteResult hides the progress.
        loadingStateLiveData.setValue(StringIds.deleting);
        ThreadManager.getInstance().execute(() -> deletePhotos(photos));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.TimeFilterEvent event) {
        Log.info(TAG, "On GroupedGalleryFilterEvent.");
        // Events without a time filter are ignored. Otherwise the window is clamped and photos are
        // reloaded.
        if (event.timeFilter == null) {
            return;
        }
        applyTimeFilter(event.timeFilter.getStartTime(), event.timeFilter.getEndTime());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.ResumeEvent event) {
        Log.info(TAG, "On GroupedGalleryLeaveEditModeEvent.");
        // Leaving edit mode also clears the selection and replays deferred reloads.
        exitEditMode();
    }
}
