/*
 * Uploads the images of a publish task to object storage, one resource at a time. The flow runs
 * from upload2 through uploadResource and, when no reusable scaled version exists, compressImage,
 * then into uploadImage. uploadImage asks the timeline service for upload info, sends the file
 * through an OSS client and writes the returned resource id back onto the PublishResource. After
 * each main resource, uploadGroupPhotos repeats this for the member photos of a matching group
 * entry and appends their ids to the art list instead. Failures are recorded on the task through
 * handleFailure with a numeric code, and a loop step that finds the task in state 3 stops further
 * work.
 */
package com.soldelix.bizgroup.upload;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.OSSClient;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import app.imageutil.MemoryUtils;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.util.AppProperties;
import app.cache.art.ArtInfo;
import app.cache.art.ArtSource;
import app.thumbcache.CacheManager;
import app.thumbcache.ThumbDao;
import app.thumbcache.ThumbRecord;
import app.imageutil.BitmapUtils;
import app.imageutil.ExifUtils;

/**
 * Each instance holds its two DAOs for its whole life; all other state lives on the PublishTask
 * and PublishResource objects passed through the calls.
 */
@NBSInstrumented
public class ImageUploadHelper extends UploadHelperBase {

    private static final String TAG = "ImageUploadHelper";

    /**
     * Local photo records keyed by original md5, which store the scale md5, quality and state
     * reused across uploads.
     */
    private PhotoDao photoDao;
    /**
     * Receives a ThumbRecord for each thumbnail written by createThumb, keyed by the original md5.
     */
    private ThumbDao thumbStore;

    public ImageUploadHelper() {
        photoDao = StorageManager.getInstance().getPhotoDao();
        thumbStore = CacheManager.getInstance().getThumbDao();
    }

    /**
     * With makeWorks the id goes into the art id list, so group photos add up on one resource;
     * otherwise it replaces the single resource id.
     */
    private void attachResourceId(String resourceId, PublishResource PublishResource, boolean makeWorks) {
        if (makeWorks) {
            // A new ArrayList is created rather than the singleton list itself, so later calls can
            // add to it.
            if (CollectionUtils.isEmpty(PublishResource.getArtResourceIdList())) {
                PublishResource.setArtResourceIdList(new ArrayList<>(Collections.singletonList(resourceId)));
                return;
            }
            List<String> resourceIdList = PublishResource.getArtResourceIdList();
            // A duplicate id, as when the server reports a file already stored, is not appended
            // twice.
            if (!resourceIdList.contains(resourceId)) {
                resourceIdList.add(resourceId);
            }
        } else {
            PublishResource.setResourceId(resourceId);
        }
    }

    @SuppressWarnings("Duplicates")
    private void uploadGroupPhotos(String md5, long id, PublishResource PublishResource, PublishTask PublishTask) {
        // Looks up the group entry for the main resource's md5; every return below leaves the
        // group photos untouched.
        ArtInfo artInfo = DataCenter.getAccountStorage().getGroupCache().findByMd5(md5);
        // Only tasks with data flag 0 or 1 upload group photos; any other flag returns at once.
        if (PublishTask.getDataFlag() != 0) {
            if (PublishTask.getDataFlag() != 1) {
                return;
            }
        }
        // A missing entry or an entry of type 1 has no member photos to send.
        if (artInfo == null || artInfo.getType() == 1) {
            return;
        }
        if (CollectionUtils.isEmpty(artInfo.getArtSources())) return;

        for (ArtSource source : artInfo.getArtSources()) {
            PhotoInfo photoInfo = photoDao.findByMd5(source.getMd5());
            String path = source.getPath();
            // skip sources whose file is gone and that have no scaled copy yet
            if (photoInfo == null && !FileUtils.fileExists(path)
                    || photoInfo != null && TextUtils.isEmpty(photoInfo.getScaleMd5())
                    && !FileUtils.fileExists(photoInfo.getPath())) {
                continue;
            }
            // Passes the outer publish id and makeWorks true, so each photo's id is appended to
            // this resource's art list and no thumbnail is made.
            uploadResource(photoInfo, source.getMd5(), path, id, PublishResource, PublishTask, true);
        }
    }

