/*
 * Backs a screen that lists photos under day headers and lets the user delete the selected ones or
 * mark them retained. The photos and selectedPhotos lists are shared by reference with the
 * adapter, which changes the selection directly. Loading, deleting and retaining run on
 * ThreadManager workers and report back through postIfViewAlive. A PublishDao listener, registered
 * in onCreate and removed in onDestroy, keeps a set of publish tasks current and pushes finished
 * and total counts to the view after each change.
 */
package com.soldelix.bizteacher.ui.publish.handle;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.share.PhotoOssHelper;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.GroupResultDateItem;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.DateUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger;

import app.data.base.BaseDao;
import app.config2.UserConfig;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class HandlePhotoPresenter extends BasePresenter<HandlePhotoView> {
    private static final String TAG = "HandlePhotoPresenter";

    private final PublishDao publishDao;
    private GroupDao groupStorage;
    private GroupRelationDao photoStorage;
    private final PhotoDao photoInfoDao;
    /**
     * Selection shared with PhotoSelectAdapter, which adds and removes entries on tap; membership
     * is by equals. It is copied before background work so later taps don't change the batch.
     */
    private final ArrayList<PhotoInfo> selectedPhotos = new ArrayList<>();
    /**
     * Photos in the current list. loadDialogPhotos appends to it and loadPhotos sorts it in place,
     * both on a worker thread.
     */
    private final ArrayList<PhotoInfo> photos = new ArrayList<>();
    /**
     * Set to false once a delete or retain has rebuilt the list; the view can read and set it.
     */
    private boolean initialLoad = true;

    /**
     * Tracked publish tasks. Copy-on-write iteration runs over a snapshot, so the listener can
     * remove an entry while looping without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<PublishTask> publishInfos = new CopyOnWriteArraySet<>();
    private final BaseDao.ChangeListener<Long, PublishTask> publishListener = new BaseDao.ChangeListener<Long, PublishTask>() {
        @Override
        public final void onChanged(int type, Long localId, int flags) {
            // Type 2 with flag 64 refreshes a tracked task's state, type 1 drops it, other types track new tasks of type 8
            if (type == 2) {
                if (flags == 64) {
                    PublishTask info = publishDao.queryById(localId);
                    // A changed id that is not tracked matches nothing, but progress is still
                    // reported.
                    for (PublishTask storageInfo : publishInfos) {
                        if (localId != null && storageInfo.getLocalId() == localId) {
                            storageInfo.setState(info.getState());
                            break;
                        }
                    }
                    notifyProgress();
                }
            } else {
                if (type == 1) {
                    for (PublishTask storageInfo : publishInfos) {
                        if (localId != null && storageInfo.getLocalId() == localId) {
                            publishInfos.remove(storageInfo);
                            break;
                        }
                    }
                } else {
                    PublishTask info = publishDao.queryById(localId);
                    // Only tasks of type 8 are tracked; other tasks are read and dropped.
                    if (info.getType() == 8) {
                        publishInfos.add(info);
                    }
                }
                notifyProgress();
            }
        }
    };

    /**
     * All data access objects come from the GroupDataManager and DataCenter singletons.
     * photoStorage handles photo-group links by md5, groupStorage deletes groups, and photoInfoDao
     * stores PhotoInfo rows.
     */
    public HandlePhotoPresenter(HandlePhotoView View) {
        super(View);
        groupStorage = GroupDataManager.getInstance().getFeatureHelper();
        photoStorage = GroupDataManager.getInstance().getTaskHelper();
        publishDao = DataCenter.getAccountStorage().getPublishDao();
        photoInfoDao = GroupDataManager.getInstance().getGroupDao();
    }

    /**
     * Runs on the view's thread after a delete or retain. It drops from photos every entry equal
     * to a selected one, empties the selection, marks the screen as past its first load, and
     * rebuilds the list with loadPhotos(true), which selects nothing.
     */
    private void removeSelectedPhotos() {
        for (Iterator<PhotoInfo> iterator = photos.iterator(); iterator.hasNext(); ) {
            PhotoInfo photoInfo = iterator.next();
            if (selectedPhotos.contains(photoInfo)) {
                iterator.remove();
            }
        }
        selectedPhotos.clear();
        initialLoad = false;
        loadPhotos(true);
    }

    /**
     * Counts the tracked tasks and posts the result to the view. Example: states 0, 1, 3 and 2
     * give total 4, finished 3, running true and error true. The size and the loop are separate
     * reads of the set, so a change between them can make the two disagree.
     */
    private void notifyProgress() {
        int count = publishInfos.size();
        boolean hasError = false;
        boolean hasRunning = false;
        int finished = 0;
        // Every task not in state 0 counts as finished; states 1 and 3 are reported as flags
        for (PublishTask info : publishInfos) {
            if (info.getState() != 0) {
                finished++;
            }
            if (info.getState() == 1) {
                hasRunning = true;
            }
            if (info.getState() == 3) {
                hasError = true;
            }
        }
        final int finishedCount = finished;
        final boolean errorFlag = hasError;
        final boolean runningFlag = hasRunning;
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                HandlePhotoView view = getView();
                if (view != null) {
                    view.onPublishProgressChanged(finishedCount, count, errorFlag, runningFlag);
                }
            }
        });
    }

    /**
     * Empties the tracked tasks without telling the view; later listener events fill the set
     * again.
     */
    public void clearPublishInfos() {
        publishInfos.clear();
    }

    @SuppressLint("CheckResult")
    public void deletePhotos() {
        // A one-element array lets the worker Runnable record that a photo was skipped, since
        // captured locals must be final.
        final boolean[] flag = {false};
        final ArrayList<PhotoInfo> toDelete = new ArrayList<>(selectedPhotos);
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Set<String> inPublishPaths = PhotoOssHelper.collectPublishPaths(publishDao);
                HashSet<Integer> toCheckGroups = new HashSet<>();
                // Paired with resumeUpdates after the group cleanup.
                GalleryPhotoManager.getInstance().markReloadPending();
                for (PhotoInfo photoInfo : toDelete) {
                    String path = photoInfo.getPath();
                    // A photo whose path belongs to a pending publish is left untouched and sets
                    // the error flag. An empty path never matches, so that photo goes on to
                    // deletion.
                    if (!TextUtils.isEmpty(path) && inPublishPaths.contains(path)) {
                        Logger.printf(TAG, "Photo %s is publishing, skip delete.", path);
                        flag[0] = true;
                        continue;
                    }
                    // File and media-store failures, including a null path passed to File, are
                    // only logged, and the database update below still runs.
                    try {
                        File file = new File(path);
                        if (file.exists()) {
                            FileUtils.forceDeleteFile(file);
                        }
                        MediaUtils.deleteMedia(path);
                    } catch (Exception ex) {
                        Logger.exception(TAG, "Delete File Fail: " + path, ex);
                    }
                    // A photo held only locally is removed entirely. Its group ids must be read
                    // before its md5 links are deleted, because afterwards there is nothing to
                    // look up. Any other state keeps the row as cloud-only with no local path.
                    if (photoInfo.getState() == PhotoInfo.STATE_ONLY_LOCAL) {
                        toCheckGroups.addAll(photoStorage.getGroupIdsByMd5(photoInfo.getMd5()));
                        photoInfoDao.deleteByMd5(photoInfo.getMd5());
                        photoStorage.deleteByMd5(photoInfo.getMd5());
                    } else {
                        photoInfo.setState(PhotoInfo.STATE_ONLY_CLOUD);
                        photoInfo.setPath(null);
                        photoInfoDao.updateEntity(photoInfo);
                    }
                    Logger.info(TAG, "delete: selectedPhoto " + photoInfo + " toCheckGroups: " + toCheckGroups);
                }
                // A group is deleted once no photo links remain in it.
                for (Integer group : toCheckGroups) {
                    if (photoStorage.countByGroup(group) == 0) {
                        groupStorage.deleteByGroupId(group);
                    }
                }
                GalleryPhotoManager.getInstance().resumeUpdates();
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the view's thread before the result is shown.
                        removeSelectedPhotos();
                        // removeSelectedPhotos has already dropped every selected photo, including
                        // those skipped for publishing; the flag tells the view whether any were
                        // skipped.
                        HandlePhotoView view = getView();
                        if (view != null) {
                            view.hasDeleteError(flag[0]);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Logger.error(TAG, "delete error " + e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        getView().deleteError();
                    }
                });
            }
        });
    }

    public ArrayList<PhotoInfo> getPhotos() {
        return photos;
    }

    public boolean isInitialLoad() {
        return initialLoad;
    }

    /**
     * Returns the live list, not a copy; PhotoSelectAdapter adds and removes selections through
     * it.
     */
    public ArrayList<PhotoInfo> getSelectedPhotos() {
        return selectedPhotos;
    }

    public CopyOnWriteArraySet<PublishTask> getPublishInfos() {
        return publishInfos;
    }

    /**
     * Sorts photos newest first, puts a GroupResultDateItem before each new day, and posts the
     * combined list to the view. When initial is false, each photo is also appended to
     * selectedPhotos, so a non-initial load selects the whole list. A failure posts an empty list.
     */
    @SuppressLint("CheckResult")
    public void loadPhotos(final boolean initial) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> items = new ArrayList<>();
                CollectionsKt.sortWith(photos, PhotoTimeComparator.INSTANCE);
                // last starts at 0, so the first photo gets a header unless it falls on the same
                // day as time 0. Example: 10:00 and 08:00 on one day, then 20:00 on the day
                // before, give header, photo, photo, header, photo.
                long last = 0;
                for (PhotoInfo photoInfo : photos) {
                    long time = photoInfo.getTime();
                    if (!DateUtils.isSameDay(last, time)) {
                        GroupResultDateItem dateItem = new GroupResultDateItem(time);
                        items.add(dateItem);
                        last = time;
                    }
                    items.add(photoInfo);
                    if (!initial) {
                        selectedPhotos.add(photoInfo);
                    }
                }
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        getView().loadSuccess(items, initial);
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Logger.error(TAG, "loadData error " + e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        getView().loadSuccess(new ArrayList<>(), initial);
                    }
                });
            }
        });
    }

    /**
     * Adds to photos the recent gallery photos taken between the stored camera start time and now,
     * skipping nulls and entries already present by equals. It then calls loadPhotos(false) from
     * the worker, so every listed photo ends up selected.
     */
    public void loadDialogPhotos() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AccountStorage storage = DataCenter.getAccountStorage();
                UserConfig mUserConfigDao = storage.getMetaStore();
                Iterable<GalleryPhotoItem> list = GalleryPhotoManager.getInstance().queryRecentPhotos(mUserConfigDao.getCameraStartTime(), System.currentTimeMillis(), 3);
                for (GalleryPhotoItem item : list) {
                    PhotoInfo tempPhotoInfo = item.photoInfo;
                    if (tempPhotoInfo != null && !photos.contains(tempPhotoInfo)) {
                        photos.add(tempPhotoInfo);
                    }
                }
                loadPhotos(false);
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Logger.error(TAG, "loadDiaLogData error " + e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        getView().loadSuccess(new ArrayList<>(), false);
                    }
                });
            }
        });
    }

    /**
     * Marks as retained the link ids of the selected photos that are not retained yet, then
     * removes those photos from the list. Photos without an md5 are logged and skipped.
     */
    @SuppressLint("CheckResult")
    public void removeNotUploaded() {
        final ArrayList<PhotoInfo> toRetain = new ArrayList<>(selectedPhotos);
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HashSet<Long> set = new HashSet<>();
                GalleryPhotoManager.getInstance().markReloadPending();
                for (PhotoInfo photoInfo : toRetain) {
                    if (TextUtils.isEmpty(photoInfo.getMd5())) {
                        Logger.error(TAG, "md5 is null");
                        continue;
                    }
                    set.addAll(photoStorage.getUnretainedIdsByMd5(photoInfo.getMd5()));
                }
                // An empty set posts deleteError, and the marking and list removal below still
                // run.
                if (set.isEmpty()) {
                    Logger.error(TAG, "set.isNullOrEmpty");
                    postIfViewAlive(new Runnable() {
                        @Override
                        public void run() {
                            getView().deleteError();
                        }
                    });
                }
                photoStorage.markIdsRetained(set);
                GalleryPhotoManager.getInstance().resumeUpdates();
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        removeSelectedPhotos();
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Logger.error(TAG, "notUpload error " + e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        getView().deleteError();
                    }
                });
            }
        });
    }

    public void setInitialLoad(boolean initialLoad) {
        this.initialLoad = initialLoad;
    }

    /**
     * Registers the same listener for change types 0, 2 and 1. It then fills the tracked set on a
     * worker from queryActiveWithError and reports progress. Events that arrive before that fill
     * finishes go into the same set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        publishDao.addListener(0, publishListener);
        publishDao.addListener(2, publishListener);
        publishDao.addListener(1, publishListener);
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                publishInfos.addAll(publishDao.queryActiveWithError());
                notifyProgress();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        publishDao.removeListener(0, publishListener);
        publishDao.removeListener(2, publishListener);
        publishDao.removeListener(1, publishListener);
    }

}
