/*
 * Uploads the images listed directly on a publish task. upload2 walks the task's resource list,
 * and for each effective resource without an id it either reuses a stored scale md5 or compresses
 * the image with compressImage. It then calls uploadFile, which requests upload info from the
 * timeline service, sends the file through an OSS client and writes the returned id to the
 * resource. A task state of 3 or a deleted task stops the loop, and a resource that cannot be
 * prepared ends the whole pass through handleFailure.
 */
package com.soldelix.bizgroup.upload;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.OSSClient;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import app.imageutil.MemoryUtils;
import com.winom.olog.Log;
import app.imageutil.ExifUtils;
import app.util.AppProperties;

import java.io.File;
import java.util.Locale;

/**
 * Ids are set straight on the resources returned by task.getResourceList(), with no JSON round
 * trip of the task content.
 */
public class AlbumUploadHelper extends UploadHelperBase {
    /**
     * Photo records looked up by md5 supply a reusable scale md5, time and quality.
     */
    private PhotoDao photoStore = StorageManager.getInstance().getPhotoDao();

    /**
     * Handles one resource at a time and blocks on network calls. There is no surrounding try, so
     * any exception not handled inside the helpers propagates to the caller.
     */
    @Override
    public void upload2(PublishTask task) {
        long taskId = task.getId();
        Log.info("AlbumUploadHelper", "id=" + taskId + " start upload");
        for (PublishResource resource : task.getResourceList()) {
            // Checked before every resource, so stopping takes effect between uploads, not during
            // one.
            if (task.getState() == 3 || isDeleted(task.getId())) {
                break;
            }
            String resourceId = resource.getResourceId();
            String md5 = resource.getMd5();
            String path = resource.getPath();
            // Resources that already have an id or are not marked effective are only logged.
            if (TextUtils.isEmpty(resourceId) && resource.isEffect()) {
                long startTime = System.currentTimeMillis();
                PhotoInfo photoInfo = photoStore.findByMd5(md5);
                Log.info("AlbumUploadHelper", "id=" + taskId + " current res md5: " + md5 + " path: " + path + " quality: 2 photoInfo: " + photoInfo);
                if (photoInfo != null) {
                    // A stored scale md5 with no file at the record's path lets the original be
                    // uploaded without compressing it and without deleting it afterwards.
                    if (!TextUtils.isEmpty(photoInfo.getScaleMd5()) && !MediaUtils.fileExists(photoInfo.getPath())) {
                        uploadFile(md5, photoInfo.getScaleMd5(), path, resource, photoInfo, task, false);
                    } else {
                        long compressStart = System.currentTimeMillis();
                        UploadResult result = compressImage(path, md5, task);
                        // A null result stops the whole task, not just this resource, after
                        // reporting failure 10; compressImage may already have reported 2.
                        if (result == null) {
                            Log.error("AlbumUploadHelper", "id=" + taskId + " get scale md5 fail");
                            handleFailure(task, 10);
                            return;
                        }
                        long compressCost = System.currentTimeMillis() - compressStart;
                        Log.info("AlbumUploadHelper", "id=" + taskId + " Compress Cost " + compressCost);
                        reportCompress(task, compressCost, path);
                        uploadFile(md5, result.scaleMd5, result.path, resource, photoInfo, task, result.needDelete);
                    }
                } else {
                    long compressStart = System.currentTimeMillis();
                    UploadResult result = compressImage(path, md5, task);
                    if (result == null) {
                        Log.error("AlbumUploadHelper", "id=" + taskId + " get scale md5 fail");
                        handleFailure(task, 10);
                        return;
                    }
                    long compressCost = System.currentTimeMillis() - compressStart;
                    Log.info("AlbumUploadHelper", "id=" + taskId + " Compress Cost " + compressCost);
                    reportCompress(task, compressCost, path);
                    // With no photo record, the original md5 is recomputed from the file.
                    uploadFile(FileUtils.getFileMd5(path), result.scaleMd5, result.path, resource, null, task, result.needDelete);
                }
                Log.info("AlbumUploadHelper", "id=" + taskId + " resource upload finish, cost: " + (System.currentTimeMillis() - startTime));
            } else {
                Log.info("AlbumUploadHelper", "id=" + taskId + " md5: " + md5 + " path: " + path + " resId already upload");
            }
        }
    }