    /**
     * Records the scaled upload on the PhotoInfo and writes a 480-bound thumbnail once per
     * original md5; a null photoInfo leaves nothing to update.
     */
    private void createThumb(PhotoInfo photoInfo, String oriMd5, String scaleMd5, PublishTask PublishTask, int quality) {
        if (photoInfo == null) {
            return;
        }
        // When a scale md5 is already stored, only the quality is overwritten with the current
        // network quality.
        if (!TextUtils.isEmpty(photoInfo.getScaleMd5())) {
            photoDao.updateQuality(oriMd5, quality);
            return;
        }
        // The DAO is checked as well, in case another record already holds a scale md5 for this
        // md5.
        if (photoDao.hasScaleMd5(oriMd5)) {
            return;
        }
        try {
            byte[] bytes = encodeThumbBytes(photoInfo.getPath());
            if (bytes == null || bytes.length == 0) {
                throw new IllegalArgumentException("Thumb is null");
            }
            // The ThumbRecord is saved only if the bytes reach disk, but the scale md5 below is
            // stored either way.
            String thumbPath = FileUtils.createCacheImagePath();
            if (BitmapUtil.writeBytesToFile(bytes, new File(thumbPath))) {
                ThumbRecord record = new ThumbRecord();
                record.setMd5(oriMd5);
                record.setPath(thumbPath);
                thumbStore.save(record);
            }
            photoInfo.setScaleMd5(scaleMd5);
            photoInfo.setQuality(quality);
            // State 0 becomes 2; any other state is kept.
            if (0 == photoInfo.getState()) {
                photoInfo.setState(2);
            }
            photoDao.updateEntity(photoInfo);
        } catch (Exception e) {
            com.winom.olog.Log.exception(TAG, "id=" + PublishTask.getPublishId() + " createThumbOfImage error", e);
            // Any failure in decoding, writing or saving marks the task with code 10.
            handleFailure(PublishTask, 10);
        }
    }

