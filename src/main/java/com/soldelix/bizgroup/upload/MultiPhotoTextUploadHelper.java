/*
 * Uploads the image resources of a publish task, one at a time. For each resource that has no
 * server id yet and is marked effective, it parses the resource's md5 field as a JSON
 * PublishAlbumItem and asks the DiffSplitter service for a local image path. It then hashes that
 * file and may write a smaller recompressed copy to the external cache. Next it asks the timeline
 * service for upload info and sends the chosen file to OSS. Any failure reports a code through
 * handleFailure and stops the task. On success the server id is stored on the resource,
 * refreshTask is called, and a temporary compressed copy is deleted.
 */
package com.soldelix.bizgroup.upload;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.OSSClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.soldelix.bizgroup.service.DiffSplitter;
import com.soldelix.bizgroup.model.PublishAlbumItem;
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
import com.winom.olog.Logger2;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import app.util.AppProperties;
import app.imageutil.ExifUtils;
import app.service.ServiceManager;

import java.io.File;
import java.util.Locale;

/**
 * 多图文上传辅助类
 */
@NBSInstrumented
public class MultiPhotoTextUploadHelper extends UploadHelperBase {
    private static final String TAG = "MultiPhotoTextUploadHelper";

    /**
     * The state and deletion check runs before every resource, so a task stopped between two
     * uploads skips the rest. Each early return below abandons the remaining resources for this
     * run.
     */
    @Override
    public void upload2(PublishTask task) {
        long id = task.getId();
        Logger2.info(TAG, "id=" + id + " start upload");
        for (PublishResource resource : task.getResources()) {
            if (task.getState() == 3 || isDeleted(task.getId())) {
                return;
            }
            // A resource that already holds a resource id is skipped. A rerun of the same task
            // therefore resumes after the last resource that uploaded.
            if (TextUtils.isEmpty(resource.getResourceId()) && resource.isEffect()) {
                long startTime = System.currentTimeMillis();
                PublishAlbumItem item;
                try {
                    // In this flow the md5 field carries the serialized PublishAlbumItem, not a
                    // hash. An empty value fails the task with code 2.
                    if (TextUtils.isEmpty(resource.getMd5())) {
                        handleFailure(task, 2);
                        Logger2.error(TAG, "id=" + id + " get resource list fail");
                        return;
                    }

                    Gson gson = GsonUtils.getGson();
                    String json = resource.getMd5();
                    Object parsed;
                    // Both branches parse the same JSON into a PublishAlbumItem. The second branch
                    // only routes the call through NBSGsonInstrumentation. Malformed JSON throws
                    // JsonSyntaxException, which the catch below turns into failure code 2.
                    if (!(gson instanceof Gson)) {
                        parsed = gson.fromJson(json, PublishAlbumItem.class);
                    } else {
                        parsed = NBSGsonInstrumentation.fromJson(gson, json, PublishAlbumItem.class);
                    }
                    item = (PublishAlbumItem) parsed;
                    if (item == null) {
                        handleFailure(task, 2);
                        Logger2.error(TAG, "id=" + id + "resource list  empty");
                        return;
                    }

                    // The local file to upload is derived from the item's diff, order, album,
                    // sheet, page and user fields. An empty path means it could not be built.
                    String imagePath = ServiceManager.getInstance().getService(DiffSplitter.class).buildDiffUrl(item.getDiff(), item.getOrderId(), item.getAlbumId(), item.getSheetId(), item.getPageId(), item.getUserId());
                    if (TextUtils.isEmpty(imagePath)) {
                        handleFailure(task, 2);
                        Logger2.error(TAG, "id=" + id + " get diff path fail");
                        return;
                    }
                    // This hash of the source file is sent as the origin md5. It is also reused as
                    // the upload hash when the original file is uploaded unchanged.
                    String md5 = FileUtils.getMd5(imagePath);
                    if (TextUtils.isEmpty(md5)) {
                        handleFailure(task, 2);
                        Logger2.error(TAG, "id=" + id + " get md5 fail");
                        return;
                    }

                    long compressStartTime = System.currentTimeMillis();
                    // When the path is missing, buildCompressedImage has already called
                    // handleFailure with code 2. A null result then also reports code 10 here, so
                    // both failure calls happen.
                    UploadResult uploadResult = buildCompressedImage(imagePath, md5, task);
                    if (uploadResult == null) {
                        Logger2.error(TAG, "id=" + id + " get scale md5 fail");
                        handleFailure(task, 10);
                        return;
                    }
                    long compressCost = System.currentTimeMillis() - compressStartTime;
                    Logger2.info(TAG, "id=" + id + " Compress Cost " + compressCost);
                    // The reported cost covers the decode, recompress, file write and EXIF copy
                    // done by buildCompressedImage.
                    reportCompress(task, compressCost, imagePath);

                    // uploadImage handles its own failures and returns normally. The loop then
                    // goes on to the next resource unless the state check at the top stops it.
                    uploadImage(md5, uploadResult.scaleMd5, uploadResult.path, resource, task, uploadResult.needDelete);
                } catch (JsonSyntaxException je) {
                    handleFailure(task, 2);
                    Logger2.error(TAG, "id=" + id + " Json error", je);
                    return;
                }
                long timeCost = System.currentTimeMillis() - startTime;
                Logger2.info(TAG, "id=" + id + " resource upload finish, cost: " + timeCost);

            } else {
                Logger2.info(TAG, "id=" + id + " resId already upload");
            }
        }
    }