    /**
     * Sends one file by making the upload-info request and then the OSS upload, then puts the
     * server id on the resource and refreshes the task. Failures are reported with code 1, or 2
     * for an empty scale md5.
     */
    @SuppressLint({"CheckResult"})
    private void uploadFile(String md5, String scaleMd5, String path, PublishResource resource, PhotoInfo photoInfo, PublishTask task, boolean needDelete) {
        TimelineService.UploadInfoResponse response;
        long taskId = task.getId();
        Log.debug("AlbumUploadHelper", "id=" + taskId + " upload() called with: md5 = [" + md5 + "], scaleMd5 = [" + scaleMd5 + "], path = [" + path + "], needDelete = [" + needDelete + "], photoInfo = [" + photoInfo + "]");
        if (task.getState() != 3) {
            if (TextUtils.isEmpty(scaleMd5)) {
                handleFailure(task, 2);
                return;
            }
            int[] imageSize = new int[3];
            // Index 2 of the filled array is a type flag; 1 gives .png, any other value .jpg.
            MediaUtils.getImageSize(path, imageSize);
            int width = imageSize[0];
            int height = imageSize[1];
            String ext = imageSize[2] == 1 ? ".png" : ".jpg";
            long time;
            // Time comes from the photo record, then EXIF, then the task's creation time when EXIF
            // returns 0.
            if (photoInfo != null) {
                time = photoInfo.getTime();
            } else {
                time = FileUtils.getExifDate(path);
                if (time == 0) {
                    time = task.getCreateTime();
                }
            }
            TimelineService.UploadInfoRequest uploadInfo;
            // The record's quality is sent only when a record exists and the path is empty;
            // otherwise quality is 2.
            if (photoInfo == null || !TextUtils.isEmpty(path) || TextUtils.isEmpty(scaleMd5)) {
                uploadInfo = new TimelineService.UploadInfoRequest(1, md5, scaleMd5, time, width, height, 2, ext);
            } else {
                uploadInfo = new TimelineService.UploadInfoRequest(1, md5, scaleMd5, time, width, height, photoInfo.getQuality(), ext);
            }
            try {
                response = (TimelineService.UploadInfoResponse) this.timelineService.requestUploadInfo(uploadInfo).blockingFirst();
            } catch (Exception e) {
                Throwable throwable = e.getCause();
                OtherErrorCodeException err;
                // A cause with error code 10027 supplies the resource id directly, and no failure
                // is reported.
                if (throwable instanceof OtherErrorCodeException
                        && (err = (OtherErrorCodeException) throwable).getErrorCode() == 10027) {
                    resource.setResourceId(err.getId());
                    refreshTask(task);
                    Log.info("AlbumUploadHelper", "id=" + taskId + " file exist");
                } else {
                    task.setErrorMsg(MemoryUtils.getStackTraceString(e));
                    handleFailure(task, 1);
                    Log.exception("AlbumUploadHelper", "id=" + taskId + " net work error ", e);
                }
                // The temp copy is removed here whether the id came from the exception or the
                // request failed.
                if (needDelete) {
                    MediaUtils.deleteMedia(path);
                }
                return;
            }
            // An empty path is only caught after the request and fails with code 1.
            if (response == null || TextUtils.isEmpty(path)) {
                String msg = " Upload Path Error " + path + " response: " + (response != null ? Integer.valueOf(response.errCode) : null);
                Log.error("AlbumUploadHelper", "id=" + taskId + msg);
                task.setErrorMsg(msg);
                handleFailure(task, 1);
                if (needDelete) {
                    MediaUtils.deleteMedia(path);
                    return;
                }
                return;
            }
            OSSClient client = OssClientHolder.getClient(response.endPoint);
            if (client == null) {
                Log.error("AlbumUploadHelper", "id=" + taskId + " Oss Client init fail");
                task.setErrorMsg(" Oss Client init fail");
                handleFailure(task, 1);
                if (needDelete) {
                    MediaUtils.deleteMedia(path);
                }
                return;
            }
            try {
                long ossTime = System.currentTimeMillis();
                // The resource id is set only if the OSS upload returns normally, and refreshTask
                // persists it at once.
                uploadFile(client, response.bucket, response.objectKey, path, resource);
                resource.setResourceId(response.id);
                refreshTask(task);
                ossTime = System.currentTimeMillis() - ossTime;
                Log.info("AlbumUploadHelper", "id=" + taskId + " OSS upload success cost: " + ossTime);
                reportUpload(task, ossTime, path);
            } catch (Exception e2) {
                Log.error("AlbumUploadHelper", "id=" + taskId + " OSS upload failure: " + e2);
                task.setErrorMsg(MemoryUtils.getStackTraceString(e2));
                handleFailure(task, 1);
            }
            // Reached after both OSS success and OSS failure, so the temp copy never outlives this
            // call.
            if (needDelete) {
                MediaUtils.deleteMedia(path);
            }
        }
    }

