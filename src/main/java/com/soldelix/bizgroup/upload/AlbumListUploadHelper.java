/*
 * Uploads the images of a publish task whose JSON content holds a list of albums, each with its
 * own resource list. upload2 parses the content and walks every resource that has no resource id
 * and is marked effective. Each such resource is compressed through compressImage when needed and
 * handed to uploadFile, which asks the timeline service for upload info, pushes the file to OSS
 * and stores the returned id on the resource. After the loop the updated album list is serialized
 * back into the task content and the task is refreshed. Failures go to handleFailure with a
 * numeric code, and most of them end the pass.
 */
package com.soldelix.bizgroup.upload;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.OSSClient;
import com.google.gson.Gson;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.model.PublishListAlbumItem;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import app.imageutil.MemoryUtils;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
import app.imageutil.ExifUtils;
import app.util.AppProperties;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;

/**
 * Same compression and upload steps as AlbumUploadHelper, but the resources come from the album
 * list stored as JSON in the task content, so ids set here reach the task only through the final
 * re-serialization.
 */
@NBSInstrumented
public class AlbumListUploadHelper extends UploadHelperBase {
    /**
     * Looked up by md5 to find photo records that carry a stored scale md5, time and quality.
     */
    private PhotoDao photoStore;

    public AlbumListUploadHelper() {
        this.photoStore = StorageManager.getInstance().getPhotoDao();
    }