    /**
     * Takes the origin hash, the hash and path of the file actually sent, and whether that file is
     * a temporary copy. It gets upload info (endpoint, bucket, object key, id) from the server,
     * uploads with a shared OSS client, and records the returned id on the resource.
     */
    @SuppressLint("CheckResult")
    private void uploadImage(String originMd5, String scaleMd5, String path, PublishResource resource, PublishTask task, boolean needDelete) {
        long id = task.getId();
        Logger2.debug(TAG, "id=" + id + " upload() called with: md5 = [" + originMd5 + "], scaleMd5 = [" + scaleMd5 + "], path = [" + path + "], needDelete = [" + needDelete);
        // If the task reached state 3 during compression, the temporary copy is removed and
        // nothing is sent.
        if (task.getState() == 3) {
            if (needDelete) {
                MediaUtils.deleteMedia(path);
            }
            return;
        }
        if (TextUtils.isEmpty(scaleMd5)) {
            handleFailure(task, 2);
            return;
        }

        // getImageSize fills width, height and a type flag. Type 1 gives ".png" and any other
        // value ".jpg", so a recompressed copy, written as JPEG, is announced as ".jpg".
        int[] sizes = new int[3];
        MediaUtils.getImageSize(path, sizes);
        int width = sizes[0];
        int height = sizes[1];
        int type = sizes[2];
        String fileSuffix = (type == 1) ? ".png" : ".jpg";
        TimelineService.UploadInfoResponse response;
        try {
            // blockingFirst makes the request synchronous, so this thread waits for the server's
            // answer before anything is uploaded.
            TimelineService.UploadInfoRequest uploadInfoRequest = new TimelineService.UploadInfoRequest(
                    1, originMd5, scaleMd5,
                    task.getCreateTime(), width, height, 2, fileSuffix);
            // 同步操作
            response = (TimelineService.UploadInfoResponse) timelineService.requestUploadInfo(uploadInfoRequest).blockingFirst();
        } catch (Exception e) {
            // The service error arrives wrapped, so its cause is inspected. For code 10027 the id
            // carried by the exception becomes the resource id and no OSS upload happens, which
            // counts as success.
            Throwable throwable = e.getCause();
            if (throwable instanceof OtherErrorCodeException) {
                OtherErrorCodeException oe = (OtherErrorCodeException) throwable;
                if (oe.getErrorCode() == 10027) {
                    // 文件已存在
                    resource.setResourceId(oe.getId());
                    refreshTask(task);
                    Logger2.info(TAG, "id=" + id + " file exist");
                } else {
                    // Any other error stores the full stack trace as the fail reason and fails the
                    // task with code 1.
                    task.setFailReason(MemoryUtils.getStackTrace(e));
                    handleFailure(task, 1);
                    Logger2.error(TAG, "id=" + id + " net work error ", e);
                }
            } else {
                task.setFailReason(MemoryUtils.getStackTrace(e));
                handleFailure(task, 1);
                Logger2.error(TAG, "id=" + id + " net work error ", e);
            }
            // Every exit after the upload-info request deletes the temporary compressed copy when
            // needDelete is set, so cache files do not pile up on failure.
            if (needDelete) {
                MediaUtils.deleteMedia(path);
            }
            return;
        }

        // The message includes the response's errCode when a response exists, and "null"
        // otherwise.
        if (response == null || TextUtils.isEmpty(path)) {
            String msg = " Upload Path Error " + path + " response: " + ((response != null) ? response.errCode : null);
            Logger2.error(TAG, "id=" + id + msg);
            task.setFailReason(msg);
            handleFailure(task, 1);
            if (needDelete) {
                MediaUtils.deleteMedia(path);
            }
            return;
        }

        // The holder keeps a single client. The endpoint only matters on the first call in the
        // process.
        OSSClient client = OssClientHolder.getClient(response.endPoint);
        // OSS Client 初始化失败
        if (client == null) {
            Logger2.error(TAG, "id=" + id + " Oss Client init fail");
            task.setFailReason(" Oss Client init fail");
            handleFailure(task, 1);
            if (needDelete) {
                MediaUtils.deleteMedia(path);
            }
            return;
        }

        // 上传文件
        try {
            long startTime = System.currentTimeMillis();
            // The resource id is set only after uploadFile returns normally. A thrown exception
            // leaves the id empty, so a later run retries this resource.
            uploadFile(client, response.bucket, response.objectKey, path, resource);

            resource.setResourceId(response.id);
            refreshTask(task);

            long timeCost = System.currentTimeMillis() - startTime;
            Logger2.info(TAG, "id=" + id + " OSS upload success cost: " + timeCost);
            reportUpload(task, timeCost, path);
        } catch (Exception e) {
            Logger2.error(TAG, "id=" + id + " OSS upload failure: " + e);
            task.setFailReason(MemoryUtils.getStackTrace(e));
            handleFailure(task, 1);
        }

        // Reached after both a successful and a failed OSS upload, so the temporary copy is always
        // cleaned up here.
        if (needDelete) {
            MediaUtils.deleteMedia(path);
        }
    }

