/*
 * Runs three background jobs for an effect preview screen and reports each outcome to the view
 * through postIfViewAlive. requestEffectPack finds the type-1 effect whose md5 matches, resolves
 * its logo for the group's school id, waits until both downloads settle, and returns a one-item
 * pack list. requestPrepareResources walks a publish task's resources after the first, turning
 * each into a local file path plus a face rectangle scaled to 0..1, and appends these pairs to
 * resourceRects. requestExport builds an LQEffectScene from the first resource (effect pack plus
 * logo) and the images after it, renders it to a PNG through the shared effectSurface, writes the
 * path back into the task and reports it. The private workers block on latches, network calls and
 * file loads, and are started only through ThreadManager.
 */
package com.soldelix.bizteacher.ui.effect;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Pair;

import com.soldelix.bizgroup.guide.effect.EffectLogoManager;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.EffectLogoItem;
import com.soldelix.bizgroup.model.EffectPackItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.InvalidPhotoInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.LQEffectSurface;
import com.soldelix.tonot.uibase.BasePresenter;

import app.util.AppProperties;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Presenter bound to EffectPreviewView through BasePresenter; its DAOs, network service, effect
 * managers and render surface are all fetched or created once in the constructor and reused by
 * every job.
 */
public class EffectPreviewPresenter extends BasePresenter<EffectPreviewView> {

    private final GroupRelationDao resourceStore;
    private final PhotoDao photoStore;

    /**
     * Filled by prepareResources with one (local path, face rect) pair per resource after index 0,
     * in resource order; rect values are fractions of the photo's crop width and height.
     */
    private final List<Pair<String, RectF>> resourceRects = new ArrayList<>();

    private final TimelineService timelineService;

    /**
     * Created once with the application context, then started, loaded, exported, unloaded and
     * stopped inside each exportEffect run.
     */
    private LQEffectSurface effectSurface;
    private EffectManager effectManager;
    private EffectLogoManager effectLogoFactory;
    private final PublishDao publishManager;
    private final InvalidPhotoDao photoDao;

    /**
     * Only gathers singletons and creates the surface; no loading happens until one of the request
     * methods is called.
     */
    public EffectPreviewPresenter(EffectPreviewView view) {
        super(view);
        timelineService = RetrofitClient.instance().createApiService(TimelineService.class);
        photoStore = StorageManager.getInstance().getPhotoDao();
        resourceStore = GroupDataManager.getInstance().getTaskHelper();
        effectSurface = new LQEffectSurface(AppProperties.getInstance().getContext());
        effectManager = EffectManager.getInstance();
        effectLogoFactory = EffectLogoManager.getInstance();
        publishManager = DataCenter.getAccountStorage().getPublishDao();
        photoDao = StorageManager.getInstance().getFaceDao();
    }

    /**
     * Records an exported file path as an InvalidPhotoInfo through the face DAO; a null or empty
     * path is skipped. Called only after a successful export.
     */
    private void insertPhoto(String path) {
        if (!TextUtils.isEmpty(path)) {
            InvalidPhotoInfo photoInfo = new InvalidPhotoInfo();
            photoInfo.setPath(path);
            photoDao.insertOrUpdate(photoInfo);
            com.winom.olog.Log.info("EffectPreviewPresenter", "insertOrUpdatePhoto: ");
        }
    }

    /**
     * Returns the live list, not a copy, so callers see pairs appended later by prepareResources
     * on the worker thread.
     */
    public List<Pair<String, RectF>> getResourceRects() {
        return resourceRects;
    }

    /**
     * loadEffectPack runs on a ThreadManager worker; an exception thrown out of it is passed to
     * loadEffectPackError. The outcome reaches the view as loadEffectPackSuccess or
     * loadEffectPackFail.
     */
    public void requestEffectPack(int groupId, String effectMd5) {
        ThreadManager.getInstance().execute(() -> loadEffectPack(groupId, effectMd5), this::loadEffectPackError);
    }

