/*
 * Runs the queue of publish tasks stored in the account's PublishDao. Each dispatch pass counts
 * free slots, marks that many waiting tasks as uploading (state 1) and runs each one on the
 * ThreadManager pool. start() serialises passes on a single-thread executor, and every finished
 * run calls scheduleNext, so the queue refills until calcLeftTaskCount finds nothing left and
 * tells the listener. A run uploads files with the helper registered for the task type, then
 * publishes with the helper registered for publishFrom, and records the state, error code and
 * statistics. Deleted task ids sit in a set that every reader and writer locks on.
 */
package com.soldelix.bizgroup.publish;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.soldelix.bizgroup.publish.task.ActivityPublishHelper;
import com.soldelix.bizgroup.publish.task.AlbumListPublishHelper;
import com.soldelix.bizgroup.publish.task.AlbumPublishHelper;
import com.soldelix.bizgroup.publish.task.MemoryPublishHelper;
import com.soldelix.bizgroup.publish.task.MultiPhotoTextPublishHelper;
import com.soldelix.bizgroup.publish.task.SummaryPublishHelper;
import com.soldelix.bizgroup.publish.task.BasePublishHelper;
import com.soldelix.bizgroup.upload.AlbumListUploadHelper;
import com.soldelix.bizgroup.upload.AlbumUploadHelper;
import com.soldelix.bizgroup.upload.EffectVideoUploadHelper;
import com.soldelix.bizgroup.upload.ImageUploadHelper;
import com.soldelix.bizgroup.upload.MultiPhotoTextUploadHelper;
import com.soldelix.bizgroup.upload.UploadHelperBase;
import com.soldelix.bizgroup.upload.VideoUploadHelper;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.GroupRelationDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.common.utils.ThreadManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.statistics.StatisticsUploader;

/**
 * 发布任务管理
 * state: 0,初始状态
 * state: 1,上传中
 * state: 2,发布成功
 * state: 3,失败
 */
public class PublishManager {
    /**
     * Stays null until initialize succeeds. dispatchTasks tries initialize again whenever it finds
     * this null.
     */
    protected PublishDao taskDao;
    /**
     * Keyed by task type, for the file upload step.
     */
    protected SparseArray<UploadHelperBase> uploadHandlers = new SparseArray<>(5);
    /**
     * Keyed by publishFrom, not by type, so matching keys in the two maps are unrelated.
     */
    protected SparseArray<BasePublishHelper> publishHandlers = new SparseArray<>(5);
    private TimelineService timelineService;
    /**
     * Fallback publish helper for any publishFrom that has no entry in publishHandlers.
     */
    private BasePublishHelper uploadHelper;

    private GroupRelationDao resourceDao;
    private ExecutorService executor;

    /**
     * Shared with the publish helpers. Every access in this class synchronises on the set.
     */
    private HashSet<Long> deletedTaskIds = new HashSet<>();

    private AtomicBoolean paused = new AtomicBoolean(false);
    private PublishListener listener;

