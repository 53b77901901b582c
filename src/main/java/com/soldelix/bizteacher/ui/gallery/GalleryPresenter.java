/*
 * Runs a photo gallery screen: it turns the albums held by GalleryPhotoManager into a flat adapter
 * list, tracks photo selection in edit mode, and feeds albums into face grouping. Grouping work
 * goes through collectGroupItems and queueAlbumForGroup, then the pendingAlbums queue, then
 * queueGroupItems. Each onClusterResult callback resets the albums that were sent and then either
 * starts the next queued batch or ends the run and saves the report meta. groupTotal, groupDone
 * and remainingCount are shared by all these paths and are published as progress and PageInfo
 * events. onCreate must run before the methods that use galleryManager, userConfig or the cutoff
 * time, because it assigns them.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;
import com.soldelix.bizgroup.share.PhotoOssHelper;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import app.fentevia.GroupRelationDao;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.GroupReportMetaData;
import com.soldelix.bizteacher.ui.editdetail.EditDetailActivity;
import com.soldelix.bizteacher.ui.gallery.binder.GroupItemBinder;
import com.soldelix.bizteacher.ui.gallery.binder.PhotoBinder;
import com.soldelix.bizteacher.ui.gallery.binder.PhotoListener;
import com.soldelix.bizteacher.ui.gallery.item.AlbumEntry;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;
import com.soldelix.bizteacher.ui.gallery.item.PagedEntries;
import com.soldelix.bizteacher.ui.gallery.preview.AlbumPreviewManager;
import com.soldelix.bizteacher.ui.mix.MixEditActivity;
import com.soldelix.libgroup.model.FaceGroupItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.DataReportService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.events.EventPoster;
import app.album.mix.MixDailyData;
import app.album.mix.MixManager;
import app.config2.UserConfig;
import app.core.common.base.event.GroupReportEvent;
import app.model2.PageInfo;
import app.face.group.FaceGroupManager;
import app.face.model.FaceRecord;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives photo clicks from the binders and gallery change callbacks from GalleryPhotoManager.
 * Deferred reloads are counted in priorityCount while the screen is editing or busy, and
 * startGroupIfReady picks them up later.
 */
@NBSInstrumented
public class GalleryPresenter extends BaseGroupPresenter<GalleryCallback> implements PhotoListener, GalleryPhotoManager.GalleryStateListener {
    private static final String TAG = "GalleryPresenter";
    /**
     * Minimum gap, in milliseconds, between the last gallery change and a reload triggered by the
     * process coming to the foreground.
     */
    private static final long FOREGROUND_DELAY = 60 * 1000;
    /**
     * Caps how many albums the first loop of startPendingGroups hands to grouping.
     */
    private static final int MAX_GROUP_COUNT = 7;

    private GalleryPhotoManager galleryManager;
    private MixManager.Listener photoListener;
    private boolean editMode = false;
    /**
     * Created only by enterEditMode and kept after that. It must exist before anything that
     * toggles, clears or counts the selection.
     */
    private ArrayList<GalleryPhotoItem> selectedPhotos;
    /**
     * Maps an md5 to the duplicate photos that wait for the file with that md5 to be recognized.
     * handleRepeatFiles removes an entry once a PhotoInfo with that md5 arrives.
     */
    private HashMap<String, ArrayList<GalleryPhotoItem>> repeatPhotos;
    /**
     * Total number of photos counted by the last buildGalleryList call.
     */
    private int photoCount = 0;
    /**
     * Albums waiting to be grouped after the running batch. Normal queueing adds at the tail;
     * albums replaced by checkAlbumExpired go to the head.
     */
    private LinkedList<GalleryState> pendingAlbums = new LinkedList<>();
    /**
     * Progress denominator. It is raised by queued albums and priority photos and lowered when
     * queued albums are dropped or cancelled.
     */
    private int groupTotal = 0;
    /**
     * Progress numerator. It goes up by one for each photo result and is set to the run's count
     * when the run ends.
     */
    private int groupDone = 0;
    /**
     * Ids reported as successful by every batch of one run. A fresh, non-queued run clears it.
     */
    private Set<Integer> selectedIds = new HashSet<>();
    /**
     * Number of reloads deferred while editing, busy or grouping. Any value above zero means a
     * reload is owed.
     */
    private int priorityCount = 0;
    /**
     * Albums whose photos went into the batch now running. flushGroupAlbums resets them after each
     * cluster result.
     */
    private List<GalleryState> albumsToGroup = new ArrayList<>();
    /**
     * Count of photos still pending load that are newer than the cutoff. Decreases and sets
     * publish it as a PageInfo event.
     */
    private int remainingCount = 0;
    private UserConfig userConfig;
    private GroupReportMetaData reportMeta = new GroupReportMetaData();
    /**
     * Photos at or before this time are left out of the remaining count and are held back in
     * paused albums. A value of 0 comes from loadReportTime when config key 4 is set.
     */
    private long cutoffTime = 0;
    /**
     * -1 when idle. While it is positive, each photo admitted to grouping decrements it and the
     * cutoff hold-back is not applied; onGroupBatchDone sets it back to -1.
     */
    private int priorityQuota = -1;
    /**
     * Time of the last onGalleryChanged call. It stays 0 until the first change, and while it is 0
     * the foreground observer does nothing.
     */
    private long lastForegroundTime = 0;
    private LifecycleObserver foregroundObserver;
    /**
     * Set from the data report response. It gates startGroupIfNeeded, getAlbumStatus and
     * isAlbumPreviewing.
     */
    private boolean hasUnfinishedAlbum = false;
    /**
     * Preview state of each album, keyed by the album's timestamp.
     */
    private AlbumPreviewManager albumStates = new AlbumPreviewManager();

    public GalleryPresenter(GalleryCallback galleryView) {
        super(galleryView);
    }

    /**
     * A queued album can be replaced by a new GalleryState for the same timestamp after a reload,
     * and the identity check finds this. If the album is replaced, its waiting count is taken back
     * from groupTotal and returned to remaining, and the replacement is queued at the head with
     * the same paused flag. The method returns null so the caller drops the stale object. Example:
     * stale album waiting 5, groupTotal 12: groupTotal becomes 7, remaining rises by 5, and
     * queueAlbumForGroup then adds back whatever the replacement still has pending.
     */
    private GalleryState checkAlbumExpired(GalleryState item) {
        GalleryState group = galleryManager.findGroup(item.timestamp);
        if (item == group) {
            return item;
        }
        com.winom.olog.Log.warn(TAG, "Found gallery item expires.");
        groupTotal -= item.waitingRecognition;
        addRemaining(item.waitingRecognition);
        if (group == null) {
            return null;
        }
        group.paused = item.paused;
        queueAlbumForGroup(group, true);
        return null;
    }

    private List<GalleryState> singleAlbumList(GalleryState album) {
        List<GalleryState> list = new ArrayList<>(1);
        list.add(album);
        return list;
    }

    private void increasePriorityCount() {
        ++priorityCount;
    }

    private boolean hasPriority() {
        return priorityCount > 0;
    }

    private void resetPriorityCount() {
        priorityCount = 0;
    }

    private boolean isQueueEmpty() {
        return pendingAlbums.isEmpty();
    }

    public static ArrayList<GalleryPhotoItem> getAlbumPhotos(GalleryState album) {
        return GalleryPhotoManager.getInstance().getGroupPhotos(album);
    }

    public ArrayList<GalleryPhotoItem> getAlbumPhotoList(GalleryState album) {
        return galleryManager.getGroupPhotos(album);
    }

    /**
     * Handles file deletions: while editing, busy or grouping it only records a deferred reload,
     * otherwise it asks the view to show its empty state.
     */
    private void refreshGallery() {
        if (inEditMode() || isBusy() || isGroupRunning()) {
            increasePriorityCount();
        } else if (getView() != null) {
            getView().showEmpty();
        }
    }

    /**
     * Unlike the decrease and set methods, this does not post; the new value goes out with the
     * next PageInfo event.
     */
    private void addRemaining(int count) {
        remainingCount += count;
    }

    private void decreaseRemaining(int count) {
        remainingCount -= count;
        postGalleryStatus();
    }

