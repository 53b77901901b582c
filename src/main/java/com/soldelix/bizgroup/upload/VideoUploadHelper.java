/*
 * Uploads the video resources of a publish task that have no server id yet. Each resource's md5 is
 * looked up in the photo table. If a scaled hash is already recorded, the original file is sent
 * unchanged. Otherwise the video may be re-encoded and is remuxed for fast start. Upload info is
 * requested from the timeline service, the file goes to OSS, and a first-frame thumbnail plus the
 * scaled hash are saved on the PhotoInfo so later uploads of the same video skip compression.
 */
package com.soldelix.bizgroup.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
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
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.libmediaeffect.LQMediaEffect;
import com.soldelix.tonot.libmediaeffect.mp4Transcoder.LQMP4Transcoder;
import com.winom.olog.Logger2;
import app.util.AppProperties;
import app.thumbcache.CacheManager;
import app.thumbcache.ThumbDao;
import app.thumbcache.ThumbRecord;
import app.video.compress.VideoCompressor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 视频上传辅助类
 */
public class VideoUploadHelper extends UploadHelperBase {
    private static final String TAG = "VideoUploadHelper";

    private PhotoDao photoInfoDao = StorageManager.getInstance().getPhotoDao();
    private ThumbDao thumbStore = CacheManager.getInstance().getThumbDao();

    @Override
    public void upload2(PublishTask task) {
        long id = task.getId();
        Logger2.info(TAG, "id=" + id + " start upload");
        // The state and deletion check runs before every resource. A compression failure returns
        // at once and skips the remaining resources.
        for (PublishResource resource : task.getResources()) {
            if (task.getState() == 3 || isDeleted(task.getId())) {
                return;
            }
            String md5 = resource.getMd5();
            String path = resource.getPath();
            if (TextUtils.isEmpty(resource.getResourceId())) {
                PhotoInfo photoInfo;
                long startTime = System.currentTimeMillis();
                photoInfo = photoInfoDao.findByMd5(md5);
                Logger2.info(TAG, "id=" + id + " current res md5: " + md5 + " path: " + path + " photoInfo: " + photoInfo);
                if (photoInfo != null) {
                    // A stored scaled hash means no compression is needed. The resource's own path
                    // is uploaded with needDelete false, so the user's video is kept.
                    if (!TextUtils.isEmpty(photoInfo.getScaleMd5())) {
                        uploadVideo(md5, photoInfo.getScaleMd5(), path, resource, photoInfo, task, false);
                    } else {
                        long compressStartTime = System.currentTimeMillis();
                        UploadResult uploadResult = compressVideo(task, path, md5);
                        if (uploadResult == null) {
                            Logger2.error(TAG, "id=" + id + " get scale md5 fail");
                            handleFailure(task, 10);
                            return;
                        }
                        long compressCost = System.currentTimeMillis() - compressStartTime;
                        Logger2.info(TAG, "id=" + id + " Compress Cost " + compressCost);
                        reportCompress(task, compressCost, path);
                        uploadVideo(md5, uploadResult.scaleMd5, uploadResult.path, resource, photoInfo, task, uploadResult.needDelete);
                    }
                } else {
                    long compressStartTime = System.currentTimeMillis();
                    UploadResult uploadResult = compressVideo(task, path, md5);
                    if (uploadResult == null) {
                        Logger2.error(TAG, "id=" + id + " get scale md5 fail");
                        handleFailure(task, 10);
                        return;
                    }
                    long compressCost = System.currentTimeMillis() - compressStartTime;
                    Logger2.info(TAG, "id=" + id + " Compress Cost " + compressCost);
                    reportCompress(task, compressCost, path);
                    // Without a PhotoInfo, the origin hash is recomputed from the file on disk
                    // rather than taken from the resource. compressVideo never deletes the
                    // original path, so the file still exists.
                    String itemMd5 = FileUtils.getMd5(path);
                    uploadVideo(itemMd5, uploadResult.scaleMd5, uploadResult.path, resource, null, task, uploadResult.needDelete);
                }
                long timeCost = System.currentTimeMillis() - startTime;
                Logger2.info(TAG, "id=" + id + " resource upload finish, cost: " + timeCost);
            } else {
                Logger2.info(TAG, "id=" + id + " md5: " + md5 + " path: " + path + " resId already upload");
            }
        }
    }

