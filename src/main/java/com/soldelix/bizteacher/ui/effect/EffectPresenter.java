/*
 * Runs the effect-publishing screen. It loads the effect packs with their logos. It turns each
 * selected photo into a local file path paired with a face rectangle scaled to the 0..1 range. It
 * also builds output image paths and creates publish tasks. Work runs off the main thread, on
 * RxJava's io scheduler or ThreadManager, and results reach the view through postIfViewAlive or
 * the main-thread observer. loadResources replaces resourcePairs as a whole; getResourcePairs and
 * createImagePath read it, so file names only become stable after a load has finished. cachePath
 * is created lazily and deleted in onDestroy.
 */
package com.soldelix.bizteacher.ui.effect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Pair;

import com.soldelix.bizgroup.guide.effect.EffectLogoManager;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.EffectLogoItem;
import com.soldelix.bizgroup.model.EffectPackItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.InvalidPhotoInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupDao;
import app.fentevia.GroupMember;
import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.util.AppProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EffectPresenter extends BasePresenter<EffectPublishView> {
    private static final String TAG = "EffectPresenter";

    /**
     * Volatile because a worker thread swaps in a whole new list at the end of loadResources while
     * the UI thread reads it; the list is never changed in place here, so readers see either the
     * old list or the new one.
     */
    private volatile List<Pair<String, RectF>> resourcePairs = new ArrayList<>();
    private TimelineService timelineService;
    private PhotoDao photoInfoDao;
    private GroupDao groupStorage;
    private PublishDao publishStore;
    private InvalidPhotoDao photoStorage;
    /**
     * Stays null until the first createImagePath call; onDestroy deletes the directory it names.
     */
    private String cachePath;

    public EffectPresenter(EffectPublishView view) {
        super(view);
        timelineService = RetrofitClient.instance().createApiService(TimelineService.class);
        photoInfoDao = StorageManager.getInstance().getPhotoDao();
        groupStorage = GroupDataManager.getInstance().getFeatureHelper();
        publishStore = DataCenter.getAccountStorage().getPublishDao();
        photoStorage = StorageManager.getInstance().getFaceDao();
    }

    @SuppressLint("CheckResult")
    public void publishEffect(final List<PhotoFeatureItem> photoList, final int groupId, final EffectItem effectItem, final boolean isPhoto, final String filePath) {
        // Taken when the method is called, not when the background callable runs, so the id marks
        // the moment the user asked to publish.
        final String smartId = "smartID" + System.currentTimeMillis();
        io.reactivex.Observable.fromCallable(() -> {
            Logger2.info(TAG, "commitSave  - start");
            GroupMember info = groupStorage.getByGroupId(groupId);
            // A non-photo publish needs the group member because its user id becomes the task's
            // only target; a photo publish may go on without one and then has no user ids set.
            if (!isPhoto && info == null) {
                Logger2.info(TAG, "commitSave  - error - info==null");
                return false;
            }
            List<PublishResource> publishResources = new ArrayList<>();
            // Items without PhotoInfo are skipped. Each remaining item keeps its own group ids if
            // it has any; otherwise it falls back to groupId. For example, ids [3, 7] stay [3, 7],
            // while an empty list with groupId 5 becomes [5].
            for (PhotoFeatureItem photoInfo : photoList) {
                if (photoInfo.getPhotoInfo() != null) {
                    PhotoInfo photo = photoInfo.getPhotoInfo();
                    PublishResource resource = new PublishResource();
                    resource.setPath(photo.getPath());
                    resource.setMd5(photo.getMd5());
                    List<Integer> gorupList = new ArrayList<>();
                    if (CollectionUtils.isEmpty(photoInfo.getGroupIds())) {
                        gorupList.add(groupId);
                    } else {
                        gorupList.addAll(photoInfo.getGroupIds());
                    }
                    resource.setGroupId(gorupList);
                    publishResources.add(resource);
                }
            }
            // Reached when every item lacked a PhotoInfo; the view then gets
            // onPublishSuccess(false), just as on an exception.
            if (publishResources.size() == 0) {
                Logger2.info(TAG, "commitSave  - publishResources==null");
                return false;
            }

            // The effect resource carries only an md5 and is put first, ahead of all photo
            // resources.
            if (effectItem != null) {
                PublishResource resource = new PublishResource();
                resource.setMd5(effectItem.getMd5());
                publishResources.add(0, resource);
            }
            PublishTask task = new PublishTask();
            // isPhoto picks both codes together: bizType 8 and type 4 for a photo, 5 and 5
            // otherwise.
            task.setBizType(isPhoto ? 8 : 5);
            task.setType(isPhoto ? 4 : 5);
            task.setVisibility(2);
            task.setContent("");
            task.setResources(publishResources);
            task.setSmartId(smartId);
            if (info != null) {
                task.setUserIds(Collections.singletonList(info.getUserId()));
            }
            // When a photo file exists, the task is stored locally with state 2 and no upload is
            // started here, and the moved file is recorded as an InvalidPhotoInfo. Note that index
            // 0 is the effect resource when effectItem is non-null, and the first photo otherwise.
            // In every other case the task goes straight to PublishBridgeManager for upload.
            if (isPhoto && IoUtils.exists2(filePath)) {
                String newPath = MediaUtils.moveToMemoryDir(filePath);
                task.setState(2);
                if (!CollectionUtils.isEmpty(task.getResources())) {
                    task.getResources().get(0).setPath(newPath);
                }
                task.setCreateTime(System.currentTimeMillis());
                task.setProgress(0);
                InvalidPhotoInfo invalidPhotoInfo = new InvalidPhotoInfo();
                invalidPhotoInfo.setPath(newPath);
                photoStorage.insertOrUpdate(invalidPhotoInfo);
                Logger2.info(TAG, "insertOrUpdatePhoto: ");
                publishStore.insert(task);
            } else {
                PublishBridgeManager.getInstance().addTaskAndUpload(task);
            }
            Logger2.info(TAG, "commitSave  - success");
            return true;
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::notifyPublishSuccess, this::notifyPublishFail);
    }

    /**
     * The Boolean is passed through unchanged, so a callable that returns false reaches the view
     * the same way as a failure.
     */
    private void notifyPublishSuccess(Boolean flag) throws Exception {
        getView().onPublishSuccess(flag);
    }

    /**
     * Errors thrown inside the callable end up here and are reported as onPublishSuccess(false).
     */
    private void notifyPublishFail(Throwable throwable) throws Exception {
        getView().onPublishSuccess(false);
        Logger2.info(TAG, "commitSave  - error - throwable");
    }

    /**
     * The file name is prefix plus the hash of the current resource list, so the same prefix and the
     * same pairs give the same path. The directory is created once and then cached in cachePath.
     */
    public String createImagePath(String prefix) {
        // List.hashCode is built from each pair's path and RectF and can be negative. For example,
        // prefix "effect_" with hash -42 gives "effect_-42.png" under the cache directory.
        String saveName = prefix + resourcePairs.hashCode();
        Context context = AppProperties.getInstance().getContext().getApplicationContext();
        if (cachePath == null) {
            cachePath = context.getExternalCacheDir() + File.separator + "long" + File.separator;
            File file = new File(cachePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return cachePath + saveName + ".png";
    }

    /**
     * Returns the live reference, not a copy; a later loadResources replaces it but does not
     * change the list already returned.
     */
    public List<Pair<String, RectF>> getResourcePairs() {
        return resourcePairs;
    }

    /**
     * Works out an id, then builds one pack per effect of the chosen kind, each holding the effect
     * and its resolved logo. A single effect with no logo fails the whole load, and the view never
     * gets a partial list.
     */
    public void loadEffectPacks(final int groupId, final boolean isPhoto) {
        ThreadManager.getInstance().execute(() -> {
            final List<EffectPackItem> effectPackItems;

            String expId = null;
            GroupMember info = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(groupId);
            if (info != null) {
                // The group member's school id is used first; if there is no member, the id comes
                // from the entity relation whose side B is the current account entity.
                expId = info.getSchoolId();
            } else {
                AccountStorage as = DataCenter.getAccountStorage();
                if (as != null) {
                    EntityRelationDao storage = as.getEntityStore();
                    String entityId = DataCenter.getAccountStorage().getCurrentEntityId();
                    if (entityId != null) {
                        EntityRelation r = storage.findRelationByEntityB(entityId);
                        if (r != null) {
                            expId = r.getEntityA();
                        }
                    }
                }
            }
            EffectManager manager = EffectManager.getInstance();
            EffectLogoManager logoManager = EffectLogoManager.getInstance();
            // The effects list is only read here for its size, to set the capacity; the loop walks
            // getTypeTwoEffects or getTypeOneEffects.
            effectPackItems = new ArrayList<>(manager.getEffects(isPhoto ? 2 : 1).size());
            List<EffectItem> items = isPhoto ? manager.getTypeTwoEffects() : manager.getTypeOneEffects();
            for (EffectItem it : items) {
                EffectPackItem item = new EffectPackItem();
                item.setEffectItem(it);
                EffectLogoItem logoItem = logoManager.resolveLogo(it, expId);
                if (logoItem == null) {
                    Logger2.error(TAG, "Get Logo fail " + it + " id: " + expId);
                    postIfViewAlive(() -> notifyEffectPackFail());
                    return;
                }
                item.setLogoItem(logoItem);
                effectPackItems.add(item);
            }

            postIfViewAlive(() -> notifyEffectPackSuccess(effectPackItems));
        }, (throwable) -> {
            Logger2.exception(TAG, "Load All Effect Fail", throwable);
            postIfViewAlive(() -> onEffectPackLoadFailed());
        });
    }

    public void loadResources(final List<PhotoFeatureItem> photos) {
        // A null list fails at once on the calling thread. An empty list runs the worker and
        // succeeds with no pairs.
        if (photos == null) {
            getView().loadResFail();
            return;
        }
        ThreadManager.getInstance().execute(() -> {
            boolean isFail = false;
            final List<Pair<String, RectF>> pairs = new ArrayList<>();
            AppProperties.getInstance().getContext();
            // Each item's path is chosen in order: the local path if set; else the cached url if
            // present and not expired, downloaded through ImageLoader; else a fresh url asked from
            // the server. The first failure stops the loop.
            for (PhotoFeatureItem item : photos) {
                PhotoInfo photo = item.getPhotoInfo();
                if (photo == null) {
                    isFail = true;
                    Logger2.error(TAG, "Get Resource From Net Fail: " + item);
                    break;
                } else {
                    String pathRes;
                    if (TextUtils.isEmpty(photo.getPath())) {
                        // No cached url or the url has expired: ask the server for a fresh one first
                        if (TextUtils.isEmpty(photo.getUrl()) || AesUtils.isExpired(photo.getUrlTime())) {
                            try {
                                TimelineService.GetResourcePathInOssRequest request = new TimelineService.GetResourcePathInOssRequest(photo.getMd5());
                                // blockingFirst waits on this worker thread for the server answer;
                                // an empty p field counts as a failure.
                                TimelineService.GetResourcePathInOssResponse response = timelineService.getResourcePath(request).blockingFirst();
                                if (response == null || TextUtils.isEmpty(response.p)) {
                                    isFail = true;
                                    Logger2.error(TAG, "Get Resource From Net Fail: " + photo.getMd5());
                                    break;
                                } else {
                                    photo.setUrl(response.p);
                                    photo.setUrlTime(System.currentTimeMillis());
                                    // Storing the new url and its time lets later loads use the
                                    // cached url until AesUtils reports it expired.
                                    photoInfoDao.update(photo);
                                    ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                                    builder.setTag(photo.getUrl());
                                    pathRes = loader.loadFile(builder.build()).getAbsolutePath();
                                }
                            } catch (Exception e) {
                                Logger2.exception(TAG, "Get Resource From Net Fail: " + photo.getMd5(), e);
                                isFail = true;
                                break;
                            }
                        } else {
                            try {
                                ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                                builder.setTag(photo.getUrl());
                                pathRes = loader.loadFile(builder.build()).getAbsolutePath();
                            } catch (Exception e) {
                                Logger2.exception(TAG, "Download File Fail: ", e);
                                isFail = true;
                                break;
                            }
                        }
                    } else {
                        pathRes = photo.getPath();
                    }
                    RectF rectF = new RectF();
                    // The mapped face rect is divided by the crop size. For example, with a
                    // 400x200 crop, a rect (100, 50, 300, 150) becomes (0.25, 0.25, 0.75, 0.75).
                    if (item.getFaceInfo() != null && item.getFaceInfo().faceRect != null) {
                        float width = photo.getCropWidth();
                        float height = photo.getCropHeight();

                        Rect faceRect = new Rect();
                        Rect oldRect = item.getFaceInfo().faceRect;
                        BitmapUtils.mapRectToScaled(oldRect, faceRect, width, height, width, height);

                        // Normalize the face rect to the crop size
                        rectF.set(faceRect);
                        rectF.left = rectF.left / width;
                        rectF.right = rectF.right / width;
                        rectF.top = rectF.top / height;
                        rectF.bottom = rectF.bottom / height;
                    } else {
                        // With no face data, the whole image is used.
                        rectF.set(0.0f, 0.0f, 1.0f, 1.0f);
                    }
                    pairs.add(new Pair<>(pathRes, rectF));
                }
            }

            // Set even when the loop broke early, so after a failure the list holds only the items
            // resolved before the failing one.
            resourcePairs = pairs;
            final boolean isError = isFail;
            if (!isError) {
                postIfViewAlive(() -> notifyResourceSuccess());
            } else {
                postIfViewAlive(() -> notifyResourceFail());
            }
        }, (throwable) -> {
            Logger2.exception(TAG, "Work Runnable Error", throwable);
            postIfViewAlive(() -> notifyResourceError());
        });
    }

    private void notifyResourceSuccess() {
        getView().loadResSuccess();
    }

    private void notifyResourceFail() {
        getView().loadResFail();
    }

    /**
     * Gives the view the same loadResFail call as notifyResourceFail, so the view cannot tell a
     * thrown error from a resolve failure.
     */
    private void notifyResourceError() {
        getView().loadResFail();
    }

    private void notifyEffectPackFail() {
        getView().loadEffectPackFail();
    }

    private void notifyEffectPackSuccess(final List<EffectPackItem> effectPackItems) {
        getView().loadEffectPackSuccess(effectPackItems);
    }

    /**
     * Same view call as notifyEffectPackFail; used only for throwables caught by the executor.
     */
    private void onEffectPackLoadFailed() {
        getView().loadEffectPackFail();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the directory from createImagePath along with every image saved there.
        IoUtils.deleteFile(cachePath);
    }
}