    private void setRemaining(int count) {
        remainingCount = count;
        postGalleryStatus();
    }

    /**
     * Selects every unselected photo unless the album is already fully selected; if it is,
     * deselects every selected photo. Returns the net change. Example: 10 photos with 4 selected
     * gives select = true, six selectPhoto calls and a result of 6; 10 of 10 selected gives -10.
     * An album the manager no longer knows yields 0.
     */
    private int selectAlbumPhotos(GalleryState album) {
        int delta = 0;
        boolean select = album.selectedCount < album.photoCount;
        ArrayList<GalleryPhotoItem> photos = getAlbumPhotoList(album);
        if (photos == null) {
            return 0;
        }
        for (GalleryPhotoItem photo : photos) {
            if (select && !photo.selected) {
                ++delta;
                selectPhoto(photo);
            } else if (!select && photo.selected) {
                --delta;
                deselectPhoto(photo);
            }
        }
        return delta;
    }

    /**
     * Does not check photo.selected, so callers check it first, as togglePhotoSelect and
     * selectAlbumPhotos do.
     */
    public void selectPhoto(GalleryPhotoItem photo) {
        photo.selected = true;
        selectedPhotos.add(photo);
        updateAlbumCount(photo, 1);
    }

    public void deselectPhoto(GalleryPhotoItem photo) {
        photo.selected = false;
        selectedPhotos.remove(photo);
        updateAlbumCount(photo, -1);
    }

    private int togglePhotoSelect(GalleryPhotoItem photo) {
        int delta;
        if (photo.selected) {
            delta = -1;
            deselectPhoto(photo);
        } else {
            delta = 1;
            selectPhoto(photo);
        }
        return delta;
    }

    /**
     * Keeps the owning album's selectedCount in step with selectedPhotos. A photo with no album
     * only changes the list.
     */
    private void updateAlbumCount(GalleryPhotoItem photo, int delta) {
        GalleryState group = galleryManager.getGroupOf(photo);
        if (group != null) {
            group.selectedCount += delta;
        }
    }

    /**
     * Returns +1 or -1 when the state flips and 0 when it already matched.
     */
    public int setPhotoSelected(GalleryPhotoItem photo, boolean selected) {
        if (photo.selected == selected) {
            return 0;
        }
        return togglePhotoSelect(photo);
    }

    /**
     * A positive delta goes to onItemRangeRemoved and a negative one to onRangeChanged as its
     * magnitude, each with the new selected total; zero sends nothing. The view must be attached.
     */
    private void notifySelectedCount(int delta) {
        if (delta > 0) {
            getView().onItemRangeRemoved(delta, getSelectedCount());
        } else if (delta < 0) {
            getView().onRangeChanged(-1 * delta, getSelectedCount());
        }
    }

    /**
     * Collects the photos of an album that still wait for recognition into the group items.
     */
    private void collectGroupItems(List<FaceGroupItem> groupItems, GalleryState album, boolean forceGroup) {
        ArrayList<GalleryPhotoItem> photos = getAlbumPhotoList(album);
        if (CollectionUtils.isEmpty(photos)) {
            return;
        }
        int selectCount = 0;
        // Only paused albums hold back photos older than the cutoff.
        boolean checkLastMonth = album.paused;
        // Recounted below as the number of photos this call holds back.
        album.pendingSignals = 0;
        for (GalleryPhotoItem photo : photos) {
            if (photo.isPendingLoad()) {
                // A photo is held back when it is old, its album is paused and the quota is used
                // up. In a queued call (forceGroup) a photo already marked failed by
                // queueAlbumForGroup is not held back, so photos counted when queued are still
                // sent.
                if (checkLastMonth && photo.timeMillis < getCutoffTime()
                        && (!forceGroup || !photo.failed)
                        && priorityQuota <= 0) {
                    ++album.pendingSignals;
                    continue;
                }
                // Only a fresh call spends quota, because queued albums already spent it in
                // queueAlbumForGroup.
                if (priorityQuota > 0 && !forceGroup) {
                    --priorityQuota;
                }
                // Marks the photo as sent; resetAlbumPhotos and processPendingQueue clear this
                // flag again.
                photo.failed = true;
                ++selectCount;
                groupItems.add(new FaceGroupItem(photo.path, photo.size, photo.video));
            }
        }
        // groupItems is shared by every album of the batch, so the test is on the batch list so
        // far. When it holds anything, the album records its own count and joins albumsToGroup for
        // the reset after the batch; otherwise its counts are refreshed from its photos.
        if (groupItems.size() > 0) {
            album.state = 2;
            album.finishedRecognition = 0;
            album.waitingRecognition = selectCount;
            albumsToGroup.add(album);
        } else {
            album.refresh(photos);
        }
    }

    /**
     * Applies the same selection rules as collectGroupItems without the forceGroup exception, then
     * moves the photo count from remaining into groupTotal and queues the album. Example: 8
     * pending photos, 3 of them old in a paused album with quota 0: total 5, groupTotal +5,
     * remaining -5. With nothing selected the album is only refreshed and not queued.
     */
    private void queueAlbumForGroup(GalleryState album, boolean highPriority) {
        int total = 0;
        boolean checkLastMonth = album.paused;
        ArrayList<GalleryPhotoItem> photos = getAlbumPhotoList(album);
        // The album must be known to the manager; the photo list is used without a null check.
        for (GalleryPhotoItem photo : photos) {
            if (photo.isPendingLoad()) {
                if (checkLastMonth && photo.timeMillis < getCutoffTime()
                        && priorityQuota <= 0) {
                    continue;
                }
                if (priorityQuota > 0) {
                    --priorityQuota;
                }
                photo.failed = true;
                ++total;
            }
        }
        if (total <= 0) {
            album.refresh(photos);
            return;
        }
        album.paused = checkLastMonth;
        album.waitingRecognition = total;
        album.state = 2;
        groupTotal += total;
        decreaseRemaining(total);
        // checkAlbumExpired uses the head so a replacement album runs before albums queued
        // earlier.
        if (highPriority) {
            pendingAlbums.addFirst(album);
        } else {
            pendingAlbums.addLast(album);
        }
    }

    /**
     * Runs only once per listener. Skipped and failed loads both go to handlePhotoFailed, finished
     * loads go to handlePhotoRecognized, and layout progress is ignored. onDestroy removes the
     * listener.
     */
    private void registerPhotoListener() {
        if (photoListener != null) {
            return;
        }
        photoListener = new MixManager.Listener() {
            @Override
            public void onLoadSkipped(MixDailyData album) {
                handlePhotoFailed(album);
            }

            @Override
            public void onLoadFailed(MixDailyData album) {
                handlePhotoFailed(album);
            }

            @Override
            public void onLoadFinished(MixDailyData album) {
                handlePhotoRecognized(album);
            }

            @Override
            public void onLayoutProgress(MixDailyData album, int current, int max) {

            }
        };
        MixManager.getInstance().addListener(photoListener);
    }