    /**
     * A cancelled task returns before any request is made.
     */
    private void uploadVideo(String md5, String scaleMd5, String path, PublishResource resource, PhotoInfo photoInfo, PublishTask task, boolean needDelete) {
        if (task.getState() == 3) {
            return;
        }
        long id = task.getId();
        Logger2.debug(TAG, "id=" + id + " upload() called with: md5 = [" + md5 + "], scaleMd5 = [" + scaleMd5 + "], path = [" + path + "], needDelete = [" + needDelete + "], photoInfo = [" + photoInfo + "]");

        long createTime;
        int videoWidth;
        int videoHeight;

        // Creation time and size come from the stored PhotoInfo when present. Otherwise they are
        // read from the file, and a zero creation time falls back to the task's creation time.
        if (photoInfo != null) {
            createTime = photoInfo.getTime();
            videoWidth = photoInfo.getWidth();
            videoHeight = photoInfo.getHeight();
        } else {
            createTime = FileUtils.getVideoTime(path);
            if (createTime == 0) {
                createTime = task.getCreateTime();
            }
            int[] sizes = new int[2];
            MediaUtils.getVideoSize(path, sizes);
             videoWidth = sizes[0];
             videoHeight = sizes[1];

        }

        TimelineService.UploadInfoResponse response;
        try {
            // The request sets type 2, the current network type and a fixed ".mp4" suffix.
            // blockingFirst waits synchronously for the answer.
            TimelineService.UploadInfoRequest uploadInfoRequest = new TimelineService.UploadInfoRequest(
                    2, md5, scaleMd5, createTime,
                    videoWidth, videoHeight, getNetworkType(), ".mp4");
            // 同步操作
            response = (TimelineService.UploadInfoResponse) timelineService.requestUploadInfo(uploadInfoRequest).blockingFirst();
        } catch (Exception e) {
            Throwable throwable = e.getCause();
            if (throwable instanceof OtherErrorCodeException) {
                OtherErrorCodeException oe = (OtherErrorCodeException) throwable;
                // On code 10027 the server's id is taken and the thumbnail and scaled hash are
                // still recorded, as after a normal upload.
                if (oe.getErrorCode() == 10027) {
                    // 文件已存在
                    resource.setResourceId(oe.getId());
                    refreshTask(task);
                    saveScaleThumb(photoInfo, md5, scaleMd5, task);
                    Logger2.info(TAG, "id=" + id + " file exist");
                } else {
                    task.setFailReason(MemoryUtils.getStackTrace(e));
                    handleFailure(task, 1);
                    Logger2.error(TAG, "id=" + id + " net work error ", e);
                }
            } else {
                task.setFailReason(MemoryUtils.getStackTrace(e));
                handleFailure(task, 1);
                Logger2.error(TAG, "id=" + id + " net work error ", e);
            }
            if (needDelete) {
                MediaUtils.deleteMedia(path);
            }
            return;
        }

        if (response == null || TextUtils.isEmpty(path)) {
            String msg = " Upload Path Error " + path + " response: " + ((response != null) ? response.errCode : null);
            task.setFailReason(msg);
            handleFailure(task, 1);
            Logger2.error(TAG, "id=" + id + msg);
            if (needDelete) {
                MediaUtils.deleteMedia(path);
            }
            return;
        }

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
            // The resource id and the thumbnail record are written only after uploadFile returns
            // normally.
            uploadFile(client, response.bucket, response.objectKey, path, resource);
            resource.setResourceId(response.id);
            refreshTask(task);
            long timeCost = System.currentTimeMillis() - startTime;
            Logger2.info(TAG, "id=" + id + " OSS upload success cost: " + timeCost);
            reportUpload(task, timeCost, path);
            saveScaleThumb(photoInfo, md5, scaleMd5, task);
        } catch (Exception e) {
            Logger2.error(TAG, "id=" + id + " OSS upload failure: " + e);
            task.setFailReason(MemoryUtils.getStackTrace(e));
            handleFailure(task, 1);
        }
        if (needDelete) {
            MediaUtils.deleteMedia(path);
        }
    }

    /**
     * Runs only for a known PhotoInfo without a scaled hash, and only if the DAO has no scaled
     * hash for this md5. It saves the first-frame JPEG as a ThumbRecord keyed by the origin md5.
     * It then stores the scaled hash, moves state 0 to 2, and updates the entity. If writing the
     * thumbnail file fails, the PhotoInfo is still updated. Any exception, including an empty
     * thumbnail, fails the task with code 10 even though the upload already succeeded.
     */
    private void saveScaleThumb(PhotoInfo photoInfo, String md5, String scaleMd5, PublishTask task) {
        if (photoInfo == null || !TextUtils.isEmpty(photoInfo.getScaleMd5())) {
            return;
        }
        long id = task.getId();
        boolean update = photoInfoDao.hasScaleMd5(md5);
        if (update) {
            return;
        }
        try {
            byte[] thumb = extractFrameBytes(photoInfo.getPath());
            if (thumb == null || thumb.length == 0) {
                throw new IllegalArgumentException("Thumb is null");
            }
            String path = FileUtils.createTempPath();
            File file = new File(path);
            boolean success = BitmapUtil.saveToFile(thumb, file);
            if (success) {
                ThumbRecord record = new ThumbRecord();
                record.setMd5(md5);
                record.setPath(path);
                thumbStore.insert(record);
            }
            photoInfo.setScaleMd5(scaleMd5);
            if (photoInfo.getState() == 0) {
                photoInfo.setState(2);
            }
            photoInfoDao.updateEntity(photoInfo);
        } catch (Exception e) {
            Logger2.error(TAG, "id=" + id + " createThumbOfVideo error", e);
            task.setFailReason(MemoryUtils.getStackTrace(e));
            handleFailure(task, 10);
        }
    }

    /**
     * Takes the sync frame closest to time 0 and encodes it with compressToJpeg. The finally block
     * releases the retriever even when setDataSource throws.
     */
    private byte[] extractFrameBytes(String path) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(path);
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            retriever.release();
        }
        return BitmapUtil.compressToJpeg(bitmap);
    }

    /**
     * Returns null when the source is missing or compression fails. Otherwise it returns the hash
     * and path of the file to upload from fastStartVideo. Only videos above 4 MiB with a bitrate
     * above the target are re-encoded.
     */
    private UploadResult compressVideo(PublishTask task, String path, String md5) {
        long id = task.getId();
        if (path == null || !IoUtils.exists2(path)) {
            Logger2.error(TAG, "id=" + id + " Video Empty Or Deleted: " + path);
            handleFailure(task, 2);
            return null;
        }

        File file = new File(path);
        long size = file.length();
        // 4MB
        if (size <= 4 * 1024 * 1024) {
            Logger2.info(TAG, "id=" + id + " Size too small, skip compress: " + path);
            return fastStartVideo(id, md5, path, false);
        }
        boolean needDelete = true;

        Context context =  AppProperties.getInstance().getContext();
        long startTime = System.currentTimeMillis();

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing metadata value makes Integer.parseInt throw. The catch then releases the
            // retriever and sets path to null, so null is returned.
            int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            retriever.release();

            // The target bitrate depends on the shorter side: 2,000,000 below 1080 and 2,500,000
            // from 1080 up. For example, a 1920x1080 video has shorter side 1080, so a 3,000,000
            // bitrate is re-encoded while a 2,400,000 one is kept.
            int size1 = videoWidth > videoHeight ? videoHeight : videoWidth;
            int desRate = (size1 < 1080 ? (int) (2 * Math.pow(10, 6)) : (int) (2.5 * Math.pow(10, 6)));
            if (rate <= desRate) {
                Logger2.info(TAG, "id=" + id + " Rate too small, skip compress: " + rate + " path: " + path);
                // The path still points at the user's video, so it must not be deleted after
                // upload.
                needDelete = false;
            } else {
                // The output goes to the external cache as VIDEO_, the current thread's hash code,
                // and a yyyyMMdd_HHmmss stamp, with an ".mp4" extension.
                String destPath = context.getExternalCacheDir().getAbsolutePath() + File.separator +
                        String.format(Locale.ENGLISH, "VIDEO_%d_%s.mp4", Thread.currentThread().hashCode(),
                        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
                destPath = new File(destPath).getAbsolutePath();

                // A user config flag selects the new transcoder, which falls back to
                // VideoCompressor, or VideoCompressor alone. A failed compression sets path to
                // null.
                boolean isNew = DataCenter.getInstance().getUserConfig().isNewVideoCompress();
                Logger2.info(TAG, "id=" + id + " is new video compress = " + isNew);
                if (isNew) {
                    path = newVideoCompress(videoWidth, videoHeight, desRate, path, destPath, id);
                } else {
                    boolean result = VideoCompressor.compress(path, destPath, videoWidth, videoHeight, desRate);
                    path = result ? destPath : null;
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "id=" + id + " get video info exception: ", e);
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            task.setFailReason(MemoryUtils.getStackTrace(e));
            path = null;
        }
        // Any non-empty path is remuxed. md5 is null here so the hash is computed on the final
        // file rather than on the source.
        if (!TextUtils.isEmpty(path)) {
            Logger2.info(TAG, "id=" + id + " Compress Cost " + (System.currentTimeMillis() - startTime));
            return fastStartVideo(id, null, path, needDelete);
        } else {
            Logger2.error(TAG, "id=" + id + " After Compress return null");
            task.setFailReason("unknow reason");
            return null;
        }
    }

    /**
     * Remuxes into a new cache file named by the current millisecond count. On success a temporary
     * input is deleted and the output is always marked needDelete. On failure the input path and
     * needDelete are kept. A non-empty md5 passed in is returned as is, even when the path
     * changed.
     */
    private UploadResult fastStartVideo(long id, String md5, String path, boolean needDelete) {
        long startTime = System.currentTimeMillis();
        String destPath = AppProperties.getInstance().getContext().getExternalCacheDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mp4";
        boolean result = LQMediaEffect.FastStartMp4(path, destPath);
        Logger2.info(TAG, "id=" + id + " fast start mp4 result: " + result + " md5: " + md5 + " path: " + path + " needDelete: " + needDelete);
        if (result) {
            if (needDelete) {
                FileUtils.deleteFile(path);
            }
            path = destPath;
            needDelete = true;
        }

        if (TextUtils.isEmpty(md5)) {
            md5 = FileUtils.getFileMd5(new File(path));
        }
        Logger2.info(TAG, "id=" + id + " After fastMp4 Video: " + md5 + " path: " + path + " cost: " + (System.currentTimeMillis() - startTime));
        return new UploadResult(md5, path, needDelete);
    }

    /**
     * 新版转码，失败时回退到旧版压缩；返回输出路径，全部失败时返回 null
     */
    private String newVideoCompress(int videoWidth, int videoHeight, int desRate, String path, String destPath, long id) {
        // transcode runs only if open succeeds. On either failure VideoCompressor writes to the
        // same destPath, and null is returned only if that fallback also fails.
        LQMP4Transcoder transcoder = new LQMP4Transcoder();
        if (!transcoder.open(path, destPath) || !transcoder.transcode()) {
            Logger2.info(TAG, "id=" + id + " is new video compress error ");
            boolean result = VideoCompressor.compress(path, destPath, videoWidth, videoHeight, desRate);
            if (!result) {
                return null;
            }
        }
        return destPath;
    }
}
