/*
 * Backs the notice-publishing screen: it loads a class's entity list for the view, and it uploads
 * the chosen photos before publishing a notice. submitUpload queues uploadPhotos on one background
 * thread. For each photo, prepareUploadImage re-encodes it by the stored publish mode, the
 * timeline service registers it, and the file is put to OSS. publishNotice then sends the
 * collected resource ids. Results reach NoticeView through onLoadClass, onFail and
 * onPublishSuccess, each behind a null check on getView().
 */
package com.soldelix.bizteacher.ui.notice;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.upload.OssClientHolder;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
import app.download.EntityBiz;
import app.util.AppProperties;
import app.imageutil.BitmapUtils;
import app.imageutil.ExifUtils;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@NBSInstrumented
public class NoticePresenter extends BasePresenter<NoticeView> {
    private final TimelineService timelineService;
    private final GroupConfigDao groupConfigDao;
    private final EntityDao userDao;
    /**
     * Built on a single-thread executor, so uploads submitted here run one at a time, in the order
     * they were submitted. The executor is shut down when the screen is destroyed; uploads already
     * submitted still run to the end.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Wraps the single-thread executor, so every scheduleDirect task below runs on that one thread
     * in submission order.
     */
    private final Scheduler scheduler = Schedulers.from(executor);

    public NoticePresenter(NoticeView view) {
        super(view);
        // Runs before any upload queued later on the same serial thread, so uploads run on a
        // thread with this name.
        scheduler.scheduleDirect(() -> Thread.currentThread().setName("notice-scheduler"));
        this.timelineService = RetrofitClient.instance().createApiService(TimelineService.class);
        this.groupConfigDao = StorageManager.getInstance().getConfigDao();
        this.userDao = DataCenter.getAccountStorage().getEntityDao();
        AppProperties.getInstance().getContext().getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After shutdown, scheduleDirect calls on this scheduler can no longer be accepted, so
        // submitUpload belongs to the screen's live period.
        executor.shutdown();
    }

    /**
     * Returns the file to upload paired with its MD5, or null when the path is missing, decoding
     * or encoding throws, the mode is not 0, 1 or 2, or the cache write fails. Modes 0 and 1
     * decode through decodeSampledBitmap (1080 or 2560) and encode at 50 or 70. Mode 2 decodes the
     * full file and encodes at 100.
     */
    private Pair<String, String> prepareUploadImage(String originMd5, String path) {
        if (path == null || !IoUtils.exists2(path)) {
            Log.error("NoticePresenter", "Get Scale Md5 File is delete: " + path);
            return null;
        }

        // Read straight from the DAO, so any stored value other than 0, 1 or 2 matches no branch
        // and leaves compressData null.
        int quality = StorageManager.getInstance().getConfigDao().getPublishMode();
        BitmapFactory.Options opts = BitmapUtil.decodeBounds(path);
        Log.info("NoticePresenter", "Path: " + path + " width: " + opts.outWidth + " height: " + opts.outHeight);
        Log.info("NoticePresenter", "Photo Quality: " + quality);
        int outWidth = opts.outWidth;
        int outHeight = opts.outHeight;

        byte[] compressData = null;
        if (quality == 0) {
            // HD
            try {
                Bitmap scaleBitmap = BitmapUtils.decodeSampledBitmap(path, outWidth, outHeight, 1080);
                if (scaleBitmap != null) {
                    // The decoded size replaces the bounds so that the EXIF copied at the end
                    // describes the re-encoded pixels.
                    outWidth = scaleBitmap.getWidth();
                    outHeight = scaleBitmap.getHeight();
                    compressData = BitmapUtil.compressWithRotation(scaleBitmap, 50, path, false);
                }
            } catch (Exception e) {
                Log.infoFormat("NoticePresenter", "Compress Image error", e);
                return null;
            }
        } else if (quality == 1) {
            // 2K
            try {
                Bitmap scaleBitmap = BitmapUtils.decodeSampledBitmap(path, outWidth, outHeight, 2560);
                if (scaleBitmap != null) {
                    outWidth = scaleBitmap.getWidth();
                    outHeight = scaleBitmap.getHeight();
                    compressData = BitmapUtil.compressWithRotation(scaleBitmap, 70, path, false);
                }
            } catch (Exception e) {
                Log.infoFormat("NoticePresenter", "Compress Image error", e);
                return null;
            }
        } else if (quality == 2) {
            // Origin
            try {
                Bitmap originBitmap = NBSBitmapFactoryInstrumentation.decodeFile(path);
                compressData = BitmapUtil.compressWithRotation(originBitmap, 100, path, true);
                // Example: a 2,000,000-byte original re-encoded to 2,400,000 bytes is returned as
                // (path, originMd5) and no cache file is written. A length of 0 skips the
                // comparison and keeps the re-encoded bytes.
                long originFileLength = new File(path).length();
                if (originFileLength != 0) {
                    // Keep the original file when re-encoding only makes it larger
                    if (compressData.length > originFileLength) {
                        Log.info("NoticePresenter", "After compress file bigger, upload original image");
                        return new Pair<>(path, originMd5);
                    }
                }
            } catch (Exception e) {
                Log.infoFormat("NoticePresenter", "Compress Image error", e);
                return null;
            }
        }
        if (compressData != null) {
            // Named by the current time in the app's external cache directory, so each successful
            // call leaves a new file there.
            String scalePath = AppProperties.getInstance().getContext().getExternalCacheDir() + File.separator + System.currentTimeMillis() + ".jpg";
            File scaleFile = new File(scalePath);
            boolean writeFile = BitmapUtil.writeBytesToFile(compressData, scaleFile);
            if (!writeFile) {
                Log.info("NoticePresenter", "Write Image error");
                return null;
            }
            ExifUtils.copyExifInfo(path, scalePath, outWidth, outHeight);
            // The MD5 is taken from the written file, because its bytes differ from the
            // original's.
            return new Pair<>(scalePath, FileUtils.getFileMd5(scaleFile));
        }

        Log.info("NoticePresenter", " After Compress Image error");
        return null;
    }