    /**
     * Watches process-wide ON_START. Before the first gallery change nothing happens. Otherwise
     * the gallery reloads at once if a minute has passed since the last change, or it is scheduled
     * for exactly one minute after that change. Example: change at 10:00:00 and start at 10:00:45
     * gives a delay of 15 seconds.
     */
    private void observeForeground() {
        foregroundObserver = new LifecycleObserver() {

            private void reloadFromLifecycle() {
                reloadGallery();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onForeground() {
                if (lastForegroundTime == 0) {
                    return;
                }
                long now = System.currentTimeMillis();
                if (now - lastForegroundTime >= FOREGROUND_DELAY) {
                    com.winom.olog.Log.info(TAG, "App onStart, loading gallery.");
                    reloadFromLifecycle();
                } else {
                    long delay = lastForegroundTime + FOREGROUND_DELAY - now;
                    com.winom.olog.Log.info(TAG, "App onStart, delay loading gallery on: " + delay);
                    ThreadManager.getInstance().runOnMainThreadDelayed(() -> reloadFromLifecycle(), delay);
                }
            }
        };
        ProcessLifecycleOwner.get().getLifecycle().addObserver(foregroundObserver);
    }

    /**
     * Runs only when the report meta lacks a start or end time, no cutoff was loaded and config
     * flag 4 is false. It then takes the current time as the cutoff and stores it under config key
     * 2, where loadReportTime reads it on the next create.
     */
    private void initReportTime() {
        if ((reportMeta.startTS <= 0 || reportMeta.endTS <= 0)
                && (cutoffTime == 0)
                && !configDao.getBoolean(4, false)) {
            cutoffTime = System.currentTimeMillis();
            configDao.setBoolean(4, false);
            configDao.setLong(2, cutoffTime);
        }
    }

    /**
     * Capacity is only a hint; an existing list is kept as it is, with its contents.
     */
    private void ensureSelectedList(int count) {
        if (selectedPhotos == null) {
            selectedPhotos = new ArrayList<>(count);
        }
    }

    /**
     * loadReportMeta and loadReportTime must run before initReportTime, because it reads the
     * meta's start and end and must not overwrite a stored cutoff. galleryManager is assigned
     * last, so the foreground observer only reaches it through a later reloadGallery.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        observeForeground();
        userConfig = DataCenter.getAccountStorage().getUserConfig();
        loadReportMeta();
        loadReportTime();
        initReportTime();
        galleryManager = GalleryPhotoManager.getInstance();
        galleryManager.addStateListener(this);
    }

    /**
     * Unregisters the gallery listener, the lifecycle observer and the MixManager listener before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        galleryManager.removeStateListener(this);
        if (foregroundObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(foregroundObserver);
        }
        if (photoListener != null) {
            MixManager.getInstance().removeListener(photoListener);
        }
        super.onDestroy();
    }

    /**
     * Paired with resumeUpdates in onResume. onResume then runs startGroupIfReady, which applies
     * any reload deferred while the screen was away.
     */
    @Override
    public void onPause() {
        super.onPause();
        galleryManager.markReloadPending();
    }

    @Override
    public void onResume() {
        super.onResume();
        galleryManager.resumeUpdates();
        startGroupIfReady();
    }

    /**
     * In edit mode a click toggles selection. Otherwise the album's feature list is built on the
     * io scheduler, because building it decodes image bounds. The detail screen then opens on the
     * main thread with that list and the clicked photo's index.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onPhotoClick(GalleryPhotoItem photo, View view) {
        if (inEditMode()) {
            onSelectClick(photo);
        } else {
            Context context = view.getContext();
            Observable.fromCallable(() -> buildFeatureItems(photo))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(pair -> context.startActivity(EditDetailActivity.newIntent(context, pair.second,
                            pair.first, -1)));
        }
    }

    /**
     * Outside edit mode a long press calls onEmpty, toggles the pressed photo and reports the
     * change, then reports the check with fromTouch true. In edit mode only onItemCheck runs, with
     * false. This method never sets editMode itself.
     */
    @Override
    public void onPhotoLongClick(View view, GalleryPhotoItem photo, int position) {
        boolean fromTouch = false;
        if (!inEditMode()) {
            fromTouch = true;
            getView().onEmpty();
            notifySelectedCount(togglePhotoSelect(photo));
        }
        if (getView() != null) {
            getView().onItemCheck(view, position, fromTouch);
        }
    }

    @Override
    public void onSelectClick(GalleryPhotoItem photo) {
        if (inEditMode()) {
            notifySelectedCount(togglePhotoSelect(photo));
        }
    }

    /**
     * Returns the new photo only when the manager reports a positive add result. onImageTaken
     * treats null as a failure.
     */
    private GalleryPhotoItem createPhoto(FaceRecord faceRecord) {
        GalleryPhotoItem photo = new GalleryPhotoItem();
        photo.path = faceRecord.imagePath;
        photo.size = faceRecord.startTime;
        photo.timeMillis = faceRecord.endTime;
        photo.video = false;
        if (galleryManager.addSinglePhoto(photo) > 0) {
            com.winom.olog.Log.debugFormat(TAG, "Image %s updated.", photo.path);
            return photo;
        }
        return null;
    }

    /**
     * Returns null before onCreate has run; findPhotoByMd5 has no such guard.
     */
    private GalleryPhotoItem findPhotoByPath(String path) {
        if (galleryManager == null) {
            return null;
        }
        return galleryManager.getPhotoByPath(path);
    }

    private GalleryPhotoItem findPhotoByMd5(String md5) {
        return galleryManager.getPhotoByMd5(md5);
    }

    /**
     * Undoes each album's selectedCount before emptying the list, so album counts and the list
     * stay equal.
     */
    private void clearSelected() {
        for (GalleryPhotoItem item : selectedPhotos) {
            item.selected = false;
            updateAlbumCount(item, -1);
        }
        selectedPhotos.clear();
    }

    public int getSelectedCount() {
        return selectedPhotos.size();
    }

    /**
     * Reads config key 23 and defaults to true when it is unset.
     */
    public boolean isAutoRecognizeEnabled() {
        return StorageManager.getInstance().getConfigDao().getBoolean(23, true);
    }

    public int getGalleryCount() {
        return remainingCount;
    }

    /**
     * Posts remainingCount and the auto-recognize flag together as one PageInfo event.
     */
    private void postGalleryStatus() {
        EventBus.getDefault().post(new PageInfo(getGalleryCount(), isAutoRecognizeEnabled()));
    }

    public int getTotalPhotoCount() {
        return photoCount;
    }

    @Override
    public boolean inEditMode() {
        return editMode;
    }

    public ArrayList<GalleryPhotoItem> getSelectedPhotos() {
        return selectedPhotos;
    }

    /**
     * Only acts after a report response has flagged an unfinished album. It moves to the main
     * thread because the work touches view-bound state.
     */
    public void startGroupIfNeeded() {
        if (!hasUnfinishedAlbum) {
            return;
        }
        if (ThreadManager.isMainThread()) {
            startPendingGroups();
        } else {
            ThreadManager.getInstance().runOnMainThread(this::startPendingGroups);
        }
    }

    /**
     * The first loop hands up to seven albums from a copy of the manager's groups to grouping and
     * removes each one's id from the active preview set. The second loop then handles the active
     * ids that the first loop did not reach, if they still have photos and an album. Example: ten
     * albums with a3 and a9 active: the first loop covers a1–a7 and removes a3, and the second
     * handles a9.
     */
    private void startPendingGroups() {
        registerPhotoListener();
        int groupCount = 0;
        Map<GalleryState, ArrayList<GalleryPhotoItem>> groups = galleryManager.copyGroups();
        Set<Long> ids = albumStates.getActiveAlbumIds();
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : groups.entrySet()) {
            groupAlbumPhotos(entry.getKey(), entry.getValue(), false);
            ++groupCount;
            ids.remove(entry.getKey().timestamp);
            // groupCount is incremented before the check, so exactly seven albums are processed.
            if (groupCount >= MAX_GROUP_COUNT) {
                break;
            }
        }
        for (Long id : ids) {
            ArrayList<GalleryPhotoItem> photos = galleryManager.getGroupPhotosById(id);
            if (!CollectionUtils.isEmpty(photos)) {
                GalleryState album = galleryManager.findGroup(id);
                if (album != null) {
                    groupAlbumPhotos(album, photos, false);
                }
            }
        }
    }

    /**
     * With no preview state, the album is grouped with forceStart and its header is refreshed with
     * payload 1. An active preview is switched off with mode 2 and payload 2. An inactive preview
     * with status 3 is grouped again. Every other state is left alone.
     */
    public void regroupAlbum(GalleryState album) {
        AlbumPreviewManager.PreviewState state = albumStates.getState(album.timestamp);
        if (state == null) {
            groupAlbumPhotos(album, getAlbumPhotoList(album), true);
            getView().onItemRangeChanged(album.batchSize, 1);
            return;
        }
        if (state.active) {
            state.active = false;
            state.mode = 2;
            getView().onItemRangeChanged(album.batchSize, 2);
        } else if (state.status == 3) {
            groupAlbumPhotos(album, getAlbumPhotoList(album), true);
            getView().onItemRangeChanged(album.batchSize, 1);
        }
    }