    protected PublishManager() {
        timelineService = RetrofitClient.instance().createApiService(TimelineService.class);
        resourceDao = StorageManager.getInstance().getMemberDao();
        // A single thread keeps dispatch passes from overlapping, so counting slots and marking
        // tasks as processing happen one pass at a time.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 将任务标记为上传中
     */
    private void markProcessing(List<PublishTask> array) {
        // Stops at the second effect-type task, which is neither marked nor submitted, so at most
        // one effect task starts per pass. With types [1, 2, 3, 7] the first three are marked and
        // the 7 keeps waiting. submitTasks applies the same rule to the same list, so the marked
        // tasks are exactly the ones that run.
        int count = 0;
        for (PublishTask task : array) {
            if (isEffectType(task)) {
                count++;
            }
            if (count > 1) {
                break;
            }
            long taskId = task.getTaskId();
            taskDao.updateState(task, 1);
            com.winom.olog.Log.info("PublishManager_Time", "id=" + taskId + " update to processing ");
        }
    }

    private int mapErrorCode(Exception e) {
        // Defaults to 1, the network error that BasePublishHelper retries. Only the cause's server
        // code is examined, and a null exception or an unlisted code keeps 1. A cause carrying
        // 10003 yields 3.
        int errorCode = 1;
        if (e != null) {
            Throwable cause = e.getCause();
            if (cause instanceof OtherErrorCodeException) {
                OtherErrorCodeException otherErrorCodeException = (OtherErrorCodeException) cause;
                switch (otherErrorCodeException.getErrorCode()) {
                    case 10002:
                        errorCode = 5;
                        break;
                    case 10003:
                        errorCode = 3;
                        break;
                    case 10012:
                        errorCode = 4;
                        break;
                    case 10025:
                        errorCode = 6;
                        break;
                    case 10078:
                        errorCode = 12;
                        break;
                    case 20004:
                        errorCode = 11;
                        break;
                }
            }
        }
        return errorCode;
    }

    public static PublishManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 计算还能处理的任务数
     */
    private int calcLeftTaskCount() {
        //在等待队列中的任务
        int pendingCount = 0;
        //上传中的任务
        int processingCount = 0;
        List<PublishTask> allTasks = taskDao.queryActiveWithError();
        //是否有特效类任务在上传
        boolean containsEffect = false;
        // 最大并发数，默认最大3
        int maxProcess = 3;
        for (PublishTask listItem : allTasks) {
            // Deleted tasks found here are persisted as failed (3) and are not counted.
            if (containsId(getDeletedTaskIds(), listItem.getTaskId())) {
                taskDao.updateState(listItem, 3);
                continue;
            }
            if (listItem.getState() == 1) {
                processingCount++;
                if (isEffectType(listItem)) {
                    containsEffect = true;
                }
            } else if (listItem.getState() == 0) {
                pendingCount++;
                // A waiting task that failed compression (error 10) lowers the limit to one for
                // this pass.
                if (listItem.getErrorCode() == 10) {
                    // 压缩出错时并发数设置为1
                    maxProcess = 1;
                }
            }
        }
        Log.i("PublishManager", "startUpload hasEffectType: " + containsEffect + " unStartCount: " +
                pendingCount + " processingCount: " + processingCount + " maxConcurrentCount: " + maxProcess);
        // Returns -1 while an effect task is uploading or all slots are full. With one task
        // uploading and a waiting task holding error 10, the limit is 1, so nothing starts.
        if (containsEffect || processingCount >= maxProcess) {
            // 特效任务已在上传 或者 正在执行的任务已经达到最大并发数
            return -1;
        }
        // With nothing uploading or waiting, the queue is drained. The listener is told, and -1
        // ends the pass.
        if (processingCount == 0 && pendingCount == 0) {
            // 没有任务在执行
            com.winom.olog.Log.info("PublishManager", "All Task has published");
            if (listener != null) {
                listener.onAllTasksPublished();
            }
            return -1;
        }
        // Free slots: with one task uploading and no compression error this gives 3 - 1 = 2.
        return maxProcess - processingCount;
    }

    private BaseResponse doUpload(PublishTask task) {
        BaseResponse baseResponse;
        try {
            // Picks the publish helper by publishFrom, falling back to the memory helper when no
            // entry exists.
            BasePublishHelper uploadHelperBase = publishHandlers.get(task.getPublishFrom(), uploadHelper);
            baseResponse = uploadHelperBase.publish(task);
        } catch (Exception e) {
            com.winom.olog.Log.exception("PublishManager", "id=" + task.getTaskId() + " publish error: ", e);
            // markFailed persists state 3 and calls scheduleNext itself, so this path just
            // returns.
            markFailed(e, task);
            return null;
        }
        // A null response means the helper produced no result. The task is failed here unless a
        // helper already set state 3.
        if (baseResponse == null) {
            // 先判断状态，不是失败，就标记为失败状态
            if (task.getState() != 3) {
                markFailed(null, task);
            }
            scheduleNext();
            return null;
        }
        return baseResponse;
    }

    private boolean isEffectType(PublishTask task) {
        // Types 2, 4, 5 and 7 count as effect tasks, and dispatch lets only one of them upload at
        // a time.
        return task.getType() == 2 || task.getType() == 5 || task.getType() == 4 || task.getType() == 7;
    }

    private boolean resetIfNeeded(PublishTask task) {
        // A retry flag set by BasePublishHelper.scheduleRetry means this run already failed and a
        // reset is pending, so the flag is cleared and publishing is skipped. A task back in state
        // 0 after a compression retry is likewise left for a later dispatch.
        if (task.getRetryFlag() == 1) {
            task.setRetryFlag(0);
            return true;
        }
        if (task.getState() == 0 && task.getCompressRetryCount() > 0) {
            return true;
        }
        return false;
    }

    private boolean containsId(HashSet<Long> list, long id) {
        synchronized (list) {
            return list.contains(id);
        }
    }

    private void runTask(PublishTask task) {
        long dTime = System.currentTimeMillis();
        long taskId = task.getTaskId();
        com.winom.olog.Log.info("PublishManager_Time", "id=" + taskId + " task begin: " +
                dTime);
        try {
            @SuppressWarnings("unchecked")
            UploadHelperBase helperBase = uploadHandlers.get(task.getType());
            helperBase.upload2(task);
            // Deletion during the upload ends the run quietly, and the finally block still
            // schedules the next pass.
            if (containsId(deletedTaskIds, taskId)) {
                return;
            }
            processTask(task);
        } catch (Exception e) {
            // A deleted task is only logged. Any other exception fails the task with code 1 and
            // reports the stack trace, unless the task is already in state 3.
            if (e instanceof PublishTaskDeleteException) {
                com.winom.olog.Log.error("PublishManager", "PublishTaskDeleteException: " + task.getTaskId());
            } else {
                com.winom.olog.Log.exception("PublishManager", "id=" + taskId + " Catch Exception", e);
                if (task.getState() != 3) {
                    taskDao.updateStateAndError(task, 3, 1);
                    reportTaskResult(task, 1, MemoryUtils.getStackTraceString(e));
                }
            }
        } finally {
            com.winom.olog.Log.info("PublishManager_Time", "id=" + taskId + " task end: " +
                    (System.currentTimeMillis() - dTime));
            // Runs whether the task succeeded or not, so every finished run starts another pass to
            // fill the freed slot.
            scheduleNext();
        }
    }

    private void dispatchTasks() {
        // Covers a dispatch that arrives before initialize was called. Without account storage,
        // taskDao stays null and the pass ends.
        if (taskDao == null) {
            initialize();
        }
        if (taskDao == null) {
            com.winom.olog.Log.info("PublishManager", "User Offline");
            return;
        }

        int leftTaskCount = calcLeftTaskCount();
        if (leftTaskCount <= 0) {
            com.winom.olog.Log.info("PublishManager", String.format("leftTaskCount is %d, just return", leftTaskCount));
            return;
        }
        // Fetches at most the free slot count, and marks those tasks processing before submitting
        // them, so the next pass counts them as uploading.
        List<PublishTask> tasks = taskDao.queryWithLimit(leftTaskCount);
        markProcessing(tasks);
        submitTasks(tasks);
    }

    private void markFailed(Exception e, PublishTask task) {
        int errorCode = mapErrorCode(e);
        com.winom.olog.Log.error("PublishManager", "Task Upload failed: " + task);
        taskDao.updateStateAndError(task, 3, errorCode);
        reportTaskResult(task, errorCode, MemoryUtils.getStackTraceString(e));
        scheduleNext();
    }

    private void markSuccess(PublishTask task, BaseResponse response) {
        // State 2 is written first. The memory id, taken from memory or multi-photo-text
        // responses, is saved by the final updateEntity.
        taskDao.updateState(task, 2);
        if (response instanceof TimelineService.MemoryResponse) {
            task.setMemoryId(((TimelineService.MemoryResponse) response).item.memoryId);
        } else if (response instanceof TimelineService.MultiPhotoTextResponse) {
            task.setMemoryId(((TimelineService.MultiPhotoTextResponse) response).memoryId);
        }
        com.winom.olog.Log.info("PublishManager",
                "Publish Success: " + task);
        taskDao.updateEntity(task);
    }

    private void reportPublishEvent(PublishTask m) {
        // 本地发布与空间发布的统计上报
        if (m.getPublishFrom() == 2 || m.getPublishFrom() == 3) {
            Map<String, String> params = new HashMap<>();
            params.put("event", m.getPublishFrom() == 2 ? "localPublish" : "groupPublish");
            params.put("value0", m.getSourceId());
            if (m.getExtraIds() != null && !m.getExtraIds().isEmpty()) {
                params.put("value5", m.getExtraIds().get(0));
            }
            params.put("value3", String.valueOf(m.getResources().size())); // 资源数
            params.put("value4", String.valueOf(TextUtils.isEmpty(m.getContent()) ? 0 : m.getContent().length())); // 文案长度
            params.put("value2", String.valueOf(m.getType())); // 发布类型
            // 发布到空间时，统计空间类型
            if (m.getPublishFrom() == 3) {
                PublishResource resource = m.getResources().get(0);
                if (resource != null) {
                    Integer id = resource.getGroupId().get(0);
                    GroupInfo group = StorageManager.getInstance().getGroupDao().getGroupById(id);
                    if (group != null) {
                        params.put("value1", String.valueOf(group.getType()));
                    }
                }
            }
            StatisticsUploader.INSTANCE.logParams(params);
        }
    }

    private void finishTask(PublishTask task) {
        reportPublishEvent(task);
        reportTaskResult(task, 0, "");
    }

    private void reportTaskResult(PublishTask task, int errorCode, String errorMsg) {
        PublishReporter.INSTANCE.reportAllResult(task, errorCode, errorMsg);
    }

    private void updateResourceRecords(PublishTask task) {
        // For publishFrom 0, 1 and 3, rows that match each resource's md5 in each of its groups
        // and are still in state 2 are switched to 1. A publishFrom of 1 with a source id updates
        // the class publish column instead. The set removes duplicate row ids when resources share
        // an md5 or a group.
        if (task.getPublishFrom() == 0 || task.getPublishFrom() == 1 || task.getPublishFrom() == 3) {
            Set<Long> rowIds = new HashSet<>();
            boolean isClassPublish = task.getPublishFrom() == 1 && !TextUtils.isEmpty(task.getSourceId());
            for (PublishResource resource : task.getResources()) {
                String md5 = resource.getMd5();
                for (Integer groupId : resource.getGroupId()) {
                    // 按是否为班级发布，查询并更新不同的发布状态
                    if (isClassPublish) {
                        rowIds.addAll(resourceDao.getIdsByMd5GroupClassPublish(md5, groupId, 2));
                    } else {
                        rowIds.addAll(resourceDao.getIdsByMd5GroupIsPublish(md5, groupId, 2));
                    }
                }
            }
            if (isClassPublish) {
                resourceDao.updateClassPublish(rowIds, 1);
            } else {
                resourceDao.updatePublishState(rowIds, 1);
            }
        }
    }

    @SuppressLint("CheckResult")
    private void processTask(PublishTask task) {
        // Skips tasks that have failed, been deleted, or are waiting on a retry.
        if (task == null
                || task.getState() == 3
                || containsId(getDeletedTaskIds(), task.getTaskId())) {
            return;
        }
        if (resetIfNeeded(task)) {
            return;
        }
        // Tasks with publishTo 2 become successful right after the upload, with no publish call,
        // resource update or result report.
        if (task.getPublishTo() == 2) {
            taskDao.updateState(task, 2);
            return;
        }
        BaseResponse response = doUpload(task);
        if (response == null) {
            return;
        }
        // The success path persists the memory id, updates the resource rows, then sends the
        // publish and result statistics.
        markSuccess(task, response);
        updateResourceRecords(task);
        finishTask(task);
    }

    private void submitTask(final PublishTask task) {
        ThreadManager.getInstance().execute(
                () -> runTask(task)
        );
    }

    private void submitTasks(List<PublishTask> array) {
        int count = 0;
        for (PublishTask task : array) {
            if (isEffectType(task)) {
                count ++;
            }
            if (count > 1) {
                break;
            }
            submitTask(task);
        }
    }

    public void addDeletedTask(long id) {
        synchronized (deletedTaskIds) {
            deletedTaskIds.add(id);
        }
    }

    /**
     * Returns the live set. Callers lock on it, as containsId and BasePublishHelper.isDeleted do.
     */
    public HashSet<Long> getDeletedTaskIds() {
        return deletedTaskIds;
    }

    /**
     * 返回所有的上传处理器
     */
    public SparseArray<UploadHelperBase> getTypeHandlers() {
        return uploadHandlers;
    }

    /**
     * Does nothing while paused; otherwise it is the same as start().
     */
    public void scheduleNext() {
        if (!paused.get()) {
            start();
        }
    }

    public void initialize() {
        // Without account storage this returns early and taskDao stays null.
        if (DataCenter.getAccountStorage() == null) return;
        taskDao = DataCenter.getAccountStorage().getPublishDao();
        VideoUploadHelper videoUploadHelper = new VideoUploadHelper();
        ImageUploadHelper imageUploadHelper = new ImageUploadHelper();
        AlbumUploadHelper albumUploadHelper = new AlbumUploadHelper();
        AlbumListUploadHelper albumListHelper = new AlbumListUploadHelper();
        EffectVideoUploadHelper effectVideoUploadHelper = new EffectVideoUploadHelper();
        MultiPhotoTextUploadHelper multiPhotoTextUploadHelper = new MultiPhotoTextUploadHelper();
        // One helper instance can serve several types: 1 and 3 share the image helper, and 2 and 6
        // share the video helper.
        uploadHandlers.put(1, imageUploadHelper);
        uploadHandlers.put(2, videoUploadHelper);
        uploadHandlers.put(3, imageUploadHelper);
        uploadHandlers.put(6, videoUploadHelper);
        uploadHandlers.put(7, effectVideoUploadHelper);
        uploadHandlers.put(8, albumUploadHelper);
        uploadHandlers.put(10, albumListHelper);
        uploadHandlers.put(9, multiPhotoTextUploadHelper);

        publishHandlers.put(4, new SummaryPublishHelper(timelineService));
        publishHandlers.put(10, new AlbumPublishHelper(timelineService));
        publishHandlers.put(12, new AlbumListPublishHelper(timelineService));
        publishHandlers.put(7, new ActivityPublishHelper(timelineService));
        publishHandlers.put(11, new MultiPhotoTextPublishHelper(timelineService));
        uploadHelper = new MemoryPublishHelper(timelineService);
    }

    public void setListener(PublishListener listener) {
        this.listener = listener;
    }

    @SuppressLint("CheckResult")
    public void start() {
        // Clears the pause flag and queues a pass on the single executor, so concurrent calls run
        // their passes one after another.
        paused.set(false);
        executor.execute(
                (this::dispatchTasks)
        );
    }

    /**
     * 任务发布监听器
     */
    public interface PublishListener {
        void onAllTasksPublished();
    }

    private static class InstanceHolder {
        /**
         * The JVM creates the instance once, on the first getInstance call, under class
         * initialisation locking.
         */
        static final PublishManager INSTANCE = new PublishManager();
    }
}