    /**
     * Clamps the publish mode for the upload request: 0 and 1 pass through and every other value
     * is sent as 2.
     */
    private int getPhotoQualityMode() {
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

    @SuppressLint("CheckResult")
    public void loadClass(String uid) {
        // Reads entity data on the io scheduler, expands the uid list through
        // EntityBiz.loadEntityInfos, and delivers the result on the main thread.
        Observable.fromCallable(() -> fetchClassInfo(uid))
                .flatMap(EntityBiz::loadEntityInfos)
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::dispatchLoadClass);
    }

    /**
     * Produces two uids in a fixed order: the first related entity's uid, then the given uid.
     */
    private List<String> fetchClassInfo(String uid) throws Exception {
        EntityInfo entityInfo = userDao.findFirstRelated(uid);
        List<String> result = new ArrayList<>();
        result.add(entityInfo.getUid());
        result.add(uid);
        return result;
    }

    private void dispatchLoadClass(List infoList) throws Exception {
        if (getView() != null) {
            getView().onLoadClass(infoList);
        }
    }

    public void submitUpload(List<PhotoFeatureItem> photoList, String teacherId, String message, List<String> targetIds) {
        // Queued on the single upload thread, so a second submission starts only after the
        // previous batch has finished.
        scheduler.scheduleDirect(() -> uploadPhotos(photoList, teacherId, message, targetIds));
    }

    /**
     * All of these notify methods end in the same onFail call. They differ only in the failure
     * point each one is posted from.
     */
    private void notifyCompressFail() {
        if (getView() != null) {
            getView().onFail();
        }
    }

    private void notifyUploadInfoFail() {
        if (getView() != null) {
            getView().onFail();
        }
    }

    private void notifyUploadResponseFail() {
        if (getView() != null) {
            getView().onFail();
        }
    }

    private void notifyOssClientFail() {
        if (getView() != null) {
            getView().onFail();
        }
    }

    private void notifyOssUploadFail() {
        if (getView() != null) {
            getView().onFail();
        }
    }

    private void notifyPublishSuccess() {
        if (getView() != null) {
            getView().onPublishSuccess();
        }
    }

    private void notifyPublishFail() {
        if (getView() != null) {
            getView().onFail();
        }
    }