    /**
     * Starts or queues face grouping for a single album.
     */
    public void queueAlbumGroup(GalleryState album, boolean forceStart, boolean isPause) {
        // While the group manager is busy but not recognizing, the request retries every two
        // seconds through delayGroupAlbum until that changes.
        if (isGroupBusy() && !isRecognizing()) {
            ThreadManager.getInstance().runOnMainThreadDelayed(
                    () -> delayGroupAlbum(album, forceStart, isPause), 2000);
            return;
        }
        album.paused = isPause;
        // Albums are queued behind a running batch or a non-empty queue to keep their order;
        // otherwise the album starts at once as a fresh run.
        if (isBusy() || !isQueueEmpty()) {
            queueAlbumForGroup(album, false);
        } else {
            startGroupAlbums(singleAlbumList(album), false);
        }
        // The refresh covers the album's header position and the next photoCount positions, with
        // the count payload.
        if (forceStart) {
            refreshHeader();
            getView().notifyDataSetChanged(album.batchSize, 1 + album.photoCount, PhotoBinder.PAYLOAD_COUNT);
        }
    }

    /**
     * Passes -1 for both positions, meaning no specific row.
     */
    private void refreshHeader() {
        updateProgress(-1, -1);
    }

    private void delayGroupAlbum(GalleryState album, boolean forceStart, boolean isPause) {
        com.winom.olog.Log.warn(TAG, "Seems group manager is releasing, delay.");
        queueAlbumGroup(album, forceStart, isPause);
    }

    /**
     * If the album still has unrecognized photos (photoCount above availableCount), a forced call
     * queues it for recognition and marks its preview ready; a normal call skips it. Otherwise the
     * preview manager starts the preview and is told whether recognition is running or being
     * prepared.
     */
    public void groupAlbumPhotos(GalleryState album, List<GalleryPhotoItem> photos, boolean forceStart) {
        if (album.photoCount > album.availableCount) {
            if (forceStart) {
                com.winom.olog.Log.info(TAG, "Start group by album preview.");
                queueAlbumGroup(album, true, false);
                albumStates.markPreviewReady(album);
            } else {
                com.winom.olog.Log.info(TAG, "Found some photos not recognized, skip.");
            }
            return;
        }
        albumStates.startPreview(album, photos, forceStart, isRecognizing() || isPreparing());
    }

    /**
     * Applies only to albums in state 1 or 2. It clears every failed mark, returns the cleared
     * count to remaining and recomputes the album from its photos. Example: 3 marked photos raise
     * remainingCount by 3.
     */
    private void resetAlbumPhotos(GalleryState album) {
        if (album.state != 1 &&
                album.state != 2) {
            return;
        }
        ArrayList<GalleryPhotoItem> photos = getAlbumPhotoList(album);
        if (photos == null) {
            com.winom.olog.Log.error(TAG, "Weird, can't get photos, abort.");
            return;
        }
        int count = 0;
        for (GalleryPhotoItem photo : photos) {
            if (photo.failed) {
                photo.failed = false;
                ++count;
            }
        }
        addRemaining(count);
        album.refresh(photos);
    }

    /**
     * Runs after each cluster result, so the next batch collects a fresh set.
     */
    private void flushGroupAlbums() {
        for (GalleryState album : albumsToGroup) {
            resetAlbumPhotos(album);
        }
        albumsToGroup.clear();
    }

    /**
     * queued = false starts a new run: it resets the report start and count, selectedIds and
     * progress, sets groupTotal to the item count and takes that count from remaining. Example:
     * albums with 3 and 5 pending photos give 8 items, groupTotal 8 and remaining -8. queued =
     * true continues a run whose totals were already counted in queueAlbumForGroup. With no items
     * the preparing flag is cleared and nothing starts.
     */
    private void startGroupAlbums(List<GalleryState> albums, boolean queued) {
        List<FaceGroupItem> groupItems = new ArrayList<>(albums.size() * 4);
        markPreparing();
        for (GalleryState album : albums) {
            collectGroupItems(groupItems, album, queued);
        }
        if (groupItems.size() <= 0) {
            resetPreparing();
            return;
        }
        com.winom.olog.Log.infoFormat(TAG, "Starting group for %d files in %d day.", groupItems.size(), albums.size());
        if (!queued) {
            reportMeta.startTS = System.currentTimeMillis();
            reportMeta.count = 0;
            selectedIds.clear();
            groupDone = 0;
            groupTotal = groupItems.size();
            decreaseRemaining(groupItems.size());
            if (getView() != null) {
                getView().onGroupStarted();
            }
        }
        queueGroupItems(groupItems);
    }

    /**
     * The view's onItemClick receives the done/total pair with the header and page positions to
     * refresh, or -1 for none.
     */
    private void updateProgress(int min, int max) {
        EventPoster.PageRangeEvent event = new EventPoster.PageRangeEvent(groupDone, groupTotal);
        event.min = min;
        event.max = max;
        if (getView() != null) {
            this.getView().onItemClick(event);
        }
    }

    public void enterEditMode() {
        ensureSelectedList(getTotalPhotoCount());
        this.editMode = true;
    }

    /**
     * Clears the selection first, then applies any reload deferred during editing.
     */
    public void resetEditMode() {
        clearSelected();
        this.editMode = false;
        startGroupIfReady();
    }

    /**
     * Deletes the selected photos' local copies, but not server copies, on the io scheduler, using
     * the same path as other deletions.
     */
    public void startGroupAll() {
        deletePhotosInBackground(true, false);
    }

    /**
     * The queue is drained first so that photo marks and counters are restored before the base
     * class cancels the running batch.
     */
    @Override
    public void cancelGroup() {
        processPendingQueue();
        super.cancelGroup();
    }

    /**
     * Reverses what queueAlbumForGroup did for each queued album: it clears the failed marks,
     * refreshes the album and moves its waiting count from groupTotal back to remaining. Example:
     * waiting 4 gives groupTotal -4 and remaining +4.
     */
    private void processPendingQueue() {
        while (!pendingAlbums.isEmpty()) {
            GalleryState album = pendingAlbums.removeFirst();
            ArrayList<GalleryPhotoItem> photos = getAlbumPhotoList(album);
            for (GalleryPhotoItem photo : photos) {
                if (photo.failed) {
                    photo.failed = false;
                }
            }
            album.refresh(photos);
            groupTotal -= album.waitingRecognition;
            addRemaining(album.waitingRecognition);
        }
    }

    /**
     * Returns true when it used up the deferred reload. That requires not busy, not editing and at
     * least one deferral; the list is then rebuilt with a reset and may start grouping.
     */
    private boolean startGroupIfReady() {
        if (!isBusy() && !inEditMode() && hasPriority()) {
            resetPriorityCount();
            notifyGalleryChanged(true, true);
            return true;
        }
        return false;
    }

    /**
     * Building the list also updates photoCount and remainingCount. Grouping is only tried when
     * the list is not empty.
     */
    private void notifyGalleryChanged(boolean reset, boolean startGroup) {
        List list = buildGalleryList();
        if (getView() != null) {
            getView().onDataLoaded(list, reset);
        }
        if (startGroup && list.size() > 0) {
            startGroupIfNeeded();
        }
    }

