/*
 * Schedules preview loads for mix albums (MixDailyData keyed by owner id) on one worker thread and
 * serves page text and images from albums that have loaded. Requests enter pendingTasks through
 * enqueue, under a fair one-permit semaphore. processQueue then runs on the main thread: if a
 * non-load task is waiting it rebuilds the queue, and drainPendingTasks starts at most one load.
 * The worker runs loadAlbumPreview, where each exit path calls exactly one of the finished,
 * skipped or failed notifications. That notification's finishLoad releases the task and album and
 * re-runs processQueue for the next load. Listeners are always called on the main thread.
 */
package app.album.mix;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Log;
import app.events.EventPoster.ReloadEvent;
import app.data.base.BaseDao;
import app.fentevia.GroupMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MixManager {
    private static final String TAG = "MixManager";

    private static final int TYPE_LOAD = 1;
    private static final int TYPE_REFRESH = 2;
    private static final int TYPE_REBUILD = 3;
    private static final int TYPE_PHOTO = 4;

    /**
     * Makes getInstance run init exactly once, on its first call.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * A concurrent map, because the worker thread removes entries in finishLoad while the main
     * thread reads and adds them.
     */
    private Map<Long, MixDailyData> albums = new ConcurrentHashMap<>();
    private MixContext loader = new MixContext();
    private List<Listener> listeners = new ArrayList<>();

    /**
     * One permit with fair ordering; it guards pendingTasks and runningTasks across the main and
     * worker threads.
     */
    private Semaphore lock = new Semaphore(1, true);
    private boolean paused = false;
    /**
     * rebuildQueue orders reload tasks by how far each album's owner id lies from this value.
     */
    private long pivotTime = 0;

    private TaskExecutor executor = new TaskExecutor();
    private LinkedList<Task> pendingTasks = new LinkedList<>();
    /**
     * drainPendingTasks keeps this list to at most one entry, so only one load is in flight at a
     * time.
     */
    private List<Task> runningTasks = new LinkedList<>();

    /**
     * One album load. The album's photos are compared against photos, and forceReload bypasses the
     * unchanged-photo skip and is passed on to the loader's refresh calls.
     */
    public static class LoadRequest {
        public long albumId;
        public List<PhotoInfo> photos;
        public boolean forceReload;

        public LoadRequest(long albumId, List<PhotoInfo> photos, boolean forceReload) {
            this.albumId = albumId;
            this.photos = photos;
            this.forceReload = forceReload;
        }
    }

    /**
     * type is one of the TYPE_ constants, and request is null for every type except TYPE_LOAD.
     * active is false only for reload tasks made by rebuildQueue, so a later rebuild drops those
     * but keeps caller-requested loads.
     */
    public class Task {
        public boolean active = true;
        public int type;
        public LoadRequest request;

        public Task(int t, LoadRequest req) {
            type = t;
            request = req;
            System.currentTimeMillis();
        }
    }

    /**
     * Each callback is posted to the main thread. onLayoutProgress can fire several times during
     * one load before the final finished, skipped or failed callback.
     */
    public interface Listener {
        void onLoadFinished(MixDailyData album);

        void onLoadSkipped(MixDailyData album);

        void onLoadFailed(MixDailyData album);

        void onLayoutProgress(MixDailyData album, int current, int total);
    }

    /**
     * Adds 1 only when odd is true; for example, 100 with true gives 101 and with false stays 100.
     */
    public static long withOffset(long albumId, boolean odd) {
        return albumId + (odd ? 1 : 0);
    }

    /**
     * Java's remainder keeps the sign, so a negative odd id such as -3 gives -1 and returns false.
     */
    public static boolean isOdd(long albumId) {
        return albumId % 2 == 1;
    }

    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final MixManager instance = new MixManager();
    }

    /**
     * The holder class creates the instance on first access. compareAndSet lets exactly one caller
     * run init.
     */
    public static MixManager getInstance() {
        if (InstanceHolder.instance.initialized.compareAndSet(false, true)) {
            InstanceHolder.instance.init();
        }
        return InstanceHolder.instance;
    }

    /**
     * Sets up a one-thread pool and subscribes to group DAO changes for keys 0, 2 and 1 with a
     * single listener. It also registers on the default EventBus so onEvent receives ReloadEvent.
     */
    private void init() {
        executor.createPool(1);
        BaseDao.ChangeListener<Integer, GroupMember> listener = (type, photos, addCount) -> onPhotoEvent(type, photos, addCount);
        MixContext.getGroupDao().registerListener(0, listener);
        MixContext.getGroupDao().registerListener(2, listener);
        MixContext.getGroupDao().registerListener(1, listener);

        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * TYPE_PHOTO counts as a non-load task, so the next processQueue rebuilds the whole queue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReloadEvent event) {
        enqueue(TYPE_PHOTO, null);
    }

    /**
     * The change details are ignored; any group change asks for a full rebuild.
     */
    private void onPhotoEvent(int type, Integer addCount, int deleteCount) {
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        enqueue(TYPE_REBUILD, null);
    }

    public void addListener(Listener l) {
        this.listeners.add(l);
    }

    public void removeListener(Listener l) {
        this.listeners.remove(l);
    }

    private MixDailyData findAlbum(long albumId) {
        return albums.get(albumId);
    }

    private void putAlbum(MixDailyData album) {
        albums.put(album.ownerId, album);
    }

    /**
     * The task is added under the lock. processQueue then runs on the main thread: directly if the
     * caller is already there, otherwise posted, so the queue is only drained from the main
     * thread.
     */
    private void enqueue(int type, LoadRequest request) {
        acquireLock();
        pendingTasks.addLast(new Task(type, request));
        releaseLock();

        if (ThreadManager.isMainThread()) {
            processQueue();
        } else {
            ThreadManager.getInstance().runOnMainThread(() -> processQueue());
        }
    }

    private void startTask(Task task, MixDailyData album) {
        executeLoad(task, album);
    }

    /**
     * Called by drainPendingTasks while the lock is held. The task goes into runningTasks before
     * it is submitted, so later drain passes stop. An unknown album id gets a new MixDailyData,
     * and an existing album marked for removal is revived by clearing dirty.
     */
    private void startLoad(Task task) {
        runningTasks.add(task);
        long albumId = task.request.albumId;
        MixDailyData album = findAlbum(albumId);
        if (album == null) {
            album = new MixDailyData(albumId);
            putAlbum(album);
        } else if (album.dirty) {
            album.dirty = false;
        }
        // A final copy is needed because album is reassigned above and the lambda can only capture
        // an effectively final variable.
        MixDailyData target = album;
        executor.execute(() -> startTask(task, target));
    }

    /**
     * Removes every pending task except active TYPE_LOAD tasks, then appends one inactive forced
     * reload for each non-dirty album, using that album's current photos. Albums nearest pivotTime
     * go first: with pivotTime 100 and owner ids 90, 130 and 105, the order is 105 (distance 5),
     * 90 (10), 130 (30). Caller loads kept from the first pass stay ahead of these reloads.
     */
    private void rebuildQueue() {
        Iterator<Task> it = pendingTasks.iterator();
        while (it.hasNext()) {
            Task t = it.next();
            if (t.type == TYPE_LOAD && t.active) {
                continue;
            }
            it.remove();
        }

        List<MixDailyData> list = new ArrayList<>(albums.values());
        Collections.sort(list, new Comparator<MixDailyData>() {
            @Override
            public int compare(MixDailyData lhs, MixDailyData rhs) {
                return Long.compare(Math.abs(lhs.ownerId - pivotTime), Math.abs(rhs.ownerId - pivotTime));
            }
        });
        for (MixDailyData data : list) {
            if (data.dirty) {
                continue;
            }
            Task task = new Task(TYPE_LOAD, new LoadRequest(data.ownerId, data.photos, true));
            task.active = false;
            pendingTasks.addLast(task);
        }
    }

    /**
     * The running check comes before next(), so when a load is running the loop stops and leaves
     * the remaining tasks queued. Non-load tasks, and load tasks without a request, are dropped
     * without running.
     */
    private void drainPendingTasks() {
        Iterator<Task> it = pendingTasks.iterator();
        while (it.hasNext()) {
            if (runningTasks.size() >= 1) {
                break;
            }

            Task task = it.next();
            if (task.type == TYPE_LOAD) {
                if (task.request == null) {
                    // ignore
                } else {
                    startLoad(task);
                }
            }
            it.remove();
        }
    }

    /**
     * The empty check is made before taking the lock. Inside it, any task that is not a load with
     * a request counts toward the rebuild, and one rebuild handles all of them.
     */
    private void processQueue() {
        if (pendingTasks.size() <= 0) {
            return;
        }

        int noloadTaskCount = 0;
        acquireLock();
        Iterator<Task> it = pendingTasks.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (task.type != TYPE_LOAD || task.request == null) {
                noloadTaskCount++;
            }
        }

        if (noloadTaskCount > 0 && !paused) {
            rebuildQueue();
        }

        drainPendingTasks();

        releaseLock();
    }

    private void acquireLock() {
        try {
            lock.acquire(1);
        } catch (InterruptedException e) {
            Log.exception(TAG, "lockManager failed", e);
        }
    }

    private void releaseLock() {
        lock.release();
    }

    /**
     * finishLoad(false) stores false in album.enabled after a finish. The skip path does the same,
     * while the failure path stores true.
     */
    private void notifyLoadFinished(MixDailyData album) {
        Log.infoFormat(TAG, "onLoadFinished, ts: %d, page: %d", album.ownerId, album.getPageCount());
        if (!CollectionUtils.isEmpty(listeners)) {
            ThreadManager.getInstance().runOnMainThread(() -> dispatchLoadFinished(album));
        }
        finishLoad(false);
    }

    private void notifyLoadSkipped(MixDailyData album) {
        Log.debugFormat(TAG, "onLoadSkip, ts: %d, page: %d", album.ownerId, album.getPageCount());
        if (!CollectionUtils.isEmpty(listeners)) {
            ThreadManager.getInstance().runOnMainThread(() -> dispatchLoadSkipped(album));
        }
        finishLoad(false);
    }

    private void notifyLoadFailed(MixDailyData album) {
        if (!CollectionUtils.isEmpty(listeners)) {
            ThreadManager.getInstance().runOnMainThread(() -> dispatchLoadFailed(album));
        }
        finishLoad(true);
    }

    /**
     * Must run on a pool thread: it casts the current thread to TaskThread to recover the task and
     * album that executeLoad stored there. Under the lock it frees the running slot and clears the
     * album's running flag. It also sets active so the page getters start answering, and drops the
     * album if removeAlbum marked it dirty during the load. It then schedules processQueue to
     * start the next load.
     */
    private void finishLoad(boolean active) {
        TaskExecutor.TaskThread thread = (TaskExecutor.TaskThread) Thread.currentThread();
        Task task = thread.getTask();
        MixDailyData album = thread.getAlbum();

        acquireLock();
        runningTasks.remove(task);
        album.running.set(false);
        album.active = true;
        album.enabled = active;
        if (album.dirty) {
            albums.remove(album.ownerId);
        }
        releaseLock();

        ThreadManager.getInstance().runOnMainThread(() -> processQueue());
    }

    /**
     * Only forwards progress and does not finish the task; a later notification does that.
     */
    private void notifyLayoutProgress(MixDailyData album, int current, int total) {
        if (!CollectionUtils.isEmpty(listeners)) {
            ThreadManager.getInstance().runOnMainThread(() -> dispatchLayoutProgress(album, current, total));
        }
    }

    /**
     * Runs on the worker. It stores the task and album on the thread so finishLoad can find them
     * without extra parameters.
     */
    private void executeLoad(Task task, MixDailyData album) {
        LoadRequest req = task.request;
        List<PhotoInfo> photos = req.photos;
        boolean forceReload = req.forceReload;
        TaskExecutor.TaskThread thread = (TaskExecutor.TaskThread) Thread.currentThread();
        thread.setTask(task);
        thread.setAlbum(album);
        loadAlbumPreview(album, photos, forceReload);
    }

    /**
     * Every exit path reaches finishLoad, so this must run on a TaskExecutor thread. Steps: claim
     * the running flag, skip unchanged photos unless forced, refresh photos and find the first tag
     * with orders, skip when nothing changed, and rebuild groups and pages. Pages are filled from
     * cache first; otherwise zips and templates for the pending orders are downloaded and the
     * pages are filled again.
     */
    public void loadAlbumPreview(final MixDailyData album, List<PhotoInfo> photos, boolean forceReload) {
        if (photos == null) {
            photos = new ArrayList<>();
        }
        Log.infoFormat(TAG, "Loading album preview for %d, photos: %d", album.ownerId, photos.size());
        // The flag is already set while another load of this album runs, or after removeAlbum has
        // claimed it. In either case this request is reported as skipped.
        if (!album.running.compareAndSet(false, true)) {
            Log.info(TAG, "Loading, skip it.");
            notifyLoadSkipped(album);
            return;
        }
        // If photos not changed, do nothing
        if (!forceReload) {
            // Same size plus containsAll counts as unchanged. For example, new [a, b] against
            // stored [b, a] is skipped, while new [a, a] against [a, b] reloads. An empty photo
            // list never skips here.
            if (!CollectionUtils.isEmpty(photos) && album.hasPhotoData() &&
                    photos.size() == album.photos.size() && photos.containsAll(album.photos)) {
                Log.infoFormat(TAG, "Loaded for %d, skip it.", album.ownerId);
                notifyLoadSkipped(album);
                return;
            }
        }

        // Try once refresh
        loader.refreshItemMap(forceReload);

        // Check contents, and albums.
        boolean photosChanged = album.refreshPhotos(loader, photos);
        List<String> tags = album.getSortedTags();
        if (CollectionUtils.isEmpty(tags)) {
            Log.infoFormat(TAG, "No named groups for %d, skip it.", album.ownerId);
            // Mark that no matched photos.
            if (album.getPageCount() > 0) {
                album.clearSelection();
                notifyLoadFinished(album);
            } else {
                notifyLoadSkipped(album);
            }
            return;
        }
        List<QueryOrderItem> orders = null;
        String accountId = null;
        // The first tag with a non-empty order list becomes accountId. If none has orders,
        // accountId stays null and the server-failure branch below skips the load.
        for (String tag : tags) {
            orders = loader.getOrders(tag, forceReload);
            if (orders != null && orders.size() > 0) {
                accountId = tag;
                break;
            }
        }

        // Refresh layout orders for current tag.
        if (!TextUtils.isEmpty(accountId) && orders != null) {
            // Both updates run before the check, so the stored account id and orders are refreshed
            // even when the load is then skipped.
            boolean accountChanged = album.updateAccountId(accountId);
            boolean ordersChanged = loader.updateOrders(accountId, orders);

            // If account and albums not changed, then skip.
            if (!photosChanged && !ordersChanged && !accountChanged) {
                Log.infoFormat(TAG, "Photos and albums not changed for %d, skip it.", album.ownerId);
                notifyLoadSkipped(album);
                return;
            }

            album.setOrders(orders);
            album.buildGroups();
            album.rebuildPages();

            // The true argument fills pages from what is already available, as the log below
            // shows. getPendingOrderIds then lists the orders that still need downloads.
            album.loadPages(true);

            // Check requirements for album
            Set<String> orderIds = album.getPendingOrderIds();
            if (CollectionUtils.isEmpty(orderIds)) {
                Log.infoFormat(TAG, "All pages are loaded from cache for %d.", album.ownerId);
                notifyLoadFinished(album);
                return;
            }

            // Download album details for layouts.
            if (!loader.downloadAlbumZips(accountId, orderIds)) {
                Log.error(TAG, "Album download failed, abort.");
                notifyLoadFailed(album);
                return;
            } else {
                Log.debugFormat(TAG, "Download album success for %d.", album.ownerId);
            }

            // Download cell layouts.
            if (!loader.downloadAlbumTemplates(accountId, orderIds, new MixContext.ProgressListener() {
                @Override
                public void onProgress(int done, int total) {
                    notifyLayoutProgress(album, done, total);
                }
            })) {
                Log.error(TAG, "Layout download failed, abort.");
                notifyLoadFailed(album);
                return;
            }

            // The second fill, with false, runs after both downloads; if it fails the load is
            // reported as failed.
            if (!album.loadPages(false)) {
                Log.error(TAG, "Auto fill failed.");
                notifyLoadFailed(album);
            } else {
                notifyLoadFinished(album);
            }
        } else {
            // Server error, do nothing
            Log.warnFormat(TAG, "Load album from server failed for %d, skip.", album.ownerId);
            notifyLoadSkipped(album);
        }
    }

    /**
     * Marks the album dirty so rebuildQueue skips it. If no load holds its running flag, the album
     * is removed at once; otherwise finishLoad removes it when the running load ends.
     */
    public void removeAlbum(long albumId) {
        MixDailyData session = findAlbum(albumId);
        if (session != null) {
            session.dirty = true;
            boolean locked = session.running.compareAndSet(false, true);
            if (locked) {
                acquireLock();
                albums.remove(session.ownerId);
                releaseLock();
            }
        }
    }

    /**
     * A null or empty photo list is ignored and queues nothing.
     */
    public void requestLoad(long albumId, List<PhotoInfo> photos, boolean forceReload) {
        if (CollectionUtils.isEmpty(photos)) {
            return;
        }
        enqueue(TYPE_LOAD, new LoadRequest(albumId, photos, forceReload));
    }

    /**
     * TYPE_REFRESH is a non-load task, so its only effect is a queue rebuild in processQueue.
     */
    public void requestRefresh() {
        enqueue(TYPE_REFRESH, null);
    }

    /**
     * Like every page getter below, it returns null for an unknown album, or for one whose first
     * load has not reached finishLoad yet (active still false).
     */
    public String getLabelText(long albumId, String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        MixDailyData album = findAlbum(albumId);
        if (album == null || !album.active) {
            return null;
        }
        return album.findDefaultAlbumId(groupId);
    }

    public String getPageTitle(long albumId, int pageIndex) {
        MixDailyData album = findAlbum(albumId);
        if (album == null || !album.active) {
            return null;
        }
        return album.getChildIdAt(pageIndex);
    }

    public String getPageLabel(long albumId, int pageIndex) {
        MixDailyData album = findAlbum(albumId);
        if (album == null || !album.active) {
            return null;
        }
        return album.getChildNameAt(pageIndex);
    }

    public String getPageSubtitle(long albumId, int pageIndex) {
        MixDailyData album = findAlbum(albumId);
        if (album == null || !album.active) {
            return null;
        }
        return album.getClassIdAt(pageIndex);
    }

    public String getPageFooter(long albumId, int pageIndex) {
        MixDailyData album = findAlbum(albumId);
        if (album == null || !album.active) {
            return null;
        }
        return album.getPreviewDiffAt(pageIndex);
    }

    /**
     * Does nothing for an unknown or not yet loaded album, leaving the view as it was.
     */
    public void renderPage(long albumId, BaseImageView iv, int pageIndex) {
        MixDailyData album = findAlbum(albumId);
        if (album == null || !album.active) {
            return;
        }
        album.setPreviewAvatarAt(iv, pageIndex);
    }

    /**
     * Runs on the main thread and calls listeners in the order they were added.
     */
    private void dispatchLoadFinished(MixDailyData album) {
        for (Listener listener : listeners) {
            listener.onLoadFinished(album);
        }
    }

    private void dispatchLoadSkipped(MixDailyData album) {
        for (Listener listener : listeners) {
            listener.onLoadSkipped(album);
        }
    }

    private void dispatchLoadFailed(MixDailyData album) {
        for (Listener listener : listeners) {
            listener.onLoadFailed(album);
        }
    }

    private void dispatchLayoutProgress(MixDailyData album, int done, int total) {
        for (Listener listener : listeners) {
            listener.onLayoutProgress(album, done, total);
        }
    }
}
