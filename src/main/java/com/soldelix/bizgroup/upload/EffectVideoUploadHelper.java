/*
 * Turns a publish task's effect groups into mp4 videos and then either keeps them locally or
 * uploads them. Each group is an effect resource followed by image resources. upload2 walks the
 * resources in order. For each unfinished effect it calls buildEffectScene, which blocks until the
 * effect package and its logo have finished loading. It then adds each following image to the
 * scene, using resolveImageSource to get a local file and a normalised face rectangle. Finally it
 * exports the scene through the shared effectSurface. In save-only mode the export is moved to the
 * memory directory; otherwise uploadMediaFile requests upload info, sends the file to OSS, and
 * markResourceUploaded writes the server id back to the task.
 */
package com.soldelix.bizgroup.upload;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.alibaba.sdk.android.oss.OSSClient;
import com.soldelix.bizgroup.guide.effect.EffectLogoManager;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.EffectLogoItem;
import com.sensetime.faceapi.model.FaceInfo;
import com.soldelix.bizgroup.storage.GroupRelationDao;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.InvalidPhotoInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.LQEffectSurface;
import com.winom.olog.Log;
import app.util.AppProperties;
import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 精彩视频上传
 */
public class EffectVideoUploadHelper extends UploadHelperBase {
    private static final String TAG = "MultiEffectVideoUploadHelper";

    private PhotoDao photoInfoStore = StorageManager.getInstance().getPhotoDao();
    private GroupRelationDao storageDao = StorageManager.getInstance().getMemberDao();
    /**
     * One surface is shared by every export of this helper; upload2 starts it before each export,
     * and the export listener stops it when that export ends.
     */
    private LQEffectSurface effectSurface = new LQEffectSurface(AppProperties.getInstance().getContext());
    private EffectManager effectRepository = EffectManager.getInstance();
    private EffectLogoManager logoManager = EffectLogoManager.getInstance();
    /**
     * Store used by recordMediaPath to save an InvalidPhotoInfo for every video path moved into
     * the memory directory.
     */
    private InvalidPhotoDao pathRecordStore = StorageManager.getInstance().getFaceDao();

