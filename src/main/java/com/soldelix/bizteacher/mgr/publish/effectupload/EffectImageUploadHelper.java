/*
 * Turns a publish task's photos into one image by running them through a downloaded effect
 * package, then uploads that image to OSS or, for publish type 2, moves it into local storage.
 * upload2 drives the whole flow: resource 0 names the effect by md5 and later receives the result,
 * and every later resource is a photo that resolveImageResource turns into a local file plus a
 * face rectangle. createEffectScene and the export step block the calling thread on
 * CountDownLatches until download and render callbacks fire. uploadResource then asks
 * TimelineService for an upload slot and pushes the file. onUploadSucceeded stores the server id
 * and moves or deletes the file, and each failure ends in handleFailure with a numeric code.
 */
package com.soldelix.bizteacher.mgr.publish.effectupload;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.OSSClient;
import com.soldelix.bizgroup.guide.effect.EffectLogoManager;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.upload.OssClientHolder;
import com.soldelix.bizgroup.upload.UploadHelperBase;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.EffectLogoItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.InvalidPhotoInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.LQEffectSurface;

import app.util.AppProperties;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import androidx.core.util.Pair;

import com.winom.olog.Logger2;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Upload helper whose entry point is the upload2 override. All calls on one instance share the
 * fields below, including the single effect surface, which is started before each export and
 * stopped again in the export callback.
 */
public class EffectImageUploadHelper extends UploadHelperBase {
    private static final String TAG = "EffectImageUploadHelper";

    private GroupRelationDao resourceDao = GroupDataManager.getInstance().getTaskHelper();
    private PhotoDao photoInfoDao = StorageManager.getInstance().getPhotoDao();
    private LQEffectSurface effectSurface = new LQEffectSurface(AppProperties.getInstance().getContext());
    private EffectManager effectManager = EffectManager.getInstance();
    private EffectLogoManager logoManager = EffectLogoManager.getInstance();

    /**
     * Despite the getter's name, this store only receives InvalidPhotoInfo records for local file
     * paths, written through recordLocalFile.
     */
    private InvalidPhotoDao localFileStore = StorageManager.getInstance().getFaceDao();