    /**
     * Builds the flat adapter list: each album header followed by one entry holding its photos.
     */
    private List buildGalleryList() {
        Map<GalleryState, ArrayList<GalleryPhotoItem>> groups = galleryManager.copyGroups();
        List list = new ArrayList<>();
        int total = 0;
        int pending = 0;
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : groups.entrySet()) {
            GalleryState album = entry.getKey();
            // batchSize is the album header's adapter position. Each photo records the position of
            // its album's entries row (pageIndex) and its index inside the album (groupCount).
            // Example: a first album of three photos puts the header at 0 and entries at 1, the
            // photos get pageIndex 1 and groupCount 0–2, and the next header is at 2.
            album.batchSize = list.size();
            list.add(album);
            PagedEntries entries = new PagedEntries();
            entries.config = album;
            entries.pages = new ArrayList<>(entry.getValue().size());
            for (GalleryPhotoItem photo : entry.getValue()) {
                photo.pageIndex = list.size();
                photo.groupCount = entries.pages.size();
                entries.pages.add(photo);
                total++;
                // Only pending photos newer than the cutoff count toward remaining.
                if (photo.isPendingLoad() && isAfterCutoff(photo, true)) {
                    pending++;
                }
            }
            list.add(entries);
        }
        photoCount = total;
        setRemaining(pending);
        return list;
    }

    /**
     * With check false this is always true. The comparison is strict, so a photo stamped exactly
     * at the cutoff counts as not after it.
     */
    private boolean isAfterCutoff(GalleryPhotoItem photo, boolean check) {
        return !check || photo.timeMillis > getCutoffTime();
    }

    /**
     * Gives the same count as buildGalleryList without rebuilding the adapter list.
     */
    public void recountRemaining() {
        int count = 0;
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : galleryManager.copyGroups().entrySet()) {
            for (GalleryPhotoItem photo : entry.getValue()) {
                if (photo.isPendingLoad() && isAfterCutoff(photo, true)) {
                    count++;
                }
            }
        }
        setRemaining(count);
    }

    /**
     * Polls every 500 ms through startGroupDeferred until the group manager is idle, then drains
     * the queue.
     */
    private void startGroupWhenReady() {
        if (!isGroupBusy()) {
            flushPendingAlbums();
        } else {
            com.winom.olog.Log.info(TAG, "GroupManager still working, post group.");
            ThreadManager.getInstance().runOnMainThreadDelayed(this::startGroupDeferred, 500);
        }
    }

    private void startGroupDeferred() {
        startGroupWhenReady();
    }

    @SuppressLint("CheckResult")
    private void deletePhotosInBackground(final boolean deleteLocal, final boolean deleteServer) {
        Observable.fromCallable(() -> deleteSelected(deleteLocal, deleteServer))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(value -> onDeleteResult(value));
    }

    /**
     * Deletion sits between markReloadPending and resumeUpdates, the same pair used by onPause and
     * onResume. Returns the count from deletePhotos.
     */
    private Integer deleteSelected(boolean deleteLocal, boolean deleteServer) throws Exception {
        galleryManager.markReloadPending();
        int ret = deletePhotos(getSelectedPhotos(), deleteLocal, deleteServer);
        galleryManager.resumeUpdates();
        return ret;
    }

    /**
     * Always refreshes the view, and shows the empty state only when at least one photo was
     * counted as deleted.
     */
    private void onDeleteResult(Integer ret) throws Exception {
        if (getView() != null) {
            getView().onRefresh();
            if (ret > 0) {
                getView().showEmpty();
            }
        }
    }

    /**
     * checkAlbumExpired can push a replacement album to the head while this loop runs, and the
     * loop picks it up in the same drain. The surviving albums then start as one queued batch.
     */
    private void flushPendingAlbums() {
        List<GalleryState> albums = new ArrayList<>(pendingAlbums.size());
        while (!pendingAlbums.isEmpty()) {
            GalleryState album = pendingAlbums.removeFirst();
            if (album != null) {
                album = checkAlbumExpired(album);
            }
            if (album != null) {
                albums.add(album);
            }
        }
        if (!albums.isEmpty()) {
            startGroupAlbums(albums, true);
        }
    }

    /**
     * Parses the meta from user config key 31; a null parse result is replaced with an empty meta.
     */
    private void loadReportMeta() {
        Gson gson = GsonUtils.getGson();
        String json = userConfig.getString(31);
        reportMeta = (GroupReportMetaData) (!(gson instanceof Gson) ? gson.fromJson(json, GroupReportMetaData.class)
                : NBSGsonInstrumentation.fromJson(gson, json, GroupReportMetaData.class));
        if (reportMeta == null) {
            reportMeta = new GroupReportMetaData();
        }
    }

    /**
     * Config flag 4 disables the cutoff (0). Otherwise the cutoff is the time stored under key 2,
     * or 0 when nothing is stored.
     */
    public void loadReportTime() {
        if (configDao.getBoolean(4, false)) {
            cutoffTime = 0;
        } else {
            cutoffTime = configDao.getLong(2, 0);
        }
    }

    /**
     * Called on a worker thread from onGroupBatchDone.
     */
    private void saveReportAndPost() {
        reportMeta.saveToUserConfig(userConfig);
        EventBus.getDefault().post(new GroupReportEvent());
    }

    /**
     * Called at the end of a run. Duplicates that are still unresolved are logged and dropped.
     */
    private void clearRepeatMap() {
        if (repeatPhotos != null) {
            if (repeatPhotos.size() > 0) {
                com.winom.olog.Log.warn(TAG, "Wired, some repeat file not valid yet.");
            }
            repeatPhotos.clear();
        }
    }

    private void addRepeatPhoto(GalleryPhotoItem photo, String md5) {
        if (repeatPhotos == null) {
            repeatPhotos = new HashMap<>();
        }
        ArrayList<GalleryPhotoItem> photos = repeatPhotos.get(md5);
        if (photos == null) {
            photos = new ArrayList<>();
            photos.add(photo);
            repeatPhotos.put(md5, photos);
        } else {
            photos.add(photo);
        }
    }

    /**
     * Binds the info and the owning album to the photo, refreshes the album header and the photo's
     * slot in its entries row, and counts one unit of progress with both positions. With no view
     * attached it returns before the progress bump.
     */
    private void applyPhotoInfo(GalleryPhotoItem photo, PhotoInfo info) {
        int groupId = -1;
        GalleryState group = galleryManager.getGroupOf(photo);
        photo.bindPhotoInfo(info, group);
        if (getView() == null) {
            return;
        }
        if (group != null) {
            getView().notifyDataSetChanged(group.batchSize,
                    1, null);
            groupId = group.batchSize;
        }
        getView().notifyDataSetChanged(photo.pageIndex,
                1,
                new GroupItemBinder.PositionPayload(photo.groupCount, PhotoBinder.PAYLOAD_COUNT));
        bumpAndNotify(groupId, photo.pageIndex);
    }

    /**
     * A path the gallery no longer has still counts one unit of progress, so groupDone keeps pace
     * with results. After binding, duplicates waiting on the same md5 are resolved.
     */
    private void handlePhotoInfo(PhotoInfo info) {
        GalleryPhotoItem photo = findPhotoByPath(info.getPath());
        if (photo == null) {
            bumpAndNotify(-1, -1);
            com.winom.olog.Log.error(TAG, "Wired, can't find path: " + info.getPath());
            return;
        }
        applyPhotoInfo(photo, info);
        galleryManager.putPhotoIfAbsent(photo);
        handleRepeatFiles(info);
    }

    /**
     * Attaches the arrived info to every parked duplicate, refreshes each one's slot, then removes
     * the md5 entry.
     */
    private void handleRepeatFiles(PhotoInfo info) {
        if (repeatPhotos == null || info == null) {
            return;
        }
        ArrayList<GalleryPhotoItem> photos = repeatPhotos.get(info.getMd5());
        if (photos != null && photos.size() > 0) {
            for (GalleryPhotoItem item : photos) {
                item.attachPhotoInfo(info);
                com.winom.olog.Log.warn(TAG, "Valid repeat file: " + item.path + ", md5: " + info.getMd5());
                if (getView() != null) {
                    getView().notifyDataSetChanged(item.pageIndex,
                            1,
                            new GroupItemBinder.PositionPayload(item.groupCount, PhotoBinder.PAYLOAD_COUNT));
                }
            }
            repeatPhotos.remove(info.getMd5());
        }
    }

    /**
     * When the original file has no info yet, the photo is parked under its md5 until
     * handleRepeatFiles sees that info. applyPhotoInfo runs in both cases, with info possibly
     * null, so progress still advances.
     */
    private void handleRepeatPhoto(String path, String md5, PhotoInfo info) {
        GalleryPhotoItem photo = findPhotoByPath(path);
        if (photo == null) {
            bumpAndNotify(-1, -1);
            com.winom.olog.Log.error(TAG, "Wired, can't find path: " + path);
            return;
        }
        if (info == null) {
            addRepeatPhoto(photo, md5);
            com.winom.olog.Log.warn(TAG, "Repeat file not recognized yet: " + path + ", md5: " + md5);
        } else {
            com.winom.olog.Log.info(TAG, "Repeat file already recognized: " + path + ", md5: " + md5);
        }
        applyPhotoInfo(photo, info);
    }

    /**
     * The info comes from an in-memory photo with the same md5 if there is one, else from the
     * database, on the calling thread. Applying it is posted to the view.
     */
    @Override
    public void onRepeatFileFound(String path, String md5) {
        super.onRepeatFileFound(path, md5);
        GalleryPhotoItem photo = findPhotoByMd5(md5);
        PhotoInfo info = photo != null ? photo.photoInfo : photoDao.findByMd5(md5);
        postIfViewAlive(() -> handleRepeatPhoto(path, md5, info));
    }

    /**
     * Task states 0 and 1 set the loading flag on each matching photo; states 2 and 3 clear it.
     * Empty paths and unknown photos are skipped, and only actual flips count. A single full
     * refresh with the flag payload follows when any flip happened.
     */
    @Override
    public void onPublishRecordFound(PublishTask task) {
        super.onPublishRecordFound(task);
        if (task == null || task.getResources() == null || task.getResources().size() <= 0) {
            return;
        }
        int updated = 0;
        for (PublishResource resource : task.getResources()) {
            if (TextUtils.isEmpty(resource.getPath())) {
                continue;
            }
            GalleryPhotoItem photo = findPhotoByPath(resource.getPath());
            if (photo == null) {
                Log.w(TAG, "Wired, file publishing not found: " + resource.getPath());
                continue;
            }
            if (task.getState() == 0
                    || task.getState() == 1) {
                if (photo.loading) {
                    continue;
                }
                photo.loading = true;
                ++updated;
            } else if ((task.getState() == 3
                    || task.getState() == 2)
                    && photo.loading) {
                photo.loading = false;
                ++updated;
            }
        }
        if (updated > 0 && getView() != null) {
            getView().notifyDataSetChanged(-1, 0, PhotoBinder.PAYLOAD_FLAG);
        }
    }

    /**
     * Treated as a deletion notice, so the gallery is refreshed or the refresh is deferred.
     */
    @Override
    public void onPhotoMd5Found(String path) {
        super.onPhotoMd5Found(path);
        com.winom.olog.Log.info(TAG, "Some files be deleted, update gallery.");
        refreshGallery();
    }

    /**
     * Builds the info on the calling thread and posts its handling to the view.
     */
    @Override
    public void reportStatistics(String path, String md5, int faceCount, int time, int width, int height, long used,
                                 int size, long rotation, int detectQuality, long lightQuality) {
        PhotoInfo photoInfo = createPhotoInfo(path, md5, faceCount, time, width, height, used,
                size, rotation, detectQuality, lightQuality);
        postIfViewAlive(() -> handlePhotoInfo(photoInfo));
    }

    /**
     * The path is hidden in the manager at once so the gallery stops showing it. The file and its
     * media-store entry are then removed on a worker thread; a failed file delete is printed and
     * the media delete still runs.
     */
    public static void deleteLocalFile(final String path) {
        GalleryPhotoManager.getInstance().addHiddenPath(path);
        ThreadManager.getInstance().execute(() -> {
            com.winom.olog.Log.info(TAG, "deleteLocalFile: " + path);
            File file = new File(path);
            if (file.exists()) {
                try {
                    FileUtils.forceDeleteFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            MediaUtils.deleteMedia(path);
        });
    }

    /**
     * For each photo: the local file is deleted unless its path is in the publishing set (locked
     * marks a local delete), and server removal marks hidden when the record has a URL. Database
     * records are removed when the flags cover every place the record lives, or downgraded when
     * only one side goes. Example: state 2 with only local deletion sets locked, so the record
     * becomes state 1 with no path.
     */
    public static int deletePhotos(Collection<GalleryPhotoItem> photos, boolean local, boolean server) {
        int delCount = 0;
        com.winom.olog.Log.infoFormat(TAG, "Deleting %d photos.", photos.size());
        Set<Integer> groups = new HashSet<>();
        PhotoDao photoDao = GroupDataManager.getInstance().getGroupDao();
        GroupRelationDao taskHelper = GroupDataManager.getInstance().getTaskHelper();
        GroupDao featureHelper = GroupDataManager.getInstance().getFeatureHelper();
        Set<String> uploading = PhotoOssHelper.collectPublishPaths(DataCenter.getAccountStorage().getPublishDao());
        for (GalleryPhotoItem photo : photos) {
            if (local && !TextUtils.isEmpty(photo.path)) {
                if (!uploading.contains(photo.path)) {
                    deleteLocalFile(photo.path);
                    photo.locked = true;
                } else {
                    com.winom.olog.Log.warnFormat(TAG, "Photo %s is publishing, skip delete.", photo.path);
                }
            }
            if (server) {
                PhotoInfo info = photo.photoInfo;
                if (info != null && !TextUtils.isEmpty(info.getUrl())) {
                    photo.hidden = true;
                }
            }
            PhotoInfo photoInfo = photo.photoInfo;
            if (photoInfo == null) {
                // A photo without a record counts as deleted only for a local delete.
                delCount += local ? 1 : 0;
                continue;
            }
            PhotoInfo photoInfo2 = photoDao.findByMd5(photoInfo.getMd5());
            if (photoInfo2 == null) {
                delCount += local ? 1 : 0;
                continue;
            }
            // state 0: local only, 1: remote only, 2: local and remote
            if (photoInfo2.getState() == 0
                    && photo.locked
                    || photoInfo2.getState() == 1
                    && photo.hidden
                    || photoInfo2.getState() == 2
                    && photo.locked
                    && photo.hidden) {
                ++delCount;
                // Group ids are read before the relations are deleted, so their groups can be
                // checked afterwards.
                groups.addAll(taskHelper.getGroupIdsByMd5(photoInfo2.getMd5()));
                photoDao.deleteByMd5(photoInfo2.getMd5());
                taskHelper.deleteByMd5(photoInfo2.getMd5());
            }
            // The remote side is gone and the local file remains, so the record becomes state 0.
            if (photoInfo2.getState() == 2
                    && (photo.hidden && !photo.locked)) {
                photoInfo2.setState(0);
                photoDao.updateEntity(photoInfo2);
            }
            if (photoInfo2.getState() == 2
                    && (!photo.hidden && photo.locked)) {
                photoInfo2.setState(1);
                photoInfo2.setPath(null);
                photoDao.updateEntity(photoInfo2);
            }
        }
        // Features are removed only for groups that no longer have any relation rows.
        Iterator<Integer> iterator = groups.iterator();
        while (iterator.hasNext()) {
            Integer groupId = iterator.next();
            if (taskHelper.countByGroup(groupId) == 0) {
                featureHelper.deleteByGroupId(groupId);
            }
        }
        return delCount;
    }

    /**
     * Records the time for the foreground throttle. The first change is always processed, even
     * when reloaded is false. Editing, or a foreground change while not resumed, defers the
     * update. Otherwise database listeners are registered and the list is rebuilt, reset unless
     * foreground is true.
     */
    @Override
    public void onGalleryChanged(boolean reloaded, boolean foreground) {
        boolean firstChange = lastForegroundTime == 0;
        lastForegroundTime = System.currentTimeMillis();
        com.winom.olog.Log.info(TAG, "onGalleryUpdated\uff0c changed: " + reloaded
                + ", increment: " + foreground);
        if (!reloaded && !firstChange) {
            com.winom.olog.Log.debug(TAG, "Gallery not changed, skip.");
            return;
        }
        if (EventBus.getDefault().hasSubscriberForEvent(EventPoster.LoadEvent.class)) {
            EventBus.getDefault().post(new EventPoster.LoadEvent());
        }
        if (inEditMode() || (foreground && !isResumed())) {
            com.winom.olog.Log.warn(TAG, "Delay gallery updating.");
            increasePriorityCount();
        } else {
            registerDbListeners();
            notifyGalleryChanged(!foreground, true);
        }
    }

    public void reloadGallery() {
        galleryManager.refreshGalleryAsync();
    }

    /**
     * The faces are cached by path before grouping starts. While busy the photo joins the running
     * batch as a priority photo. With auto-recognize off the view only gets onRefreshComplete.
     * Otherwise every album that needs loading is queued.
     */
    public void onImageTaken(FaceRecord faceRecord) {
        GalleryPhotoItem photo = createPhoto(faceRecord);
        if (photo == null) {
            com.winom.olog.Log.error(TAG, "Weird, can't add image, abort");
            return;
        }
        if (faceRecord.faces != null && faceRecord.faces.length > 0) {
            FaceGroupManager.getInstance().putCachedFaces(photo.path, faceRecord.faces);
        }
        if (isBusy()) {
            if (addFaceItem(photo)) {
                com.winom.olog.Log.debug(TAG, "New image has been added to priority queue.");
                markPriorityPhoto(photo);
            } else {
                com.winom.olog.Log.warn(TAG, "Weird, add image to priority queue failed.");
            }
        } else if (!isAutoRecognizeEnabled()) {
            if (getView() != null) {
                com.winom.olog.Log.debug(TAG, "Trigger auto recognition after image taken.");
                getView().onRefreshComplete();
            }
        } else {
            startGroupForAllPhotos();
        }
    }

    /**
     * Albums are queued as paused, so their photos older than the cutoff are held back; one header
     * and count refresh follows.
     */
    public void startGroupForAllPhotos() {
        com.winom.olog.Log.debug(TAG, "startGroupForAllPhotos");
        Map<GalleryState, ArrayList<GalleryPhotoItem>> partions = galleryManager.copyGroups();
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : partions.entrySet()) {
            GalleryState album = entry.getKey();
            if (album.needsLoading()) {
                queueAlbumGroup(album, false, true);
            }
        }
        refreshHeader();
        getView().notifyDataSetChanged(-1, 0, PhotoBinder.PAYLOAD_COUNT);
    }

    /**
     * Marks a photo added to the running batch: it is counted as sent, adds one to its album's
     * waiting count and to groupTotal, and puts the album in state 1. The photo must belong to an
     * album.
     */
    private void markPriorityPhoto(GalleryPhotoItem photo) {
        GalleryState album = galleryManager.getGroupOf(photo);
        photo.failed = true;
        album.waitingRecognition++;
        if (album.state != 1) {
            album.state = 1;
        }
        ++groupTotal;
        refreshHeader();
        getView().notifyDataSetChanged(-1, 0, PhotoBinder.PAYLOAD_COUNT);
    }

    /**
     * Counts one finished photo and redraws progress with the given positions.
     */
    private void bumpAndNotify(int batchPosition, int pageIndex) {
        ++groupDone;
        updateProgress(batchPosition, pageIndex);
    }

    /**
     * The view is notified only when the preview manager accepts the data.
     */
    private void handlePhotoRecognized(MixDailyData data) {
        if (albumStates.setPreviewData(data)) {
            if (getView() != null) {
                notifyAlbumOfPhoto(data);
            }
        }
    }

    /**
     * Refreshes the owning album's header with payload 2, or the whole list when the owner id
     * matches no album.
     */
    private void notifyAlbumOfPhoto(MixDailyData data) {
        GalleryState album = galleryManager.findGroup(data.ownerId);
        if (album != null) {
            if (getView() != null) {
                getView().onItemRangeChanged(album.batchSize, 2);
            }
        } else if (getView() != null) {
            getView().onItemRangeChanged(-1, 0);
        }
    }

    /**
     * Same as handlePhotoRecognized, but through setPreviewDataAndStart, for skipped and failed
     * loads.
     */
    private void handlePhotoFailed(MixDailyData data) {
        if (albumStates.setPreviewDataAndStart(data)) {
            if (getView() != null) {
                notifyAlbumOfPhoto(data);
            }
        }
    }

    /**
     * Refreshes the whole list when resetPlaying reports at least one reset; the id is not
     * consulted.
     */
    public void onAlbumUpdated(long id) {
        if (getView() != null && albumStates.resetPlaying() > 0) {
            getView().onItemRangeChanged(-1, 0);
        }
    }

    /**
     * Returns the sum of the two database photo counts between the report's start and end, or 0
     * unless end is after start.
     */
    public int getReportDuration() {
        long from = reportMeta.startTS;
        long to = reportMeta.endTS;
        if (to > from) {
            return faceDao.countPhotosInGroupRange(from, to)
                    + faceDao.countPhotosInRange(from, to);
        }
        return 0;
    }

    public void clearGalleryCache() {
        galleryManager.refreshMarks();
    }

    /**
     * The base class handles the cluster result first; the batch bookkeeping is then posted to the
     * view.
     */
    @Override
    public void onClusterResult(List<IFaceFeatureInfo> passedList, int processed, int noFace, int tooSmall,
                                int disableGroup, SparseArray<Set<String>> disableMd5Map, SparseBooleanArray excludes,
                                Set<Integer> successIds) {
        super.onClusterResult(passedList, processed, noFace, tooSmall, disableGroup, disableMd5Map, excludes, successIds);
        postIfViewAlive(() -> onGroupBatchDone(processed, successIds));
    }

    /**
     * Each batch resets its albums and adds to the run's count and ids. With the queue empty the
     * run ends: end time set, quota reset, meta saved off the main thread, duplicates dropped, and
     * progress set to count over count (e.g. 37/37). Otherwise the next queued batch starts once
     * the group manager is idle.
     */
    private void onGroupBatchDone(int count, Set<Integer> ids) {
        flushGroupAlbums();
        postGalleryStatus();
        reportMeta.count += count;
        selectedIds.addAll(ids);
        if (isQueueEmpty()) {
            resetPreparing();
            reportMeta.endTS = System.currentTimeMillis();
            priorityQuota = -1;
            ThreadManager.getInstance().execute(() -> saveReportAndPost());
            clearRepeatMap();
            groupDone = reportMeta.count;
            groupTotal = groupDone;
            refreshHeader();
            if (getView() != null) {
                getView().onSelectionChanged(reportMeta.count, selectedIds);
            }
            // A deferred reload takes priority; only without one are unfinished albums retried and
            // the list refreshed.
            if (!startGroupIfReady()) {
                startGroupIfNeeded();
                if (getView() != null) {
                    getView().onItemRangeChanged(-1, 0);
                }
            }
            if (EventBus.getDefault().hasSubscriberForEvent(EventPoster.CancelEvent.class)) {
                EventBus.getDefault().post(new EventPoster.CancelEvent());
            }
        } else {
            startGroupWhenReady();
        }
        if (getView() != null) {
            getView().notifyDataSetChanged(-1, 0, PhotoBinder.PAYLOAD_COUNT);
        }
    }

    /**
     * The photo is found by path, or by md5 when there is no path or no match. Its album header is
     * recomputed only when not busy and the info is new or its state changed. The photo's slot is
     * always refreshed with the full payload.
     */
    @Override
    public void onPhotoInfoFound(PhotoInfo info) {
        super.onPhotoInfoFound(info);
        GalleryPhotoItem photo;
        if (!TextUtils.isEmpty(info.getPath())) {
            photo = findPhotoByPath(info.getPath());
        } else {
            photo = null;
        }
        if (photo == null) {
            photo = findPhotoByMd5(info.getMd5());
        }
        if (photo == null) {
            return;
        }
        GalleryState album = galleryManager.getGroupOf(photo);
        PhotoInfo old = photo.photoInfo;
        photo.photoInfo = info;
        if (album != null && !isBusy()) {
            if (old == null || (old.getState() != info.getState())) {
                ArrayList<GalleryPhotoItem> photos = getAlbumPhotoList(album);
                if (photos != null) {
                    album.refresh(photos);
                    if (getView() != null) {
                        getView().notifyDataSetChanged(album.batchSize, 1, null);
                    }
                }
            }
        }
        if (getView() != null) {
            getView().notifyDataSetChanged(photo.pageIndex, 1, new GroupItemBinder.PositionPayload(photo.groupCount, PhotoBinder.PAYLOAD_ALL));
        }
    }

    /**
     * Only photos that already have info are passed on. A negative day leaves title, subtitle and
     * text null; otherwise the label title is derived from the page title.
     */
    public void openMixEdit(View view, long albumId, int day) {
        Context context = view.getContext();
        List<GalleryPhotoItem> photos = galleryManager.getGroupPhotosById(albumId);
        if (CollectionUtils.isEmpty(photos)) {
            return;
        }
        List<PhotoInfo> infos = new ArrayList<>(photos.size());
        for (GalleryPhotoItem item : photos) {
            if (item.photoInfo != null) {
                infos.add(item.photoInfo);
            }
        }
        String subtitle = day >= 0 ? MixManager.getInstance().getPageSubtitle(albumId, day) : null;
        String text = day >= 0 ? MixManager.getInstance().getPageTitle(albumId, day) : null;
        String title = day >= 0 ? MixManager.getInstance().getLabelText(albumId, text) : null;
        context.startActivity(MixEditActivity.newIntent(context, infos, albumId, title, subtitle, text));
    }

    /**
     * Passes the entry's timestamp as the album id and its count as the day.
     */
    public void openMixEditFromItem(View view, AlbumEntry album) {
        openMixEdit(view, album.timestamp, album.count);
    }

    /**
     * Called off the main thread because photos without info get bounds decoded from the file. The
     * index is that of the last item matching by identity, path or md5, and stays 0 when none
     * matches. Example: the clicked photo third in its album gives index 2.
     */
    public static Pair<Integer, List<PhotoFeatureItem>> buildFeatureItems(GalleryPhotoItem photo) {
        int index = 0;
        List<PhotoFeatureItem> features = new ArrayList<>();
        GalleryState group = GalleryPhotoManager.getInstance().getGroupOf(photo);
        if (group == null) {
            return new Pair<>(index, features);
        }
        ArrayList<GalleryPhotoItem> feats = getAlbumPhotos(group);
        if (feats != null && feats.size() > 0) {
            for (int i = 0; i < feats.size(); ++i) {
                GalleryPhotoItem item = feats.get(i);
                if (item == photo
                        || ((item.path != null && TextUtils.equals(item.path, photo.path)))
                        || ((item.photoInfo != null && photo.photoInfo != null
                        && TextUtils.equals(item.photoInfo.getMd5(), photo.photoInfo.getMd5())))) {
                    index = i;
                }
                PhotoFeatureItem feature = new PhotoFeatureItem();
                if (item.photoInfo != null) {
                    feature.setPhotoInfo(item.photoInfo);
                } else {
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.setType(item.video ? 1 : 0);
                    photoInfo.setState(0);
                    photoInfo.setPath(item.path);
                    photoInfo.setSize(item.size);
                    BitmapFactory.Options options = BitmapUtil.decodeBounds(item.path);
                    photoInfo.setWidth(options.outWidth);
                    photoInfo.setHeight(options.outHeight);
                    feature.setPhotoInfo(photoInfo);
                }
                features.add(feature);
            }
        }
        return new Pair<>(index, features);
    }

    /**
     * Copies each existing info. Photos without one get only path and type, with no size decode,
     * unlike buildFeatureItems.
     */
    public List<PhotoFeatureItem> buildSelectedFeatureItems() {
        List<PhotoFeatureItem> features = new ArrayList<>(selectedPhotos.size());
        for (GalleryPhotoItem item : selectedPhotos) {
            PhotoFeatureItem feature = new PhotoFeatureItem();
            if (item.photoInfo == null) {
                PhotoInfo photoInfo = new PhotoInfo();
                photoInfo.setPath(item.path);
                photoInfo.setType(item.video ? 1 : 0);
                feature.setPhotoInfo(photoInfo);
            } else {
                feature.setPhotoInfo(new PhotoInfo(item.photoInfo));
            }
            features.add(feature);
        }
        return features;
    }

    /**
     * Covers every album from a copy of the groups; the capacity comes from the last counted
     * total.
     */
    public List<PhotoFeatureItem> buildAllFeatureItems() {
        Map<GalleryState, ArrayList<GalleryPhotoItem>> partions = galleryManager.copyGroups();
        List<PhotoFeatureItem> features = new ArrayList<>(getTotalPhotoCount());
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : partions.entrySet()) {
            for (GalleryPhotoItem item : entry.getValue()) {
                PhotoFeatureItem feature = new PhotoFeatureItem();
                PhotoInfo photoInfo = item.photoInfo == null ? new PhotoInfo() : new PhotoInfo(item.photoInfo);
                if (item.photoInfo == null) {
                    photoInfo.setPath(item.path);
                    photoInfo.setType(item.video ? 1 : 0);
                }
                feature.setPhotoInfo(photoInfo);
                features.add(feature);
            }
        }
        return features;
    }

    /**
     * Returns the preview's page count, or 0 when the album has no preview data.
     */
    public int getAlbumRecognizedCount(GalleryState album) {
        AlbumPreviewManager.PreviewState state = albumStates.getState(album.timestamp);
        if (state != null && state.previewData != null) {
            return state.previewData.getPageCount();
        }
        return 0;
    }

    /**
     * True only for photos with an album and an md5 that the preview manager accepts.
     */
    @Override
    public boolean isPhotoInAlbumPreview(GalleryPhotoItem photo) {
        GalleryState album = galleryManager.getGroupOf(photo);
        if (album != null
                && photo.photoInfo != null
                && !TextUtils.isEmpty(photo.photoInfo.getMd5())) {
            return albumStates.canPreviewPhoto(album, photo.photoInfo.getMd5());
        }
        return false;
    }

    public long getCutoffTime() {
        return cutoffTime;
    }

    /**
     * The first unfinished report sets the flag, and when a view is attached it starts grouping
     * and refreshes. Further unfinished reports stop the previews. A finished report after an
     * unfinished one clears the flag and refreshes.
     */
    public void onReportResponse(DataReportService.DataReportResponse data) {
        if (data.albumUnfinished > 0) {
            if (!hasUnfinishedAlbum) {
                hasUnfinishedAlbum = true;
                if (getView() != null) {
                    startGroupIfNeeded();
                    getView().onItemRangeChanged(-1, 0);
                }
            } else {
                refreshAlbumStatus();
            }
        } else if (hasUnfinishedAlbum) {
            hasUnfinishedAlbum = false;
            if (getView() != null) {
                getView().onItemRangeChanged(-1, 0);
            }
        }
    }

    private void refreshAlbumStatus() {
        if (hasUnfinishedAlbum) {
            albumStates.stopPreview();
        }
    }

    /**
     * Selects all photos unless every photo is selected, in which case it deselects all. Albums
     * already in the target state are skipped. Example: 20 of 20 selected gives select = false,
     * and every album is cleared for a delta of -20.
     */
    public void refreshSelection() {
        if (!inEditMode()) {
            return;
        }
        int delta = 0;
        boolean select = getTotalPhotoCount() > getSelectedCount();
        Map<GalleryState, ArrayList<GalleryPhotoItem>> partions = galleryManager.copyGroups();
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> entry : partions.entrySet()) {
            GalleryState album = entry.getKey();
            if (select && album.selectedCount >= album.photoCount) {
                continue;
            }
            if (!select && album.selectedCount <= 0) {
                continue;
            }
            delta += selectAlbumPhotos(album);
        }
        notifySelectedCount(delta);
    }

    public void refreshAlbumSelection(GalleryState album) {
        if (!inEditMode()) {
            return;
        }
        int delta = selectAlbumPhotos(album);
        notifySelectedCount(delta);
    }

    /**
     * Returns 0 without an unfinished album and 1 without a preview state. An active preview
     * returns 3 for status 3 and 4 for status 2. An inactive preview returns 2 for status 1 or 2.
     * Everything else returns 1.
     */
    public int getAlbumStatus(GalleryState album) {
        if (!hasUnfinishedAlbum) {
            return 0;
        }
        AlbumPreviewManager.PreviewState state = albumStates.getState(album.timestamp);
        if (state == null) {
            return 1;
        } else if (state.active) {
            if (state.status == 3) {
                return 3;
            } else if (state.status == 2) {
                return 4;
            }
        } else if (state.status == 2
                || state.status == 1) {
            return 2;
        }
        return 1;
    }

    /**
     * True only while an unfinished album is flagged and this album's preview is active.
     */
    public boolean isAlbumPreviewing(GalleryState album) {
        if (!hasUnfinishedAlbum) {
            return false;
        }
        AlbumPreviewManager.PreviewState state = albumStates.getState(album.timestamp);
        return state != null && state.active;
    }
}
