/*
 * Handles failures, retry bookkeeping, deletion checks, statistics events and OSS file upload for
 * the publish helpers that extend it. Both DAOs are fetched once in the constructor. When a step
 * fails, a subclass calls handleFailure. That method checks the deleted-task set held by
 * PublishManager, then either spends a retry through consumeRetry and scheduleRetry, or persists
 * the task as failed (state 3) and reports it. A deleted task aborts its caller with
 * PublishTaskDeleteException.
 */
package com.soldelix.bizgroup.publish;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.ThreadManager;

import java.io.File;
import java.util.HashSet;

import org.json.JSONObject;

import app.statistics.StatisticsUploader;

public abstract class BasePublishHelper {
    protected PublishDao taskDao;
    protected GroupConfigDao groupConfigDao;

    protected BasePublishHelper() {
        taskDao = DataCenter.getAccountStorage().getPublishDao();
        groupConfigDao = StorageManager.getInstance().getConfigDao();
    }

    /**
     * Spends one retry from the counter that matches the error and persists the new count. Error
     * 10 uses the compress counter and error 1 the network counter, each capped at three. A
     * network count of 2 becomes 3 and returns true; a count of 3 returns false, so the caller
     * fails the task. Other codes and a null task never retry.
     */
    private boolean consumeRetry(PublishTask task, int errorCode) {
        if (task != null) {
            if (errorCode == 10 && task.getCompressRetryCount() < 3) {
                task.setCompressRetryCount(task.getCompressRetryCount() + 1);
                taskDao.updateEntity(task);
                return true;
            } else if (errorCode == 1 && task.getNetRetryCount() < 3) {
                task.setNetRetryCount(task.getNetRetryCount() + 1);
                taskDao.updateEntity(task);
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the task back to state 0 with its error kept, then asks the manager to dispatch again
     * so a later query picks it up.
     */
    private void resetAndSchedule(PublishTask task, int errorCode){
        taskDao.updateStateAndError(task, 0, errorCode);
        PublishManager.getInstance().scheduleNext();
    }

    /**
     * Network errors (1) wait ten seconds before the reset and set the retry flag, which makes
     * PublishManager.processTask stop the current run. Other retriable errors, here compress error
     * 10, are reset to state 0 at once without triggering a dispatch.
     */
    private void scheduleRetry(PublishTask task, int errorCode) {
        com.winom.olog.Log.info("BasePublishHelper", "retry " + task);
        if (task != null) {
            if (errorCode == 1) {
                task.setRetryFlag(1);
                ThreadManager.getInstance().schedule(
                        () -> resetAndSchedule(task, errorCode)
                        , 10 * 1000);
            } else {
                taskDao.updateStateAndError(task, 0, errorCode);
            }
        }
    }

    /**
     * Only tasks with a task key are reported. State 2 is sent as error 0 with an empty message,
     * state 3 with the stored error, and any other state sends nothing.
     */
    protected void reportResult(PublishTask task) {
        if (task == null || TextUtils.isEmpty(task.getTaskKey())) {
            return;
        }

        if (task.getState() == 2) {
            PublishReporter.INSTANCE.reportAllResult(task, 0, "");
        } else if (task.getState() == 3) {
            PublishReporter.INSTANCE.reportAllResult(task, task.getErrorCode(), task.getErrorMessage());
        }
    }

    /**
     * Modes 0 and 1 pass through unchanged, and any other value, such as 5 or -1, becomes 2.
     */
    protected int getNetworkType() {
        int publishMode = groupConfigDao.getPublishMode();
        switch (publishMode) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 2;
        }
    }

    protected boolean isDeleted(long id) {
        HashSet<Long> deletedTaskIds = PublishManager.getInstance().getDeletedTaskIds();
        // Locks on the set itself, the same monitor PublishManager.addDeletedTask uses.
        synchronized (deletedTaskIds) {
            return deletedTaskIds.contains(id);
        }
    }

    /**
     * Size is the output file's length, and File.length() gives 0 for a missing file. Any
     * exception is logged and swallowed, so a statistics failure does not reach the caller.
     */
    protected void reportCompress(PublishTask task, long time, String outFile) {
        try {
            JSONObject props = new JSONObject();
            props.put("spent_n", time + "");
            if (!TextUtils.isEmpty(outFile)) {
                props.put("size", new File(outFile).length());
            }
            JSONObject extras = new JSONObject();
            extras.put("publishFrom", task.getPublishFrom() + "");
            extras.put("publishTo", task.getPublishTo() + "");
            extras.put("type", task.getType() + "");
            StatisticsUploader.INSTANCE.logEvent("publishCompress", 0, "", props, extras);
        } catch (Exception e) {
            com.winom.olog.Log.exception("BasePublishHelper", e.getMessage(), e);
        }
    }

    /**
     * Same shape as reportCompress, but under the publishUpload event and measuring the uploaded
     * file.
     */
    protected void reportUpload(PublishTask task, long time, String uploadFile) {
        try {
            JSONObject props = new JSONObject();
            props.put("spent_n", time + "");
            if (!TextUtils.isEmpty(uploadFile)) {
                props.put("size", new File(uploadFile).length() );
            }

            JSONObject extras = new JSONObject();
            extras.put("publishFrom", task.getPublishFrom() + "");
            extras.put("publishTo", task.getPublishTo() + "");
            extras.put("type", task.getType() + "");
            StatisticsUploader.INSTANCE.logEvent("publishUpload", 0, "", props, extras);
        } catch (Exception e) {
            com.winom.olog.Log.exception("BasePublishHelper", e.getMessage(), e);
        }
    }

    /**
     * 处理失败的请求
     */
    protected void handleFailure(PublishTask task, int errorCode) {
        // A deleted task is set to state 3 only in memory, and the thrown exception ends the
        // caller's step. PublishManager.runTask logs it without retrying.
        long taskId = task.getTaskId();
        if (isDeleted(task.getTaskId())) {
            // 不重试
            task.setState(3);
            com.winom.olog.Log.info("BasePublishHelper", "id=" + taskId + " Task is deleted");
            throw new PublishTaskDeleteException();
        }
        // Skipping state 3 keeps an already failed task from spending retries or being reported
        // twice. Once both counters are used up, state 3 is persisted with this error and reported
        // once.
        if (task.getState() != 3) {
            if (consumeRetry(task, errorCode)) {
                scheduleRetry(task, errorCode);
            } else {
                taskDao.updateStateAndError(task, 3, errorCode);
                com.winom.olog.Log.info("BasePublishHelper", "id=" + taskId +
                        " publish Failed: " + task);
                reportResult(task);
            }
        }
    }

    protected void refreshTask(PublishTask task) {
        long taskId = task.getTaskId();
        // Checks deletion before persisting the resources, so a deleted task stops here instead of
        // writing more updates.
        if (isDeleted(task.getTaskId())) {
            task.setState(3);
            com.winom.olog.Log.info("BasePublishHelper", "id=" + taskId + " Task is deleted");
            throw new PublishTaskDeleteException();
        }
        taskDao.updateResources(task);
    }

    protected void uploadFile(OSSClient ossClient, String bucketName, String objectId,
                              String uploadFilePath, PublishResource resource) throws ClientException, ServiceException {
        // 超过5M的文件使用分片上传
        if(new File(uploadFilePath).length() <= 5 * 1024 * 1024){
            // Files up to exactly 5 MiB (5,242,880 bytes) go as a single put. The progress
            // callback copies the byte counts into the resource.
            PutObjectRequest put = new PutObjectRequest(bucketName, objectId, uploadFilePath);
            put.setProgressCallback((request1, currentSize, totalSize) -> {
                resource.setCurrent(currentSize);
                resource.setTotal(totalSize);
            });
            ossClient.putObject(put);
        } else {
            ObjectMetadata meta = new ObjectMetadata();
            MultipartUploadRequest request = new MultipartUploadRequest(bucketName, objectId, uploadFilePath, meta);
            // Larger files go in 5 MiB parts, so a 12 MiB file becomes parts of 5, 5 and 2 MiB.
            request.setPartSize(5 * 1024 *1024);
            request.setProgressCallback((OSSProgressCallback<MultipartUploadRequest>) (request1, currentSize, totalSize) -> {
                resource.setCurrent(currentSize);
                resource.setTotal(totalSize);
            });

            // Both calls block until done and pass failures to the caller as ClientException or
            // ServiceException.
            ossClient.multipartUpload(request);
        }
    }
}
