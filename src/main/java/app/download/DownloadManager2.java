/*
 * Keeps a stored queue of download tasks and runs up to three at a time with okdownload, saving
 * each finished file's path back into its task. enqueue stores a new task on a worker thread, and
 * schedule posts scheduleDownloads to a single-thread scheduler, which sets waiting tasks to state
 * 1 and hands each to startDownload. The queue listener then updates the task and calls schedule
 * again, so the loop goes on until nothing waits. start must run first, because it assigns the
 * task store and restores tasks. The shared paused flag blocks new scheduling, and network events
 * either pause and stop running queues or resume them.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;

import app.cache.task.DownloadTask;
import app.cache.task.DownloadTaskDao;
import app.cache.task.DownloadResource;
import app.util.AppProperties;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FilePathUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.liulishuo.okdownload.DownloadContext;
import com.liulishuo.okdownload.DownloadContextListener;
import com.liulishuo.okdownload.core.cause.EndCause;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DownloadManager2 {
    /**
     * Assigned only in start(), so every method that reads or writes tasks needs start() to have
     * run first.
     */
    private DownloadTaskDao taskStore;
    /**
     * Task ids passed to requestStop, checked in taskEnd; access is synchronized on the set
     * because callers and okdownload callbacks run on different threads.
     */
    private HashSet<Long> stoppedInfoIds = new HashSet<>();
    /**
     * okdownload contexts from startDownload that have not reached queueEnd yet; onEvent stops
     * each of them when the network is not allowed.
     */
    private HashSet<DownloadContext> runningTasks = new HashSet<>();
    /**
     * While set, schedule and submitTask do nothing and queueEnd does not reschedule; enqueue,
     * start and resetPendingTasks clear it, while pause and onEvent set it.
     */
    private AtomicBoolean paused = new AtomicBoolean();
    /**
     * One thread runs every restoreTasks and scheduleDownloads call, so the slot count and the
     * state updates of one pass don't interleave with another pass.
     */
    private final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * guarantees this happens once.
     */
    private static class Holder {
        static final DownloadManager2 instance = new DownloadManager2();
    }

    /**
     * Registers with the default EventBus so onEvent receives network changes; the first job on
     * the scheduler only names its thread.
     */
    public DownloadManager2() {
        this.scheduler.scheduleDirect(() -> Thread.currentThread().setName("download-scheduler"));
        EventBus.getDefault().register(this);
    }

    /**
     * Builds a cache file name from the task's creation month and day, the URL's base name, the
     * current millis and the calling thread's id; type 0 gives .jpg and any other type .mp4.
     */
    private String buildFileName(DownloadTask downloadTask, String url) {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTimeInMillis(downloadTask.getCreateDate());
        // drop the query part of the url, if there is one
        int queryStart = url.contains("?") ? url.indexOf("?") : url.length();
        String baseName = FilePathUtils.getBaseName(url.substring(0, queryStart));
        String pattern = downloadTask.getType() == 0 ? "little_memory_%02d_%02d_%s_%s_%s.jpg" : "little_memory_%02d_%02d_%s_%s_%s.mp4";
        Object[] args = new Object[5];
        // The month counts from 0. A task created on 5 March yields
        // "little_memory_03_05_<base>_<millis>_<threadId>.jpg".
        args[0] = Integer.valueOf(calendar.get(Calendar.MONTH) + 1);
        args[1] = Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        args[2] = baseName;
        args[3] = Long.valueOf(System.currentTimeMillis());
        args[4] = String.valueOf(Thread.currentThread().getId());
        // Locale.ENGLISH keeps the %02d digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, pattern, args);
    }

    public static DownloadManager2 getInstance() {
        return Holder.instance;
    }

    /**
     * Builds one task from the non-empty URLs in list and stores it with state 0, progress 0 and
     * the current time; a list holding only empty URLs still stores a task, with no resources.
     */
    private void createTask(List<String> list, int type) {
        DownloadTask downloadTask = new DownloadTask();
        ArrayList resources = new ArrayList();
        for (String url : list) {
            if (!TextUtils.isEmpty(url)) {
                DownloadResource taskItem = new DownloadResource();
                taskItem.setUrl(url);
                resources.add(taskItem);
            }
        }
        downloadTask.setResources(resources);
        downloadTask.setType(type);
        downloadTask.setState(0);
        downloadTask.setCreateDate(System.currentTimeMillis());
        downloadTask.setProgress(0L);
        // Inserted before schedule, so the scheduling pass can find the task among the waiting
        // ones.
        this.taskStore.insert(downloadTask);
        schedule();
    }

    /**
     * Runs on the scheduler thread from start. With storage permission, tasks the store reports as
     * running are set back to state 0 and a pass is scheduled; without it, each pending task is
     * passed to markCompleted with 2 and nothing is scheduled.
     */
    private void restoreTasks() {
        Context context = AppProperties.getInstance().getContext();
        if (com.yanzhenjie.permission.AndPermission.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Iterator<Long> it = this.taskStore.getRunningIds().iterator();
            while (it.hasNext()) {
                this.taskStore.updateState(it.next(), 0);
            }
            schedule();
            return;
        }
        Iterator<DownloadTask> it2 = this.taskStore.getPendingTasks().iterator();
        while (it2.hasNext()) {
            this.taskStore.markCompleted(it2.next(), 2);
        }
    }

    /**
     * Runs when the network allows downloads again; paused is cleared first because schedule
     * returns early while it is set.
     */
    private void resetPendingTasks() {
        this.paused.set(false);
        Iterator<Long> it = this.taskStore.getCompletedIdsWithSize().iterator();
        while (it.hasNext()) {
            this.taskStore.updateState(it.next(), 0);
        }
        schedule();
    }

    /**
     * Runs only on the scheduler thread. Without storage permission, pending tasks are passed to
     * markCompleted with 3, and the method still goes on to the network and slot checks.
     */
    private void scheduleDownloads() {
        Context context = AppProperties.getInstance().getContext();
        if (!com.yanzhenjie.permission.AndPermission.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Iterator<DownloadTask> it = this.taskStore.getPendingTasks().iterator();
            while (it.hasNext()) {
                this.taskStore.markCompleted(it.next(), 3);
            }
        }
        // On a non-Wi-Fi network with mobile downloads not allowed, pending tasks are passed to
        // markCompleted with 2 and nothing starts.
        if (!NetworkUtils.isWifiConnected() && !DataCenter.getAccountStorage().getUserConfig().isMobileNetworkAllowed()) {
            Iterator<DownloadTask> it2 = this.taskStore.getPendingTasks().iterator();
            while (it2.hasNext()) {
                this.taskStore.markCompleted(it2.next(), 2);
            }
            return;
        }
        // at most three tasks download at the same time
        int size = this.taskStore.getActiveTasks().size();
        if (size < 3) {
            // The pass stops only when no task waits and none is active. Otherwise it fills the
            // free slots: with 1 active task, 3 - 1 = 2 waiting tasks are fetched.
            if (this.taskStore.countWaiting() != 0 || size != 0) {
                int i = 3 - size;
                List<DownloadTask> waitingTasks = this.taskStore.getWaitingTasks(i);
                for (DownloadTask downloadTask : waitingTasks) {
                    long id = downloadTask.getId();
                    // State 1 is stored for every chosen task before any of them is submitted.
                    downloadTask.setState(1);
                    this.taskStore.updateState(id, 1);
                }
                Iterator<DownloadTask> it3 = waitingTasks.iterator();
                while (it3.hasNext()) {
                    submitTask(it3.next());
                }
                return;
            }
            com.winom.olog.Log.info("DownloadManager", "all tasks are downloaded");
        }
    }

    /**
     * Builds one okdownload queue per task in the external cache dir. Only resources without a
     * path are bound, so a task run again fetches just its missing files. taskEnd fires once per
     * file and queueEnd once for the queue.
     */
    private void startDownload(final DownloadTask downloadTask) {
        DownloadContext.QueueSet queueSet = new DownloadContext.QueueSet();
        queueSet.setParentPathFile(AppProperties.getInstance().getContext().getExternalCacheDir());
        // False makes okdownload download again even when it has a finished file for the same
        // task.
        queueSet.setPassIfAlreadyCompleted(false);
        // Progress callbacks come at most every 50 ms.
        queueSet.setMinIntervalMillisCallbackProcess(50);
        DownloadContext.Builder builder = queueSet.commit();
        for (DownloadResource taskItem : downloadTask.getResources()) {
            String path = taskItem.getPath();
            if (TextUtils.isEmpty(path)) {
                String fileName = buildFileName(downloadTask, taskItem.getUrl());
                com.winom.olog.Log.error("DownloadManager", fileName);
                builder.bind(new com.liulishuo.okdownload.DownloadTask.Builder(taskItem.getUrl(), AppProperties.getInstance().getContext().getExternalCacheDir().getAbsolutePath(), fileName));
            }
        }
        builder.setListener(new DownloadContextListener() {
            @Override
            public void taskEnd(DownloadContext context, com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause, int remainCount) {
                com.winom.olog.Log.info("DownloadManager", "task id:" + task.getId() + "cause :" + cause + " info id:" + downloadTask.getId() + " url---end:" + task.getUrl());
                if (cause == EndCause.COMPLETED) {
                    int doneCount = 0;
                    // The count covers all resources, including ones finished in earlier runs: a
                    // task with 3 URLs reaches state 2 only when the third path is set.
                    for (DownloadResource resource : downloadTask.getResources()) {
                        if (task.getFile() != null && task.getFile().exists() && TextUtils.equals(task.getUrl(), resource.getUrl())) {
                            resource.setPath(MediaUtils.moveToMemoryDir(task.getFile().getPath()));
                        }
                        if (!TextUtils.isEmpty(resource.getPath())) {
                            doneCount++;
                        }
                    }
                    if (doneCount == downloadTask.getResources().size()) {
                        downloadTask.setState(2);
                    }
                    DownloadManager2.this.taskStore.updateEntity(downloadTask);
                } else if (cause != EndCause.CANCELED) {
                    downloadTask.setState(3);
                    DownloadManager2.this.taskStore.updateEntity(downloadTask);
                }
                boolean stopRequested;
                // If requestStop was called for this task id, the whole queue is stopped after
                // this file. Files cut off this way end as CANCELED, which this handler does not
                // turn into state 3.
                synchronized (DownloadManager2.this.stoppedInfoIds) {
                    stopRequested = DownloadManager2.this.stoppedInfoIds.contains(downloadTask.getId());
                }
                if (stopRequested) {
                    context.stop();
                    com.winom.olog.Log.info("DownloadManager", "info id :" + downloadTask.getId() + "stop");
                }
            }

            @Override
            public void queueEnd(DownloadContext context) {
                synchronized (DownloadManager2.this.runningTasks) {
                    DownloadManager2.this.runningTasks.remove(context);
                }
                com.winom.olog.Log.info("DownloadManager", "info id :" + downloadTask.getId() + "queueEnd:");
                if (!NetworkUtils.isWifiConnected() && !DataCenter.getAccountStorage().getUserConfig().isMobileNetworkAllowed()) {
                    DownloadManager2.this.taskStore.updateEntity(downloadTask);
                    return;
                }
                // State 1 here means no taskEnd call set 2 or 3, for example when every file ended
                // as CANCELED.
                if (downloadTask.getState() == 1) {
                    int doneCount = 0;
                    for (DownloadResource resource : downloadTask.getResources()) {
                        if (!TextUtils.isEmpty(resource.getPath())) {
                            doneCount++;
                        }
                    }
                    com.winom.olog.Log.info("DownloadManager", "info id =:" + downloadTask.getId() + "queueEnd: and state =PROCESSING count =" + doneCount + " max" + downloadTask.getResources().size());
                    downloadTask.setState(doneCount == downloadTask.getResources().size() ? 2 : 3);
                    DownloadManager2.this.taskStore.updateEntity(downloadTask);
                }
                if (DownloadManager2.this.paused.get()) {
                    return;
                }
                DownloadManager2.this.schedule();
            }
        });
        DownloadContext downloadContext = builder.build();
        // Added before start, so onEvent can stop the queue as soon as it runs.
        synchronized (this.runningTasks) {
            this.runningTasks.add(downloadContext);
        }
        // No per-file listener is passed, and true runs the bound files one after another.
        downloadContext.start(null, true);
    }

    /**
     * When paused the task is skipped and stays in state 1 in the store; otherwise startDownload
     * runs on a ThreadManager thread, off the scheduler thread.
     */
    private void submitTask(final DownloadTask downloadTask) {
        if (this.paused.get()) {
            return;
        }
        ThreadManager.getInstance().execute(() -> startDownload(downloadTask));
    }

    /**
     * paused is cleared before queuing so the schedule call in createTask is not dropped; i
     * becomes the task type, where 0 yields .jpg names.
     */
    public void enqueue(final List<String> list, final int i) {
        this.paused.set(false);
        ThreadManager.getInstance().execute(() -> createTask(list, i));
    }

    /**
     * Only records the id. The stop takes effect in taskEnd when the task's next file ends.
     */
    public void requestStop(long taskId) {
        synchronized (this.stoppedInfoIds) {
            this.stoppedInfoIds.add(Long.valueOf(taskId));
        }
    }

    @Subscribe
    public void onEvent(NetworkStatusEvent networkStatusEvent) {
        if (NetworkUtils.isWifiConnected() || DataCenter.getAccountStorage().getUserConfig().isMobileNetworkAllowed()) {
            ThreadManager.getInstance().execute(() -> resetPendingTasks());
            return;
        }
        this.paused.set(true);
        List<DownloadContext> contexts;
        synchronized (this.runningTasks) {
            if (CollectionUtils.isEmpty(this.runningTasks)) {
                return;
            }
            // The set is copied under the lock and stopped outside it, so queueEnd, which takes
            // the same lock to remove its context, is not held up while stopping.
            contexts = new ArrayList<>(this.runningTasks);
        }
        Iterator<DownloadContext> it = contexts.iterator();
        while (it.hasNext()) {
            it.next().stop();
        }
    }

    /**
     * Only blocks new scheduling; queues already running go on until they end.
     */
    public void pause() {
        this.paused.set(true);
    }

    /**
     * Must run before enqueue or schedule. It sets the task store, then runs restoreTasks on the
     * scheduler thread.
     */
    public void start() {
        this.paused.set(false);
        this.taskStore = DataCenter.getAccountStorage().getDownloadTaskDao();
        this.scheduler.scheduleDirect(() -> restoreTasks());
    }

    /**
     * Posts one scheduling pass; calls made while paused are dropped, not queued for later.
     */
    public void schedule() {
        if (this.paused.get()) {
            return;
        }
        this.scheduler.scheduleDirect(() -> scheduleDownloads());
    }
}
