/*
 * Presents the photos linked to one group and lets the user filter, select, import, delete and
 * clean them. Store change listeners, the EventBus task event and the public actions all end in
 * reloadPhotos(). That method runs refreshGroup() and then loadPhotos() on an RxJava io thread,
 * and results reach the view through postIfViewAlive. Bulk operations set the shared loading flag
 * so the listeners ignore the store writes those operations cause, and each operation triggers one
 * reload itself when it ends. A separate set of publish tasks is kept in step with PublishDao
 * events and summarised into a progress callback.
 */
package com.soldelix.bizteacher.ui.editlist;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.share.GroupFiles;
import com.soldelix.bizgroup.share.PhotoOssHelper;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizteacher.model.TimeFilterModel;
import com.soldelix.bizteacher.ui.gallery.item.GroupStateCache;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;

import app.core.common.base.event.TaskInsertEvent;
import app.data.base.BaseDao;
import app.util.AppUtils;
import app.face.group.FaceGroupManager;
import app.face.group.GroupController;
import app.resource.StringIds;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.album.mix.RelationHelper;

import com.winom.olog.Logger2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class EditListPresenter extends BasePresenter<EditListView> implements GroupController {
    /**
     * Starts as false, so getValue() is non-null before the first setValue. Turning it off through
     * setEditMode also empties the selection.
     */
    private final MutableLiveData<Boolean> editModeState = new MutableLiveData<>(false);
    private String groupName;
    private String ownerName;

    private int groupId;
    private GroupMember currentGroup;
    private String groupCode;
    private boolean groupMissing = false;

    /**
     * Set during import, delete and error-check work. While it is true, handleFileChange,
     * handlePhotoChange and handleGroupChange do nothing, so each batch write does not start its
     * own reload.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Copy-on-write, so notifyPublishState can iterate while listener callbacks add or remove
     * tasks on other threads.
     */
    private CopyOnWriteArraySet<PublishTask> publishTasks = new CopyOnWriteArraySet<>();
    /**
     * Insertion-ordered selection shared with the view through getSelectedItems(). It is cleared
     * on every loadPhotos() and whenever edit mode is switched off.
     */
    private Set<PhotoFeatureItem> selectedItems = new LinkedHashSet();
    /**
     * Nickname lookups keyed by user id. Null results are stored too, so a failed lookup is not
     * repeated while the presenter lives.
     */
    private Map<String, String> nameCache = new HashMap();
    private final EntityDao nameResolver;
    private final GroupDao groupStore;
    private final GroupRelationDao photoRelationStore;
    private final PhotoDao photoInfoStore;
    private final PublishDao publishStore;
    private final FaceGroupManager messageCenter;
    private BaseDao.ChangeListener<Long, GroupRelationInfo> photoListener;
    private BaseDao.ChangeListener<Integer, GroupMember> groupListener;
    private BaseDao.ChangeListener<String, PhotoInfo> fileListener;
    private BaseDao.ChangeListener<Long, PublishTask> publishListener;
    private TimeFilterModel dateFilter = new TimeFilterModel(1);
    private TimeFilterModel typeFilter = new TimeFilterModel(1);
    private io.reactivex.disposables.Disposable loadDisposable;

    /**
     * Read by isAllPhotos(). The values 0 and -2 make queryPhotoItems hide photos that already
     * belong to other groups.
     */
    private int pickSource;

    public EditListPresenter(EditListView view) {
        super(view);
        DataCenter.getAccountStorage();
        this.nameResolver = DataCenter.getAccountStorage().getEntityDao();
        this.groupStore = GroupDataManager.getInstance().getFeatureHelper();
        this.photoRelationStore = GroupDataManager.getInstance().getTaskHelper();
        this.photoInfoStore = StorageManager.getInstance().getPhotoDao();
        this.publishStore = DataCenter.getAccountStorage().getPublishDao();
        this.messageCenter = FaceGroupManager.getInstance();
        this.photoListener = (type, id, message) -> handlePhotoChange(type, id, message);
        this.groupListener = (type, id, message) -> handleGroupChange(type, id, message);
        this.fileListener = (type, md5, message) -> handleFileChange(type, md5, message);
        this.publishListener = (type, id, message) -> handlePublishChange(type, id, message);
    }

    @Override
    public void stop() {
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
        reloadPhotos();
    }

    /**
     * Registers the same listener objects that onDestroy unregisters, with matching event types.
     * Adding a type here without removing it there would keep this presenter alive in the stores
     * after destruction.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.photoRelationStore.registerListener(0, this.photoListener);
        this.photoRelationStore.registerListener(2, this.photoListener);
        this.photoRelationStore.registerListener(1, this.photoListener);
        this.groupStore.registerListener(0, this.groupListener);
        this.groupStore.registerListener(2, this.groupListener);
        this.photoInfoStore.registerListener(2, this.fileListener);
        this.photoInfoStore.registerListener(1, this.fileListener);
        this.photoInfoStore.registerListener(0, this.fileListener);
        this.publishStore.registerListener(0, this.publishListener);
        this.publishStore.registerListener(2, this.publishListener);
        this.publishStore.registerListener(1, this.publishListener);
        this.messageCenter.addListener(this);
        EventBus.getDefault().register(this);
        // Seeds publishTasks with unfinished tasks off the main thread. Later changes arrive
        // through publishListener.
        ThreadManager.getInstance().execute(() -> loadPublishTasksInner());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.photoRelationStore.unregisterListener(0, this.photoListener);
        this.photoRelationStore.unregisterListener(2, this.photoListener);
        this.photoRelationStore.unregisterListener(1, this.photoListener);
        this.groupStore.unregisterListener(0, this.groupListener);
        this.groupStore.unregisterListener(2, this.groupListener);
        this.photoInfoStore.unregisterListener(2, this.fileListener);
        this.photoInfoStore.unregisterListener(1, this.fileListener);
        this.photoInfoStore.unregisterListener(0, this.fileListener);
        this.publishStore.unregisterListener(0, this.publishListener);
        this.publishStore.unregisterListener(2, this.publishListener);
        this.publishStore.unregisterListener(1, this.publishListener);
        this.messageCenter.removeListener(this);
        EventBus.getDefault().unregister(this);
        if (this.loadDisposable != null) {
            this.loadDisposable.dispose();
        }
    }

    /**
     * With a group open or edit mode on, a new publish task only leaves edit mode and resets the
     * type filter, without a reload. Otherwise the screen is closed.
     */
    @Subscribe
    public void onNewTaskInsert(TaskInsertEvent event) {
        if (this.groupId != -1 || this.editModeState.getValue().booleanValue()) {
            setEditMode(false);
            this.typeFilter.setType(0);
            return;
        }
        postIfViewAlive(() -> finishView());
    }

    /**
     * Always returns true. Leaving edit mode drops every selected item before observers see false.
     */
    public boolean setEditMode(boolean active) {
        if (!active) {
            this.selectedItems.clear();
        }
        this.editModeState.setValue(active);
        return true;
    }

    public boolean isClassGroup() {
        return this.currentGroup != null && this.currentGroup.getType() == 1;
    }

    public void setGroupCode(String code) {
        this.groupCode = code;
    }

    /**
     * True only for a non-class group (type other than 1) that still lacks a user id, an owner
     * name or a group name. For example, a type 0 group whose class id resolved to no nickname
     * returns true.
     */
    public boolean needsGroupInfo() {
        if (this.currentGroup == null) {
            return false;
        }
        if (this.currentGroup.getType() == 1) {
            return false;
        }
        return (TextUtils.isEmpty(this.currentGroup.getUserId()) || TextUtils.isEmpty(this.ownerName) || TextUtils.isEmpty(this.groupName)) ? true : false;
    }

    public void setPickSource(int source) {
        this.pickSource = source;
    }

    public boolean isGroupMissing() {
        return this.groupMissing;
    }

    public void setTypeFilter(TimeFilterModel timeFilterModel) {
        this.typeFilter = timeFilterModel;
    }

    /**
     * True when the screen was opened with pick source 0 or -2.
     */
    public boolean isAllPhotos() {
        return this.pickSource == 0 || this.pickSource == -2;
    }

    public void setDateFilter(TimeFilterModel modelDate) {
        this.dateFilter = modelDate;
    }

    public void scheduleCoverUpdate(PhotoFeatureItem item) {
        ThreadManager.getInstance().execute(() -> applyCover(item));
    }

    /**
     * Treats a null LiveData value as not editing.
     */
    public boolean inEditMode() {
        return this.editModeState.getValue() == null ? false : this.editModeState.getValue().booleanValue();
    }

    private void finishView() {
        getView().finishActivity();
    }

    /**
     * Events of type 0 or 1 reload the whole list. Any other type only re-reads the one PhotoInfo
     * by md5 and hands it to the view, which avoids a full reload.
     */
    private void handleFileChange(int type, String md5, int message) {
        if (!this.loading.get()) {
            if (type == 1 || type == 0) {
                reloadPhotos();
                return;
            }
            PhotoInfo photoInfo = this.photoInfoStore.findByMd5(md5);
            if (photoInfo != null) {
                postIfViewAlive(() -> notifyPhotoInfo(photoInfo));
            }
        }
    }

    /**
     * Type 2 with message 64 copies the stored state onto the matching tracked task. Type 1 drops
     * the task with that id. Any other type adds the task as read from the store. Every branch
     * ends by recomputing the progress summary.
     */
    private void handlePublishChange(int type, Long id, int messageType) {
        if (type == 2) {
            if (messageType == 64) {
                PublishTask task = this.publishStore.queryStateById(id);
                Iterator it = this.publishTasks.iterator();
                while (it.hasNext()) {
                    PublishTask item = (PublishTask) it.next();
                    if (item.getId() == id.longValue()) {
                        item.setState(task.getState());
                        notifyPublishState();
                        return;
                    }
                }
                notifyPublishState();
            }
        } else if (type != 1) {
            this.publishTasks.add(this.publishStore.queryStateById(id));
            notifyPublishState();
        } else {
            Iterator it = this.publishTasks.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                PublishTask item = (PublishTask) it.next();
                if (item.getId() == id.longValue()) {
                    this.publishTasks.remove(item);
                    break;
                }
            }
            notifyPublishState();
        }
    }

    /**
     * Counts every task whose state is not 0 as still loading. For example, tasks in states 0, 1
     * and 3 give loading 2 and all 3, with hasWaitNet and hasError both true. The counters are
     * copied into final locals because the lambda needs effectively final values.
     */
    private void notifyPublishState() {
        int loading = 0;
        boolean hasWaitNet = false;
        boolean hasError = false;
        Iterator it = this.publishTasks.iterator();
        while (it.hasNext()) {
            PublishTask item = (PublishTask) it.next();
            if (item.getState() != 0) {
                loading++;
            }
            if (item.getState() == 1) {
                hasWaitNet = true;
            }
            if (item.getState() == 3) {
                hasError = true;
            }
        }
        int all = this.publishTasks.size();
        int loadingFinal = loading;
        boolean hasWaitNetFinal = hasWaitNet;
        boolean hasErrorFinal = hasError;
        postIfViewAlive(() -> notifyPublishProgress(loadingFinal, all, hasErrorFinal, hasWaitNetFinal));
    }

    private void notifyPublishProgress(int loading, int all, boolean hasError, boolean hasWaitNet) {
        if (getView() != null) {
            getView().onPublishProgressChanged(loading, all, hasError, hasWaitNet);
        }
    }

    /**
     * Ignored while the face grouping manager is started or a bulk operation runs. For messages 64
     * and 1048576, a reload happens only when the relation row is gone or points to this group
     * through either its group id or its class group id. Other messages always reload.
     */
    private void handlePhotoChange(int type, Long id, int message) {
        if (!this.messageCenter.isStarted() && !this.loading.get()) {
            if (message == 64 || message == 1048576) {
                GroupRelationInfo info = this.photoRelationStore.getById(id);
                if (info == null || info.getGroupId() == this.groupId || info.getClassGroupId() == this.groupId) {
                    reloadPhotos();
                }
            } else {
                reloadPhotos();
            }
        }
    }

    /**
     * Only a type 2 event on the group currently shown triggers a reload.
     */
    private void handleGroupChange(int type, Integer id, int message) {
        if (!this.loading.get() && type == 2 && id.intValue() == this.groupId) {
            reloadPhotos();
        }
    }

    /**
     * Disposing the previous subscription means an earlier load's completion is no longer
     * delivered when a new load starts. The view updates themselves are posted from inside
     * loadAll.
     */
    public void reloadPhotos() {
        Logger2.info("EditListPresenter", "Loading photos: " + this.groupId);
        if (this.loadDisposable != null) {
            Logger2.warn("EditListPresenter", "Dispose exist loading.");
            this.loadDisposable.dispose();
        }
        this.loadDisposable = io.reactivex.Observable.fromCallable(() -> loadAll()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(success -> onLoadFinished(success));
    }

    private void onLoadFinished(Boolean success) throws Exception {
        Logger2.info("EditListPresenter", "Loaded photos: " + this.groupId);
    }

    /**
     * Group info is refreshed before the photo query because isClassGroup(), which the relation
     * queries use, reads the currentGroup that refreshGroup sets.
     */
    private Boolean loadAll() throws Exception {
        refreshGroup();
        loadPhotos();
        return true;
    }


    /**
     * Reads groupId once so one pass uses a single id even if import changes it meanwhile. Id -2
     * posts nothing. A placeholder class id posts an empty list, which also turns edit mode off.
     * Other ids clear the selection, tell the view, query the photos and post them with the latest
     * relation time for the same filters.
     */
    private void loadPhotos() {
        int currentId = this.groupId;
        if (currentId == -2) {
            Logger2.info("EditListPresenter", "Invalid group id.");
        } else if (RelationHelper.isUnassigned(currentId)) {
            Logger2.info("EditListPresenter", "Fake class group id, show empty UI.");
            postPhotoList(null, new ArrayList(), 0);
        } else {
            Pair<Integer, Boolean> type = buildTypeFilter();
            Integer filterIdentity = type.first;
            Boolean filterFace = type.second;
            this.selectedItems.clear();
            postIfViewAlive(() -> notifyPhoto());
            List<PhotoFeatureItem> photoList = queryPhotoItems();
            long latestTime = this.photoRelationStore.getLatestTime(currentId, filterIdentity, filterFace, isClassGroup());
            postPhotoList(photoList, buildAdapterData(photoList), latestTime);
        }
    }

    private void notifyPhoto() {
        getView().onSelectedStateChanged();
    }

    /**
     * An empty result forces edit mode off, so the user is not left selecting from nothing.
     * postValue is used because this can run off the main thread.
     */
    private void notifyPhotoDataLoaded(List<PhotoFeatureItem> list, List<Object> adapterData, long latestTime) {
        if (getView() != null) {
            if (CollectionUtils.isEmpty(list)) {
                this.editModeState.postValue(false);
            }
            getView().onLoadPhotoDataSuccess(adapterData, latestTime);
        }
    }

    /**
     * Without a date filter the range is 0 to Long.MAX_VALUE. Each photo in the range needs a
     * relation row in this group unless groupId is -1, which keeps every photo. In all-photos mode
     * a photo is also dropped when its relation group id is 2 or higher or when GroupStateCache
     * reports more than basic groups for it. Grouped count is reset to 0, and publish state comes
     * from the same cache.
     */
    private List<PhotoFeatureItem> queryPhotoItems() {
        List<PhotoFeatureItem> groupItems = new ArrayList<>();
        long startTime = this.dateFilter == null ? 0 : this.dateFilter.getStartTime();
        long endTime = this.dateFilter == null ? Long.MAX_VALUE : this.dateFilter.getEndTime();
        Pair<Integer, Boolean> type = buildTypeFilter();
        Integer filterIdentity = type.first;
        Boolean filterFace = type.second;
        List<PhotoInfo> infoList = this.photoInfoStore.getPhotosInTimeRange(startTime, endTime);
        if (CollectionUtils.isEmpty(infoList)) {
            Logger2.infoFormat("EditListPresenter", "No photo found between: %d-%d", Long.valueOf(startTime), Long.valueOf(endTime));
            return groupItems;
        }
        Map<String, GroupRelationInfo> groupMap = this.photoRelationStore.getInfoMapByFilter(this.groupId, startTime, endTime, filterIdentity, filterFace, isClassGroup());
        GroupStateCache stateCache = new GroupStateCache();
        stateCache.load(false);
        Logger2.infoFormat("EditListPresenter", "Start loading for %d photos", Integer.valueOf(infoList.size()));
        for (PhotoInfo info : infoList) {
            if (isAllPhotos()) {
                GroupRelationInfo taskInfo = groupMap.get(info.getMd5());
                if ((taskInfo != null && taskInfo.getGroupId() >= 2) || !stateCache.hasOnlyBasicGroups(info.getMd5())) {
                    continue;
                }
            }
            PhotoFeatureItem photoItem = new PhotoFeatureItem();
            photoItem.setPhotoInfo(info);
            if (this.groupId == -1 || groupMap.containsKey(info.getMd5())) {
                copyGroupRelation(groupMap, info.getMd5(), photoItem);
                photoItem.setGroupedCount(0);
                photoItem.setPublishType(stateCache.getPublishedState(info.getMd5(), this.groupId));
                groupItems.add(photoItem);
            }
        }
        Logger2.infoFormat("EditListPresenter", "End loading for %d photos", Integer.valueOf(infoList.size()));
        return groupItems;
    }

    private void postPhotoList(List<PhotoFeatureItem> list, List<Object> adapterData, long latestTime) {
        postIfViewAlive(() -> notifyPhotoDataLoaded(list, adapterData, latestTime));
    }

    /**
     * Turns the type filter into the identity and face arguments of the relation queries. For
     * example, type 8 gives (0, false) and type 9 gives (2, null). Any other type, or no filter,
     * passes (null, null).
     */
    private Pair<Integer, Boolean> buildTypeFilter() {
        if (this.typeFilter == null) {
            return new Pair<>(null, null);
        }
        switch (this.typeFilter.getType()) {
            case 7:
                return new Pair<>(1, null);
            case 8:
                return new Pair<>(0, false);
            case 9:
                return new Pair<>(2, null);
            case 10:
                return new Pair<>(0, true);
            default:
                return new Pair<>(null, null);
        }
    }

    /**
     * Adds an EditDateItem header whenever an item's day differs from the last header's day. Items
     * on days A, A, B give header A, item, item, header B, item. Headers are found only by
     * comparing neighbours, so the list has to arrive grouped by day to avoid repeated headers.
     */
    private List<Object> buildAdapterData(List<PhotoFeatureItem> photoItemList) {
        long preDay = 0;
        List<Object> adapterData = new ArrayList<>();
        for (PhotoFeatureItem item : photoItemList) {
            long time = item.getPhotoInfo().getTime();
            if (!DateUtils2.isSameDay(preDay, time)) {
                EditDateItem dateItem = new EditDateItem(time);
                preDay = time;
                adapterData.add(dateItem);
            }
            adapterData.add(item);
        }
        Logger2.info("EditListPresenter", "End getAdapterData: " + adapterData.size());
        return adapterData;
    }

    /**
     * Runs on a ThreadManager worker. It writes a cover file from the photo, fixes the cover score
     * at 100 and persists the group. It reads currentGroup again on each use, so it needs a loaded
     * group.
     */
    private void applyCover(PhotoFeatureItem item) {
        if (item != null) {
            getCurrentGroup().setCoverPath(GroupFiles.saveCover(item.getPhotoInfo(), getCurrentGroup().getGroupId(), null, -1));
            getCurrentGroup().setCoverScore(100.0f);
            this.groupStore.updateEntity(getCurrentGroup());
        }
    }

    private void notifyGroup(int id, String cover, int groupType) {
        getView().onGroupInfoChanged(id, cover, groupType, this.ownerName, this.groupName);
    }

    private void notifyGroupEmpty() {
        getView().onGroupInfoChanged(-1, null, 0, null, null);
    }

    private void copyGroupRelation(Map<String, GroupRelationInfo> groupMap, String md5, PhotoFeatureItem item) {
        item.copyFromGroupRelationInfo(groupMap.get(md5));
    }

    /**
     * Id -1 tells the view there is no group. A placeholder class id builds an unsaved relation
     * from groupCode, and any other id reads the group store. If a group that was loaded before is
     * now gone, groupMissing is set and the view is not updated. A group that never loaded is
     * silently skipped.
     */
    private void refreshGroup() {
        GroupMember newGroup;
        if (this.groupId == -1) {
            postIfViewAlive(() -> notifyGroupEmpty());
            return;
        }
        if (RelationHelper.isUnassigned(this.groupId)) {
            newGroup = RelationHelper.createRelation(this.groupCode, "");
        } else {
            newGroup = this.groupStore.getByGroupId(this.groupId);
        }
        if (this.currentGroup != null && newGroup == null) {
            Logger2.warnFormat("EditListPresenter", "Group %d not exists now, abort.", Integer.valueOf(this.groupId));
            this.groupMissing = true;
            return;
        }
        if (newGroup == null) {
            return;
        }
        this.currentGroup = newGroup;
        int groupId2 = this.currentGroup.getGroupId();
        String coverPath = this.currentGroup.getCoverPath();
        int type = this.currentGroup.getType();
        if (!TextUtils.isEmpty(this.currentGroup.getUserId())) {
            this.ownerName = resolveName(this.currentGroup.getUserId());
        }
        if (!TextUtils.isEmpty(this.currentGroup.getClassId())) {
            this.groupName = resolveName(this.currentGroup.getClassId());
        }
        postIfViewAlive(() -> notifyGroup(groupId2, coverPath, type));
    }

    private void notifyPhotoInfo(PhotoInfo photo) {
        getView().onPhotoInfoChanged(photo);
    }

    /**
     * Memoises nickname lookups, so repeated group refreshes do not query EntityDao again for the
     * same id.
     */
    private String resolveName(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        if (this.nameCache.containsKey(userId)) {
            return this.nameCache.get(userId);
        }
        String name = this.nameResolver.getNicknameByUid(userId);
        this.nameCache.put(userId, name);
        return name;
    }

    private void loadPublishTasksInner() {
        this.publishTasks.addAll(this.publishStore.queryNotFinished());
        notifyPublishState();
    }

    /**
     * Runs on a worker thread. The flag and the counter are shared with the result toast that
     * runImport posts back to the main thread.
     */
    public void importPhotos(List<String> paths) {
        AtomicBoolean duplicate = new AtomicBoolean(false);
        AtomicInteger addCount = new AtomicInteger();
        ThreadManager.getInstance().execute(() -> runImport(paths, duplicate, addCount));
    }

    public void clearPublishTasks() {
        this.publishTasks.clear();
    }

    /**
     * A placeholder class group is saved as a real relation with the first imported path, and
     * groupId switches to the new id. The md5 lookup and the relation rows written next then use
     * the saved group.
     */
    private void ensureClassGroup(String firstPath) {
        if (RelationHelper.isUnassigned(this.groupId) && this.currentGroup != null && !TextUtils.isEmpty(this.currentGroup.getClassId())) {
            Logger2.info("EditListPresenter", "Creating class group for: " + this.currentGroup.getClassId());
            int group = RelationHelper.saveRelation(this.currentGroup, firstPath);
            Logger2.infoFormat("EditListPresenter", "Created class group for: %s, id: %d", this.currentGroup.getClassId(), Integer.valueOf(group));
            this.groupId = group;
        }
    }

    /**
     * Files whose md5 is already in the group are removed from the caller's list in place and set
     * the duplicate flag. The existing md5 set is not updated in the loop, so a file given twice
     * in one batch is saved and counted twice. The reload is started before loading is cleared, so
     * store events from this import stay ignored.
     */
    private void runImport(List<String> paths, AtomicBoolean duplicate, AtomicInteger addCount) {
        this.loading.set(true);
        ensureClassGroup(paths.get(0));
        Set<String> existingMd5List = this.photoInfoStore.getMd5sInGroup(this.groupId);
        Iterator it = paths.iterator();
        while (it.hasNext()) {
            String path = (String) it.next();
            File file = new File(path);
            String md5 = FileUtils.getFileMd5(file);
            if (existingMd5List.contains(md5)) {
                it.remove();
                duplicate.set(true);
            } else {
                int[] videoWH = new int[2];
                MediaUtils.getMediaSize(path, videoWH);
                PhotoInfo photoInfo = new PhotoInfo();
                photoInfo.setMd5(md5);
                photoInfo.setPath(path);
                photoInfo.setTime(FileUtils.getMediaFileDate(file));
                photoInfo.setSize(file.length());
                photoInfo.setState(PhotoInfo.STATE_ONLY_LOCAL);
                // Any path that MediaUtils does not call an image is stored as a video and gets a
                // duration. Images get duration 0.
                photoInfo.setType(MediaUtils.isImageFile(path) ^ true ? PhotoInfo.TYPE_VIDEO : PhotoInfo.TYPE_PHOTO);
                photoInfo.setDuration(MediaUtils.isImageFile(path) ? 0 : MediaUtils.getVideoDuration(path));
                photoInfo.setWidth(videoWH[0]);
                photoInfo.setHeight(videoWH[1]);
                this.photoInfoStore.saveOrUpdate(photoInfo);
                GroupRelationInfo info = new GroupRelationInfo();
                // Both the group id and the st group id point to the current group, the one
                // ensureClassGroup may have just created.
                info.setGroupId(this.groupId);
                info.setStGroupId(this.groupId);
                info.setMd5(md5);
                info.setRetain(0);
                info.setFaceIndex(0);
                this.photoRelationStore.saveEntityReplace(info);
                addCount.getAndIncrement();
            }
        }
        reloadPhotos();
        this.loading.set(false);
        ThreadManager.getInstance().runOnMainThread(() -> showImportResult(addCount, duplicate));
    }

    /**
     * An import that adds nothing shows the no-import message even if every path was a duplicate.
     * A partial import reports the added count with the duplicate wording.
     */
    private void showImportResult(AtomicInteger addCount, AtomicBoolean duplicate) {
        if (getView() == null) {
            return;
        }
        if (addCount.get() <= 0) {
            getView().showToast(StringIds.noPhotoImported);
        } else if (duplicate.get()) {
            getView().showToast(AppUtils.getFormattedString(StringIds.importedWithDuplicates, Integer.valueOf(addCount.get())));
        } else {
            getView().showToast(AppUtils.getFormattedString(StringIds.importedCount, Integer.valueOf(addCount.get())));
        }
    }

    public Map<Integer, Set<String>> getSelectedGroupIds() {
        return groupSelectedByIds(this.selectedItems);
    }

    /**
     * Returns null for a null or empty collection. Items without photo info, md5 or group ids are
     * skipped. Every other md5 goes under the single key of the current groupId; for example,
     * three selected items, one without an md5, give {groupId: {md5a, md5b}}.
     */
    public Map<Integer, Set<String>> groupSelectedByIds(Collection<PhotoFeatureItem> items) {
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }
        Map<Integer, Set<String>> groupIdToMd5 = new HashMap<>();
        for (PhotoFeatureItem item : items) {
            if (!(item.getPhotoInfo() == null || TextUtils.isEmpty(item.getPhotoInfo().getMd5()) || item.getGroupIds() == null)) {
                Set<String> md5Set = groupIdToMd5.get(Integer.valueOf(this.groupId));
                if (md5Set == null) {
                    md5Set = new HashSet<>();
                    groupIdToMd5.put(Integer.valueOf(this.groupId), md5Set);
                }
                md5Set.add(item.getPhotoInfo().getMd5());
            }
        }
        return groupIdToMd5;
    }

    /**
     * Returns the live set, not a copy. The view adds to and removes from the same set that delete
     * and error check read.
     */
    public Set<PhotoFeatureItem> getSelectedItems() {
        return this.selectedItems;
    }

    public LiveData<Boolean> getEditModeLiveData() {
        return this.editModeState;
    }

    public GroupMember getCurrentGroup() {
        return this.currentGroup;
    }

    public int getGroupId() {
        return this.groupId;
    }

    /**
     * Changing the group resets the date filter to the full range and both filter types to 0
     * before reloading. Setting the same id does nothing.
     */
    public void setGroupId(int id) {
        if (this.groupId != id) {
            this.groupId = id;
            this.dateFilter.setEndTime(Long.MAX_VALUE);
            this.dateFilter.setStartTime(0);
            this.dateFilter.setType(0);
            this.typeFilter.setType(0);
            reloadPhotos();
        }
    }

    public String getGroupName() {
        return this.groupName;
    }

    public TimeFilterModel getTypeFilter() {
        return this.typeFilter;
    }

    public TimeFilterModel getDateFilter() {
        return this.dateFilter;
    }

    /**
     * Cloud-only photos and photos whose path is being published are skipped. The first file that
     * fails to delete stops the batch and returns false; earlier deletions are kept. Local-only
     * photos lose their info and relation rows. Other photos become cloud-only with no path.
     * Groups that once held a removed photo are deleted when no relation rows remain.
     */
    private Boolean deletePhotos() throws Exception {
        this.loading.set(true);
        Set<Integer> groupIds = new HashSet<>();
        Set<String> publishingPath = PhotoOssHelper.collectPublishPaths(this.publishStore);
        Iterator it = this.selectedItems.iterator();
        while (it.hasNext()) {
            PhotoFeatureItem item = (PhotoFeatureItem) it.next();
            PhotoInfo photoInfo = item.getPhotoInfo();
            if (photoInfo.getState() != PhotoInfo.STATE_ONLY_CLOUD) {
                String path = photoInfo.getPath();
                if (TextUtils.isEmpty(path) || !publishingPath.contains(path)) {
                    try {
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileUtils.forceDeleteFile(file);
                            }
                            MediaUtils.deleteMedia(path);
                        }
                    } catch (Exception e) {
                        Logger2.error("EditListPresenter", "Delete File Fail: " + path, e);
                        this.loading.set(false);
                        return false;
                    }
                    if (photoInfo.getState() == PhotoInfo.STATE_ONLY_LOCAL) {
                        groupIds.addAll(this.photoRelationStore.getGroupIdsByMd5(photoInfo.getMd5()));
                        this.photoInfoStore.deleteByMd5(photoInfo.getMd5());
                        this.photoRelationStore.deleteByMd5(photoInfo.getMd5());
                    } else {
                        photoInfo.setState(PhotoInfo.STATE_ONLY_CLOUD);
                        photoInfo.setPath(null);
                        this.photoInfoStore.updateEntity(photoInfo);
                    }
                    Logger2.info("EditListPresenter", "delete: " + "selectedPhotos" + item.getPhotoInfo() + " toCheckGroups: " + groupIds);
                } else {
                    Logger2.warnFormat("EditListPresenter", "Photo %s is publishing, skip delete.", path);
                }
            }
        }
        for (Integer id : groupIds) {
            if (this.photoRelationStore.countByGroup(id.intValue()) == 0) {
                this.groupStore.deleteByGroupId(id);
            }
        }
        reloadPhotos();
        this.loading.set(false);
        return true;
    }

    /**
     * Success leaves edit mode, which clears the selection that was just processed. Failure keeps
     * the selection so the user can retry.
     */
    private void onDeleteResult(Boolean ret) throws Exception {
        if (!ret) {
            if (getView() != null) {
                getView().showToast(StringIds.deleteFailed);
            }
            return;
        }
        setEditMode(false);
        if (getView() != null) {
            getView().showToast(StringIds.deleteSuccess);
        }
    }

    @SuppressLint({"CheckResult"})
    public void deleteSelected() {
        io.reactivex.Observable.fromCallable(() -> deletePhotos()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(ret -> onDeleteResult(ret));
    }

    /**
     * Selected md5s are deduplicated first. Class groups detach rows with removeMd5FromGroup, and
     * other groups delete them with deleteMd5InGroup. With groupId -1, groups 0 and -2 are cleaned
     * as well. Afterwards, a group with an id above 2 that has no rows left is deleted.
     */
    private Boolean checkErrorPhotos() throws Exception {
        this.loading.set(true);
        Set<String> md5List = new HashSet<>();
        for (PhotoFeatureItem item : this.selectedItems) {
            PhotoInfo info = item.getPhotoInfo();
            if (info != null) {
                md5List.add(info.getMd5());
            }
        }
        for (String md5 : md5List) {
            if (isClassGroup()) {
                if (this.groupId == -1) {
                    this.photoRelationStore.removeMd5FromGroup(0, md5);
                    this.photoRelationStore.removeMd5FromGroup(-2, md5);
                }
                this.photoRelationStore.removeMd5FromGroup(this.groupId, md5);
            } else {
                if (this.groupId == -1) {
                    this.photoRelationStore.deleteMd5InGroup(0, md5);
                    this.photoRelationStore.deleteMd5InGroup(-2, md5);
                }
                this.photoRelationStore.deleteMd5InGroup(this.groupId, md5);
            }
        }
        Logger2.info("EditListPresenter", "Error check groupId: " + this.groupId + " md5: " + md5List);
        if (this.groupId > 2 && this.photoRelationStore.countByGroup(this.groupId) == 0) {
            this.groupStore.deleteByGroupId(this.groupId);
        }
        reloadPhotos();
        this.loading.set(false);
        return true;
    }

    private void onCheckResult(Boolean ret) throws Exception {
        if (getView() != null) {
            getView().showToast(StringIds.errorCheckDone);
        }
    }

    @SuppressLint({"CheckResult"})
    public void checkErrors() {
        io.reactivex.Observable.fromCallable(() -> checkErrorPhotos()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(ret -> onCheckResult(ret));
    }

    public String getOwnerName() {
        return ownerName;
    }
}