    /**
     * Produces the upload file and its scale md5. It yields the recompressed cache copy, the
     * original when compression grows it, or the fallback result on errors. It returns null only
     * for a missing path or an extension the fallback rejects.
     */
    private UploadResult compressImage(String path, String md5, PublishTask task) {
        long id = task.getId();
        if (path == null || !IoUtils.exists2(path)) {
            Log.error("AlbumUploadHelper", "id=" + id + " path Empty Or Deleted: " + path);
            handleFailure(task, 2);
            return null;
        }
        byte[] data;
        BitmapFactory.Options options = BitmapUtil.decodeBounds(path);
        long srcSize = new File(path).length();
        // A source over 4194304 bytes (4 MiB) passes 99, otherwise 100; a 6,000,000-byte photo
        // gets 99.
        int sampleSize = srcSize > 4194304 ? 99 : 100;
        int oldWidth = options.outWidth;
        int oldHeight = options.outHeight;
        try {
            data = BitmapUtil.decodeFileCompressed(sampleSize, path, true);
            long destSize = new File(path).length();
            if (destSize != 0 && ((long) data.length) > destSize) {
                Log.info("AlbumUploadHelper", "id=" + id + " After compress file bigger, upload original image");
                return new UploadResult(md5, path, false);
            }
        } catch (Exception e) {
            Log.exception("AlbumUploadHelper", "id=" + id + " Compress Image error", e);
            task.setErrorMsg(MemoryUtils.getStackTraceString(e));
            return fallbackToOriginal(path);
        }
        if (data == null) {
            Log.info("AlbumUploadHelper", "id=" + id + " After Compress Image error");
            task.setErrorMsg("unknow reason");
            return fallbackToOriginal(path);
        } else if (srcSize < ((long) data.length)) {
            Log.info("AlbumUploadHelper", "id=" + id + " After Compress Image bigger");
            return new UploadResult(md5, path, false);
        } else {
            // Each call writes a fresh file named <taskId>_<millis>.jpg in the external cache dir.
            String path2 = String.format(Locale.ENGLISH, "%s%s%d_%d.jpg", new Object[]{AppProperties.getInstance().getContext().getExternalCacheDir(), File.separator, Long.valueOf(task.getId()), Long.valueOf(System.currentTimeMillis())});
            File file = new File(path2);
            if (BitmapUtil.writeBytesToFile(data, file)) {
                ExifUtils.copyExifInfo(path, path2, oldWidth, oldHeight);
                // Original width and height go into the copied EXIF data, and the new file's md5
                // becomes the scale md5.
                return new UploadResult(FileUtils.getFileMd5(file), path2, true);
            }
            Log.info("AlbumUploadHelper", "id=" + id + " Write File Error: " + path2);
            task.setErrorMsg("write file error");
            return fallbackToOriginal(path);
        }
    }
}