    /**
     * Looks up the group, then scans type-1 effects for the md5; the first match is packed with
     * its logo and the method returns, so at most one pack is ever delivered.
     */
    private void loadEffectPack(int groupId, String effectMd5) {
        GroupMember group = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(groupId);
        if (group == null) {
            com.winom.olog.Log.error("EffectPreviewPresenter", "Group Info is null: " + groupId);
            postIfViewAlive(this::notifyGroupInfoMissing);
            return;
        }
        EffectManager effectManager = EffectManager.getInstance();
        EffectLogoManager logoManager = EffectLogoManager.getInstance();
        // Capacity is only a size hint; the list holds at most one item because the loop returns
        // after the first match.
        List<EffectPackItem> effectPackItems = new ArrayList<>(effectManager.getTypeOneEffects().size());
        // TextUtils.equals treats two nulls as equal, so a null effectMd5 matches an effect whose
        // md5 is also null.
        for (EffectItem effectItem : effectManager.getEffects(1)) {
            if (TextUtils.equals(effectMd5, effectItem.getMd5())) {
                EffectPackItem effectPackItem = new EffectPackItem();
                effectPackItem.setEffectItem(effectItem);

                // The logo depends on both the effect and the group's school id; null means no
                // logo exists for that pairing and the load stops.
                final EffectLogoItem effectLogoItem = logoManager.resolveLogo(effectItem, group.getSchoolId());
                if (effectLogoItem == null) {
                    com.winom.olog.Log.error("EffectPreviewPresenter", "Get Logo fail " + effectItem + " id: " + group.getSchoolId());
                    postIfViewAlive(this::notifyLogoMissing);
                    return;
                }
                // waits until both the effect pack and its logo have finished loading
                final CountDownLatch countDownLatch = new CountDownLatch(2);
                // Success and failure both count down once and detach the listener, so each item
                // contributes exactly one count; the real outcome is read afterwards through
                // isSucceed. Download and unzip progress are ignored.
                effectItem.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
                    @Override
                    public void onLoadFail() {
                        countDownLatch.countDown();
                        effectItem.removeOnTaskChangeListener(this);
                    }

                    @Override
                    public void onLoadSuccess() {
                        countDownLatch.countDown();
                        effectItem.removeOnTaskChangeListener(this);
                    }

                    @Override
                    public void onDownloading() {

                    }

                    @Override
                    public void onZipProgress(int progress) {

                    }
                });
                // Same pattern for the logo, supplying the latch's second count.
                effectLogoItem.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
                    @Override
                    public void onLoadFail() {
                        countDownLatch.countDown();
                        effectLogoItem.removeOnTaskChangeListener(this);
                    }

                    @Override
                    public void onLoadSuccess() {
                        countDownLatch.countDown();
                        effectLogoItem.removeOnTaskChangeListener(this);
                    }

                    @Override
                    public void onDownloading() {

                    }

                    @Override
                    public void onZipProgress(int progress) {

                    }
                });
                // No timeout: the worker stays blocked until both listeners have counted down. If
                // it is interrupted, the trace is printed and the code still goes on to check
                // isSucceed.
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The effect is checked before the logo, so when both fail the effect failure is
                // the one logged; either way the view receives loadEffectPackFail.
                if (!effectItem.isSucceed()) {
                    com.winom.olog.Log.error("EffectPreviewPresenter", "load Effect fail: " + effectItem);
                    postIfViewAlive(this::notifyEffectLoadFail);
                    return;
                }
                if (!effectLogoItem.isSucceed()) {
                    com.winom.olog.Log.error("EffectPreviewPresenter", "load logo fail: " + effectLogoItem);
                    postIfViewAlive(this::notifyLogoLoadFail);
                    return;
                }
                effectPackItem.setLogoItem(effectLogoItem);

                effectPackItems.add(effectPackItem);
                // effectPackItems is effectively final here, so the lambda can capture it; the
                // view gets the single-item list.
                postIfViewAlive(() -> notifyEffectPackLoaded(effectPackItems));
                return;
            }
        }
        // Reached only when no type-1 effect carries the requested md5.
        postIfViewAlive(this::notifyEffectPackMissing);
    }

    /**
     * Handles exceptions thrown out of loadEffectPack, for example from the group lookup or the
     * effect managers.
     */
    private void loadEffectPackError(Exception e) {
        com.winom.olog.Log.exception("EffectPreviewPresenter", "Load All Effect Fail", e);
        postIfViewAlive(this::notifyEffectPackFail);
    }

    /**
     * Runs prepareResources on a worker; exceptions go to prepareResourcesError, and outcomes
     * reach the view as loadResSuccess or loadResFail.
     */
    public void requestPrepareResources(PublishTask publishTask) {
        ThreadManager.getInstance().execute(() -> prepareResources(publishTask), this::prepareResourcesError);
    }

    /**
     * Any failure sets workFail and breaks out of the loop, and one result is posted after the
     * loop. Pairs added to resourceRects before a failure are kept in the list.
     */
    private void prepareResources(PublishTask task) {
        boolean workFail = false;
        for (int i = 0; i < task.getResources().size(); i++) {
            // Index 0 is skipped because the first resource is the effect pack, as exportEffect
            // also treats it; only the image resources after it get rectangles.
            if (i != 0) {
                PublishResource resource = task.getResources().get(i);
                String path;
                // With no local path, the image must be found by md5 in the photo store; a missing
                // record fails the whole job.
                if (TextUtils.isEmpty(resource.getPath())) {
                    PhotoInfo photoInfo = photoStore.findByMd5(resource.getMd5());
                    if (photoInfo == null) {
                        workFail = true;
                        com.winom.olog.Log.error("EffectPreviewPresenter", "Get Resource From Net Fail: " + resource);
                        break;
                    } else {
                        // The stored URL is reused unless it is empty or AesUtils reports its
                        // timestamp as expired; otherwise blockingFirst holds this thread until
                        // the server returns a fresh path.
                        if (TextUtils.isEmpty(photoInfo.getUrl()) || AesUtils.isExpired(photoInfo.getUrlTime())) {
                            try {
                                TimelineService.GetResourcePathInOssResponse pathResponse = timelineService.getResourcePath(
                                        new TimelineService.GetResourcePathInOssRequest(resource.getMd5()))
                                        .blockingFirst();
                                if (pathResponse == null || TextUtils.isEmpty(pathResponse.p)) {
                                    workFail = true;
                                    com.winom.olog.Log.error("EffectPreviewPresenter", "Get Resource From Net Fail: " + resource.getMd5());
                                    break;
                                } else {
                                    // The refreshed URL, md5 and current time are saved so later
                                    // calls can reuse the URL until it expires.
                                    photoInfo.setUrl(pathResponse.p);
                                    photoInfo.setMd5(resource.getMd5());
                                    photoInfo.setUrlTime(System.currentTimeMillis());
                                    photoStore.update(photoInfo);

                                    // ImageLoader resolves a local file keyed by the URL tag; that
                                    // file's absolute path becomes the resource path.
                                    ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                                    builder.setTag(photoInfo.getUrl());
                                    File imageFile = loader.loadFile(builder.build());
                                    path = imageFile.getAbsolutePath();
                                }
                            } catch (Exception e) {
                                workFail = true;
                                com.winom.olog.Log.exception("EffectPreviewPresenter", "Get Resource From Net Fail: " + resource.getMd5(), e);
                                break;
                            }
                        } else {
                            // URL still valid: only the file load is needed, and its failure is
                            // logged separately as a download error.
                            try {
                                ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                                builder.setTag(photoInfo.getUrl());
                                File imageFile = loader.loadFile(builder.build());
                                path = imageFile.getAbsolutePath();
                            } catch (Exception e) {
                                workFail = true;
                                com.winom.olog.Log.exception("EffectPreviewPresenter", "Download File Fail: ", e);
                                break;
                            }
                        }
                    }
                } else {
                    path = resource.getPath();
                }

                // A resource with no group ids fails the job even when its local path is known,
                // because the face lookup depends on a group relation.
                if (CollectionUtils.isEmpty(resource.getGroupId())) {
                    workFail = true;
                    break;
                }

                // Only the first group relation for the md5 is used as the source of face info.
                GroupRelationInfo relation = resourceStore.getFirstGroupByMd5(resource.getMd5());
                if (relation == null) {
                    workFail = true;
                    break;
                }
                RectF returnRect = new RectF();
                // Without a path or a face rect, the whole image (0,0)-(1,1) is used as the
                // rectangle.
                if (path == null || relation.getFaceInfo() == null
                        || relation.getFaceInfo().faceRect == null) {
                    returnRect.set(0, 0, 1, 1);
                } else {
                    // The crop size comes from the same record the path was found through: by md5
                    // when the resource had no path, otherwise by path.
                    PhotoInfo photoInfo = TextUtils.isEmpty(resource.getPath())
                            ? photoStore.findByMd5(resource.getMd5()) : photoStore.findByPath(path);
                    if (photoInfo != null) {
                        int width = photoInfo.getCropWidth();
                        int height = photoInfo.getCropHeight();
                        Rect resultRect = new Rect();
                        Rect faceRect = relation.getFaceInfo().faceRect;
                        // Source and target sizes are both the crop size. Worked example: for an
                        // 800x600 crop and a mapped rect of (200,150,600,450), the divisions below
                        // give (0.25,0.25,0.75,0.75). A zero width or height gives float Infinity
                        // or NaN, not an exception.
                        BitmapUtils.mapRectToScaled(faceRect, resultRect, width, height, width, height);

                        returnRect.set(resultRect);
                        returnRect.left /= width;
                        returnRect.right /= width;
                        returnRect.top /= height;
                        returnRect.bottom /= height;
                    } else {
                        returnRect.set(0, 0, 1, 1);
                    }
                }
                // The pair is appended even when the rectangle fell back to the whole image, so
                // the list stays aligned with resources 1..n up to any failure.
                resourceRects.add(new Pair<>(path, returnRect));
            }
        }
        // A single notification is sent for the whole batch, based on whether any resource broke
        // the loop.
        if (workFail) {
            postIfViewAlive(this::notifyResFail);
        } else {
            postIfViewAlive(this::notifyResSuccess);
        }
    }

    /**
     * Handles exceptions thrown out of prepareResources; the view sees the same loadResFail as an
     * ordinary failure.
     */
    private void prepareResourcesError(Exception e) {
        com.winom.olog.Log.exception("EffectPreviewPresenter", "Work Runnable Error", e);
        postIfViewAlive(this::notifyPrepareFail);
    }

    /**
     * The notify methods run on the view side through postIfViewAlive and only forward to the
     * view; several distinct failures share one view callback.
     */
    private void notifyResSuccess() {
        getView().loadResSuccess();
    }

    private void notifyResFail() {
        getView().loadResFail();
    }

    /**
     * The missing-pack, pack-exception, group-missing, logo-missing and load-failure notifiers all
     * end in loadEffectPackFail, so the view cannot tell these causes apart.
     */
    private void notifyEffectPackMissing() {
        getView().loadEffectPackFail();
    }

    private void notifyEffectPackFail() {
        getView().loadEffectPackFail();
    }

    /**
     * Used by exportError, so an exception thrown during export reaches the view as loadResFail
     * rather than onImageResult.
     */
    private void notifyWorkFail() {
        getView().loadResFail();
    }

    private void notifyPrepareFail() {
        getView().loadResFail();
    }

    private void notifyGroupInfoMissing() {
        getView().loadEffectPackFail();
    }

    private void notifyLogoMissing() {
        getView().loadEffectPackFail();
    }

    private void notifyEffectLoadFail() {
        getView().loadEffectPackFail();
    }

    private void notifyLogoLoadFail() {
        getView().loadEffectPackFail();
    }

    private void notifyEffectPackLoaded(List<EffectPackItem> itemList) {
        getView().loadEffectPackSuccess(itemList);
    }

    /**
     * Runs exportEffect on a worker; its normal outcomes reach the view through onImageResult, and
     * thrown exceptions go to exportError.
     */
    public void requestExport(PublishTask task) {
        ThreadManager.getInstance().execute(() -> exportEffect(task), this::exportError);
    }

    /**
     * Index 0 names the effect pack by md5, and every later resource is an image added to the
     * scene. Every early exit reports through notifyExportResult, which posts to the view by
     * itself.
     */
    private void exportEffect(PublishTask task) {
        List<PublishResource> resourceList = task.getResources();
        // A null or empty resource list fails before any loading.
        if (resourceList == null || resourceList.size() < 1) {
            com.winom.olog.Log.error("EffectPreviewPresenter", "resource list size error: " + resourceList);
            notifyExportResult(false, null);
            return;
        }
        Context context = AppProperties.getInstance().getContext();
        LQEffectScene scene = null;
        // Holds the last non-empty resource id seen in the loop; it later decides whether the
        // exported file is moved.
        String hasUploadPath = null;
        for (int i = 0; i < resourceList.size(); i++) {
            PublishResource resource = resourceList.get(i);
            // State 3 is checked before each resource, and the loop stops at once when it is seen;
            // the same check runs again after the loop.
            if (task.getState() == 3) {
                break;
            }
            if (!TextUtils.isEmpty(resource.getResourceId())) {
                //已经上传
                com.winom.olog.Log.info("EffectPreviewPresenter", "already upload: " + resource.getResourceId());
                hasUploadPath = resource.getResourceId();
            }
            // Type-2 effects are searched here. The search stops at the first md5 match even when
            // its version is unsupported, which leaves effectItem null and fails the export.
            if (i == 0) {
                EffectItem effectItem = null;
                for (EffectItem item : effectManager.getEffects(2)) {
                    if (item.getMd5().equals(resource.getMd5())) {
                        if (item.isVersionSupported()) {
                            effectItem = item;
                        } else {
                            com.winom.olog.Log.error("EffectPreviewPresenter", "version not support " + resource.getMd5() + " version: " + item.getVersion() + " max: 10");
                        }
                        break;
                    }
                }
                if (effectItem == null) {
                    com.winom.olog.Log.error("EffectPreviewPresenter", "No Selected Effect pack");
                    notifyExportResult(false, null);
                    return;
                } else {
                    final EffectItem effectPack = effectItem;
                    // Two counts: one from the effect pack listener registered next and one from
                    // the logo listener. If logo resolution returns null, the method returns
                    // without waiting on the latch.
                    final CountDownLatch countDownLatch = new CountDownLatch(2);
                    effectPack.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
                        @Override
                        public void onLoadFail() {
                            countDownLatch.countDown();
                            effectPack.removeOnTaskChangeListener(this);
                        }

                        @Override
                        public void onLoadSuccess() {
                            countDownLatch.countDown();
                            effectPack.removeOnTaskChangeListener(this);
                        }

                        @Override
                        public void onDownloading() {

                        }

                        @Override
                        public void onZipProgress(int progress) {

                        }
                    });

                    String groupNo = null;
                    // This reads the second resource when the task has one; otherwise no group is used.
                    // The group of the first image decides which logo the effect gets.
                    List<Integer> groupId = resourceList.size() > 1 ? resourceList.get(1).getGroupId() : null;
                    // With no group id, the group number falls back to entity A of the relation
                    // whose entity B is the current account entity.
                    if (groupId == null || groupId.isEmpty()) {
                        AccountStorage accountStorage = DataCenter.getAccountStorage();
                        if (accountStorage != null) {
                            EntityRelation relation = accountStorage.getEntityRelationDao().findRelationByEntityB(DataCenter.getAccountStorage().getCurrentEntityId());
                            if (relation != null) {
                                groupNo = relation.getEntityA();
                            }
                        }
                    } else {
                        GroupMember group = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(groupId.get(0));
                        if (group != null) {
                            groupNo = group.getSchoolId();
                        }
                    }
                    // When neither source yields a group number, a fixed default is passed to
                    // resolveLogo.
                    if (TextUtils.isEmpty(groupNo)) {
                        groupNo = "@s";
                    }

                    // The logo is resolved after the effect listener is already attached, so a
                    // null here leaves the effect download running without anyone waiting on it.
                    final EffectLogoItem effectLogoItem = effectLogoFactory.resolveLogo(effectPack, groupNo);
                    if (effectLogoItem == null) {
                        com.winom.olog.Log.error("EffectPreviewPresenter", "logo is null " + groupNo + " item: " + effectPack);
                        notifyExportResult(false, null);
                        return;
                    }
                    effectLogoItem.getExportPathAfterFinish(new Downloadable.OnTaskChangeListener() {
                        @Override
                        public void onLoadFail() {
                            countDownLatch.countDown();
                            effectLogoItem.removeOnTaskChangeListener(this);
                        }

                        @Override
                        public void onLoadSuccess() {
                            countDownLatch.countDown();
                            effectLogoItem.removeOnTaskChangeListener(this);
                        }

                        @Override
                        public void onDownloading() {

                        }

                        @Override
                        public void onZipProgress(int progress) {

                        }
                    });
                    // Same unbounded wait as in loadEffectPack; after an interrupt, the success
                    // checks below still decide the outcome.
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!effectPack.isSucceed()) {
                        com.winom.olog.Log.error("EffectPreviewPresenter", "load Effect fail: " + effectPack);
                        notifyExportResult(false, null);
                        return;
                    }
                    if (!effectLogoItem.isSucceed()) {
                        com.winom.olog.Log.error("EffectPreviewPresenter", "load logo fail: " + effectLogoItem);
                        notifyExportResult(false, null);
                        return;
                    }

                    // The scene is built from the unzipped effect in image mode with the logo as
                    // its brand; later iterations add their images to this same object.
                    scene = new LQEffectScene(effectPack.getUnZipPath(), LQEffectScene.SceneType.Image);
                    scene.setBrands(effectLogoItem.getLogoPath());
                }
            } else {
                // By the time index 1 or later is reached, index 0 has either built the scene or
                // returned, so scene is non-null here.
                String md5 = resource.getMd5();
                String path = resource.getPath();
                if (TextUtils.isEmpty(md5)) {
                    //直接加载本地图片
                    if (TextUtils.isEmpty(path)) {
                        com.winom.olog.Log.error("EffectPreviewPresenter", "md5 and path is all empty");
                        notifyExportResult(false, null);
                        return;
                    }
                    // With no md5, the local path is added unchanged and the whole-image rectangle
                    // is used.
                    scene.addImageRes(path, BitmapUtils.unitRectF());
                } else {
                    // An md5 with no photo record falls back to the resource's own path; if both
                    // are missing, the export fails.
                    PhotoInfo photoInfo = photoStore.findByMd5(md5);
                    if (photoInfo == null) {
                        if (TextUtils.isEmpty(path)) {
                            com.winom.olog.Log.error("EffectPreviewPresenter", "photo info and path is all empty");
                            notifyExportResult(false, null);
                            return;
                        }
                        //直接加载本地图片
                        scene.addImageRes(path, BitmapUtils.unitRectF());
                    } else {
                        //未保存到本地需要从服务器下载
                        if (TextUtils.isEmpty(photoInfo.getPath())) {
                            // The URL is refreshed when empty or expired, as in prepareResources.
                            // This path also stores the response's sp field as the origin URL and
                            // leaves the md5 as it is.
                            if (TextUtils.isEmpty(photoInfo.getUrl()) || AesUtils.isExpired(photoInfo.getUrlTime())) {
                                try {
                                    TimelineService.GetResourcePathInOssResponse pathResponse = timelineService.getResourcePath(
                                            new TimelineService.GetResourcePathInOssRequest(photoInfo.getMd5()))
                                            .blockingFirst();
                                    if (pathResponse == null || TextUtils.isEmpty(pathResponse.p)) {
                                        com.winom.olog.Log.error("EffectPreviewPresenter", "Get Resource From Net Fail: " + photoInfo.getMd5());
                                        notifyExportResult(false, null);
                                        return;
                                    } else {
                                        photoInfo.setUrl(pathResponse.p);
                                        photoInfo.setOriginUrl(pathResponse.sp);
                                        photoInfo.setUrlTime(System.currentTimeMillis());
                                        photoStore.update(photoInfo);

                                        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                                        DisplayOptions.Builder builder = new DisplayOptions.Builder();
                                        builder.setTag(photoInfo.getUrl());
                                        File imageFile = loader.loadFile(builder.build());
                                        path = imageFile.getPath();
                                    }
                                } catch (Exception e) {
                                    com.winom.olog.Log.exception("EffectPreviewPresenter", "Get Resource From Net Fail: " + photoInfo.getMd5(), e);
                                    notifyExportResult(false, null);
                                    return;
                                }
                            } else {
                                try {
                                    ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                                    builder.setTag(photoInfo.getUrl());
                                    File imageFile = loader.loadFile(builder.build());
                                    path = imageFile.getAbsolutePath();
                                } catch (Exception e) {
                                    com.winom.olog.Log.exception("EffectPreviewPresenter", "Download File Fail: ", e);
                                    notifyExportResult(false, null);
                                    return;
                                }
                            }
                        } else {
                            // A photo already saved locally skips both the network and the image
                            // loader.
                            path = photoInfo.getPath();
                        }
                        //检查是否有人脸框信息
                        RectF rectF = null;
                        // Face info comes from the first relation matching both the md5 and the
                        // resource's first group id.
                        List<Integer> groupId = resource.getGroupId();
                        if (groupId != null && !groupId.isEmpty()) {
                            int groupIdInt = groupId.get(0);
                            List<GroupRelationInfo> relations = resourceStore.getByMd5AndGroup(md5, groupIdInt);
                            if (relations != null && !relations.isEmpty()) {
                                GroupRelationInfo relation = relations.get(0);
                                if (relation != null && relation.getFaceInfo() != null && relation.getFaceInfo().faceRect != null) {
                                    int width = photoInfo.getCropWidth();
                                    int height = photoInfo.getCropHeight();
                                    Rect resultRect = new Rect();
                                    Rect faceRect = relation.getFaceInfo().faceRect;
                                    // Same scaling as in prepareResources: a mapped rect of
                                    // (200,150,600,450) on an 800x600 crop becomes
                                    // (0.25,0.25,0.75,0.75).
                                    BitmapUtils.mapRectToScaled(faceRect, resultRect, width, height, width, height);
                                    rectF = new RectF(resultRect);
                                    rectF.left /= width;
                                    rectF.right /= width;
                                    rectF.top /= height;
                                    rectF.bottom /= height;
                                }
                            }
                        }
                        // No group, relation or face rect means the whole image is passed to the
                        // scene.
                        if (rectF == null) {
                            rectF = BitmapUtils.unitRectF();
                        }
                        scene.addImageRes(path, rectF);
                    }
                }
            }
        }
        // scene stays null only when the loop broke at index 0 because the task state was 3.
        if (scene == null) {
            com.winom.olog.Log.error("EffectPreviewPresenter", "scene is null");
            notifyExportResult(false, null);
            return;
        }
        // The state is checked again before export, so a task set to state 3 during loading is not
        // rendered.
        if (task.getState() == 3) {
            com.winom.olog.Log.error("EffectPreviewPresenter", "task failed: ");
            notifyExportResult(false, null);
            return;
        }
        // Each export writes a new file in the external cache directory, named by the current
        // millisecond time.
        final String path = context.getExternalCacheDir() + File.separator
                + System.currentTimeMillis() + ".png";
        com.winom.olog.Log.info("EffectPreviewPresenter", "start export: " + path);
        // The latch is released once in onExportEnd. The flag is atomic because the callback sets
        // it on the surface's thread and this worker reads it.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean(false);
        LQEffectControl.EffectListener effectListener = new LQEffectControl.EffectListener() {
            @Override
            public void onLoad(boolean success) {

            }

            @Override
            public void onUnload(boolean success) {

            }

            @Override
            public void onExportBegin() {

            }

            // State 0 counts as success. The effect is unloaded and the surface stopped before the
            // latch is released, so the surface is idle when the worker moves on.
            @Override
            public void onExportEnd(int state) {
                com.winom.olog.Log.info("EffectPreviewPresenter", "export finish: " + state + " path: " + path);
                success.set(state == 0);
                effectSurface.unLoadEffect(this);
                effectSurface.stop();
                countDownLatch.countDown();
            }
        };
        // Order matters: the surface is started, then the scene is loaded, then the export is
        // requested, all with the same listener.
        effectSurface.start();
        effectSurface.loadEffect(scene, effectListener);

        effectSurface.export(path, effectListener);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        com.winom.olog.Log.info("EffectPreviewPresenter", "Export finish, success: " + success.get());
        if (success.get()) {
            com.winom.olog.Log.info("EffectPreviewPresenter", "Current Task Publish To: " + task.getPublishTo());
            String resultPath = path;
            // When no resource had an upload id, the file is moved with MediaUtils.moveToMemoryDir
            // and the returned path is used; otherwise the cache path is kept.
            if (TextUtils.isEmpty(hasUploadPath)) {
                resultPath = MediaUtils.moveToMemoryDir(path);
            }
            // The first resource's path is overwritten with the rendered image, the file is
            // recorded, and the task is persisted before the view hears of success.
            task.getResources().get(0).setPath(resultPath);
            insertPhoto(resultPath);
            publishManager.update(task);
            notifyExportResult(true, resultPath);
        } else {
            // A failed render reports an empty string, while the earlier failures report null.
            notifyExportResult(false, "");
        }
    }

    /**
     * Handles exceptions thrown out of exportEffect; the exception itself is not passed to the log
     * call.
     */
    private void exportError(Exception e) {
        com.winom.olog.Log.error("EffectPreviewPresenter", "Work Runnable Error");
        postIfViewAlive(this::notifyWorkFail);
    }

    /**
     * Can be called directly from the worker because it posts to the view itself; success and path
     * are captured by the posted Runnable.
     */
    private void notifyExportResult(boolean success, String path) {
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                getView().onImageResult(success, path);
            }
        });
    }
}