    /**
     * Returns the file to upload with its md5 and whether it is a temp copy; null only when the
     * source path is null or missing.
     */
    private UploadResult compressImage(String path, String md5, PublishTask PublishTask) {
        long idLong = PublishTask.getPublishId();
        // 缩放、压缩之后的记录
        UploadResult result = null;
        byte[] bytes = null;
        // 缩放后的 width 与 height
        int width;
        int height;
        if (path == null || !IoUtils.exists2(path)) {
            com.winom.olog.Log.error(TAG, "id=" + idLong + " path Empty Or Deleted: " + path);
            handleFailure(PublishTask, 2);
            return null;
        }
        // compression method chosen by the upload config
        int type = StorageManager.getInstance().getConfigDao().getPublishMode();
        // Only the bounds are decoded first; these dimensions stay in use if a mode does not
        // replace them, as mode 2 never does.
        BitmapFactory.Options options = BitmapUtil.decodeBounds(path);
        width = options.outWidth;
        height = options.outHeight;
        switch (type) {
            // Mode 0 samples against a bound of 1080 and encodes at quality 50; mode 1 below uses
            // 2560 and 70.
            case 0:
                try {
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, options.outWidth,
                            options.outHeight, 1080);
                    if (bitmap != null) {
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        bytes = BitmapUtil.compressWithRotation(bitmap, 50, path, false);
                    }
                } catch (Exception e) {
                    com.winom.olog.Log.exception(TAG, "id=" + idLong + " Compress Image error", e);
                    PublishTask.setErrorMsg(MemoryUtils.getStackTraceString(e));
                    result = fallbackToOriginal(path);
                    return result;
                }
                break;
            // Mode 2 decodes the full image at quality 99, so its output can exceed the source.
            case 2:
                try {
                    final Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path);
                    bytes = BitmapUtil.compressWithRotation(bitmap, 99, path, true);
                    long oldSize = new File(path).length();
                    // For example, a 2,000,000-byte source that encodes to 2,300,000 bytes is sent
                    // as it is, with needDelete false; a zero length skips this check.
                    if (oldSize != 0 && bytes.length > oldSize) {
                        com.winom.olog.Log.info(TAG, "id=" + idLong + " After compress file bigger, upload original image");
                        result = new UploadResult(md5, path, false);
                        return result;
                    }
                } catch (Exception e) {
                    com.winom.olog.Log.exception(TAG, "id=" + idLong + " Compress Image error", e);
                    PublishTask.setErrorMsg(MemoryUtils.getStackTraceString(e));
                    result = fallbackToOriginal(path);
                    return result;
                }
                break;
            case 1:
                try {
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, options.outWidth,
                            options.outHeight, 2560);
                    if (bitmap != null) {
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        bytes = BitmapUtil.compressWithRotation(bitmap, 70, path, false);
                    }
                } catch (Exception e) {
                    com.winom.olog.Log.exception(TAG, "id=" + idLong + " Compress Image error", e);
                    PublishTask.setErrorMsg(MemoryUtils.getStackTraceString(e));
                    result = fallbackToOriginal(path);
                    return result;
                }
                break;
        }
        // A null bitmap, or a mode other than 0, 1 or 2, leaves bytes null and falls back to the
        // original.
        if (bytes == null) {
            com.winom.olog.Log.info(TAG, "id=" + idLong + " After Compress Image error");
            PublishTask.setErrorMsg("unknow reason");
            result = fallbackToOriginal(path);
            return result;
        }
        // The name joins the external cache dir, the publish id and the current millis, such as
        // "<cacheDir>/42_<millis>.jpg", so retries do not collide.
        String temp = String.format(Locale.ENGLISH, "%s%s%d_%d.jpg",
                AppProperties.getInstance().getContext().getExternalCacheDir(),
                File.separator, PublishTask.getPublishId(), System.currentTimeMillis());
        File tempFile = new File(temp);
        if (BitmapUtil.writeBytesToFile(bytes, tempFile)) {
            // EXIF is copied with the scaled size, and the md5 of the new file becomes the scale
            // md5 sent to the server.
            ExifUtils.copyExifInfo(path, temp, width, height);
            result = new UploadResult(FileUtils.getFileMd5(tempFile), temp, true);
            return result;
        }
        com.winom.olog.Log.info(TAG, "id=" + idLong + " Write File Error: " + temp);
        PublishTask.setErrorMsg("write file error");
        result = fallbackToOriginal(path);
        return result;
    }

    /**
     * Returns null when the scaled decode fails, which createThumb turns into failure code 10.
     */
    private byte[] encodeThumbBytes(String path) {
        BitmapFactory.Options options = BitmapUtil.decodeBounds(path);
        Bitmap bitmap = BitmapUtil.decodeScaledFile(path, options.outWidth, options.outHeight, 480);
        if (bitmap == null) {
            return null;
        }
        return BitmapUtil.compressToJpeg(bitmap);
    }

    /**
     * Code 1 marks network and storage failures, with the reason text stored on the task first.
     */
    private void markFailed(PublishTask task, String reason) {
        task.setErrorMsg(reason);
        handleFailure(task, 1);
    }

    @SuppressLint("CheckResult")
    private void uploadImage(String oriMd5, String scaleMd5, String path,
                             PublishResource PublishResource, final PhotoInfo photoInfo, PublishTask PublishTask,
                             boolean deleteFile, boolean makeWorks) {
        long publishId = PublishTask.getPublishId();
        com.winom.olog.Log.debug(TAG, "id=" + publishId + " upload() called with: md5 = [" + oriMd5 + "], scaleMd5 = [" +
                scaleMd5 + "], path = [" + path + "], needDelete = [" + deleteFile + "], photoInfo = [" +
                photoInfo + "]  makeWorks = " + makeWorks);

        // A task already in state 3 is not uploaded further.
        if (PublishTask.getState() == 3) return;
        // Without a scale md5 the upload request cannot be built, so code 2 is set.
        if (TextUtils.isEmpty(scaleMd5)) {
            handleFailure(PublishTask, 2);
            return;
        }

        // The third slot is a format flag; 1 picks the ".png" suffix, any other value ".jpg".
        int[] options = new int[3];
        MediaUtils.getImageSize(path, options);
        int width = options[0];
        int height = options[1];
        String ext = options[2] == 1 ? ".png" : ".jpg";

        // The capture time comes from the PhotoInfo, else from EXIF, else from the task's create
        // time when EXIF gives 0.
        long time;
        if (photoInfo != null) {
            time = photoInfo.getTime();
        } else {
            time = FileUtils.getExifDate(path);
            if (time == 0) {
                time = PublishTask.getCreateTime();
            }
        }

        // The same network-derived quality goes into the request and, through createThumb, into
        // the PhotoInfo.
        int quality = getNetworkType();
        TimelineService.UploadInfoResponse uploadInfo;
        // The request blocks the calling thread until the first response or an error arrives.
        try {
            uploadInfo = (TimelineService.UploadInfoResponse) timelineService.requestUploadInfo(
                    new TimelineService.UploadInfoRequest(1, oriMd5, scaleMd5, time, width, height, quality, ext)).blockingFirst();
        } catch (Exception e) {
            // The server error code is read from the exception's cause; 10027 means the server
            // already holds the file and its id is used as a success.
            Throwable throwable = e.getCause();
            if (throwable instanceof OtherErrorCodeException) {
                OtherErrorCodeException ex = (OtherErrorCodeException) throwable;
                // the file is already stored on the server
                if (ex.getErrorCode() == 10027) {
                    attachResourceId(ex.getId(), PublishResource, makeWorks);
                    refreshTask(PublishTask);
                    if (!makeWorks) {
                        createThumb(photoInfo, oriMd5, scaleMd5, PublishTask, quality);
                    }

                    com.winom.olog.Log.info(TAG, "id=" + publishId + " file exist");
                    if (deleteFile) {
                        MediaUtils.deleteMedia(path);
                    }
                    return;
                }
            }
            String desc = MemoryUtils.getStackTraceString(e);
            markFailed(PublishTask, desc);
            com.winom.olog.Log.exception(TAG, "id=" + publishId + " net work error ", e);
            if (deleteFile) {
                MediaUtils.deleteMedia(path);
            }
            return;
        }
        // Both a null response and an empty path count as failure; the response's errCode goes
        // into the message.
        if (uploadInfo == null || TextUtils.isEmpty(path)) {
            String desc = " Upload Path Error " + path + " response: " + (uploadInfo != null ? uploadInfo.errCode : null);
            com.winom.olog.Log.error(TAG, "id=" + publishId + desc);
            markFailed(PublishTask, desc);
            if (deleteFile) {
                MediaUtils.deleteMedia(path);
            }
            return;
        }
        // The client is fetched for the endpoint given in the response.
        OSSClient ossClient = OssClientHolder.getClient(uploadInfo.endPoint);
        if (ossClient == null) {
            com.winom.olog.Log.error(TAG, "id=" + publishId + " Oss Client init fail");
            markFailed(PublishTask, " Oss Client init fail");
            if (deleteFile) {
                MediaUtils.deleteMedia(path);
            }
            return;
        }

        try {
            long startUpload = System.currentTimeMillis();
            // The resource id is attached and refreshTask runs only after uploadFile returns
            // without throwing.
            uploadFile(ossClient, uploadInfo.bucket, uploadInfo.objectKey, path, PublishResource);
            attachResourceId(uploadInfo.id, PublishResource, makeWorks);
            refreshTask(PublishTask);

            long costUpload = System.currentTimeMillis() - startUpload;
            com.winom.olog.Log.info(TAG, "id=" + publishId + " OSS upload success cost: " + costUpload);
            reportUpload(PublishTask, costUpload, path);
            if (!makeWorks) {
                createThumb(photoInfo, oriMd5, scaleMd5, PublishTask, quality);
            }
        } catch (Exception e) {
            com.winom.olog.Log.error(TAG, "id=" + publishId + " OSS upload failure: " + e);
            String desc = MemoryUtils.getStackTraceString(e);
            markFailed(PublishTask, desc);
        }
        // The file is deleted after both success and upload failure; deleteFile is true for
        // compressImage temp copies and false on the reuse path.
        if (deleteFile) {
            MediaUtils.deleteMedia(path);
        }
    }

    /**
     * Chooses between reusing a stored scale md5 and compressing again, then hands the result to
     * uploadImage.
     */
    private void uploadResource(PhotoInfo photoInfo, String oriMd5, String path,
                                long publishId, PublishResource PublishResource, PublishTask PublishTask, boolean makeWorks) {
        int quality = getNetworkType();
        com.winom.olog.Log.info(TAG, "id=" + publishId + " current res md5: " + oriMd5 + " path: " + path +
                " quality: " + quality + " photoInfo: " + photoInfo);
        if (photoInfo != null) {
            // A stored scaled version is reused only if it was made at a quality at least as high
            // as now; for example stored 2 with current 1 reuses it, stored 1 with current 2
            // compresses again.
            if (!TextUtils.isEmpty(photoInfo.getScaleMd5()) && photoInfo.getQuality() >= quality) {
                uploadImage(oriMd5, photoInfo.getScaleMd5(), path, PublishResource, photoInfo, PublishTask, false, makeWorks);
            } else {
                // A null result from compressImage means the source is gone, and the task is also
                // marked with code 10.
                long startCompress = System.currentTimeMillis();
                UploadResult result = compressImage(path, oriMd5, PublishTask);
                if (result == null) {
                    com.winom.olog.Log.error(TAG, "id=" + publishId + " get scale md5 fail");
                    handleFailure(PublishTask, 10);
                    return;
                }
                long costCompress = System.currentTimeMillis() - startCompress;
                com.winom.olog.Log.info(TAG, "id=" + publishId + " Compress Cost " + costCompress);
                reportCompress(PublishTask, costCompress, path);
                uploadImage(oriMd5, result.scaleMd5, result.path, PublishResource, photoInfo, PublishTask, result.needDelete, makeWorks);
            }
        } else {
            // With no PhotoInfo, the original md5 passed to the server is recomputed from the file
            // rather than taken from the argument.
            long startCompress = System.currentTimeMillis();
            UploadResult result = compressImage(path, oriMd5, PublishTask);
            if (result == null) {
                com.winom.olog.Log.error(TAG, "id=" + publishId + " get scale md5 fail");
                handleFailure(PublishTask, 10);
                return;
            }
            long costCompress = System.currentTimeMillis() - startCompress;
            com.winom.olog.Log.info(TAG, "id=" + publishId + " Compress Cost " + costCompress);
            reportCompress(PublishTask, costCompress, path);
            uploadImage(FileUtils.getFileMd5(path), result.scaleMd5, result.path, PublishResource, null, PublishTask, result.needDelete, makeWorks);
        }
    }

    /**
     * Entry point for a task; resources are handled in list order on the calling thread.
     */
    @Override
    public void upload2(PublishTask PublishTask) {
        long publishId = PublishTask.getPublishId();
        com.winom.olog.Log.info(TAG, "id=" + publishId + " start upload");
        for (PublishResource PublishResource : PublishTask.getResources()) {
            // Both checks run before each resource, so cancelling or deleting the task stops the
            // rest of the list.
            if (PublishTask.getState() == 3) break;
            if (isDeleted(PublishTask.getPublishId())) break;
            String resourceId = PublishResource.getResourceId();
            String md5 = PublishResource.getMd5();
            String path = PublishResource.getPath();
            // A resource with an id is not uploaded again, but its group photos are still tried,
            // so a retry can finish them.
            if (!TextUtils.isEmpty(resourceId)) {
                com.winom.olog.Log.info(TAG, "id=" + publishId + " md5: " + md5 + " path: " + path +
                        " resId already upload");
                uploadGroupPhotos(md5, publishId, PublishResource, PublishTask);
                continue;
            }
            long start = System.currentTimeMillis();
            PhotoInfo photoInfo = photoDao.findByMd5(md5);
            uploadResource(photoInfo, md5, path, publishId, PublishResource, PublishTask, false);
            // Group photos are tried even when the main upload failed, since uploadResource
            // reports failure only through the task.
            uploadGroupPhotos(md5, publishId, PublishResource, PublishTask);
            long costMills = System.currentTimeMillis() - start;
            com.winom.olog.Log.info(TAG, "id=" + publishId + " resource upload finish, cost: " + costMills);
        }
    }
}