    /**
     * Runs on the calling thread and blocks on network calls. Empty task content ends the method
     * with no upload and no failure report. Any exception from parsing or from a per-resource step
     * is logged and reported with failure code 7.
     */
    @Override
    public void upload2(PublishTask task) {
        long taskId = task.getId();
        Log.info("AlbumListUploadHelper", "id=" + taskId + " start upload");
        if (!TextUtils.isEmpty(task.getContent())) {
            try {
                Gson gson = GsonUtils.getGson();
                String json = task.getContent();
                // gson is typed Gson, so instanceof is true whenever it is non-null, and parsing
                // goes through the instrumented fromJson wrapper.
                PublishListAlbumItem item = (PublishListAlbumItem) (!(gson instanceof Gson)
                        ? gson.fromJson(json, PublishListAlbumItem.class)
                        : NBSGsonInstrumentation.fromJson(gson, json, PublishListAlbumItem.class));
                // A null item, for example content that parses to JSON null, skips both the
                // uploads and the write-back.
                if (item != null) {
                    Iterator<PublishAlbumItem> iterator = item.getList().iterator();
                    while (iterator.hasNext()) {
                        for (PublishResource resource : iterator.next().getResourceList()) {
                            // This break leaves only the inner loop. Each later album meets the
                            // same check on its first resource and stops too, and after that the
                            // content is still serialized and the task refreshed.
                            if (task.getState() == 3 || isDeleted(task.getId())) {
                                break;
                            }
                            String resourceId = resource.getResourceId();
                            String md5 = resource.getMd5();
                            String path = resource.getPath();
                            // Only resources without an id and marked effective are uploaded; any
                            // other resource is just logged as already uploaded.
                            if (TextUtils.isEmpty(resourceId) && resource.isEffect()) {
                                // a short md5 is already a server resource id
                                if (!TextUtils.isEmpty(md5) && md5.length() < 25) {
                                    resource.setResourceId(md5);
                                    Log.info("AlbumListUploadHelper", "id=" + taskId + " ossid: " + md5 + " resId already upload");
                                    continue;
                                }
                                long startTime = System.currentTimeMillis();
                                // A photo record decides whether a previously computed scale md5
                                // can be reused instead of compressing again.
                                PhotoInfo photoInfo = photoStore.findByMd5(md5);
                                Log.info("AlbumListUploadHelper", "id=" + taskId + " current res md5: " + md5 + " path: " + path + " quality: 2 photoInfo: " + photoInfo);
                                if (photoInfo != null) {
                                    // With a stored scale md5 and no file at the record's path,
                                    // the resource's own path is uploaded under that scale md5,
                                    // with no compression and no deletion afterwards.
                                    if (!TextUtils.isEmpty(photoInfo.getScaleMd5()) && !MediaUtils.fileExists(photoInfo.getPath())) {
                                        uploadFile(md5, photoInfo.getScaleMd5(), path, resource, photoInfo, task, false);
                                    } else {
                                        long compressStart = System.currentTimeMillis();
                                        UploadResult result = compressImage(path, md5, task);
                                        // A null result means the path was missing or the fallback
                                        // rejected the file's extension, and compressImage may
                                        // already have reported failure 2. Returning here also
                                        // skips the write-back at the end, so ids set on earlier
                                        // resources in this pass are not written into the task
                                        // content by this method.
                                        if (result == null) {
                                            Log.error("AlbumListUploadHelper", "id=" + taskId + " get scale md5 fail");
                                            handleFailure(task, 10);
                                            return;
                                        }
                                        long compressCost = System.currentTimeMillis() - compressStart;
                                        Log.info("AlbumListUploadHelper", "id=" + taskId + " Compress Cost " + compressCost);
                                        reportCompress(task, compressCost, path);
                                        // result.path is either the compressed temp file
                                        // (needDelete true) or the original path (needDelete
                                        // false).
                                        uploadFile(md5, result.scaleMd5, result.path, resource, photoInfo, task, result.needDelete);
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(md5) && md5.length() < 25) {
                                        resource.setResourceId(md5);
                                        Log.info("AlbumListUploadHelper", "id=" + taskId + " ossid: " + md5 + " is upload");
                                        continue;
                                    }
                                    long compressStart = System.currentTimeMillis();
                                    UploadResult result = compressImage(path, md5, task);
                                    if (result == null) {
                                        Log.error("AlbumListUploadHelper", "id=" + taskId + " get scale md5 fail");
                                        handleFailure(task, 10);
                                        return;
                                    }
                                    long compressCost = System.currentTimeMillis() - compressStart;
                                    Log.info("AlbumListUploadHelper", "id=" + taskId + " Compress Cost " + compressCost);
                                    reportCompress(task, compressCost, path);
                                    // Without a photo record, the original md5 is recomputed from
                                    // the file instead of being taken from the resource.
                                    uploadFile(FileUtils.getFileMd5(path), result.scaleMd5, result.path, resource, null, task, result.needDelete);
                                }
                                Log.info("AlbumListUploadHelper", "id=" + taskId + " resource upload finish, cost: " + (System.currentTimeMillis() - startTime));
                            } else {
                                Log.info("AlbumListUploadHelper", "id=" + taskId + " md5: " + md5 + " path: " + path + " resId already upload");
                            }
                        }
                    }
                    // Serializing the mutated item writes the resource ids set during this pass
                    // back into the task content before refreshTask persists the task.
                    Gson outGson = GsonUtils.getGson();
                    task.setContent(!(outGson instanceof Gson) ? outGson.toJson(item) : NBSGsonInstrumentation.toJson(outGson, item));
                    refreshTask(task);
                    Log.info("AlbumListUploadHelper", "publishTaskInfo end");
                }
            } catch (Exception e) {
                Log.exception("AlbumListUploadHelper", "id=" + taskId + " resource upload error : ", e);
                handleFailure(task, 7);
            }
        }
    }