    /**
     * Works through the photos in order and collects one resource id per photo that succeeds. A
     * failed compression, a null response or path, or a missing OSS client ends the batch without
     * publishing. A failed info request or OSS put reports onFail, skips that photo and keeps
     * going.
     */
    private void uploadPhotos(List<PhotoFeatureItem> photoList, String teacherId, String message, List<String> targetIds) {
        List<String> resIds = new ArrayList<>();
        for (PhotoFeatureItem item : photoList) {
            String path = item.getPhotoInfo() != null ? item.getPhotoInfo().getPath() : null;
            // The MD5 of the untouched original goes to the server together with the MD5 of the
            // file actually uploaded.
            String originMd5 = path != null ? FileUtils.getFileMd5(path) : null;
            Pair<String, String> scaleInfo = prepareUploadImage(originMd5, path);
            if (scaleInfo == null) {
                Log.error("NoticePresenter", "compress pair return null");
                postIfViewAlive(this::notifyCompressFail);
                return;
            }
            String scaleMd5 = scaleInfo.second;
            // From here on, path names the file chosen for upload, which is either the cache copy
            // or the original.
            path = scaleInfo.first;
            int[] sizeInfo = new int[3];
            long originTime;
            long scaleTime;
            String scaleSuffix = ".jpg";
            int width = 0;
            int height = 0;
            if (item.getPhotoInfo() != null) {
                originTime = item.getPhotoInfo().getTime();
                if (!IoUtils.exists2(path)) {
                    scaleTime = originTime;
                } else {
                    scaleTime = originTime;
                    // getImageSize fills sizeInfo with width, height and a type flag. A flag of 1
                    // switches the suffix to .png. If the file is missing, width and height stay
                    // 0.
                    MediaUtils.getImageSize(path, sizeInfo);
                    width = sizeInfo[0];
                    height = sizeInfo[1];
                    if (sizeInfo[2] == 1) {
                        scaleSuffix = ".png";
                    }
                }
            } else {
                if (!IoUtils.exists2(path)) {
                    originTime = System.currentTimeMillis();
                    scaleTime = originTime;
                } else {
                    scaleTime = FileUtils.getExifDate(path);
                    MediaUtils.getImageSize(path, sizeInfo);
                    width = sizeInfo[0];
                    height = sizeInfo[1];
                    if (sizeInfo[2] == 1) {
                        scaleSuffix = ".png";
                    }
                }
            }

            TimelineService.UploadInfoResponse response = null;
            try {
                response = timelineService.requestUploadInfo(
                        new TimelineService.UploadInfoRequest(1, originMd5, scaleMd5, scaleTime, width, height, getPhotoQualityMode(), scaleSuffix))
                        .blockingFirst();
            } catch (Exception e) {
                // Only the wrapped cause is checked for OtherErrorCodeException; any other
                // exception falls through to the failure report.
                Throwable throwable = e.getCause();
                if (throwable instanceof OtherErrorCodeException) {
                    OtherErrorCodeException exception = (OtherErrorCodeException) throwable;
                    // The file is already on the server, reuse its id
                    if (10027 == exception.getErrorCode()) {
                        // The photo counts as uploaded with the id carried by the error, and the
                        // OSS put is skipped.
                        resIds.add(exception.getId());
                        Log.info("NoticePresenter", "code: " + 10027 + ", 文件已存在");
                        continue;
                    }
                }
                Log.exception("NoticePresenter", "Upload File error", e);
                postIfViewAlive(this::notifyUploadInfoFail);
                // Reports onFail but keeps the loop running, so the notice can still be published
                // without this photo.
                continue;
            }

            if (response == null || path == null) {
                Log.error("NoticePresenter", "Upload File error: " + response + " path: " + path);
                postIfViewAlive(this::notifyUploadResponseFail);
                return;
            }

            // The client is looked up by the endpoint the server returned for this photo.
            OSSClient client = OssClientHolder.getClient(response.endPoint);
            if (client == null) {
                Log.error("NoticePresenter", "Oss Client init fail");
                postIfViewAlive(this::notifyOssClientFail);
                return;
            }

            try {
                // A blocking put of the local file under the returned bucket and key. The id is
                // added only after it returns, so a failed put leaves this photo out of the
                // notice.
                client.putObject(new PutObjectRequest(response.bucket, response.objectKey, path));
                Log.info("NoticePresenter", "OSS upload success, scaleMd5: " + scaleMd5 + " path: " + path);
                resIds.add(response.id);
            } catch (Exception e) {
                Log.exception("NoticePresenter", "OSS upload failure: ", e);
                postIfViewAlive(this::notifyOssUploadFail);
            }
        }

        // Reached even when some photos failed at the info or OSS step, and with an empty photo
        // list, which publishes an empty resource list.
        publishNotice(resIds, teacherId, message, targetIds);
    }

    @SuppressLint("CheckResult")
    private void publishNotice(List<String> resIds, String teacherId, String message, List<String> targetIds) {
        TimelineService.PublishNoticeRequest request = new TimelineService.PublishNoticeRequest();
        request.t = teacherId;
        request.ct = message;
        request.c = targetIds;
        request.res = resIds;

        BaseResponse response = null;
        try {
            // Blocks the upload thread until the server answers, so the next queued batch waits
            // for this publish.
            response = timelineService.publishNotice(request)
                    .blockingFirst();
        } catch (Exception e) {
            postIfViewAlive(this::notifyPublishFail);
        }
        // On an exception, response stays null, so a batch that reported onFail never also reports
        // success.
        if (response == null) {
            return;
        }

        postIfViewAlive(this::notifyPublishSuccess);
    }
}
