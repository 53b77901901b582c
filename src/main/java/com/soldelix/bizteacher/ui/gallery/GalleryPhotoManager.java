/*
 * Keeps an in-memory index of local media files merged with stored photo records, grouped by day,
 * and hands filtered views of it to callers. loadGallery rebuilds everything: it scans media,
 * merges stored photo infos by path and md5, groups items by day newest first and applies marks,
 * all on local maps, and then swaps the new maps in under galleryLock. The updating flag lets only
 * one load or addPhotos run at a time. Requests that arrive meanwhile bump pauseCount and are
 * replayed as one reload afterwards. Listeners are told on the main thread, and a media-store
 * observer and reload pause/resume events drive further reloads.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.database.ContentObserver;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.soldelix.bizgroup.share.GroupFiles;
import com.soldelix.bizgroup.share.PhotoOssHelper;
import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;
import com.soldelix.libgroup.model.FaceGroupItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.common.utils.ThreadManager;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;
import app.fentevia.KvStorage;
import app.config2.UserConfig;
import app.cache.art.ArtInfo;
import app.data.local.OwnGalleryInfo;
import app.model.KeyCount;
import app.core.common.base.event.ReloadPauseEvent;
import app.core.common.base.event.ReloadResumeEvent;
import app.util.AppProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GalleryPhotoManager {
    private static String TAG = "GalleryPhotos";
    private static GalleryPhotoManager instance;

    public GroupDao personStorage;
    public GroupRelationDao configStore;
    public InvalidPhotoDao infoStorage;
    public PhotoDao photoStorage;
    /**
     * Caches each file's md5 by path, so fillMediaInfo hashes a given path only once.
     */
    private KvStorage mediaHelper;
    /**
     * Sizes of stored photo infos that produced a new item in the current load. fillMediaInfo
     * hashes a local file only when its size is in here, a cheap filter before computing an md5.
     * Each loadGallery rebuilds it; it is null before the first load.
     */
    private HashSet<Long> knownIds;
    /**
     * Paths excluded from loads and from the range queries. The set only grows, and it stays null
     * until addHiddenPath is first called.
     */
    private HashSet<String> hiddenPaths;
    /**
     * Local media paths of the last load that changed the gallery. updateFacePaths compares the
     * next scan against it to skip unchanged reloads, and addPhoto adds to it.
     */
    private Set<String> lastPaths;
    /**
     * Single-permit fair semaphore guarding the live maps. It is not reentrant, so code that holds
     * it must not call queryRecentPhotos, copyGroups, getValidPhotosByGroup, refreshMarks or
     * applyGallery.
     */
    private Semaphore galleryLock = new Semaphore(1, true);
    /**
     * Day group objects keyed by start-of-day millis. They are kept across loads, so a day keeps
     * the same GalleryState instance, and its counters, from one load to the next.
     */
    private Map<Long, GalleryState> groupsById = new HashMap<>();
    /**
     * Insertion order is the display order: groupPhotos inserts days newest first and addPhoto
     * puts a new day before the first older day. The range queries stop early relying on that order.
     */
    private Map<GalleryState, ArrayList<GalleryPhotoItem>> photosByGroup = new LinkedHashMap<>();
    /**
     * Live items keyed by file path, or by md5 for stored records that have no path (see
     * mergePhotoInfos).
     */
    private Map<String, GalleryPhotoItem> photosByPath = new HashMap<>();
    /**
     * Live items keyed by the md5 of their stored photo info.
     */
    private Map<String, GalleryPhotoItem> photosByMd5 = new HashMap<>();
    /**
     * The md5 index being built by a running load; null outside that step.
     */
    private volatile Map<String, GalleryPhotoItem> loadingMd5Index = null;
    /**
     * True while a load or addPhotos runs. It is set by compareAndSet on entry and cleared only in
     * refreshGallery.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Number of update requests rejected or deferred since the last load started. Any nonzero
     * value makes refreshIfPaused run a single reload.
     */
    private int pauseCount = 0;
    private List<GalleryStateListener> stateListeners = new ArrayList<>();
    private ContentObserver contentObserver;
    /**
     * While this is set, media changes are only counted in pauseCount instead of triggering a
     * reload. resumeUpdates clears it.
     */
    private boolean reloadPending = false;
    /**
     * Set between ReloadPauseEvent and ReloadResumeEvent. During that span it keeps
     * clearPhotoInfos from resuming updates.
     */
    private volatile boolean pausedByEvent = false;
    /**
     * Time of the previous media change callback. It is used only to thin out that callback's log
     * lines.
     */
    private long lastChangeTime = 0L;

    /**
     * Lazily builds the single instance and runs init, which also registers it on the default
     * EventBus for reload pause and resume events.
     */
    public static GalleryPhotoManager getInstance() {
        if (instance == null) {
            instance = new GalleryPhotoManager();
            instance.init();
        }
        return instance;
    }

    /**
     * Adding the same listener twice is ignored with a warning, so each listener is told once per
     * change.
     */
    public void addStateListener(GalleryStateListener listener) {
        if (stateListeners.contains(listener)) {
            com.winom.olog.Log.warn(TAG, "GalleryStateListener has been added, abort");
            return;
        }
        stateListeners.add(listener);
    }

    public void removeStateListener(GalleryStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * True from a reload pause (an event or clearPhotoInfos) until the next resumeUpdates.
     */
    public boolean needsReload() {
        return reloadPending;
    }

    private void init() {
        loadDependencies();
        EventBus.getDefault().register(this);
    }

    /**
     * Resolves the DAOs and the md5 cache once. Other methods then read these fields without null
     * checks.
     */
    private void loadDependencies() {
        personStorage = GroupDataManager.getInstance().getFeatureHelper();
        StorageManager.getInstance().getConfigDao();
        infoStorage = StorageManager.getInstance().getFaceDao();
        photoStorage = StorageManager.getInstance().getPhotoDao();
        configStore = GroupDataManager.getInstance().getTaskHelper();
        mediaHelper = KvStorage.getInstance(AppProperties.getInstance().getContext());
    }

    /**
     * Does nothing until a load has created knownIds.
     */
    private void recordSize(long hit) {
        if (knownIds == null) {
            return;
        }
        knownIds.add(hit);
    }

    public int addSinglePhoto(GalleryPhotoItem photo) {
        return addPhotos(Collections.singletonList(photo));
    }

    public void markReloadPending() {
        reloadPending = true;
    }

    /**
     * Only counts a deferred update and blocks nothing itself. The count matters solely in
     * refreshIfPaused, where it triggers one reload.
     */
    public void pauseUpdates() {
        pauseCount++;
    }

    /**
     * Clears the pending flag, then runs at most one reload covering all deferred requests.
     */
    public void resumeUpdates() {
        reloadPending = false;
        refreshIfPaused();
    }

    /**
     * From the main thread the scan and database reads go to a worker. From a worker thread the
     * load runs inline, and the caller waits for it.
     */
    public void refreshGalleryAsync() {
        if (ThreadManager.isMainThread()) {
            ThreadManager.getInstance().execute(this::loadGallery);
        } else {
            loadGallery();
        }
    }

    /**
     * Inserts photos into the live gallery and returns how many were new. If a load or another
     * addPhotos holds the updating flag, nothing is added and 0 is returned; a later full reload
     * is requested through pauseUpdates instead.
     */
    public int addPhotos(Collection<GalleryPhotoItem> photos) {
        if (!updating.compareAndSet(false, true)) {
            com.winom.olog.Log.warn(TAG, "Gallery is updating, abort.");
            pauseUpdates();
            return 0;
        }
        lockUpdating();
        lockGallery();
        int hit = 0;
        for (GalleryPhotoItem photo : photos) {
            if (addPhoto(photo)) {
                hit++;
            }
        }
        unlockGallery();
        // Passing sync true skips the deferred-reload check. Pause counts gathered meanwhile wait
        // for the next non-sync refresh or for resumeUpdates.
        refreshGallery(true, true);
        return hit;
    }

    /**
     * Deletes stale records on a worker thread, after the new gallery has been published.
     */
    private void clearPhotosAsync(List<PhotoInfo> relics) {
        if (CollectionUtils.isEmpty(relics)) {
            return;
        }
        ThreadManager.getInstance().execute(() -> clearPhotoInfos(relics));
    }

    /**
     * reloadPending stays set while rows are deleted, so media changes seen meanwhile are
     * deferred; resumeUpdates then runs at most one reload, unless a reload pause event still holds.
     */
    private void clearPhotoInfos(List<PhotoInfo> relics) {
        com.winom.olog.Log.infoFormat(TAG, "Begin clear %d photo info.", relics.size());
        GroupRelationDao configDao = configStore;
        PhotoDao photoDao = photoStorage;
        markReloadPending();
        for (PhotoInfo info : relics) {
            photoDao.deleteByMd5(info.getMd5());
            configDao.deleteByMd5(info.getMd5());
        }
        if (!pausedByEvent) {
            resumeUpdates();
        }
        com.winom.olog.Log.infoFormat(TAG, "End clear %d photo info.", relics.size());
    }

    private boolean loadGallery() {
        // Only one load or addPhotos runs at a time. A rejected call is remembered in pauseCount
        // and replayed once the running update ends.
        if (!updating.compareAndSet(false, true)) {
            com.winom.olog.Log.warn(TAG, "Gallery is updating, abort");
            pauseUpdates();
            return false;
        }
        com.winom.olog.Log.info(TAG, "Start loading gallery.");
        lockUpdating();
        // Changes counted before this point are covered by the scan that follows, so the count
        // restarts here.
        resetPause();
        List<FaceGroupItem> availableFaces = GroupFiles.queryMediaFiles();
        filterFaceItems(availableFaces);
        // An unchanged set of local paths ends the load here, even if stored records changed.
        // Listeners still get changed=false, and refreshGallery clears the updating flag.
        if (!updateFacePaths(availableFaces)) {
            refreshGallery(false, false);
            return false;
        }
        List<PhotoInfo> photoInfos = photoStorage.getAllPhotos();

        Map<String, GalleryPhotoItem> pathIndex = new HashMap<>(availableFaces.size() + photoInfos.size());
        Map<String, GalleryPhotoItem> md5Index = new HashMap<>(photoInfos.size());
        // Fresh size filter for fillMediaInfo. mergePhotoInfos fills it before addFaceItems reads
        // it.
        knownIds = new HashSet<>(photoInfos.size());
        List<PhotoInfo> relics = mergePhotoInfos(pathIndex, md5Index, photoInfos);
        // During addFaceItems, fillMediaInfo must match md5s against the index being built. The
        // live photosByMd5 still holds the previous load.
        loadingMd5Index = md5Index;
        addFaceItems(pathIndex, availableFaces);
        loadingMd5Index = null;
        // A linked map, so the newest-first insertion order of groupPhotos becomes the display
        // order.
        Map<GalleryState, ArrayList<GalleryPhotoItem>> photoGroups = new LinkedHashMap<>(pathIndex.size());
        groupPhotos(photoGroups, pathIndex);
        updateGroupPhotos(photoGroups);
        applyMarksFromDb(photoGroups);
        // Only this step touches the live maps, and it does so under galleryLock. Everything
        // before it worked on local maps, so readers holding the lock see either the old maps or
        // the new ones.
        applyGallery(photoGroups, pathIndex, md5Index);
        // Runs after applyGallery because it queries the live maps and takes the lock itself.
        notifyMediaCount();
        refreshGallery(true, false);
        com.winom.olog.Log.info(TAG, "After loading gallery: " + MemoryUtils.getMemoryInfo());
        // Stale records are deleted only after the listener notification has been issued.
        clearPhotosAsync(relics);
        return true;
    }

    /**
     * Adds one item to the live maps; the caller holds galleryLock. Returns false when the path is
     * already indexed, so a photo is never counted twice.
     */
    private boolean addPhoto(GalleryPhotoItem photo) {
        GalleryPhotoItem exist = getPhotoByPath(photo.path);
        if (exist != null) {
            com.winom.olog.Log.warn(TAG, "Weird, found exist photo.");
            return false;
        }
        Map<GalleryState, ArrayList<GalleryPhotoItem>> galleryMap = photosByGroup;
        Map<String, GalleryPhotoItem> pathMap = photosByPath;
        Map<String, GalleryPhotoItem> md5Map = photosByMd5;
        long groupId = DateUtils2.getStartOfDay(photo.timeMillis);
        GalleryState group = getOrCreateGroup(groupId);
        ArrayList<GalleryPhotoItem> photoList = getGroupPhotosById(groupId);
        if (photoList == null) {
            // A new day group goes before the first older day, keeping the map newest first
            photoList = new ArrayList<>();
            Map<GalleryState, ArrayList<GalleryPhotoItem>> newMap = new LinkedHashMap<>(galleryMap.size() + 1);
            // Example: days in order D3, D1 and a new D2 between them. D3 is copied; at D1, which
            // is older than D2, D2 is put first, giving D3, D2, D1. A day older than every
            // existing day is never placed inside the loop and is appended by the check below.
            for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : galleryMap.entrySet()) {
                if (!newMap.containsKey(group) && entry.getKey().timestamp < group.timestamp) {
                    newMap.put(group, photoList);
                }
                newMap.put(entry.getKey(), entry.getValue());
            }
            if (!newMap.containsKey(group)) {
                newMap.put(group, photoList);
            }
            photosByGroup = newMap;
        }
        // Goes to the front of its day list, treating the new photo as the newest of its day; the
        // list is not re-sorted.
        photoList.add(0, photo);
        // Counters are bumped by hand here, whereas a full load recomputes group state through
        // refreshWith.
        group.photoCount++;
        group.inLocal++;
        pathMap.put(photo.path, photo);
        PhotoInfo info = photo.photoInfo;
        // Indexed by md5 only when the item already carries a photo info. An info linked by
        // fillMediaInfo just below is not added to photosByMd5 by this call.
        if (info != null) {
            if (!TextUtils.isEmpty(info.getMd5())) {
                md5Map.put(photo.photoInfo.getMd5(), photo);
            }
        }
        fillMediaInfo(photo);
        // Recording the path means a next scan that contains this file is not taken as a change of
        // the path set.
        lastPaths.add(photo.path);
        return true;
    }

    private void resetPause() {
        pauseCount = 0;
    }

    private boolean isPaused() {
        return pauseCount > 0;
    }

    /**
     * A hidden path takes effect on the next load and in queryRecentPhotos and
     * getValidPhotosByGroup. Items already loaded stay in the maps.
     */
    public void addHiddenPath(String path) {
        if (hiddenPaths == null) {
            hiddenPaths = new HashSet<>();
        }
        hiddenPaths.add(path);
    }

    private boolean isHiddenPath(String path) {
        return (hiddenPaths != null) && hiddenPaths.contains(path);
    }

    // Returns false when the set of local paths is unchanged since the last load
    private boolean updateFacePaths(List<FaceGroupItem> items) {
        if (items == null) {
            return true;
        }
        boolean result = true;
        Set<String> prevPaths = lastPaths;
        Set<String> newPaths = new HashSet<>(items.size());
        for (FaceGroupItem faceGroupItem : items) {
            newPaths.add(faceGroupItem.getPath());
        }
        // Both are sets, so equal sizes plus containsAll means equal sets. With prevPaths null, as
        // on the first load, the load always proceeds, and lastPaths is replaced only when the set
        // changed.
        if (prevPaths != null && prevPaths.size() == newPaths.size() && prevPaths.containsAll(newPaths)) {
            result = false;
        } else {
            lastPaths = newPaths;
        }
        return result;
    }

    /**
     * Swaps in the maps built by loadGallery. The old maps are cleared first, so code still
     * holding a reference to them sees them empty.
     */
    private void applyGallery(Map<GalleryState, ArrayList<GalleryPhotoItem>> map, Map<String, GalleryPhotoItem> pathMap,
                              Map<String, GalleryPhotoItem> md5Map) {
        lockGallery();
        if (photosByGroup != null) {
            photosByGroup.clear();
        }
        photosByGroup = map;

        if (photosByPath != null) {
            photosByPath.clear();
        }
        photosByPath = pathMap;
        com.winom.olog.Log.info(TAG, "New gallery applied: " + photosByPath.size());
        
        if (photosByMd5 != null) {
            photosByMd5.clear();
        }
        photosByMd5 = md5Map;
        unlockGallery();
    }

    /**
     * Sorting all items by time, newest first, before bucketing puts both the days in the linked
     * map and the items inside each day in newest-first order. Items that report not available are
     * left out of the groups but stay in the path map.
     */
    private void groupPhotos(Map<GalleryState, ArrayList<GalleryPhotoItem>> groups, Map<String, GalleryPhotoItem> pathMap) {
        List<GalleryPhotoItem> all = new ArrayList<>(pathMap.values());
        Collections.sort(all, (o1, o2) -> Long.compare(o2.timeMillis, o1.timeMillis));
        GalleryPhotoItem group;
        for (Iterator<GalleryPhotoItem> iter = all.iterator(); iter.hasNext(); ) {
            group = iter.next();
            if (!group.isAvailable()) {
                continue;
            }
            long pickTime = group.timeMillis;
            GalleryState key = getOrCreateGroup(DateUtils2.getStartOfDay(pickTime));
            ArrayList<GalleryPhotoItem> keys = groups.get(key);
            if (keys != null) {
                keys.add(group);
                continue;
            }
            keys = new ArrayList<>();
            keys.add(group);
            groups.put(key, keys);
        }
    }

    // Returns the stored photo infos whose local file is gone, to be cleared afterwards
    private List<PhotoInfo> mergePhotoInfos(Map<String, GalleryPhotoItem> pathMap,
                                            Map<String, GalleryPhotoItem> md5Map, List<PhotoInfo> infos) {
        List<PhotoInfo> relics = new ArrayList<>();
        for (PhotoInfo photoInfo : infos) {
            // Records without a positive size are skipped entirely, so they are neither shown nor
            // cleared.
            if (!hasPhotoSize(photoInfo)) {
                continue;
            }
            // A record in state 0 whose path exists2 does not find is returned for deletion
            // instead of being shown.
            if (isValidPhoto(photoInfo)) {
                relics.add(photoInfo);
                continue;
            }
            String pathKey;
            // Records without a path are keyed by their md5, so they share the path map with local
            // files; a record with neither key is dropped.
            if (!TextUtils.isEmpty(photoInfo.getPath())) {
                pathKey = photoInfo.getPath();
            } else {
                pathKey = photoInfo.getMd5();
            }
            if (TextUtils.isEmpty(pathKey)) {
                continue;
            }
            GalleryPhotoItem photo = pathMap.get(pathKey);
            // Items from the previous load are reused and refilled, so an item keeps its identity
            // across loads.
            GalleryPhotoItem exists = photosByPath.get(pathKey);
            if (photo == null) {
                if (exists != null) {
                    photo = exists;
                    photo.fillFromPhotoInfo(photoInfo);
                    downloadIfNeeded(photoInfo);
                } else {
                    photo = new GalleryPhotoItem();
                    photo.fillFromPhotoInfo(photoInfo);
                    // Only records that create a new item feed the size filter; reused items do
                    // not.
                    recordSize(photoInfo.getSize());
                    downloadIfNeeded(photoInfo);
                }
                pathMap.put(pathKey, photo);
            } else {
                com.winom.olog.Log.warn(TAG, "Weird, duplicated photos?");
                photo.fillFromPhotoInfo(photoInfo);
            }
            // putPhotoByPath stores into md5Map, keyed by the record's md5, whichever path key was
            // used above.
            putPhotoByPath(photoInfo.getMd5(), photo, md5Map);
        }
        return relics;
    }

    /**
     * Adds local media not already keyed by a stored record. A path already in pathMap keeps the
     * record-based item, and a path known from the previous load reuses that item. Only a new file
     * gets fillMediaInfo, which may link it to a stored record by content md5.
     */
    private void addFaceItems(Map<String, GalleryPhotoItem> pathMap, List<FaceGroupItem> faceGroupItems) {
        for (FaceGroupItem faceGroupItem : faceGroupItems) {
            if (!hasFaceSize(faceGroupItem)) {
                continue;
            }
            GalleryPhotoItem item = pathMap.get(faceGroupItem.getPath());
            GalleryPhotoItem exists = photosByPath.get(faceGroupItem.getPath());
            if (item == null) {
                if (exists == null) {
                    item = new GalleryPhotoItem();
                    item.fillFromGroupItem(faceGroupItem);
                    fillMediaInfo(item);
                } else {
                    item = exists;
                }
                pathMap.put(item.path, item);
            }
        }
    }

    /**
     * Creates at most one GalleryState per day id and never removes one, so a day that loses all
     * its photos keeps its object.
     */
    private GalleryState getOrCreateGroup(long groupId) {
        GalleryState group = groupsById.get(groupId);
        if (group == null) {
            group = new GalleryState(groupId);
            groupsById.put(groupId, group);
        }
        return group;
    }

    /**
     * Indexes the user store's records by path for fillFromCache. The map is empty when the store
     * returns null or nothing, and a later record with the same path replaces an earlier one.
     */
    private Map<String, OwnGalleryInfo> loadMediaMap() {
        Map<String, OwnGalleryInfo> mediaMap = new HashMap<String, OwnGalleryInfo>();
        List<OwnGalleryInfo> mediaInfos = DataCenter.getUserStore().getAll();
        if (mediaInfos != null && mediaInfos.size() > 0) {
            for (OwnGalleryInfo info : mediaInfos) {
                mediaMap.put(info.getPath(), info);
            }
        }
        return mediaMap;
    }

    /**
     * Because group objects are shared with the live map through groupsById, this changes their
     * state before applyGallery swaps the maps.
     */
    private void updateGroupPhotos(Map<GalleryState, ArrayList<GalleryPhotoItem>> photoList) {
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : photoList.entrySet()) {
            entry.getKey().refreshWith(entry.getValue(), true);
        }
    }

    public ArrayList<GalleryPhotoItem> getGroupPhotos(GalleryState group) {
        return (photosByGroup == null) ? null : photosByGroup.get(group);
    }

    /**
     * Looks up with a new GalleryState for the id, so it finds a list only if GalleryState
     * equality depends on the id rather than on the instance.
     */
    public ArrayList<GalleryPhotoItem> getGroupPhotosById(long groupId) {
        return getGroupPhotos(new GalleryState(groupId));
    }

    /**
     * Returns live items from afterVal to beforeVal, where a negative bound is open, skipping
     * hidden paths and filtering by status bits. The media map is read before galleryLock is
     * taken.
     */
    public List<GalleryPhotoItem> queryRecentPhotos(long afterVal, long beforeVal, int status) {
        Map<String, OwnGalleryInfo> mediaMap = loadMediaMap();
        List<GalleryPhotoItem> result = new ArrayList<>();
        lockGallery();
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : photosByGroup.entrySet()) {
            GalleryState group = entry.getKey();
            // Days come newest first, so once a day ends before afterVal all later days do too.
            // Example: afterVal is 10:00 on day T; day T-1 ends at T, before 10:00, so the scan
            // stops, while day T itself is still checked item by item.
            if (afterVal >= 0 && (group.timestamp + 24 * 3600 * 1000) < afterVal) {
                break;
            }
            // A day that starts after beforeVal is newer than the range, but older days may still
            // match, so the loop goes on.
            if (beforeVal >= 0 && group.timestamp > beforeVal) {
                continue;
            }
            for (GalleryPhotoItem item : entry.getValue()) {
                if (!TextUtils.isEmpty(item.path) && isHiddenPath(item.path)) {
                    continue;
                }
                if ((afterVal >= 0 && item.timeMillis < afterVal)
                        || (beforeVal >= 0 && item.timeMillis > beforeVal)) {
                    continue;
                }
                // fillFromCache writes retryCount and score into the shared item before the status
                // test.
                fillFromCache(mediaMap, item);
                // A status of 0 or less accepts every item; otherwise any shared bit counts.
                // Example: status 3 takes retryCount 1, 2 or 3 but not 4 or 0.
                if (status <= 0 || (item.retryCount & status) != 0) {
                    result.add(item);
                }
            }
        }
        unlockGallery();
        return result;
    }

    public Map<GalleryState, ArrayList<GalleryPhotoItem>> copyGroups() {
        lockGallery();
        // The map and the day lists are copies, so callers iterate them without the lock.
        Map<GalleryState, ArrayList<GalleryPhotoItem>> result = new LinkedHashMap<>();
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : photosByGroup.entrySet()) {
            result.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        unlockGallery();
        return result;
    }

    /**
     * Returns, per day, items whose record has an md5, a state other than 1, at least one face and
     * no art sortKey, whose path is not hidden, whose time is in range, and which have exactly one
     * known person among their groups. Days with no match are left out. The result is empty when
     * the user has no group md5s, and the database lookups run per item while galleryLock is held.
     */
    public Map<GalleryState, List<GalleryPhotoItem>> getValidPhotosByGroup(long afterVal, long beforeVal) {
        Map<GalleryState, List<GalleryPhotoItem>> result = new LinkedHashMap<>();
        GroupRelationDao configStorage = GroupDataManager.getInstance().getTaskHelper();
        Set<String> userGroupIds = configStorage.getUserGroupMd5s();
        if (CollectionUtils.isEmpty(userGroupIds)) {
            return result;
        }
        lockGallery();
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : photosByGroup.entrySet()) {
            GalleryState group = entry.getKey();
            if (afterVal >= 0 && (group.timestamp + 24 * 3600 * 1000) < afterVal) {
                break;
            }
            if (beforeVal >= 0 && group.timestamp > beforeVal) {
                continue;
            }
            List<GalleryPhotoItem> validItems = new ArrayList<>();
            for (GalleryPhotoItem item : entry.getValue()) {
                if (item.photoInfo == null ||
                        TextUtils.isEmpty(item.photoInfo.getMd5()) ||
                        item.photoInfo.getState() == 1 ||
                        item.photoInfo.getFaceCount() < 1) {
                    continue;
                }
                if (item.sortKey != 0) {
                    continue;
                }
                if (!TextUtils.isEmpty(item.path) && isHiddenPath(item.path)) {
                    continue;
                }
                if ((afterVal >= 0 && item.timeMillis < afterVal)
                        || (beforeVal >= 0 && item.timeMillis > beforeVal)) {
                    continue;
                }
                Set<Integer> groupIds = configStorage.getGroupIdsByMd5(item.photoInfo.getMd5());
                if (hasSingleFace(groupIds)) {
                    validItems.add(item);
                }
            }
            if (validItems.size() > 0) {
                result.put(group, validItems);
            }
        }
        unlockGallery();

        return result;
    }

    /**
     * A null set counts as a match, while an empty set gives 0 hits and fails. Otherwise exactly
     * one group id must resolve to a person record: for ids {4, 9} where only 9 is found, there is
     * 1 hit and the check passes.
     */
    private boolean hasSingleFace(Set<Integer> groupIds) {
        if (groupIds == null) {
            return true;
        }
        int hit = 0;
        for (Integer groupId : groupIds) {
            Object item = personStorage.getByGroupId(groupId);
            hit += (item == null) ? 0 : 1;
        }
        return (hit == 1);
    }

    /**
     * Returns items whose md5 is unpublished or ungrouped and whose time is in range, or null when
     * neither set has entries. It walks a copy from copyGroups, so no lock is held. Unlike the
     * other range queries, it neither stops early by day nor skips hidden paths.
     */
    public List<GalleryPhotoItem> getPhotosInSet(long afterVal, long beforeVal) {
        Set<String> selectIds = configStore.getUnpublishedMd5s();
        // addAll merges the ungrouped md5s into the set returned by getUnpublishedMd5s.
        selectIds.addAll(configStore.getUngroupedMd5s());
        if (CollectionUtils.isEmpty(selectIds)) {
            return null;
        }
        Map<String, OwnGalleryInfo> mediaMap = loadMediaMap();
        List<GalleryPhotoItem> result = new ArrayList<>(selectIds.size());
        Map<GalleryState, ArrayList<GalleryPhotoItem>> localGroups = copyGroups();
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : localGroups.entrySet()) {
            for (GalleryPhotoItem item : entry.getValue()) {
                if ((afterVal >= 0 && item.timeMillis < afterVal)
                        || (beforeVal >= 0 && item.timeMillis > beforeVal)) {
                    continue;
                }
                // Cache fields are filled for every in-range item, whether it matches or not.
                fillFromCache(mediaMap, item);
                if (item.photoInfo == null || !selectIds.contains(item.photoInfo.getMd5())) {
                    continue;
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Overwrites retryCount and score from the user store record with the same path. Items without
     * such a record keep their values.
     */
    private void fillFromCache(Map<String, OwnGalleryInfo> mediaMap, GalleryPhotoItem item) {
        if (mediaMap.size() <= 0 || TextUtils.isEmpty(item.path)) {
            return;
        }
        OwnGalleryInfo mediaInfo = mediaMap.get(item.path);
        if (mediaInfo != null) {
            item.retryCount = mediaInfo.getTakenFrom();
            item.score = mediaInfo.getMotionSpeed();
        }
    }

    /**
     * Returns null for a day that no load or addPhoto has seen.
     */
    public GalleryState getGroupOf(GalleryPhotoItem photo) {
        long groupId = DateUtils2.getStartOfDay(photo.timeMillis);
        return findGroup(groupId);
    }

    public GalleryState findGroup(long groupId) {
        return groupsById.get(groupId);
    }

    /**
     * Reads the auto-filled md5s and every art record over the full time range (0 to
     * Long.MAX_VALUE). It skips the marking only when both are empty.
     */
    public void applyMarksFromDb(Map<GalleryState, ArrayList<GalleryPhotoItem>> photoList) {
        Set<String> autoFilledIds = configStore.getAutoFilledMd5s();
        Map<String, ArtInfo> arts = DataCenter.getAccountStorage().getGroupCache().mapByTimeRange(0, Long.MAX_VALUE, -1);
        if (CollectionUtils.isEmpty(autoFilledIds) && (arts == null || arts.size() <= 0)) {
            return;
        }
        applyFaceMarks(autoFilledIds, arts, photoList);
    }

    /**
     * Updates only the recognized flag on the live gallery; passing null arts leaves sortKey
     * untouched.
     */
    public void refreshMarks() {
        Set<String> autoFilledIds = configStore.getAutoFilledMd5s();
        if (CollectionUtils.isEmpty(autoFilledIds)) {
            return;
        }
        lockGallery();
        applyFaceMarks(autoFilledIds, null, photosByGroup);
        unlockGallery();
    }

    /**
     * recognized is only ever set, never cleared. An art record applies only to items whose
     * sortKey is 0, so the first art found for an item sticks.
     */
    private void applyFaceMarks(Set<String> autoFilledIds, Map<String, ArtInfo> arts,
                                Map<GalleryState, ArrayList<GalleryPhotoItem>> photoList) {
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : photoList.entrySet()) {
            for (GalleryPhotoItem item : entry.getValue()) {
                if (!item.recognized && item.photoInfo != null && !TextUtils.isEmpty(item.photoInfo.getMd5()) &&
                        !CollectionUtils.isEmpty(autoFilledIds) && autoFilledIds.contains(item.photoInfo.getMd5())) {
                    item.recognized = true;
                }
                if (item.sortKey == 0 && arts != null && arts.size() > 0) {
                    ArtInfo type = lookupType(arts, item);
                    if (type != null) {
                        item.sortKey = type.getType();
                        item.originPath = type.getGenePath();
                    }
                }
            }
        }
    }

    public static ArtInfo lookupType(Map<String, ArtInfo> arts, GalleryPhotoItem item) {
        return findByKey(arts, item);
    }

    // Looks up by md5 first, then falls back to the path
    public static <T> T findByKey(Map<String, T> arts, GalleryPhotoItem item) {
        T hit = null;
        if (item.photoInfo != null && !TextUtils.isEmpty(item.photoInfo.getMd5())) {
            hit = arts.get(item.photoInfo.getMd5());
        }
        if (hit == null && !TextUtils.isEmpty(item.path)) {
            hit = arts.get(item.path);
        }
        return hit;
    }

    /**
     * changed is false when a load found no path change; sync is true only after addPhotos.
     */
    public interface GalleryStateListener {
        void onGalleryChanged(boolean changed, boolean sync);
    }

    private void lockUpdating() {
        updating.set(true);
    }

    private void unlockUpdating() {
        updating.set(false);
    }

    private boolean isUpdating() {
        return updating.get();
    }

    /**
     * Acts only on records in state 1. An empty url, or one whose time AesUtils reports as
     * expired, gets a new url requested asynchronously.
     */
    private void downloadIfNeeded(PhotoInfo info) {
        if (info.getState() != 1) {
            return;
        }
        if (TextUtils.isEmpty(info.getUrl())) {
            PhotoOssHelper.renewOssUrlAsync(info);
        } else if (AesUtils.isExpired(info.getUrlTime())) {
            PhotoOssHelper.renewOssUrlAsync(info);
        }
    }

    /**
     * An interrupt is only logged, and the method then returns without having acquired a permit.
     */
    private void lockGallery() {
        try {
            galleryLock.acquire(1);
        } catch (InterruptedException e) {
            com.winom.olog.Log.exception(TAG, "lockGallery failed", e);
        }
    }

    private void unlockGallery() {
        galleryLock.release();
    }

    /**
     * Registers the media observer on first use, so media change tracking starts with the first
     * listener notification.
     */
    private void notifyListeners(boolean changed, boolean sync) {
        registerMediaObserver();
        for (GalleryStateListener listener : stateListeners) {
            listener.onGalleryChanged(changed, sync);
        }
    }

    private void postNotifyListeners(boolean changed, boolean sync) {
        notifyListeners(changed, sync);
    }

    /**
     * Observes the whole external files collection, descendants included, with callbacks delivered
     * on the main handler.
     */
    private void registerMediaObserver() {
        if (contentObserver != null) {
            return;
        }
        contentObserver = new ContentObserver(ThreadManager.getInstance().getMainHandler()) {
            private int changeCount = 0;

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                changeCount++;
                boolean throttled = false;
                long currentTime = System.currentTimeMillis();
                // While an update runs or reloads are pending, the change is only counted.
                // refreshIfPaused or resumeUpdates later turns the count into one reload.
                if (isUpdating() || reloadPending) {
                    throttled = true;
                    pauseUpdates();
                } else {
                    refreshGalleryAsync();
                }
                // The log is throttled against the previous callback, not the previous log line.
                // After a quiet spell, callbacks at 0, 500 and 1200 ms log only the first, since
                // each gap is under a second.
                if ((currentTime - lastChangeTime) > 1000) {
                    com.winom.olog.Log.info(TAG, "Uri change: " + uri + ", count: "
                            + changeCount + ", delay: " + throttled);
                }
                lastChangeTime = currentTime;
            }
        };
        AppProperties.getInstance().getContext().getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, contentObserver);
    }

    /**
     * Removes, in place, media whose path infoStorage lists, hidden paths, and files that no
     * longer exist, so none of them reach the gallery.
     */
    private void filterFaceItems(List<FaceGroupItem> items) {
        Iterator<FaceGroupItem> iter = items.iterator();
        Set<String> ignore = infoStorage.loadAllPaths();
        while (iter.hasNext()) {
            FaceGroupItem item = iter.next();
            if (ignore.contains(item.getPath())) {
                iter.remove();
                continue;
            }
            if (isHiddenPath(item.getPath())) {
                iter.remove();
                continue;
            }
            if (!FileUtils.fileExists(item.getPath())) {
                iter.remove();
            }
        }
    }

    private static boolean isValidPhoto(PhotoInfo photo) {
        return (photo != null) && (photo.getState() == 0) && !IoUtils.exists2(photo.getPath());
    }

    /**
     * Links a local item to a stored record by content md5. Files whose size matches no stored
     * record are skipped without hashing. The md5 comes from the per-path cache, or is computed
     * and then cached; an empty md5 leaves the item unlinked. Only photoInfo is copied from the
     * match.
     */
    public void fillMediaInfo(GalleryPhotoItem item) {
        if (!knownIds.contains(item.size)) {
            return;
        }
        String md5 = mediaHelper.get(item.path);
        if (TextUtils.isEmpty(md5)) {
            md5 = FileUtils.getFileMd5(item.path);
            if (TextUtils.isEmpty(md5)) {
                return;
            }
            mediaHelper.save(item.path, md5);
        }
        // Read once into a local, as the volatile field is cleared when addFaceItems finishes.
        Map<String, GalleryPhotoItem> building = loadingMd5Index;
        GalleryPhotoItem photo = (building != null) ? building.get(md5) : getPhotoByMd5(md5);
        if (photo != null) {
            item.photoInfo = photo.photoInfo;
        }
    }

    /**
     * Reads without galleryLock, which lets addPhoto call it while already holding the lock.
     */
    public GalleryPhotoItem getPhotoByPath(String path) {
        if (photosByPath == null || TextUtils.isEmpty(path)) {
            return null;
        }
        return photosByPath.get(path);
    }

    private boolean hasPhotoSize(PhotoInfo photoInfo) {
        return photoInfo.getSize() > 0;
    }

    private boolean hasFaceSize(FaceGroupItem faceGroupItem) {
        return faceGroupItem.getSize() > 0;
    }

    private void putPhotoByPath(String md5, GalleryPhotoItem item, Map<String, GalleryPhotoItem> map) {
        map.put(md5, item);
    }

    public GalleryPhotoItem getPhotoByMd5(String md5) {
        if (photosByMd5 == null) {
            return null;
        }
        return photosByMd5.get(md5);
    }

    /**
     * Adds only to the md5 index, not to the path or day maps, and without galleryLock. If the md5
     * is already indexed, the existing item stays and false is returned.
     */
    public boolean putPhotoIfAbsent(GalleryPhotoItem photo) {
        if ((photo == null) || (photo.photoInfo == null)) {
            return false;
        }
        if (getPhotoByMd5(photo.photoInfo.getMd5()) == null) {
            putPhotoByMd5(photo.photoInfo.getMd5(), photo);
            return true;
        }
        return false;
    }

    private void putPhotoByMd5(String md5, GalleryPhotoItem photo) {
        photosByMd5.put(md5, photo);
    }

    /**
     * Marks reloads pending, so media changes are only counted until ReloadResumeEvent arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReloadPauseEvent event) {
        pausedByEvent = true;
        markReloadPending();
    }

    /**
     * Any number of deferred requests collapses into one reload: a pauseCount of 4 becomes 0 and a
     * single load starts.
     */
    private void refreshIfPaused() {
        if (isPaused()) {
            resetPause();
            refreshGalleryAsync();
        }
    }

    /**
     * Ends an update by clearing the updating flag before listeners run, so a listener or the
     * deferred reload can start the next update. Listeners always run on the main thread, either
     * inline or posted. Only non-sync calls replay deferred requests.
     */
    private void refreshGallery(boolean changed, boolean sync) {
        unlockUpdating();
        if (ThreadManager.isMainThread()) {
            notifyListeners(changed, sync);
        } else {
            ThreadManager.getInstance().runOnMainThread(() -> postNotifyListeners(changed, sync));
        }
        if (!sync) {
            refreshIfPaused();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReloadResumeEvent event) {
        pausedByEvent = false;
        resumeUpdates();
    }

    /**
     * Lowers the stored camera photo count when fewer photos with status bit 1 or 2 exist since
     * the camera start time, then posts the new count with a path preview. Example: a stored 8 and
     * 5 found sets 5 and posts; 9 found changes nothing.
     */
    private void notifyMediaCount() {
        UserConfig userConfig = DataCenter.getAccountStorage().getUserConfig();
        int imgCount = userConfig.getCameraPhotoCount();
        if (imgCount <= 0) {
            return;
        }
        List<GalleryPhotoItem> photos = queryRecentPhotos(userConfig.getCameraStartTime(), System.currentTimeMillis(), 3);
        if (photos.size() >= imgCount) {
            return;
        }
        userConfig.setCameraPhotoCount(photos.size());
        EventBus.getDefault().post(new KeyCount(joinPathsPreview(photos), photos.size()));
    }

    /**
     * Joins at most five non-empty paths with commas; paths a, empty and b give "a,b".
     */
    private String joinPathsPreview(List<GalleryPhotoItem> photos) {
        if (CollectionUtils.isEmpty(photos)) {
            return "";
        }
        int count = 0;
        StringBuilder builder = new StringBuilder();
        for (GalleryPhotoItem photo : photos) {
            if (TextUtils.isEmpty(photo.path)) {
                continue;
            }
            if (count > 0) {
                builder.append(",");
            }
            builder.append(photo.path);
            count++;
            if (count >= 5) {
                break;
            }
        }
        return builder.toString();
    }
}