    /**
     * Registers one file with the timeline service, uploads it to OSS and records the server id.
     * Once the upload-info request has been made, each exit either sets the resource id or calls
     * handleFailure, and a file marked needDelete is removed however the request ended.
     */
    @SuppressLint({"CheckResult"})
    private void uploadFile(String md5, String scaleMd5, String path, PublishResource resource, PhotoInfo photoInfo, PublishTask task, boolean needDelete) {
        TimelineService.UploadInfoResponse response;
        long taskId = task.getId();
        Log.debug("AlbumListUploadHelper", "id=" + taskId + " upload() called with: md5 = [" + md5 + "], scaleMd5 = [" + scaleMd5 + "], path = [" + path + "], needDelete = [" + needDelete + "], photoInfo = [" + photoInfo + "]");
        // A task in state 3 is skipped entirely, and the temp file is not deleted either.
        if (task.getState() != 3) {
            if (TextUtils.isEmpty(scaleMd5)) {
                handleFailure(task, 2);
                return;
            }
            int[] imageSize = new int[3];
            // getImageSize fills width, height and a type flag; a flag of 1 selects .png, any
            // other value .jpg.
            MediaUtils.getImageSize(path, imageSize);
            int width = imageSize[0];
            int height = imageSize[1];
            String ext = imageSize[2] == 1 ? ".png" : ".jpg";
            long time;
            // Capture time comes from the photo record, otherwise from EXIF, and falls back to the
            // task's creation time when EXIF yields 0.
            if (photoInfo != null) {
                time = photoInfo.getTime();
            } else {
                time = FileUtils.getExifDate(path);
                if (time == 0) {
                    time = task.getCreateTime();
                }
            }
            TimelineService.UploadInfoRequest uploadInfo;
            // Quality 2 is sent unless a photo record exists and the path is empty; only then is
            // the record's own quality used.
            if (photoInfo == null || !TextUtils.isEmpty(path) || TextUtils.isEmpty(scaleMd5)) {
                uploadInfo = new TimelineService.UploadInfoRequest(1, md5, scaleMd5, time, width, height, 2, ext);
            } else {
                uploadInfo = new TimelineService.UploadInfoRequest(1, md5, scaleMd5, time, width, height, photoInfo.getQuality(), ext);
            }
            try {
                // blockingFirst holds the thread until the server answers or the call fails.
                response = (TimelineService.UploadInfoResponse) this.timelineService.requestUploadInfo(uploadInfo).blockingFirst();
            } catch (Exception e) {
                Throwable throwable = e.getCause();
                OtherErrorCodeException err;
                // Error code 10027 in the cause is handled as success. The id carried by the
                // exception becomes the resource id, and no failure is reported.
                if (throwable instanceof OtherErrorCodeException
                        && (err = (OtherErrorCodeException) throwable).getErrorCode() == 10027) {
                    resource.setResourceId(err.getId());
                    refreshTask(task);
                    Log.info("AlbumListUploadHelper", "id=" + taskId + " file exist");
                } else {
                    task.setErrorMsg(MemoryUtils.getStackTraceString(e));
                    handleFailure(task, 1);
                    Log.exception("AlbumListUploadHelper", "id=" + taskId + " net work error ", e);
                }
                if (needDelete) {
                    MediaUtils.deleteMedia(path);
                }
                return;
            }
            // An empty path fails here, after the request, with code 1 and the response's error
            // code in the message.
            if (response == null || TextUtils.isEmpty(path)) {
                String msg = " Upload Path Error " + path + " response: " + (response != null ? Integer.valueOf(response.errCode) : null);
                Log.error("AlbumListUploadHelper", "id=" + taskId + msg);
                task.setErrorMsg(msg);
                handleFailure(task, 1);
                if (needDelete) {
                    MediaUtils.deleteMedia(path);
                    return;
                }
                return;
            }
            // The OSS client is chosen by the endpoint the server returned; a null client fails
            // the resource with code 1.
            OSSClient client = OssClientHolder.getClient(response.endPoint);
            if (client == null) {
                Log.error("AlbumListUploadHelper", "id=" + taskId + " Oss Client init fail");
                task.setErrorMsg(" Oss Client init fail");
                handleFailure(task, 1);
                if (needDelete) {
                    MediaUtils.deleteMedia(path);
                }
                return;
            }
            try {
                long ossTime = System.currentTimeMillis();
                // The id from the upload-info response is stored only if this upload returns
                // without throwing. The task is refreshed right after, so the id is persisted.
                uploadFile(client, response.bucket, response.objectKey, path, resource);
                resource.setResourceId(response.id);
                refreshTask(task);
                ossTime = System.currentTimeMillis() - ossTime;
                Log.info("AlbumListUploadHelper", "id=" + taskId + " OSS upload success cost: " + ossTime);
                reportUpload(task, ossTime, path);
            } catch (Exception e2) {
                Log.error("AlbumListUploadHelper", "id=" + taskId + " OSS upload failure: " + e2);
                task.setErrorMsg(MemoryUtils.getStackTraceString(e2));
                handleFailure(task, 1);
            }
            if (needDelete) {
                MediaUtils.deleteMedia(path);
            }
        }
    }

