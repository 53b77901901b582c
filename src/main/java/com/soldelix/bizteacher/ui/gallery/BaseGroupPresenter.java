/*
 * Connects the face-grouping manager and the storage DAOs to a view of type V, and gives
 * subclasses empty hooks to override. onCreate registers the presenter as a FaceGroupCallback.
 * registerDbListeners subscribes change listeners on the photo, invalid-photo and publish DAOs,
 * and their events reach the on...Found hooks through postIfViewAlive, sometimes after a lookup on
 * a ThreadManager thread. prepareGroup collects stored face features and config values and starts
 * a grouping run. queueGroupItems runs prepareGroup in the background. The preparing flag is set
 * and cleared only by callers, through markPreparing and resetPreparing.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.InvalidPhotoInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.libgroup.model.FaceGroupItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.sensetime.faceapi.model.FaceFeature;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.winom.olog.Logger2;

import app.data.base.BaseDao;
import app.face.group.FaceGroupCallback;
import app.face.group.FaceGroupManager;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;
import app.events.GroupNamedUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseGroupPresenter<V> extends BasePresenter<V> implements FaceGroupCallback {
    /**
     * Lets registerDbListeners add each listener only once; unregisterDbListeners removes them
     * only when this is set.
     */
    private boolean dbListenersRegistered;
    /**
     * Set by onResume and cleared by onPause; while it is true, the path, face and invalid-photo
     * change handlers drop their events.
     */
    private boolean resumed = false;
    public GroupRelationDao faceStore;
    public GroupDao faceDao = GroupDataManager.getInstance().getFeatureHelper();
    private FaceGroupManager faceGroupManager = FaceGroupManager.getInstance();
    public InvalidPhotoDao groupDao = StorageManager.getInstance().getFaceDao();
    public GroupConfigDao configDao = StorageManager.getInstance().getConfigDao();
    public PhotoDao photoDao = StorageManager.getInstance().getPhotoDao();
    public PublishDao publishStore;

    private BaseDao.ChangeListener<String, PhotoInfo> photoDbListener;
    private BaseDao.ChangeListener<Long, PublishTask> publishListener;
    private BaseDao.ChangeListener<String, PhotoInfo> photoPathListener;
    private BaseDao.ChangeListener<String, InvalidPhotoInfo> faceDbListener;
    private BaseDao.ChangeListener<String, InvalidPhotoInfo> faceInfoListener;
    /**
     * Written by markPreparing and resetPreparing and read by isBusy and isPreparing; being
     * atomic, a write from one thread is seen by reads on another.
     */
    private AtomicBoolean preparing = new AtomicBoolean(false);

    /**
     * Copies the item's path, size, video flag and time taken into a FaceGroupItem and returns
     * whatever the manager's priority enqueue returns.
     */
    public boolean addFaceItem(GalleryPhotoItem item) {
        FaceGroupItem faceJobItem = new FaceGroupItem(item.path, item.size, item.video);
        faceJobItem.setDateTaken(item.timeMillis);
        return faceGroupManager.enqueuePriorityFile(faceJobItem);
    }

    public void resetPreparing() {
        preparing.set(false);
    }

    /**
     * A paused run counts as not running here, but isGroupBusy still reports it as busy because
     * that check only looks at isStarted.
     */
    public boolean isGroupRunning() {
        return faceGroupManager.isStarted() && !faceGroupManager.isPaused();
    }

    public boolean isResumed() {
        return resumed;
    }

    public boolean isRecognizing() {
        return faceGroupManager.isGrouping();
    }

    public boolean isGroupBusy() {
        return faceGroupManager.isStarted();
    }

    /**
     * 正在分组或正在准备分组
     */
    public boolean isBusy() {
        // Also true between markPreparing and the manager actually starting, so the view can treat
        // the whole setup phase as busy.
        return faceGroupManager.isStarted() || preparing.get();
    }

    public boolean isPreparing() {
        return preparing.get();
    }

    public void pauseGroup() {
        faceGroupManager.pauseDetection();
    }

    public void stopGroup() {
        faceGroupManager.pauseDetection();
    }

    /**
     * When the gallery manager needs a reload, this pauses its updates and returns true, and
     * onPhotoPathUpdated then drops the event.
     */
    private boolean stopRunningTask() {
        if (GalleryPhotoManager.getInstance().needsReload()) {
            GalleryPhotoManager.getInstance().pauseUpdates();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Removed again in onDestroy, before the DAO listeners are unregistered.
        faceGroupManager.addCallback(this);
    }

    @Override
    public void onDestroy() {
        faceGroupManager.removeCallback(this);
        unregisterDbListeners();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * The grouping callbacks below are no-op defaults; subclasses override the ones they need.
     */
    @Override
    public void onProgress(int progress, int total) {
    }

    @Override
    public void onClusterResult(List<IFaceFeatureInfo> faceFeatures, int clusterResult, int clusterNum, int faceCount, int face, SparseArray<Set<String>> groupMd5s, SparseBooleanArray splitGroups, Set<Integer> ignoreGroupIds) {
    }

    @Override
    public void onFacesDetected(List<FaceFeature> faceInfoList) {
    }

    @Override
    public void onGroupComplete(List<IFaceFeatureInfo> faceFeatures, long time, int groupNum, int faceCount, Set<Integer> ignoreGroupIds) {
    }

    @Override
    public void onFailure(String msg) {
    }

    @Override
    public void onGroupInterrupted(int errorCode) {
    }

    @Override
    public void reset() {
    }

    /**
     * The hooks below are called through postIfViewAlive by the dispatch helpers, so they run only
     * while the view is still attached.
     */
    public void onPhotoPathFound(String newPaths) {
    }

    public void onPhotoIdFound(long photoId) {
    }

    public void onFaceMd5sFound(Set<String> set) {
    }

    public void onPhotoMd5Found(String photoMd5) {
    }

    public void onRepeatFileFound(String path, String md5) {
    }

    /**
     * Both feature getters return null unless a subclass overrides them.
     */
    @Override
    public List<IFaceFeatureInfo> getFeatures() {
        return null;
    }

    @Override
    public void bindName(String groupId, String name) {
    }

    public void onPhotoInfoFound(PhotoInfo photoInfo) {

    }

    @Override
    public List<IFaceFeatureInfo> getCachedFeatures() {
        return null;
    }

    @Override
    public void setMergePairs(List<androidx.core.util.Pair<Integer, Integer>> list) {
    }

    /**
     * Each listener is built once and kept in a field, so that removeListener later gets the same
     * instance that addListener was given. Nothing is registered until registerDbListeners is
     * called.
     */
    public BaseGroupPresenter(V view) {
        super(view);
        DataCenter.getAccountStorage();
        faceStore = GroupDataManager.getInstance().getTaskHelper();
        publishStore = DataCenter.getAccountStorage().getPublishDao();
        photoDbListener = (type, key, flag) -> onPhotoDbChanged(type, key, flag);
        photoPathListener = (type, key, hashCode) -> onPhotoPathUpdated(type, key, hashCode);
        faceDbListener = (type, key, flag) -> onFaceDbChanged(type, key, flag);
        faceInfoListener = (type, key, flag) -> onInvalidPhotoChanged(type, key, flag);
        publishListener = (type, localId, flag) -> onPublishRecordChanged(type, localId, flag);
    }

    /**
     * An event of any type other than 2 or 0 passes only the id to onPhotoIdFound. A type 2 or 0
     * event passes on only when bit 0x40 is set in flag; for example, type 0 with flag 0x41 loads
     * the task and hands it to onPublishRecordFound, while type 0 with flag 0x01 is ignored.
     */
    private void onPublishRecordChanged(int type, Long localId, int flag) {
        if (type != 2 && type != 0) {
            postIfViewAlive(() -> handlePhotoIdChanged(localId));
        } else if ((flag & 0x40) > 0) {
            // The task is queried on the listener's calling thread, before the hop to the view.
            PublishTask publishTask = publishStore.queryById(localId);
            postIfViewAlive(() -> dispatchPublishRecord(publishTask));
        }
    }

    /**
     * Type and flag are ignored; the key goes to loadPhotoByPath on a ThreadManager thread so that
     * the DAO query stays off the caller.
     */
    private void onPhotoDbChanged(int type, String key, int flag) {
        ThreadManager.getInstance().execute(() -> loadPhotoByPath(key));
    }

    private void onPhotoPathUpdated(int type, String key, int flag) {
        // stopRunningTask is checked before the resumed check, so gallery updates get paused even
        // while the screen is resumed.
        if (stopRunningTask()) return;
        if (isResumed()) {
            return;
        }
        postIfViewAlive(() -> dispatchPhotoMd5(key));
    }

    private void onFaceDbChanged(int type, String key, int flag) {
        if (isResumed()) {
            return;
        }
        // Reloads the full set from groupDao on the listener's thread for every change, whatever
        // the key.
        Set<String> md5s = groupDao.loadAllPaths();
        postIfViewAlive(() -> dispatchFaceMd5s(md5s));
    }

    private void onInvalidPhotoChanged(int type, String key, int flag) {
        if (isResumed()) {
            return;
        }
        postIfViewAlive(() -> dispatchPhotoPath(key));
    }

    private void dispatchPhotoMd5(String md5) {
        onPhotoMd5Found(md5);
    }

    private void dispatchFaceMd5s(Set<String> md5s) {
        onFaceMd5sFound(md5s);
    }

    private void dispatchPhotoPath(String path) {
        onPhotoPathFound(path);
    }

    private void handlePhotoIdChanged(Long photoId) {
        onPhotoIdFound(photoId);
    }

    private void dispatchPublishRecord(PublishTask publishRecord) {
        onPublishRecordFound(publishRecord);
    }

    public void onPublishRecordFound(PublishTask publishRecord) {
    }

    /**
     * Runs on the background thread; only the result is posted to the view side.
     */
    private void loadPhotoByPath(String md5) {
        PhotoInfo photoInfo = photoDao.findByMd5(md5);
        postIfViewAlive(() -> handlePhotoLoaded(photoInfo, md5));
    }

    /**
     * When no PhotoInfo is stored for the key, the key itself is reported through onPhotoMd5Found
     * instead.
     */
    private void handlePhotoLoaded(PhotoInfo photoInfo, String md5) {
        if (null != photoInfo) {
            onPhotoInfoFound(photoInfo);
        } else {
            onPhotoMd5Found(md5);
        }
    }

    /**
     * Runs on the caller's thread and does several DAO reads; queueGroupItems is the background
     * entry point.
     */
    public void prepareGroup(List<FaceGroupItem> newPaths) {
        /**
         *  面部特征点
         */
        Logger2.info("BaseGroupPresenter", "Before prepare group: " + MemoryUtils.getMemoryInfo());
        List<IFaceFeatureInfo> faceFeatureList = new ArrayList<>();
        Map<String, PhotoInfo> md5Pathmap = new HashMap<>();
        Set<Integer> ignoreGroupIds = StorageManager.getInstance().getGroupDao().getGroupIds();
        List<GroupRelationInfo> allFaceInfoList = faceStore.getAll();
        for (GroupRelationInfo info : allFaceInfoList) {
            int groupId = info.getGroupId();
            // Keeps relations with group id 0 or an id found in ignoreGroupIds. For example, with
            // ignoreGroupIds {3}, ids 0 and 3 are kept and id 5 is skipped.
            if (groupId != 0 && !ignoreGroupIds.contains(groupId)) {
                continue;
            }
            FaceFeature faceFeature = new FaceFeature();
            faceFeature.setFeature(info.getFeature());
            faceFeature.setFaceIndex(info.getFaceIndex());
            FaceInfo faceInfo = new FaceInfo();
            faceInfo.yaw = info.getYaw2();
            faceInfo.pitch = info.getPitch2();
            faceFeature.setQuality(info.getFaceQuality());
            faceFeature.setFaceInfo(faceInfo);
            faceFeature.setGroupId(info.getStGroupId());
            String md5 = info.getMd5();
            faceFeature.setMd5(md5);
            // Caches photo lookups per md5, so several faces from one photo query photoDao only
            // once. A face whose photo is not found is skipped and nothing is cached, so every
            // later face with that md5 queries again.
            PhotoInfo photoInfo = md5Pathmap.get(md5);
            if (photoInfo == null) {
                PhotoInfo photoInfo1 = photoDao.findBasicInfoByMd5(md5);
                if (photoInfo1 == null) {
                    continue;
                }
                faceFeature.setPath(photoInfo1.getPath());
                faceFeature.setType(photoInfo1.getType());
                //取不到photo对应图片的路径时，不传该图片的特征值过去
                md5Pathmap.put(md5, photoInfo1);
            } else {
                faceFeature.setPath(photoInfo.getPath());
                faceFeature.setType(photoInfo.getType());
            }
            // The feature carries two group ids: groupId comes from getStGroupId and userGroupId
            // from getGroupId.
            faceFeature.setUserGroupId(info.getGroupId());
            faceFeatureList.add(faceFeature);
        }
        // Features from GroupNamedUtils are added after the stored ones.
        List<IFaceFeatureInfo> groupFeatures = GroupNamedUtils.loadGroupFeatures();
        faceFeatureList.addAll(groupFeatures);
        md5Pathmap.clear();
        // Clears any stop request left by cancelGroup so that it does not end the run started
        // below.
        faceGroupManager.clearStopRequest();
        Set<Integer> ignoreGroupIdSet = faceDao.getPendingGroupIds();
        // Every pending group id is put in with the value false.
        SparseBooleanArray enlargeGroupIds = new SparseBooleanArray();
        for (Integer ignoreGroupId : ignoreGroupIdSet) {
            enlargeGroupIds.put(ignoreGroupId, false);
        }
        Set<Integer> groupIds = faceDao.getGroupIds();
        // The config values are read fresh on each call, so changes apply from the next run.
        int batchSize = configDao.getBatchSize();
        int minFaceSize = configDao.getMinFaceSize();
        int maxFeatureCount = configDao.getMaxFeatureCount();
        boolean faceCheck = configDao.isFaceCheckEnabled();
        boolean isAutoUpload = configDao.isAutoUploadEnabled();
        float scoreThreshold = configDao.getScoreThreshold();
        float qualityThreshold = configDao.getQualityThreshold();
        float yawThreshold = configDao.getYawThreshold();
        float pitchThreshold = configDao.getPitchThreshold();
        Logger2.info("BaseGroupPresenter", "Before start group : " + MemoryUtils.getMemoryInfo());
        // Starts with an empty SparseArray, every photo md5 from the photo DAO and the trailing
        // argument false.
        faceGroupManager.startGroup(newPaths, faceFeatureList, new SparseArray<>(), enlargeGroupIds,
                StorageManager.getInstance().getPhotoDao().getAllMd5s(), groupIds,
                batchSize, minFaceSize, maxFeatureCount, faceCheck, isAutoUpload, scoreThreshold, qualityThreshold, yawThreshold, pitchThreshold, false);
    }

    //在后台线程准备并开始分组
    public void queueGroupItems(List<FaceGroupItem> newPaths) {
        // Does not touch the preparing flag; callers set it with markPreparing and clear it with
        // resetPreparing.
        ThreadManager.getInstance().execute(() -> dispatchGroupItems(newPaths));
    }

    private void dispatchGroupItems(List<FaceGroupItem> newPaths) {
        prepareGroup(newPaths);
    }

    public void markPreparing() {
        preparing.set(true);
    }

    public void cancelGroup() {
        faceGroupManager.requestStop();
    }

    public void registerDbListeners() {
        if (!dbListenersRegistered) {
            Logger2.debug("BaseGroupPresenter", "registerDBEventListener");
            // photoDbListener handles types 2 and 0 and photoPathListener handles type 1; the face
            // DAO is wired the same way, and publishListener covers all three types.
            photoDao.addListener(2, photoDbListener);
            photoDao.addListener(0, photoDbListener);
            photoDao.addListener(1, photoPathListener);
            groupDao.addListener(2, faceDbListener);
            groupDao.addListener(0, faceDbListener);
            groupDao.addListener(1, faceInfoListener);
            publishStore.addListener(0, publishListener);
            publishStore.addListener(2, publishListener);
            publishStore.addListener(1, publishListener);
            dbListenersRegistered = true;
        }
    }

    /**
     * Only builds the object and stamps state 0 and the current time as create time; nothing is
     * stored here.
     */
    public PhotoInfo createPhotoInfo(String md5, String path, int width, int height, int faceWidth, int faceHeight, long faceTime, int faceNum, long timeLength, int videoFlag, long size) {
        PhotoInfo photoInfo = new PhotoInfo();
        photoInfo.setMd5(md5);
        photoInfo.setPath(path);
        photoInfo.setWidth(width);
        photoInfo.setHeight(height);
        photoInfo.setCropWidth(faceWidth);
        photoInfo.setCropHeight(faceHeight);
        photoInfo.setTime(faceTime);
        photoInfo.setFaceCount(faceNum);
        photoInfo.setSize(timeLength);
        photoInfo.setState(0);
        photoInfo.setType(videoFlag);
        photoInfo.setDuration(size);
        photoInfo.setCreateTime(System.currentTimeMillis());
        return photoInfo;
    }

    @Override
    public void reportStatistics(String md5, String path, int width, int height, int cropWidth, int cropHeight, long time, int faceCount, long size, int type, long duration) {
        createPhotoInfo(md5, path, width, height, cropWidth, cropHeight, time, faceCount, size, type, duration);
    }

    private void unregisterDbListeners() {
        if (dbListenersRegistered) {
            photoDao.removeListener(2, photoDbListener);
            photoDao.removeListener(0, photoDbListener);
            photoDao.removeListener(1, photoPathListener);
            groupDao.removeListener(2, faceDbListener);
            groupDao.removeListener(0, faceDbListener);
            groupDao.removeListener(1, faceInfoListener);
            publishStore.removeListener(0, publishListener);
            publishStore.removeListener(2, publishListener);
            publishStore.removeListener(1, publishListener);
        }
    }
}