    /**
     * Builds the render scene for the effect whose md5 is given. It returns null after
     * handleFailure(task, 8) when no usable effect or logo is found or either download fails. The
     * method blocks until both the effect and the logo downloads report success or failure.
     */
    private LQEffectScene createEffectScene (String effectMd5, PublishTask task) {
        long taskId = task.getTaskId();
        // 加载特效
        EffectItem selectedEffect = null;
        List<EffectItem> effectItems = effectManager.getEffects(2);
        // maxVersion only appears in the log message. Whether a version is supported is decided by
        // isVersionSupported alone.
        int maxVersion = 10;
        for (EffectItem effect : effectItems) {
            // Only the first effect with a matching md5 counts. If its version is unsupported the
            // loop stops, so selectedEffect stays null even if a later entry has the same md5.
            if (!effect.getMd5().equals(effectMd5)) {
                continue;
            }
            if (effect.isVersionSupported()) {
                selectedEffect = effect;
                break;
            } else {
                Logger2.error(TAG, "id=" + taskId + " version not support " + effectMd5 +
                        " version: " + effect.getVersion() + " max: " + maxVersion);
                break;
            }
        }
        if (selectedEffect == null) {
            Logger2.error(TAG, "id=" + taskId + " No Selected Effect pack");
            handleFailure(task, 8);
            return null;
        }
        // 等待特效和Logo下载完成
        EffectItem finalSelectedEffect = selectedEffect;
        // The count is 2, one for the effect and one for the logo. Both listeners count down on
        // failure as well as on success, so await always returns once both settle, and the outcome
        // is read afterwards through isSucceed.
        final CountDownLatch latch = new CountDownLatch(2);
        selectedEffect.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
            @Override
            public void onZipProgress(int zipProgress) {

            }

            @Override
            public void onLoadFail() {
                latch.countDown();
                // The listener removes itself after counting down, so a later state change cannot
                // count the shared latch down a second time.
                finalSelectedEffect.removeOnTaskChangeListener(this);
            }

            @Override
            public void onDownloading() {

            }

            @Override
            public void onLoadSuccess() {
                latch.countDown();
                finalSelectedEffect.removeOnTaskChangeListener(this);
            }
        });
        // Group ids are read from resource 1, the first photo after the effect slot. Without one,
        // the key comes from the current entity relation below.
        String logoKey = null;
        List<Integer> gids = null;
        // The size check keeps get(1) in range when the task holds only the effect slot.
        if (task.getResources().size() > 1) {
            gids = ((PublishResource) task.getResources().get(1)).getGroupId();
        }
        if (gids != null && !gids.isEmpty()) {
            // 通过群查询学校Id
            GroupMember groupMember = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(gids.get(0));
            if (groupMember != null) {
                logoKey = groupMember.getSchoolId();
            }
        } else {
            AccountStorage accountStorage = DataCenter.getAccountStorage();
            if (accountStorage != null) {
                // Looks up the relation whose entity B is the current entity and uses its entity A
                // as the logo key. A missing account store or relation leaves logoKey null.
                EntityRelation er = accountStorage.getEntityStore().findRelationByEntityB(DataCenter.getAccountStorage().getCurrentEntityId());
                if (er != null) {
                    logoKey = er.getEntityA();
                }
            }
        }
        // When neither lookup produced a key, a fixed fallback key is used, so resolveLogo always
        // receives a non-empty key.
        if (TextUtils.isEmpty(logoKey)) {
            logoKey = "@s";
        }
        // If no logo matches, this returns before awaiting. Only the effect listener registered
        // above stays attached.
        EffectLogoItem effectLogoItem = logoManager.resolveLogo(selectedEffect, logoKey);
        if (effectLogoItem == null) {
            Logger2.error(TAG, "id=" + taskId + " logo is null " + logoKey + " item: " + selectedEffect);
            handleFailure(task, 8);
            return null;
        }
        final EffectLogoItem finalLogoItem = effectLogoItem;
        finalLogoItem.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
            @Override
            public void onZipProgress(int zipProgress) {

            }

            @Override
            public void onLoadFail() {
                latch.countDown();
                finalLogoItem.removeOnTaskChangeListener(this);
            }

            @Override
            public void onDownloading() {

            }

            @Override
            public void onLoadSuccess() {
                latch.countDown();
                finalLogoItem.removeOnTaskChangeListener(this);
            }
        });
        // 同步等待下载成功
        try {
            // An interrupt is only printed. Execution continues to the isSucceed checks, which
            // report failure code 8 if a download had not finished.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!selectedEffect.isSucceed()) {
            Logger2.error(TAG, "id=" + taskId + " load Effect fail: " + selectedEffect);
            handleFailure(task, 8);
            return null;
        }
        if (!effectLogoItem.isSucceed()) {
            Logger2.error(TAG, "id=" + taskId + " load logo fail: " + effectLogoItem);
            handleFailure(task, 8);
            return null;
        }
        // The scene starts with only the unzipped effect and its logo. upload2 adds the photos
        // afterwards through addImageRes, in resource order.
        LQEffectScene scene = new LQEffectScene(selectedEffect.getUnZipPath(), LQEffectScene.SceneType.Image);
        scene.setBrands(effectLogoItem.getLogoPath());
        return scene;
    }

    /**
     * Returns a local file path paired with a face rectangle in unit coordinates, or null after
     * handleFailure(task, 2). Without an md5, or when the md5 has no PhotoInfo, the given path is
     * used with the default rect. A PhotoInfo with a stored path uses that path. Otherwise the
     * image is downloaded, either from the cached URL or from a URL fetched fresh from the server.
     */
    private Pair<String, RectF> resolveImageResource (String photoMd5, String path, List<Integer> gids, PublishTask task) {
        long taskId = task.getTaskId();
        if (TextUtils.isEmpty(photoMd5)) {
            if (TextUtils.isEmpty(path)) {
                Logger2.error(TAG, "id=" + taskId + " md5 and path is all empty");
                // 图片和Item内容均不合法，失败吧
                handleFailure(task, 2);
                return null;
            }
            // The face lookup is skipped here, so the rect is the default from
            // BitmapUtils.unitRectF.
            RectF rectF = BitmapUtils.unitRectF();
            return new Pair<>(path, rectF);
        }
        PhotoInfo photoInfo = photoInfoDao.findByMd5(photoMd5);
        if (photoInfo == null) {
            if (TextUtils.isEmpty(path)) {
                Logger2.error(TAG, "id=" + taskId + " photo info and path is all empty");
                // 图片和Item内容均不合法，失败吧
                handleFailure(task, 2);
                return null;
            }
            RectF rectF = BitmapUtils.unitRectF();
            return new Pair<>(path, rectF);
        }
        // photo info 存在
        String ossPath = photoInfo.getPath();
        if (TextUtils.isEmpty(ossPath)) {
            // The cached URL is reused only when it is non-empty and AesUtils.isExpired reports
            // that its stored time has not expired.
            if (!TextUtils.isEmpty(photoInfo.getUrl()) && !AesUtils.isExpired(photoInfo.getUrlTime())) {
                try {
                    ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    builder.setTag(photoInfo.getUrl());
                    File bitmap = imageLoader.loadFile(builder.build());
                    ossPath = bitmap.getAbsolutePath();
                } catch (Exception e) {
                    Logger2.error(TAG, "id=" + taskId + " Download File Fail: ", e);
                    handleFailure(task, 2);
                    return null;
                }
            } else {
                // 需要取 url
                try {
                    TimelineService.GetResourcePathInOssRequest request = new TimelineService.GetResourcePathInOssRequest(photoInfo.getMd5());
                    // blockingFirst blocks the upload thread. Any exception from the request or
                    // the download lands in the catch below with failure code 2.
                    TimelineService.GetResourcePathInOssResponse response = (TimelineService.GetResourcePathInOssResponse) timelineService.getResourcePath(request).blockingFirst();
                    if (response == null || TextUtils.isEmpty(response.p)) {
                        Logger2.error(TAG, "id=" + taskId + " Get Resource From Net Fail: " + photoInfo.getMd5());
                        handleFailure(task, 2);
                        return null;
                    }
                    // The new URL, the origin URL and the current time are persisted, so later
                    // calls can take the cached-URL branch above until the URL expires.
                    photoInfo.setUrl(response.p);
                    photoInfo.setOriginUrl(response.sp);
                    photoInfo.setUrlTime(System.currentTimeMillis());
                    photoInfoDao.updateEntity(photoInfo);
                    ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    builder.setTag(photoInfo.getUrl());
                    File bitmap = imageLoader.loadFile(builder.build());
                    ossPath = bitmap.getAbsolutePath();
                } catch (Exception e) {
                    Logger2.error(TAG, "id=" + taskId + " Get Resource From Net Fail: " + photoInfo.getMd5(), e);
                    handleFailure(task, 2);
                    return null;
                }
            }
        }
        // 查询对应的人脸框，转为归一化的人脸框参数
        RectF faceRegion = null;
        // A face is looked up only in the first group of the resource. Without a group id the
        // default rect is returned.
        if (gids != null && !gids.isEmpty()) {
            int groupId = gids.get(0);
            // 这里需要指定群找脸
            List<GroupRelationInfo> infos = resourceDao.getByMd5AndGroup(photoMd5, groupId);
            if (infos != null && !infos.isEmpty()) {
                GroupRelationInfo relationInfo = infos.get(0);
                if (relationInfo != null && relationInfo.getFaceInfo() != null) {
                    com.sensetime.faceapi.model.FaceInfo faceInfo = relationInfo.getFaceInfo();
                    if (faceInfo != null && faceInfo.faceRect != null) {
                        int width = photoInfo.getCropWidth();
                        int height = photoInfo.getCropHeight();
                        Rect rect = new Rect();
                        // The face rect is mapped at crop size, then divided by the crop size to
                        // get fractions. For example, with a crop of 1000x800, a rect of left 250,
                        // right 750, top 200, bottom 600 becomes 0.25, 0.75, 0.25, 0.75.
                        BitmapUtils.mapRectToScaled(faceInfo.faceRect, rect, width, height, width, height);
                        RectF rectF = new RectF(rect);
                        rectF.left /= width;
                        rectF.right /= width;
                        rectF.top /= height;
                        rectF.bottom /= height;
                        faceRegion = rectF;
                    }
                }
            }
        }
        // Any miss along the face lookup chain falls back to the default rect.
        RectF rectF = faceRegion == null ? BitmapUtils.unitRectF() : faceRegion;
        return new Pair<>(ossPath, rectF);
    }

    /**
     * Stores the server resource id on resource 0 and saves the task. Then, depending on the task
     * status, it moves the file into the memory dir (status 8) or deletes it (status 9). Any other
     * status leaves the file and path untouched. The 10027 path in uploadResource also reaches
     * this method, with the id carried by the exception.
     */
    private void onUploadSucceeded (String resourceId, PublishTask task, String renameFile) {
        long taskId = task.getTaskId();
        // 成功，保存 resource id
        ((PublishResource) task.getResources().get(0)).setResourceId(resourceId);
        // 刷新一下
        refreshTask(task);
        // The status is read only after refreshTask has run.
        if (task.getStatus() == 8) {
            // move
            Logger2.info(TAG, "id=" + taskId + " Upload Success, rename image file");
            String toPath = MediaUtils.moveToMemoryDir(renameFile);
            ((PublishResource) task.getResources().get(0)).setPath(toPath);
            recordLocalFile(toPath);
            refreshTask(task);
        } else if (task.getStatus() == 9) {
            // Delete
            boolean del = FileUtils.deleteQuietly(new File(renameFile));
            Logger2.info(TAG, "id=" + taskId + " Upload Success, delete file: " + del);
            // The stored path is cleared only when deletion reports success. If deletion fails,
            // the resource keeps pointing at the file.
            if (del) {
                ((PublishResource) task.getResources().get(0)).setPath(null);
                refreshTask(task);
            }
        }
    }

    /**
     * Null paths are skipped, so no record is written when no path is available.
     */
    private void recordLocalFile(String localPath) {
        // 记录本地文件
        if (localPath != null) {
            InvalidPhotoInfo infoTemp = new InvalidPhotoInfo(localPath);
            localFileStore.saveEntity(infoTemp);
        }
    }

    /**
     * Uploads one local file for the task. A task in state 3 returns at once without any failure.
     * Errors from the upload-info request or the OSS transfer use code 1, and an unusable response
     * or file uses code 2.
     */
    private void uploadResource (String path, PublishTask task) {
        long taskId = task.getTaskId();
        if (task.getState() == 3) {
            return;
        }
        long fileId = task.getTargetId();
        // getImageSize fills three slots: width, height, and a format flag.
        int[] size = new int[3];
        MediaUtils.getImageSize(path, size);
        int width = size[0];
        int height = size[1];
        // A flag of 1 gives ".png" and any other value gives ".jpg", so 0 or 2 both upload as
        // ".jpg".
        String format = size[2] == 1 ? ".png" : ".jpg";
        // A missing file sends a null md5. The length check below then fails, because File.length
        // is 0 for a missing file.
        String md5 = MediaUtils.fileExists(path) ? FileUtils.getFileMd5(new File(path)) : null;

        //设置上传信息
        TimelineService.UploadInfoResponse uploadInfoResponseResponse;
        try {
            TimelineService.UploadInfoRequest uploadInfoRequest = new TimelineService.UploadInfoRequest(1, md5, null, fileId, width, height, getNetworkType(), format);
            uploadInfoResponseResponse = (TimelineService.UploadInfoResponse) timelineService.requestUploadInfo(uploadInfoRequest).blockingFirst();
        } catch (Exception e) {
            // Only the direct cause is inspected. A 10027 code means the server already has the
            // file, so this counts as success, using the id from the exception.
            Throwable rootCause = e.getCause();
            if (rootCause instanceof OtherErrorCodeException) {
                OtherErrorCodeException codeException = ((OtherErrorCodeException) rootCause);
                if (codeException.getErrorCode() == 10027) {
                    Logger2.info(TAG, "id=" + taskId + " code: 10027, 文件已存在");
                    onUploadSucceeded(codeException.getId(), task, path);
                    return;
                }
            }
            Logger2.error(TAG, "id=" + taskId + " Upload Path Fail " + path, e);
            task.setErrorMessage(MemoryUtils.getStackTraceString(e));
            handleFailure(task, 1);
            return;
        }

        // The length check catches an empty file as well as a missing one, both reported as code
        // 2.
        if ((uploadInfoResponseResponse == null) || (TextUtils.isEmpty(path)) || ((new File(path)).length() == 0L)) {
            Logger2.error(TAG, "id=" + taskId + " Upload Path Fail " + path + " response: " + (uploadInfoResponseResponse == null ? null : uploadInfoResponseResponse.errCode));
            handleFailure(task, 2);
            return;
        }
        // The OSS client is chosen by the endpoint in the response.
        OSSClient ossClient = OssClientHolder.getClient(uploadInfoResponseResponse.endPoint);

        if (ossClient == null) {
            Logger2.error(TAG, "id=" + taskId + " Oss Client init fail");
            task.setErrorMessage(" Oss Client init fail");
            handleFailure(task, 1);
            return;
        }
        try {
            long start = System.currentTimeMillis();
            // The file goes to the bucket and object key named in the response. Resource 0 is
            // passed along with it.
            uploadFile(ossClient, uploadInfoResponseResponse.bucket, uploadInfoResponseResponse.objectKey, path, (PublishResource) task.getResources().get(0));
            long deltaTime = System.currentTimeMillis() - start;
            Logger2.info(TAG, "id=" + taskId + " OSS upload success cost: " + deltaTime);
            reportUpload(task, deltaTime, path);
            onUploadSucceeded(uploadInfoResponseResponse.id, task, path);
        } catch (Exception e) {
            Logger2.error(TAG, "id=" + taskId + " OSS upload failure: ", e);
            task.setErrorMessage(MemoryUtils.getStackTraceString(e));
            handleFailure(task, 1);
        }
    }

    /**
     * Entry point for a task. It builds the effect scene from resource 0, adds each later photo,
     * exports one PNG, and then either uploads it or moves it into local storage for publish type
     * 2. An export already on disk skips the rendering, and a stored resource id ends the call at
     * once.
     */
    @Override
    public void upload2(PublishTask task) {
        long taskId = task.getTaskId();
        Logger2.info(TAG, "id=" + taskId + " start upload");
        List<PublishResource> resources = task.getResources();
        // An empty or null list is reported with code 7.
        if (resources == null || resources.size() < 1) {
            Logger2.error(TAG, "id=" + taskId + " resource list size error: " + resources);
            handleFailure(task, 7);
            return;
        }
        Context context = AppProperties.getInstance().getContext();
        LQEffectScene scene = null;
        for (int i = 0; i < resources.size(); i++) {
            // 检测 是否可以继续上传
            if (task.getState() == 3 || isDeleted(task.getTaskId())) {
                return;
            }
            PublishResource resource = resources.get(i);
            String photoMd5 = resource.getMd5();
            String path = resource.getPath();
            if (i == 0) {
                // 第一个特效包
                if (!TextUtils.isEmpty(resource.getResourceId())) {
                    Logger2.info(TAG, "id=" + taskId + " already upload");
                    return;
                }
                // An export from an earlier run is reused. Publish type 2 needs nothing more, and
                // other types only upload it.
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    Logger2.info(TAG, "id=" + taskId + " Already export: " + path);
                    if (task.getPublishType() == 2) {
                        return;
                    }
                    uploadResource(resource.getPath(), task);
                    // 文件已经处理好了，不要重新导出了
                    return;
                }
                // For resource 0 the md5 names the effect package, not a photo.
                scene = createEffectScene(photoMd5, task);
            } else {
                // 必须有 scene，失败吧
                if (scene == null) {
                    // When createEffectScene failed, it has already reported code 8, and this
                    // reports it again before returning.
                    handleFailure(task, 8);
                    return;
                }
                long time = System.currentTimeMillis();
                // 查询对应资源的信息，拼接到 scene 上
                Pair<String, RectF> result = resolveImageResource(photoMd5, path, resource.getGroupId(), task);
                if (result == null) {
                    // 资源处理异常，出错直接 走 handle failure了
                    return;
                }
                scene.addImageRes(result.first, result.second);
                // The measured time covers both resolving and downloading the image.
                long deltaTime = System.currentTimeMillis() - time;
                Logger2.info(TAG, "id=" + taskId + " Handle Image cost: " + deltaTime);
            }
        }
        // 开始导出
        long timeStart = System.currentTimeMillis();
        // The output file lives in the external cache dir, named by the current millisecond time
        // with a ".png" extension.
        String exportPath = context.getExternalCacheDir() + File.separator + System.currentTimeMillis() + ".png";
        Logger2.info(TAG, "id=" + taskId + " start export: " + exportPath);
        // onExportEnd releases this latch. exportSuccess is true only when the export code is 0.
        CountDownLatch exportLatch = new CountDownLatch(1);
        AtomicBoolean exportSuccess = new AtomicBoolean(false);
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
                Logger2.info(TAG, "id=" + taskId + " export finish: " + code + " path: " + exportPath);
                exportSuccess.set(code == 0);
                // The callback unloads the effect and stops the surface, so the shared surface is
                // idle again before the next task starts it.
                effectSurface.unLoadEffect(this);
                effectSurface.stop();
                exportLatch.countDown();
            }
        };
        // scene can still be null here when the task holds only resource 0 and createEffectScene
        // failed. The listener built above then goes unused.
        if (scene == null) {
            Logger2.error(TAG, "scene is null");
            handleFailure(task, 8);
            return;
        }
        // Order matters: start the surface, load the scene, then export. The same listener is
        // passed to both calls, and only its onExportEnd acts.
        effectSurface.start();
        effectSurface.loadEffect(scene, listener);
        effectSurface.export(exportPath, listener);
        try {
            // An interrupt is only printed. If onExportEnd has not run, exportSuccess is still
            // false and the task fails with code 9.
            exportLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger2.info(TAG, "id=" + taskId + " Export finish, cost: " + (System.currentTimeMillis() - timeStart) + " is success: " + exportSuccess.get());
        // A failed export is reported as code 9, and the partly written file is left in the cache
        // dir.
        if (!exportSuccess.get()) {
            handleFailure(task, 9);
            return;
        }
        ((PublishResource) task.getResources().get(0)).setPath(exportPath);
        // 刷新一下
        refreshTask(task);
        // Publish type 2 keeps the image locally: it moves the file into the memory dir, records
        // it, and saves the task without uploading.
        if (task.getPublishType() == 2) {
            // 直接落地到本地存储路径
            String result = MediaUtils.moveToMemoryDir(exportPath);
            ((PublishResource) task.getResources().get(0)).setPath(result);
            recordLocalFile(result);
            refreshTask(task);
            return;
        }
        // 开始上传
        uploadResource(exportPath, task);

    }
}