    /**
     * 构造场景
     */
    private LQEffectScene buildEffectScene(String effectMd5, PublishTask publishTaskInfo) {
        // Only the task id is read from the task here; it tags log lines, and the task itself is
        // passed to handleFailure.
        long id = publishTaskInfo.getTaskId();
        EffectItem effectItem = null;
        // 只看第一个 md5 匹配的特效包
        for (EffectItem item : effectRepository.getEffects(1)) {
            // The loop breaks on the first md5 match whether or not its version is supported, so
            // an unsupported match leaves effectItem null and fails with code 8 below.
            if (item.getMd5().equals(effectMd5)) {
                if (item.isVersionSupported()) {
                    effectItem = item;
                    break;
                } else {
                    Log.error(TAG, "id=" + id + " version not support " + effectMd5 + " version: " + item.getVersion() + " max: 10");
                    break;
                }
            }
        }
        if (null == effectItem) {
            Log.error(TAG, "id=" + id + " No Selected Effect pack");
            handleFailure(publishTaskInfo, 8);
            return null;
        }
        // Two counts, one for the effect package and one for the logo; each listener counts down
        // on success and on failure, so await returns once both loads have ended either way. The
        // isSucceed checks afterwards decide the outcome.
        CountDownLatch countDownLatch = new CountDownLatch(2);
        EffectItem finalEffectItem = effectItem;
        effectItem.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
            @Override
            public void onDownloading() {
            }

            @Override
            public void onLoadSuccess() {
                countDownLatch.countDown();
                // The listener removes itself after its single countdown so the item does not
                // count the latch down again on a later state change.
                finalEffectItem.removeOnTaskChangeListener(this);
            }

            @Override
            public void onLoadFail() {
                countDownLatch.countDown();
                finalEffectItem.removeOnTaskChangeListener(this);
            }

            @Override
            public void onZipProgress(int percent) {

            }
        });
        // If the logo cannot be resolved, the method returns before the second listener is
        // registered, so it never waits on the latch.
        EffectLogoItem logoItem = logoManager.resolveLogo(effectItem, null);
        if (null == logoItem) {
            Log.error(TAG, "id=" + id + " logo is null item: " + finalEffectItem);
            handleFailure(publishTaskInfo, 8);
            return null;
        }
        logoItem.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
            @Override
            public void onDownloading() {
            }

            @Override
            public void onLoadSuccess() {
                countDownLatch.countDown();
                logoItem.removeOnTaskChangeListener(this);
            }

            @Override
            public void onLoadFail() {
                countDownLatch.countDown();
                logoItem.removeOnTaskChangeListener(this);
            }

            @Override
            public void onZipProgress(int percent) {
            }
        });
        try {
            // An interrupt is only logged; execution falls through to the isSucceed checks, which
            // fail the task if either load has not completed.
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.exception(TAG, "handleEffectItem", e);
        }
        if (!effectItem.isSucceed()) {
            Log.error(TAG, "id=" + id + " load Effect fail: " + finalEffectItem);
            handleFailure(publishTaskInfo, 8);
            return null;
        }
        if (!logoItem.isSucceed()) {
            Log.error(TAG, "id=" + id + " load logo fail: " + logoItem);
            handleFailure(publishTaskInfo, 8);
            return null;
        }

        // The scene is read from the effect's unzip directory. The logo path becomes its brand
        // overlay and the volume is set to 0.
        LQEffectScene effectScene = new LQEffectScene(effectItem.getUnZipPath(), LQEffectScene.SceneType.Video);

        effectScene.setBrands(logoItem.getLogoPath());
        effectScene.setVolume(0); //设置视频音量
        return effectScene;
    }

    /**
     * 处理图片资源
     */
    private Pair<String, RectF> resolveImageSource(String effectMd5, String media, PublishTask effectMaterialInfo) {
        long id = effectMaterialInfo.getTaskId();
        RectF rectF = null;
        if (TextUtils.isEmpty(effectMd5)) {
            if (TextUtils.isEmpty(media)) {
                Log.error(TAG, "id=" + id + " md5 and path is all empty");
                handleFailure(effectMaterialInfo, 2);
                return null;
            }
            // Without an md5 there is no stored photo and no face data, so the whole image is used
            // as the unit rectangle.
            rectF = BitmapUtils.unitRectF();
            return new Pair<>(media, rectF);
        }
        PhotoInfo photoInfo = photoInfoStore.findByMd5(effectMd5);
        if (null == photoInfo) {
            if (TextUtils.isEmpty(media)) {
                Log.error(TAG, "id=" + id + " photo info and path is all empty");
                handleFailure(effectMaterialInfo, 2);
                return null;
            }
            rectF = BitmapUtils.unitRectF();
            return new Pair<>(media, rectF);
        }
        String savePath = null;
        if (TextUtils.isEmpty(photoInfo.getPath())) {
            // A URL counts as usable only if it is present and its stored fetch time has not
            // expired; otherwise a new one is requested below.
            if (!TextUtils.isEmpty(photoInfo.getUrl()) && !AesUtils.isExpired(photoInfo.getUrlTime())) {
                try {
                    ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    builder.setTag(photoInfo.getUrl());
                    File imageLoaderFile = imageLoader.loadFile(builder.build());
                    savePath = imageLoaderFile.getAbsolutePath();
                } catch (Exception e) {
                    Log.exception(TAG, "id=" + id + " Download File Fail: ", e);
                    handleFailure(effectMaterialInfo, 2);
                    return null;
                }
            } else {
                try {
                    TimelineService.GetResourcePathInOssRequest request = new TimelineService.GetResourcePathInOssRequest(photoInfo.getMd5());
                    // blockingFirst runs the request synchronously on the upload thread. An error
                    // lands in the catch below and fails the task with code 2.
                    TimelineService.GetResourcePathInOssResponse response = (TimelineService.GetResourcePathInOssResponse) this.timelineService.getResourcePath(request).blockingFirst();

                    if (null != response && !TextUtils.isEmpty(response.p)) {
                        // The new URL (p), the origin URL (sp) and the current time are saved on
                        // the photo so later calls can reuse the URL until it expires.
                        photoInfo.setUrl(response.p);
                        photoInfo.setOriginUrl(response.sp);
                        photoInfo.setUrlTime(System.currentTimeMillis());
                        photoInfoStore.updateEntity(photoInfo);
                    } else {
                        Log.error(TAG, "id=" + id + " Get Resource From Net Fail: " + photoInfo.getMd5());
                        handleFailure(effectMaterialInfo, 2);
                        return null;
                    }
                    ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    builder.setTag(photoInfo.getUrl());
                    File imageLoaderFile = imageLoader.loadFile(builder.build());
                    savePath = imageLoaderFile.getAbsolutePath();
                } catch (Exception exception) {
                    Log.exception(TAG, "id=" + id + " Get Resource From Net Fail: " + photoInfo.getMd5(), exception);
                    handleFailure(effectMaterialInfo, 2);
                    return null;
                }
            }
        } else {
            savePath = photoInfo.getPath();
        }

        // Only the first group relation for this md5 is consulted, and its face rectangle decides
        // the focus area.
        GroupRelationInfo memberInfo = storageDao.getFirstGroupByMd5(effectMd5);
        if (null != memberInfo) {
            FaceInfo faceInfo = memberInfo.getFaceInfo();
            if (null != faceInfo && null != faceInfo.faceRect) {
                int width = photoInfo.getCropWidth();
                int height = photoInfo.getCropHeight();
                Rect target = new Rect();
                // Source and target sizes are both the crop size, so the rect is mapped into crop
                // coordinates and then divided by the crop size. Example: with a 1000x800 crop and
                // a mapped rect of left 250, top 200, right 750, bottom 600, the result is 0.25,
                // 0.25, 0.75, 0.75.
                BitmapUtils.mapRectToScaled(faceInfo.faceRect, target, width, height, width, height);
                rectF = new RectF(target);
                rectF.left /= width;
                rectF.right /= width;
                rectF.top /= height;
                rectF.bottom /= height;
            }
        }

        // With no relation, no face info or no face rect, the image falls back to the unit
        // rectangle.
        if (null == rectF) {
            rectF = BitmapUtils.unitRectF();
        }
        return new Pair<>(savePath, rectF);
    }

    /**
     * Writes the server id onto the first effect resource that has no resource id yet; this relies
     * on earlier groups already carrying their ids. Type 5 moves the video to the memory directory
     * and records the new path. Type 6 deletes the export and clears the path only if the delete
     * succeeded. Other types keep the path. The task is then persisted once.
     */
    private void markResourceUploaded(String id, PublishTask publishTaskInfo, String exportPath) {
        long taskId = publishTaskInfo.getTaskId();
        for (PublishResource publishResource : publishTaskInfo.getResources()) {
            if (publishResource.isEffect() && TextUtils.isEmpty(publishResource.getResourceId())) {
                publishResource.setResourceId(id);
                if (publishTaskInfo.getType() == 5) {
                    Log.info(TAG, "id=" + taskId + " Upload Success, rename video file");
                    String targetPathName = MediaUtils.moveToMemoryDir(exportPath);
                    publishResource.setPath(targetPathName);
                    recordMediaPath(targetPathName);
                } else if (publishTaskInfo.getType() == 6) {
                    File file = new File(exportPath);
                    boolean delete = FileUtils.deleteQuietly(file);
                    Log.info(TAG, "id=" + taskId + " Upload Success, delete file: " + delete);
                    if (delete) {
                        publishResource.setPath(null);
                    }
                }
                refreshTask(publishTaskInfo);
                break;
            }
        }
    }

    private void recordMediaPath(String path) {
        if (null != path) {
            InvalidPhotoInfo pathRecordInfo = new InvalidPhotoInfo(path);
            pathRecordStore.saveEntity(pathRecordInfo);
        }
    }

    /**
     * 上传导出视频
     */
    private void uploadMediaFile(String exportPath, PublishTask publishTaskInfo, PublishResource publishResource) {
        // A task in state 3 is not uploaded; upload2 also checks this state before each resource.
        if (publishTaskInfo.getState() == 3) {
            return;
        }
        long taskId = publishTaskInfo.getTaskId();
        long start = System.currentTimeMillis();
        String md5 = null;
        // getVideoSize fills res with width at index 0 and height at index 1, and these are sent
        // with the upload request.
        int[] res = new int[2];
        MediaUtils.getVideoSize(exportPath, res);
        int w = res[0];
        int h = res[1];
        // If the export file is missing, md5 stays null and the request is still sent with it.
        if (MediaUtils.fileExists(exportPath)) {
            File file = new File(exportPath);
            md5 = FileUtils.getFileMd5(file);
        }
        TimelineService.UploadInfoResponse response = null;
        try {
            TimelineService.UploadInfoRequest request = new TimelineService.UploadInfoRequest(2, md5, md5, start, w, h, getNetworkType(), ".mp4");
            response = (TimelineService.UploadInfoResponse) this.timelineService.requestUploadInfo(request).blockingFirst();
        } catch (Exception e) {
            // A wrapped OtherErrorCodeException with code 10027 is handled as a success: the id
            // carried by the exception is written back through markResourceUploaded and no file is
            // sent. Every other error fails the task with code 1 and stores the stack trace.
            Throwable throwable = e.getCause();
            if (throwable instanceof OtherErrorCodeException) {
                OtherErrorCodeException errorCodeException = (OtherErrorCodeException) throwable;
                if (errorCodeException.getErrorCode() == 10027) {
                    Log.info(TAG, "id=" + taskId + " code: 10027, 文件已存在");
                    markResourceUploaded(errorCodeException.getId(), publishTaskInfo, exportPath);
                    return;
                }
            }
            Log.exception(TAG, "id=" + taskId + " Upload Path Fail " + exportPath, e);
            publishTaskInfo.setErrorMessage(MemoryUtils.getStackTraceString(e));
            handleFailure(publishTaskInfo, 1);
            return;
        }
        // The upload runs only if there is a response and a non-empty export file. Otherwise the
        // task fails with code 2 instead of 1.
        if (null != response && !TextUtils.isEmpty(exportPath) && new File(exportPath).length() != 0) {
            // The OSS client is chosen by the endpoint returned in the upload info response.
            OSSClient oss = OssClientHolder.getClient(response.endPoint);
            if (null == oss) {
                Log.error(TAG, "id=" + taskId + " Oss Client init fail");
                publishTaskInfo.setErrorMessage(" Oss Client init fail");
                handleFailure(publishTaskInfo, 1);
                return;
            }
            try {
                // The start time is reset so the reported cost covers only the OSS transfer, not
                // the upload-info request.
                start = System.currentTimeMillis();
                uploadFile(oss, response.bucket, response.objectKey, exportPath, publishResource);
                long end = System.currentTimeMillis();
                long cost = end - start;
                Log.info(TAG, "id=" + taskId + " OSS upload success cost: " + cost);
                reportUpload(publishTaskInfo, cost, exportPath);
                // The server id is written back only after uploadFile and reportUpload return. An
                // exception from either one fails the task with code 1 and leaves the resource
                // without an id.
                markResourceUploaded(response.id, publishTaskInfo, exportPath);
            } catch (Exception e) {
                Log.exception(TAG, "id=" + taskId + " OSS upload failure: ", e);
                publishTaskInfo.setErrorMessage(MemoryUtils.getStackTraceString(e));
                handleFailure(publishTaskInfo, 1);
            }
        } else {
            Log.error(TAG, "id=" + taskId + " Upload Path Fail " + exportPath + " response: " + response);
            handleFailure(publishTaskInfo, 2);
        }
    }

    @Override
    public void upload2(PublishTask publishTaskInfo) {
        // Resources are read as groups, each an effect resource followed by its images. The loop
        // re-checks state 3 and deletion before every resource, so a cancelled or deleted task
        // stops between steps.
        long taskId = publishTaskInfo.getTaskId();
        Log.info(TAG, "id=" + taskId + " start upload");
        List<PublishResource> resources = publishTaskInfo.getResources();
        // A null or empty resource list fails with code 7 before any work is done.
        if (null == resources || resources.size() < 1) {
            Log.error(TAG, "id=" + taskId + " resource list size error: " + resources);
            handleFailure(publishTaskInfo, 7);
            return;
        }
        Context context = AppProperties.getInstance().getContext();
        // effectScene is the scene of the current group. effectSceneIndex is the index of that
        // group's effect resource. exportEffect is true when the group needs no new export, so its
        // images are skipped.
        LQEffectScene effectScene = null;
        int effectSceneIndex = 0;
        boolean exportEffect = false;
        for (int i = 0; i < resources.size() && publishTaskInfo.getState() != 3 && !isDeleted(publishTaskInfo.getTaskId()); i++) {
            PublishResource resource = resources.get(i);
            String effectMd5 = resource.getMd5();
            String media = resource.getPath();
            Log.info(TAG, "id=" + taskId + " start handle: " + resource);
            if (resource.isEffect()) {
                // A resource id means the group was uploaded on an earlier run; only the group
                // state below is reset.
                if (!TextUtils.isEmpty(resource.getResourceId())) {
                    Log.info(TAG, "id=" + taskId + " already upload");
                } else if (!TextUtils.isEmpty(media) && IoUtils.exists2(media)) {
                    Log.info(TAG, "id=" + taskId + " already export");
                    if (publishTaskInfo.getMode() == 2) { //只保存
                        String targetPathName = MediaUtils.moveToMemoryDir(media);
                        publishTaskInfo.getResources().get(i).setPath(targetPathName);
                        recordMediaPath(targetPathName);
                        refreshTask(publishTaskInfo);
                    } else {
                        uploadMediaFile(media, publishTaskInfo, resource);
                    }
                } else {
                    // buildEffectScene may return null after it has already called handleFailure;
                    // the first image of the group then hits the null-scene check and returns.
                    effectScene = buildEffectScene(effectMd5, publishTaskInfo);
                    effectSceneIndex = i;
                    exportEffect = false;
                    continue;
                }
                // Reached only after the two skip cases; exportEffect true makes the group's
                // images bypass both scene building and export.
                effectSceneIndex = i;
                effectScene = null;
                exportEffect = true;
                continue;
            }
            if (!exportEffect) {
                // An image with no scene means the group's effect failed to load, or no effect
                // resource came before it.
                if (null == effectScene) {
                    handleFailure(publishTaskInfo, 8);
                    return;
                }
                long startAddImage = System.currentTimeMillis();
                Pair<String, RectF> loadResult = resolveImageSource(effectMd5, media, publishTaskInfo);
                // resolveImageSource has already called handleFailure, so returning ends the whole
                // task.
                if (null == loadResult) {
                    //若获取高清图地址失败，直接return
                    return;
                }
                effectScene.addImageRes(loadResult.first, loadResult.second);
                Log.info(TAG, "id=" + taskId + " Handle Image cost: " + (System.currentTimeMillis() - startAddImage));
            }

            // An export starts when the offset from the group's effect resource is a multiple of 9,
            // the next resource starts a new group, or this is the last resource. Effect
            // resources never reach this check because their branch always continues. Everything
            // added to effectScene since the last effect resource goes into this one export.
            if (!exportEffect && ((i - effectSceneIndex) % 9 == 0 || i == resources.size() - 1
                    || resources.get(i + 1).isEffect())) {
                // The file name is the current time in milliseconds inside the external cache
                // directory; the path is stored on the effect resource after a successful export.
                String exportPath = context.getExternalCacheDir() + File.separator + System.currentTimeMillis() + ".mp4";
                Log.info(TAG, "id=" + taskId + " start export: " + exportPath);
                long startExport = System.currentTimeMillis();
                // The export is asynchronous, and this thread waits on the latch until onExportEnd
                // reports a result code, where 0 means success.
                final CountDownLatch exportLatch = new CountDownLatch(1);
                final AtomicBoolean success = new AtomicBoolean(false);
                LQEffectControl.EffectListener listener = new LQEffectControl.EffectListener() {
                    @Override
                    public void onLoad(boolean isSuccess) {

                    }

                    @Override
                    public void onUnload(boolean isSuccess) {

                    }

                    @Override
                    public void onExportBegin() {

                    }

                    @Override
                    public void onExportEnd(int code) {
                        Log.info(TAG, "id=" + taskId + " export finish: " + code + " path: " + exportPath);
                        success.set(0 == code);
                        // The effect is unloaded and the surface stopped before the latch opens,
                        // so the next export in this loop starts from a stopped surface.
                        effectSurface.unLoadEffect(this);
                        effectSurface.stop();
                        exportLatch.countDown();
                    }
                };
                if (null != effectScene) {
                    effectSurface.start();
                    effectSurface.loadEffect(effectScene, listener);
                    effectSurface.export(exportPath, listener);
                } else {
                    Log.error(TAG, "scene is null");
                    handleFailure(publishTaskInfo, 8);
                    return;
                }

                try {
                    // An interrupt is only logged; if onExportEnd has not set success, the check
                    // below fails the task with code 9.
                    exportLatch.await();
                } catch (InterruptedException e) {
                    Log.exception(TAG, "publishTaskInfo", e);
                }
                Log.info(TAG, "id=" + taskId + " Export finish, cost: " + (System.currentTimeMillis() - startExport) + " is success: " + success.get());

                if (!success.get()) {
                    //导出失败直接退出
                    handleFailure(publishTaskInfo, 9);
                    return;
                }
                // The export path is saved on the group's effect resource before upload. If the
                // file still exists on a later run, the loop takes the "already export" branch and
                // skips exporting again.
                publishTaskInfo.getResources().get(effectSceneIndex).setPath(exportPath);
                refreshTask(publishTaskInfo);

                // In save-only mode the video goes to the memory directory and its path is
                // recorded, then upload2 returns, so no later resource is handled in this call.
                if (publishTaskInfo.getMode() == 2) { //只保存
                    String targetPathName = MediaUtils.moveToMemoryDir(exportPath);
                    publishTaskInfo.getResources().get(effectSceneIndex).setPath(targetPathName);
                    recordMediaPath(targetPathName);
                    refreshTask(publishTaskInfo);
                    return;
                } else {
                    // The resource passed to uploadFile is the image at index i, not the effect
                    // resource at effectSceneIndex; the server id is still written to an effect
                    // resource by markResourceUploaded.
                    uploadMediaFile(exportPath, publishTaskInfo, resource);
                }
            }
        }
    }
}