    /**
     * Returns the hash and path of the file to upload plus whether that file is a temporary copy.
     * The original is kept whenever recompression does not shrink it. Null is returned only for a
     * missing path; other compression problems go to fallbackToOriginal.
     */
    private UploadResult buildCompressedImage(String path, String md5, PublishTask task) {
        long id = task.getId();
        boolean deleteOrigin;
        if (path == null || !IoUtils.exists2(path)) {
            Logger2.error(TAG, "id=" + id + " path Empty Or Deleted: " + path);
            handleFailure(task, 2);
            return null;
        }

        File file = new File(path);
        long originSize = file.length();
        // Files over 4 MiB (4,194,304 bytes) are recompressed at quality 99 and smaller ones at
        // 100. For example, a 5 MiB file (5,242,880 bytes) gets 99.
        int quality = originSize > 4 * 1024 * 1024 ? 99 : 100;

        // The original dimensions are read from the bounds before decoding. They are passed to
        // copyExifInfo so the new file carries the source size.
        final BitmapFactory.Options options = BitmapUtil.decodeBounds(path);
        final int originWidth = options.outWidth;
        final int originHeight = options.outHeight;

        byte[] scaleBytes;
        try {
            Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path);
            // The bytes are produced in memory with rotation applied. If they are larger than the
            // file on disk, the original path and origin hash are returned with needDelete false,
            // so the user's file is never deleted.
            scaleBytes = BitmapUtil.compressWithRotation(bitmap, quality, path, true);
            long scaleSize = new File(path).length();
            if (scaleSize != 0L && scaleBytes.length > scaleSize) {
                deleteOrigin = false;
                Logger2.info(TAG, "id=" + id + " After compress file bigger, upload original image");
                return new UploadResult(md5, path, deleteOrigin);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "id=" + id + " Compress Image error", e);
            task.setFailReason(MemoryUtils.getStackTrace(e));
            return fallbackToOriginal(path);
        }
        if (scaleBytes == null) {
            Logger2.info(TAG, "id=" + id + " After Compress Image error");
            task.setFailReason("unknow reason");
            return fallbackToOriginal(path);
        }
        // If the recompressed bytes are larger than the original size, the original is uploaded
        // instead. For example, 2,000,000 original bytes against 2,100,000 compressed bytes keeps
        // the original.
        if (originSize < scaleBytes.length) {
            deleteOrigin = false;
            Logger2.info(TAG, "id=" + id + " After Compress Image bigger");
            return new UploadResult(md5, path, deleteOrigin);
        }

        // The temporary file goes in the external cache dir, named from the task id, an underscore
        // and the current millisecond count, with a ".jpg" extension.
        String scalePath = String.format(Locale.ENGLISH, "%s%s%d_%d.jpg",
                AppProperties.getInstance().getContext().getExternalCacheDir(), File.separator, task.getId(), System.currentTimeMillis());
        File scaleFile = new File(scalePath);

        boolean writeSuccess = BitmapUtil.saveToFile(scaleBytes, scaleFile);
        if (!writeSuccess) {
            Logger2.info(TAG, "id=" + id + " Write File Error: " + scalePath);
            task.setFailReason("write file error");
            return fallbackToOriginal(path);
        }
        ExifUtils.copyExifInfo(path, scalePath, originWidth, originHeight);

        // Here needDelete refers to the new scaled file, which uploadImage deletes after use. The
        // source image is not touched.
        deleteOrigin = true;
        String scaleMd5 = FileUtils.getFileMd5(scaleFile);
        return new UploadResult(scaleMd5, scalePath, deleteOrigin);
    }
}
