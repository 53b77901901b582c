/*
 * Turns a publish task into an effect video and uploads it. upload2 treats resource 0 as the
 * video. If it already has a resource id, nothing is done. If its file exists, that file is
 * reused. Otherwise createEffectScene waits for the effect pack and logo, resolveImage turns each
 * later resource into a file and a face rect, and the shared surface exports an mp4. uploadVideo
 * then gets an OSS target and uploads, unless publish type is 2, which only moves and records the
 * file. Each failure path calls handleFailure with a numeric code and stops.
 */
package com.soldelix.bizteacher.mgr.publish.effectupload;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.alibaba.sdk.android.oss.OSSClient;
import com.soldelix.bizgroup.guide.effect.EffectLogoManager;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.upload.OssClientHolder;
import com.soldelix.bizgroup.upload.UploadHelperBase;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.EffectLogoItem;
import com.soldelix.bizgroup.storage.GroupInfo;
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
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.common.utils.PathUtils;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.LQEffectSurface;

import app.util.AppProperties;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import com.winom.olog.Log;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each helper holds a single LQEffectSurface, so every export made through one instance goes
 * through that same surface, which upload2 starts and the export listener stops.
 */
public class EffectVideoUploadHelper extends UploadHelperBase {
    private static final String LOG_TAG = "EffectVideoUploadHelper";

    private PhotoDao photoDao;
    private GroupRelationDao faceDao;
    private GroupDao groupDao;
    /**
     * Receives a record for each non-null video path passed to recordVideoPath.
     */
    private InvalidPhotoDao fileDao;
    /**
     * Created once in the constructor with the application context; upload2 starts it before each
     * export, and the export listener unloads the scene and stops it when the export ends.
     */
    private LQEffectSurface effectSurface;
    private EffectManager effectManager;
    private EffectLogoManager logoManager;

    /**
     * All collaborators come from singletons, and the surface needs AppProperties to already hold
     * a context when the helper is built.
     */
    public EffectVideoUploadHelper() {
        photoDao = StorageManager.getInstance().getPhotoDao();
        faceDao = GroupDataManager.getInstance().getTaskHelper();
        effectSurface = new LQEffectSurface(AppProperties.getInstance().getContext());
        effectManager = EffectManager.getInstance();
        logoManager = EffectLogoManager.getInstance();
        fileDao = StorageManager.getInstance().getFaceDao();
        groupDao = GroupDataManager.getInstance().getFeatureHelper();
    }

    /**
     * Returns a video scene built from the effect pack whose md5 matches, with the logo chosen for
     * the task's school applied, or null after calling handleFailure with code 8. It blocks the
     * calling thread until both the pack and the logo report success or failure.
     */
    private LQEffectScene createEffectScene(String effectPackMd5, PublishTask task) {
        long id = task.getId();
        EffectItem item = null;
        // Only the list returned for argument 1 is searched, and the first effect with a matching
        // md5 ends the search either way, so a later duplicate with a supported version is never
        // picked.
        List<EffectItem> effectList = effectManager.getEffects(1);
        Iterator<EffectItem> it = effectList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            EffectItem effect = it.next();
            if (effect.getMd5().equals(effectPackMd5)) {
                // An unsupported version leaves item null, so it fails the same way as a missing
                // md5.
                if (effect.isVersionSupported()) {
                    item = effect;
                    break;
                } else {
                    Log.error(LOG_TAG, "id=" + id + " version not support " + effectPackMd5 + " version: " + effect.getVersion() + " max: 10");
                    break;
                }
            }
        }
        if (item == null) {
            Log.error(LOG_TAG, "id=" + id + " No Selected Effect pack");
            handleFailure(task, 8);
            return null;
        }
        String groupId = "";
        // Count 2 means one countdown from the pack listener and one from the logo listener. Each
        // listener counts down on success or failure alike, so the outcome is checked afterwards
        // with isSucceed.
        final CountDownLatch latch = new CountDownLatch(2);
        final EffectItem finalItem = item;
        item.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
            @Override
            public void onDownloading() {
            }

            @Override
            public void onLoadSuccess() {
                latch.countDown();
                // The listener removes itself after firing, so later notifications from the same
                // item do not reach it.
                finalItem.removeOnTaskChangeListener(this);
            }

            @Override
            public void onZipProgress(int precent) {
            }