    /**
     * Returns the file to upload and its scale md5. This is a recompressed JPEG in the external
     * cache dir, or the original when recompression does not shrink it, or the fallback result
     * when decoding or writing fails. It returns null only when the path is missing or the
     * fallback rejects the extension.
     */
    private UploadResult compressImage(String path, String md5, PublishTask task) {
        long id = task.getId();
        if (path == null || !IoUtils.exists2(path)) {
            Log.error("AlbumListUploadHelper", "id=" + id + " path Empty Or Deleted: " + path);
            handleFailure(task, 2);
            return null;
        }
        byte[] data;
        // The bounds are read before compressing so the original width and height can be written
        // into the copied EXIF data.
        BitmapFactory.Options options = BitmapUtil.decodeBounds(path);
        long srcSize = new File(path).length();
        // Files above 4 MiB (4194304 bytes) pass 99 instead of 100 to decodeFileCompressed; for
        // example, a 5,000,000-byte file gets 99 and a 3,000,000-byte file gets 100.
        int sampleSize = srcSize > 4194304 ? 99 : 100;
        int oldWidth = options.outWidth;
        int oldHeight = options.outHeight;
        try {
            data = BitmapUtil.decodeFileCompressed(sampleSize, path, true);
            // A null decode result falls back to the original image and sets an error message on
            // the task.
            if (data == null) {
                Log.info("AlbumListUploadHelper", "id=" + id + " After Compress Image error");
                task.setErrorMsg("unknow reason");
                return fallbackToOriginal(path);
            }
            long destSize = new File(path).length();
            if (destSize != 0 && ((long) data.length) > destSize) {
                Log.info("AlbumListUploadHelper", "id=" + id + " After compress file bigger, upload original image");
                return new UploadResult(md5, path, false);
            }
        } catch (Exception e) {
            Log.exception("AlbumListUploadHelper", "id=" + id + " Compress Image error", e);
            task.setErrorMsg(MemoryUtils.getStackTraceString(e));
            return fallbackToOriginal(path);
        }
        if (data == null) {
            Log.info("AlbumListUploadHelper", "id=" + id + " After Compress Image error");
            task.setErrorMsg("unknow reason");
            return fallbackToOriginal(path);
        } else if (srcSize < ((long) data.length)) {
            Log.info("AlbumListUploadHelper", "id=" + id + " After Compress Image bigger");
            return new UploadResult(md5, path, false);
        } else {
            // The temp name is <externalCacheDir>/<taskId>_<currentMillis>.jpg, so task 42 gives
            // .../42_<millis>.jpg and each attempt writes a new file.
            String path2 = String.format(Locale.ENGLISH, "%s%s%d_%d.jpg", new Object[]{AppProperties.getInstance().getContext().getExternalCacheDir(), File.separator, Long.valueOf(task.getId()), Long.valueOf(System.currentTimeMillis())});
            File file = new File(path2);
            if (BitmapUtil.writeBytesToFile(data, file)) {
                ExifUtils.copyExifInfo(path, path2, oldWidth, oldHeight);
                // The scale md5 is computed from the written file, and needDelete tells uploadFile
                // to remove it after the request.
                return new UploadResult(FileUtils.getFileMd5(file), path2, true);
            }
            Log.info("AlbumListUploadHelper", "id=" + id + " Write File Error: " + path2);
            task.setErrorMsg("write file error");
            // A failed write falls back to the original image.
            return fallbackToOriginal(path);
        }
    }
}