            @Override
            public void onLoadFail() {
                latch.countDown();
                finalItem.removeOnTaskChangeListener(this);
            }
        });
        // The school id used to pick the logo comes from the first group id of resource 1, which
        // is the first image. If there is no image or no group is found, groupId stays empty.
        List<Integer> groupIds = null;
        if (task.getResources().size() > 1) {
            PublishResource res = (PublishResource) task.getResources().get(1);
            groupIds = res.getGroupId();
        }
        if (!CollectionUtils.isEmpty(groupIds)) {
            int groupId2 = groupIds.get(0).intValue();
            GroupMember group = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(groupId2);
            if (group != null) {
                groupId = group.getSchoolId();
            }
        }
        // An empty groupId is still passed to resolveLogo. If no logo comes back, the method
        // returns before the second listener is registered, and nothing waits on the latch.
        EffectLogoItem logoItem = logoManager.resolveLogo(item, groupId);
        if (logoItem == null) {
            Log.error(LOG_TAG, "id=" + id + " logo is null " + groupId + " item: " + item);
            handleFailure(task, 8);
            return null;
        }
        final EffectLogoItem finalLogoItem = logoItem;
        logoItem.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
            @Override
            public void onDownloading() {
            }

            @Override
            public void onLoadSuccess() {
                latch.countDown();
                finalLogoItem.removeOnTaskChangeListener(this);
            }

            @Override
            public void onZipProgress(int precent) {
            }

            @Override
            public void onLoadFail() {
                latch.countDown();
                finalLogoItem.removeOnTaskChangeListener(this);
            }
        });
        try {
            // An interrupt ends the wait early, and the isSucceed checks below then decide the
            // result from whatever state the downloads have reached.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The pack is checked first, so when both fail only the effect failure is logged.
        if (!item.isSucceed()) {
            Log.error(LOG_TAG, "id=" + id + " load Effect fail: " + item);
            handleFailure(task, 8);
            return null;
        } else if (!logoItem.isSucceed()) {
            Log.error(LOG_TAG, "id=" + id + " load logo fail: " + logoItem);
            handleFailure(task, 8);
            return null;
        } else {
            // The scene uses the pack's unzip path as its source and the logo path as its brand,
            // with volume set to 0.0; upload2 adds the images afterwards.
            LQEffectScene scene = new LQEffectScene(item.getUnZipPath(), LQEffectScene.SceneType.Video);
            scene.setBrands(logoItem.getLogoPath());
            scene.setVolume(0.0f);
            return scene;
        }
    }

    /**
     * Returns the file to put in the scene and a face rect in units of the crop size, or null
     * after handleFailure. A missing md5 or an unknown md5 uses localPath with the unit rect. A
     * stored path is used as is. Otherwise the photo is loaded from its cached URL if that URL has
     * not expired, or from a URL fetched again from the timeline service.
     */
    private Pair<String, RectF> resolveImage(String md5, String localPath, List<Integer> groupIds, PublishTask task) {
        String filePath;
        RectF rect;
        long id = task.getId();
        if (TextUtils.isEmpty(md5)) {
            if (TextUtils.isEmpty(localPath)) {
                Log.error(LOG_TAG, "id=" + id + " md5 and path is all empty");
                handleFailure(task, 2);
                return null;
            }
            // Without an md5 there is no photo record to look up, so groupIds are ignored and no
            // face rect is computed.
            return new Pair<>(localPath, BitmapUtils.unitRectF());
        }
        PhotoInfo entity = this.photoDao.findByMd5(md5);
        if (entity == null) {
            if (TextUtils.isEmpty(localPath)) {
                Log.error(LOG_TAG, "id=" + id + " photo info and path is all empty");
                handleFailure(task, 2);
                return null;
            }
            return new Pair<>(localPath, BitmapUtils.unitRectF());
        }
        if (TextUtils.isEmpty(entity.getPath())) {
            // A stored URL is reused only while AesUtils reports its time as not expired;
            // otherwise the else branch fetches a new one.
            if (!TextUtils.isEmpty(entity.getUrl()) && !AesUtils.isExpired(entity.getUrlTime())) {
                try {
                    ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    builder.setTag(entity.getUrl());
                    // A null file fails on getAbsolutePath, so it lands in the catch like any
                    // other exception and ends with code 2.
                    File file = loader.loadFile(builder.build());
                    filePath = file.getAbsolutePath();
                } catch (Exception e) {
                    Log.exception(LOG_TAG, "id=" + id + " Download File Fail: ", e);
                    task.setErrorMessage(MemoryUtils.getStackTraceString(e));
                    handleFailure(task, 2);
                    return null;
                }
            } else {
                try {
                    // blockingFirst waits for the first response on the caller's thread, so a
                    // network error lands in the catch below.
                    TimelineService.GetResourcePathInOssResponse res = (TimelineService.GetResourcePathInOssResponse) this.timelineService.getResourcePath(new TimelineService.GetResourcePathInOssRequest(entity.getMd5())).blockingFirst();
                    if (res == null || TextUtils.isEmpty(res.p)) {
                        Log.error(LOG_TAG, "id=" + id + " Get Resource From Net Fail: " + entity.getMd5());
                        handleFailure(task, 2);
                        return null;
                    }
                    // The new URL, the sp value and the current time are saved to the photo record
                    // before the download, so the record keeps the new URL even if the download
                    // that follows fails.
                    entity.setUrl(res.p);
                    entity.setOriginUrl(res.sp);
                    entity.setUrlTime(System.currentTimeMillis());
                    this.photoDao.updateEntity(entity);
                    ImageLoader loader2 = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder builder2 = new DisplayOptions.Builder();
                    builder2.setTag(entity.getUrl());
                    File file2 = loader2.loadFile(builder2.build());
                    filePath = file2.getAbsolutePath();
                } catch (Exception e2) {
                    Log.exception(LOG_TAG, "id=" + id + " Get Resource From Net Fail: " + entity.getMd5(), e2);
                    handleFailure(task, 2);
                    return null;
                }
            }
        } else {
            filePath = entity.getPath();
        }
        // The group check runs only after a file is found, so a photo with a path but no group ids
        // still fails, with code 7.
        if (CollectionUtils.isEmpty(groupIds)) {
            Log.error(LOG_TAG, "id=" + id + " groupIds invalid: " + groupIds);
            handleFailure(task, 7);
            return null;
        }
        int groupId = groupIds.get(0).intValue();
        GroupInfo group = this.groupDao.getByGroupId(groupId);
        rect = null;
        // A face rect is looked up only for a group of type 0, and only the first relation for
        // this md5 and the first group id is used; every other case falls back to the unit rect.
        if (group != null && group.getType() == 0) {
            List<GroupRelationInfo> relations = this.faceDao.getByMd5AndGroup(md5, groupId);
            if (relations != null && !relations.isEmpty()) {
                GroupRelationInfo relation = relations.get(0);
                if (relation != null && relation.getFaceInfo() != null && relation.getFaceInfo().faceRect != null) {
                    int width = entity.getCropWidth();
                    int height = entity.getCropHeight();
                    Rect rec = new Rect();
                    // mapRectToScaled is given the crop size as both the source and the target
                    // size.
                    BitmapUtils.mapRectToScaled(relation.getFaceInfo().faceRect, rec, width, height, width, height);
                    // normalize the face rect to the crop size
                    rect = new RectF(rec);
                    // The division is done in float. For example, a crop of 1000x800 and a mapped
                    // rect of (200,160,600,560) give (0.2,0.2,0.6,0.7). A crop size of zero yields
                    // Infinity or NaN here rather than an exception.
                    rect.left /= width;
                    rect.right /= width;
                    rect.top /= height;
                    rect.bottom /= height;
                }
            }
        }
        if (rect == null) {
            rect = BitmapUtils.unitRectF();
        }
        return new Pair<>(filePath, rect);
    }

    /**
     * Stores the server resource id on resource 0, then acts on the status read after refreshTask.
     * At status 5 the video is moved and its new path is saved and recorded. At status 6 the file
     * is deleted, and the path is cleared only if the delete succeeded. Any other status leaves
     * the file where it is.
     */
    private void handleUploadSuccess(String resourceId, PublishTask task, String newVideoPath) {
        long id = task.getId();
        PublishResource videoRes = (PublishResource) task.getResources().get(0);
        videoRes.setResourceId(resourceId);
        refreshTask(task);
        if (task.getStatus() == 5) {
            Log.info(LOG_TAG, "id=" + id + " Upload Success, rename video file");
            // The moved path replaces the old one on resource 0 and is passed to recordVideoPath,
            // which ignores null.
            String path = MediaUtils.moveToMemoryDir(newVideoPath);
            ((PublishResource) task.getResources().get(0)).setPath(path);
            recordVideoPath(path);
            refreshTask(task);
            return;
        }
        if (task.getStatus() == 6) {
            File videoFile = new File(newVideoPath);
            boolean success = FileUtils.deleteQuietly(videoFile);
            Log.info(LOG_TAG, "id=" + id + " Upload Success, delete file: " + success);
            if (success) {
                ((PublishResource) task.getResources().get(0)).setPath(null);
                refreshTask(task);
            }
        }
    }

    /**
     * Null paths are skipped, so a move that returns null records nothing.
     */
    private void recordVideoPath(String path) {
        if (path != null) {
            InvalidPhotoInfo entity = new InvalidPhotoInfo(path);
            this.fileDao.saveEntity(entity);
        }
    }

    /**
     * Requests an OSS target for the video and uploads it, returning at once when the task state
     * is 3. The request carries type 2, the file md5, the request time, the video size, the
     * network type and ".mp4".
     */
    private void uploadVideo(String videoPath, PublishTask task) {
        long id = task.getId();
        if (task.getState() == 3) {
            return;
        }
        long requestTime = System.currentTimeMillis();
        // MediaUtils fills index 0 with the width and index 1 with the height.
        int[] wh = new int[2];
        MediaUtils.getVideoSize(videoPath, wh);
        int width = wh[0];
        int height = wh[1];
        // A missing file sends a null md5, and it then fails the length check below, since
        // File.length is 0 for a missing file.
        String md5 = MediaUtils.fileExists(videoPath) ? FileUtils.getFileMd5(new File(videoPath)) : null;
        TimelineService.UploadInfoResponse uploadInfoResponse;
        try {
            uploadInfoResponse = (TimelineService.UploadInfoResponse) this.timelineService.requestUploadInfo(new TimelineService.UploadInfoRequest(2, md5, null, requestTime, width, height, getNetworkType(), ".mp4")).blockingFirst();
        } catch (Exception e2) {
            // The service error arrives wrapped, so the cause is inspected. Error 10027 is handled
            // as an already uploaded file: the id carried on the exception becomes the resource id
            // and the OSS upload is skipped.
            Throwable reason = e2.getCause();
            if (reason instanceof OtherErrorCodeException) {
                OtherErrorCodeException toNotException = (OtherErrorCodeException) reason;
                if (toNotException.getErrorCode() == 10027) {
                    Log.info(LOG_TAG, "id=" + id + " code: 10027, 文件已存在");
                    handleUploadSuccess(toNotException.getId(), task, videoPath);
                    return;
                }
            }
            Log.exception(LOG_TAG, "id=" + id + " Upload Path Fail " + videoPath, e2);
            task.setErrorMessage(MemoryUtils.getStackTraceString(e2));
            handleFailure(task, 1);
            return;
        }
        // A null response, an empty path or a zero-length file falls through to failure code 2
        // rather than 1.
        if (uploadInfoResponse != null && !TextUtils.isEmpty(videoPath) && new File(videoPath).length() != 0) {
            // The client is looked up by the endpoint the server returned.
            OSSClient client = OssClientHolder.getClient(uploadInfoResponse.endPoint);
            if (client == null) {
                Log.error(LOG_TAG, "id=" + id + " Oss Client init fail");
                task.setErrorMessage(" Oss Client init fail");
                handleFailure(task, 1);
                return;
            }
            try {
                long curTime = System.currentTimeMillis();
                // The timing covers only this call. The upload is reported before the success
                // handling stores the id.
                uploadFile(client, uploadInfoResponse.bucket, uploadInfoResponse.objectKey, videoPath, (PublishResource) task.getResources().get(0));
                long duration = System.currentTimeMillis() - curTime;
                Log.info(LOG_TAG, "id=" + id + " OSS upload success cost: " + duration);
                reportUpload(task, duration, videoPath);
                handleUploadSuccess(uploadInfoResponse.id, task, videoPath);
            } catch (Exception e) {
                Log.exception(LOG_TAG, "id=" + id + " OSS upload failure: ", e);
                task.setErrorMessage(MemoryUtils.getStackTraceString(e));
                handleFailure(task, 1);
            }
            // Returning here keeps both the success case and the OSS failure case out of the code
            // 2 failure path below.
            return;
        }
        Log.error(LOG_TAG, "id=" + id + " Upload Path Fail " + videoPath + " response: " + uploadInfoResponse);
        handleFailure(task, 2);
    }

    /**
     * Entry point for one task; it may block on downloads, network calls and the export. A null or
     * empty resource list fails with code 7.
     */
    @Override
    public void upload2(PublishTask task) {
        final long id = task.getId();
        Log.info(LOG_TAG, "id=" + id + " start upload");
        List resources = task.getResources();
        if (resources != null && resources.size() >= 1) {
            Context context = AppProperties.getInstance().getContext();
            LQEffectScene scene = null;
            // The loop stops early on state 3 or cancellation, and then nothing is exported.
            for (int i = 0; i < resources.size() && task.getState() != 3 && !isDeleted(task.getId()); i++) {
                PublishResource resource = (PublishResource) resources.get(i);
                String md5 = resource.getMd5();
                String path = resource.getPath();
                // the first resource is the effect video itself, the others are the images put into it
                if (i == 0) {
                    // A resource id on resource 0 means the video was already uploaded, so nothing
                    // is done.
                    if (!TextUtils.isEmpty(resource.getResourceId())) {
                        Log.info(LOG_TAG, "id=" + id + " already upload");
                        return;
                    }
                    // An exported file still on disk is reused instead of exporting again.
                    if (!TextUtils.isEmpty(path) && PathUtils.exists(path)) {
                        Log.info(LOG_TAG, "id=" + id + " already export");
                        // Publish type 2 only moves the file and records it, without any upload.
                        if (task.getPublishType() == 2) {
                            recordVideoPath(MediaUtils.moveToMemoryDir(path));
                            return;
                        }
                        uploadVideo(path, task);
                        return;
                    }
                    // The md5 of resource 0 names the effect pack, not a photo.
                    scene = createEffectScene(md5, task);
                } else {
                    // When the scene could not be built, the method stops at the first image, so
                    // later images are not resolved.
                    if (scene == null) {
                        handleFailure(task, 8);
                        return;
                    }
                    long imageStart = System.currentTimeMillis();
                    Pair<String, RectF> image = resolveImage(md5, path, resource.getGroupId(), task);
                    // resolveImage has already called handleFailure when it returns null.
                    if (image == null) {
                        return;
                    }
                    scene.addImageRes(image.first, image.second);
                    Log.info(LOG_TAG, "id=" + id + " Handle Image cost: " + (System.currentTimeMillis() - imageStart));
                }
            }
            // Checked again because the loop exits silently on state 3 or deletion.
            if (task.getState() == 3 || isDeleted(task.getId())) {
                return;
            }
            long exportStart = System.currentTimeMillis();
            // The file name comes from currentTimeMillis, so exports started in different
            // milliseconds get different files.
            final String exportPath = context.getExternalCacheDir() + File.separator + System.currentTimeMillis() + ".mp4";
            Log.info(LOG_TAG, "id=" + id + " start export: " + exportPath);
            // The export finishes on a listener callback. The latch makes upload2 wait for it, and
            // the AtomicBoolean carries the result back.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicBoolean success = new AtomicBoolean(false);
            LQEffectControl.EffectListener listener = new LQEffectControl.EffectListener() {
                @Override
                public void onExportEnd(int code) {
                    Log.info(LOG_TAG, "id=" + id + " export finish: " + code + " path: " + exportPath);
                    // Only code 0 counts as success; any other code ends with failure code 9.
                    success.set(code == 0);
                    EffectVideoUploadHelper.this.effectSurface.unLoadEffect(this);
                    EffectVideoUploadHelper.this.effectSurface.stop();
                    latch.countDown();
                }

                @Override
                public void onExportBegin() {
                }

                @Override
                public void onLoad(boolean loaded) {
                }

                @Override
                public void onUnload(boolean unloaded) {
                }
            };
            // This is reached when the loop never built a scene, for example when resource 0
            // was the only resource and scene creation failed.
            if (scene == null) {
                Log.error(LOG_TAG, "scene is null");
                handleFailure(task, 8);
                return;
            }
            // The surface is started, the scene is loaded with the listener, and then the export
            // runs to the path in that order. The listener unloads the scene and stops the surface
            // when the export ends.
            this.effectSurface.start();
            this.effectSurface.loadEffect(scene, listener);
            this.effectSurface.export(exportPath, listener);
            try {
                // If the wait is interrupted, success keeps whatever value it holds, which is
                // false unless the callback has already run.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.info(LOG_TAG, "id=" + id + " Export finish, cost: " + (System.currentTimeMillis() - exportStart)
                    + " is success: " + success.get());
            if (!success.get()) {
                handleFailure(task, 9);
                return;
            }
            ((PublishResource) task.getResources().get(0)).setPath(exportPath);
            refreshTask(task);
            if (task.getPublishType() == 2) {
                recordVideoPath(MediaUtils.moveToMemoryDir(exportPath));
                return;
            }
            uploadVideo(exportPath, task);
            return;
        }
        // Reached when the list is null or empty.
        Log.error(LOG_TAG, "id=" + id + " resource list size error: " + resources);
        handleFailure(task, 7);
    }
}
