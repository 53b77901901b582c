/*
 * Builds the teacher's face-group list and keeps an in-memory map of group items in step with
 * group, photo and face-relation storage and with face-grouping callbacks. Storage listeners and
 * the clustering callbacks add, remove or mark entries in groupItems and then call requestReload.
 * Loads go through requestLoad, which lets one background load run at a time and folds any
 * requests made meanwhile into a single queued follow-up, guarded by loadLock, dataLoading and
 * pendingReload. Each load fills or refreshes groupItems, buildGroupItems turns them and the
 * user's classes and children into ordered UI items, and the result is posted to the view. refresh
 * runs a separate full pass that also pulls relations from the server, and onCreate/onDestroy add
 * and remove every listener and callback.
 */
package com.soldelix.bizteacher.ui.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;
import com.soldelix.bizgroup.guide.GuideDialogManager;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.InvalidPhotoInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.share.GroupFiles;
import com.soldelix.bizteacher.model.ChildrenOfClass;
import com.soldelix.bizteacher.model.GroupReportMetaData;
import com.soldelix.bizteacher.ui.gallery.item.GroupStateCache;
import com.soldelix.bizteacher.ui.group.adapter.item.AddStudentItem;
import com.soldelix.bizteacher.ui.group.adapter.item.AvatarItem;
import com.soldelix.bizteacher.ui.group.adapter.item.AvatarListItem;
import com.soldelix.bizteacher.ui.group.adapter.item.ClassItem;
import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;
import com.soldelix.bizteacher.ui.group.adapter.item.GroupMemberItem;
import com.soldelix.bizteacher.ui.group.adapter.item.HandleNameItem2;
import com.soldelix.bizteacher.ui.group.adapter.item.GroupItem;
import com.soldelix.bizteacher.ui.group.adapter.item.DividerItem;
import com.soldelix.bizteacher.ui.gallery.item.EmptyItem;
import com.soldelix.bizteacher.ui.group.adapter.item.NoStudentItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.FaceFeature;

import app.resource.StringIds;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;
import app.fentevia.GroupMember;
import app.events.EventPoster;
import app.events.GroupNamedUtils;
import app.face.group.FaceGroupCallback;
import app.face.group.FaceGroupManager;
import app.util.AppProperties;
import app.util.AppUtils;
import app.download.EntityBiz;
import app.core.common.base.event.EntityRelationUpdatedEvent;
import app.config2.UserConfig;
import app.data.base.BaseDao;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registered with FaceGroupManager in onCreate, so grouping progress, detected faces, cluster
 * results and finished groupings arrive through the overridden callback methods below.
 */
public class GroupPresenter extends BasePresenter<GroupView> implements FaceGroupCallback {

    /**
     * Passed to the view as the first argument of onSelectionRestored when a cluster result is
     * delivered.
     */
    private long lastLoadTime;
    /**
     * Subscription of the latest cover-path collection from subscribeRelations; it is disposed
     * before each new one, so only the newest result reaches GuideDialogManager.
     */
    private io.reactivex.disposables.Disposable disposable;
    /**
     * Set while updateRelations runs refreshUnnamedGroups. While set, photo and face change
     * listeners skip reloads, refresh only shows the busy view, and buildGroupItems may add an
     * EmptyItem. reset and onClusterResult also clear it.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Cached list items keyed by group id, written from storage listeners, face-group callbacks
     * and ThreadManager tasks. Ids 0 and -2 hold the two header groups that buildGroupItems folds
     * into one header item.
     */
    private final ConcurrentHashMap<Integer, PersonItem> groupItems = new ConcurrentHashMap<>();
    /**
     * Becomes true after the first delivery; until then requestReload only queues a reload instead
     * of starting one.
     */
    private boolean itemsLoaded = false;
    /**
     * Null when no reload is queued; otherwise the notifyRefresh value that applyPendingReload
     * passes to requestLoad once the running load is delivered.
     */
    private Boolean pendingReload = null;
    /**
     * Guarded by loadLock; true from the moment requestLoad starts a load until deliverData runs,
     * whether the load succeeded or failed.
     */
    private boolean dataLoading = false;
    /**
     * Only blocks a second refresh; cleared by onRefreshFinished or by the error path posted from
     * refresh.
     */
    private boolean refreshing = false;
    private final Object loadLock = new Object();
    private LifecycleObserver processObserver;

    /**
     * Member id sets per group from the last cluster result; buildGroupItems uses a set's size as
     * the rank of the matching class item.
     */
    private SparseArray<Set<String>> groupMemberIds = new SparseArray<>();

    private final FaceGroupManager faceManager = FaceGroupManager.getInstance();
    /**
     * Stored group rows (state, type, owner ids, cover path and score) keyed by group id; the
     * source that fillGroupItem copies into cached items.
     */
    private final GroupDao groupStorage = GroupDataManager.getInstance().getFeatureHelper();
    private final InvalidPhotoDao relationDao = StorageManager.getInstance().getFaceDao();
    private final PhotoDao photoDao = StorageManager.getInstance().getPhotoDao();
    private final GroupConfigDao groupConfigDao = StorageManager.getInstance().getConfigDao();
    private final EntityDao entityStore = DataCenter.getAccountStorage().getEntityDao();
    /**
     * Face-to-group relations keyed by photo md5, used for per-group photo counts, best-face
     * lookups and the 0 and -2 header groups.
     */
    private final GroupRelationDao groupFeatureStore = GroupDataManager.getInstance().getTaskHelper();
    private final UserConfig settingsStore = DataCenter.getAccountStorage().getUserConfig();

    /**
     * Kept as fields so the exact listener instances registered in onCreate can be removed in
     * onDestroy; a fresh method reference would not match.
     */
    private final BaseDao.ChangeListener<Integer, GroupMember> groupStateListener = this::onGroupStateChanged;
    private final BaseDao.ChangeListener<String, PhotoInfo> photoChangeListener = this::onPhotoChanged;
    private final BaseDao.ChangeListener<Long, GroupRelationInfo> faceChangeListener = this::onFaceChanged;

    /**
     * Row shown for a class section that has no group of its own yet. It uses the fixed group id
     * Integer.MAX_VALUE - 1 and type 1 so the section still has its class row in the usual
     * position.
     */
    private GroupItem createClassPlaceholder(String classId) {
        GroupItem item = new GroupItem();
        item.setGroupId(Integer.MAX_VALUE - 1);
        item.setClassId(classId);
        item.setType(1);
        item.setName(AppUtils.getString(StringIds.classPlaceholder));
        return item;
    }

    /**
     * Builds a process-lifecycle observer and registers it right away, so it is active from
     * construction until onDestroy.
     */
    @SuppressLint("CheckResult")
    public GroupPresenter(GroupView view) {
        super(view);

        // Registered on the process lifecycle, not the view, so it fires on every return to
        // foreground. It is removed in onDestroy, and it still checks getView() for null.
        processObserver = new LifecycleObserver() {
            private void hideLoadingView() {
                getView().hideLoading();
            }

            // Hides the loading view on return to foreground only when a view exists, it reports
            // everything selected, and write-storage permission is granted; the hide itself is
            // posted through postIfViewAlive.
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onStartFromBackGround() {
                Context context = AppProperties.getInstance().getContext();
                if (getView() != null && getView().isAllSelected()
                        && com.yanzhenjie.permission.AndPermission.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    postIfViewAlive(this::hideLoadingView);
                }
            }
        };
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processObserver);
    }

    /**
     * Posted by updateRelations just before regrouping starts, so the view can clear its state
     * while refreshUnnamedGroups runs.
     */
    private void notifyDataReset() {
        if (getView() != null) {
            getView().onDataReset();
        }
    }

    /**
     * Runs under loadLock from deliverData after dataLoading is cleared. pendingReload is nulled
     * before calling requestLoad, so the queued request starts a new load instead of queueing
     * itself again; the lock is reentrant, so requestLoad can take it.
     */
    private void applyPendingReload() {
        if (pendingReload != null) {
            boolean notify = pendingReload;
            pendingReload = null;
            requestLoad(notify);
        }
    }

    /**
     * For each stored photo whose file no longer exists: a state-0 photo is deleted together with
     * its face relations by md5, a state-2 photo is set to state 1 with its path cleared, and
     * other states are left alone. Photos whose files still exist are untouched.
     */
    private void cleanupDeletedPhotos() {
        Iterator<PhotoInfo> ite = photoDao.getAll().iterator();
        while (ite.hasNext()) {
            PhotoInfo photo = ite.next();
            if (!IoUtils.exists2(photo.getPath())) {
                if (photo.getState() == 0) {
                    photoDao.delete(photo.getMd5());
                    groupFeatureStore.deleteByMd5(photo.getMd5());
                } else if (photo.getState() == 2) {
                    photo.setState(1);
                    photo.setPath(null);
                    photoDao.update(photo);
                }
            }
        }
        // Runs after the photo pass, so groups whose relations were just deleted can be dropped in
        // the same call.
        groupStorage.removeStaleGroups();
    }

    private void notifyLoadComplete() {
        if (getView() != null) {
            getView().onSelectionCleared();
        }
    }

    /**
     * Copies a stored group into a cached item. Type-0 groups take their name from the owner
     * user's entity nickname and their class id from the record, or are marked unnamed with name
     * and class cleared when there is no user id. Any other type is named from the school id,
     * which also becomes the class id. If either argument is null nothing changes, so a cached
     * item whose stored row is gone keeps its old fields.
     */
    private void fillGroupItem(PersonItem groupItem, GroupMember item) {
        if (groupItem == null || item == null) {
            return;
        }
        if (item.getType() == 0) {
            if (!TextUtils.isEmpty(item.getUserId())) {
                groupItem.setName(getClassDisplayName(item.getUserId()));
                groupItem.setClassId(item.getClassId());
                groupItem.setNamed(true);
            } else {
                groupItem.setName(null);
                groupItem.setClassId(null);
                groupItem.setNamed(false);
            }
        } else {
            groupItem.setName(getClassDisplayName(item.getSchoolId()));
            groupItem.setClassId(item.getSchoolId());
            groupItem.setNamed(true);
        }
        groupItem.setGroupId(item.getGroupId());
        groupItem.setCoverPath(item.getCoverPath());
        groupItem.setUserId(item.getUserId());
        groupItem.setSchoolId(item.getSchoolId());
        groupItem.setQuality(item.getCoverScore());
        groupItem.setType(item.getType());
        groupItem.setCreateTime(item.getCreateTime());
    }

    /**
     * Synchronized, so concurrent loads, refreshes and cluster callbacks build one list at a time.
     * Output order: per-class sections, then a divider and avatar block or a NoStudentItem, then
     * the header item, then an EmptyItem when nothing else was added while loading is set.
     */
    private synchronized List buildGroupItems() {
        List itemList = new ArrayList<>();
        List<AvatarItem> groupAvatars = new ArrayList<>();
        // Iterates a copy, so entries added or removed by listeners during the build don't affect
        // this pass.
        Map<Integer, PersonItem> itemCopy = new HashMap<>(groupItems);
        Set<String> classes = new HashSet<>();
        GroupMemberItem headerByMeT = null;
        GroupMemberItem headerByMeOnly = null;
        for (Integer groupId : itemCopy.keySet()) {
            PersonItem item = itemCopy.get(groupId);
            if (item == null) {
                continue;
            }
            // Ids 0 and -2 are tested before isClass, so those two groups only feed the header,
            // never a class row or avatar.
            if (item.getGroupId() == 0) {
                headerByMeT = GroupMemberItem.fromGroupInfo(item);
            } else if (item.getGroupId() == -2)  {
                headerByMeOnly = GroupMemberItem.fromGroupInfo(item);
            } else if (item.isClass()) {

                GroupItem studentItem = GroupItem.fromGroupInfo(item);
                classes.add(studentItem.getClassId());
                // Groups missing from the last cluster result keep the item's default rank.
                if (groupMemberIds != null && groupMemberIds.indexOfKey(studentItem.getGroupId()) >= 0) {
                    studentItem.setRank(groupMemberIds.get(studentItem.getGroupId()).size());
                }
                itemList.add(studentItem);
            } else {
                groupAvatars.add(AvatarItem.fromGroupInfo(item));
            }
        }

        // Stays true when no class sections were emitted; in that case a DividerItem is put before
        // the avatar block.
        boolean onlyIncludeHandle = true;
        Map<String, EntityInfo> classNames = new HashMap<>();
        int totalPhotoCount = 0;
        // Null when there is no user id or no related class entities, which skips every class
        // section and leaves totalPhotoCount at 0.
        List<ChildrenOfClass> classes2 = loadChildrenOfClasses(classes);
        List studentItems = new ArrayList<>();
        if (!CollectionUtils.isEmpty(classes2)) {
            Map<String, GroupItem> studentNamesMap = new HashMap<>();
            // Class-type items are keyed by class id and child groups by user id, so one map
            // resolves both the class row and each child row; items with an empty key are left
            // out, and a later item with the same key replaces an earlier one.
            for (GroupItem item : (List<GroupItem>)itemList) {
                String key = item.getUserId();
                if (item.getType() == 1) {
                    key = item.getClassId();
                }
                if (!TextUtils.isEmpty(key)) {
                    studentNamesMap.put(key, item);
                }
            }

            // Loaded once per build; getUnpublishedCount then gives the per-group photo count
            // added to totalPhotoCount.
            GroupStateCache stateCache = new GroupStateCache();
            stateCache.load(false);
            stateCache.countUnpublished();

            for (ChildrenOfClass class2 : classes2) {
                String classId = class2.clazz.getUid();
                if (TextUtils.isEmpty(classId)) {
                    continue;
                }

                // Caches entity lookups by class id for this build only; a failed lookup is not
                // cached and is tried again if the id repeats.
                EntityInfo className = null;
                if (!classNames.containsKey(classId)) {
                    EntityInfo classInfo = entityStore.findByUid(classId);
                    if (classInfo != null) {
                        className = classInfo;
                        classNames.put(classId, className);
                    }
                } else {
                    className = classNames.get(classId);
                }

                // Uses the school-style title when the class entity has a nickname, otherwise the
                // plain class title; both include the child count.
                String classTitle;
                if (className != null && !TextUtils.isEmpty(className.getNickname())) {
                    classTitle = AppUtils.formatString(StringIds.schoolClassTitle,
                            className.getNickname(), class2.getClassName(), class2.getChildCount());
                } else {
                    classTitle = AppUtils.formatString(StringIds.classTitle,
                            class2.getClassName(), class2.getChildCount());
                }

                // Each class section is laid out as: title item, class group item or placeholder,
                // one item per child, then ClassItem.
                studentItems.add(new AddStudentItem(classTitle, classId));

                GroupItem groupItem = studentNamesMap.get(classId);
                if (groupItem != null) {
                    groupItem.setPhotoCount(stateCache.getUnpublishedCount(groupItem.getGroupId()));
                    totalPhotoCount += groupItem.getPhotoCount();
                    studentItems.add(groupItem);
                } else {
                    studentItems.add(createClassPlaceholder(classId));
                }

                // Reset on each build and then set to the number of children that have their own
                // group. Example: children A, B, C where A and C have groups gives two matched
                // items, one new unnamed GroupItem for B, and namedChildCount 2.
                class2.namedChildCount = 0;
                if (!CollectionUtils.isEmpty(class2.children)) {
                    int namedCount = 0;
                    for (EntityInfo childInfo : class2.children) {
                        GroupItem groupItem2 = studentNamesMap.get(childInfo.getUid());
                        if (groupItem2 != null) {
                            groupItem2.setPhotoCount(stateCache.getUnpublishedCount(groupItem2.getGroupId()));
                            totalPhotoCount += groupItem2.getPhotoCount();
                            studentItems.add(groupItem2);
                            namedCount++;
                        } else {
                            // A child with no matching group gets an unnamed GroupItem and is
                            // not counted as named.
                            studentItems.add(new GroupItem(class2.clazz, childInfo));
                        }
                        class2.namedChildCount = namedCount;
                    }
                }
                studentItems.add(new ClassItem(classId));
            }
            onlyIncludeHandle = false;
        }

        // Publishes per-class named and total child counts to GuideDialogManager before the total
        // photo count is set.
        updateClassCounts(classes2);
        // 更新照片统计数量
        GuideDialogManager.getInstance().setTotalCount(totalPhotoCount);

        // Hook called with the summed unpublished count of every matched class and child item;
        // empty in this class.
        onItemCountChanged(totalPhotoCount);
        // With no avatars, a NoStudentItem is added only when there are also no class sections and
        // no class items at all.
        if (!groupAvatars.isEmpty()) {
            if (onlyIncludeHandle) {
                studentItems.add(new DividerItem());
            }
            HandleNameItem2 headerItem = new HandleNameItem2();
            headerItem.setPosition(groupAvatars.size());
            headerItem.setLoaded(FaceGroupManager.getInstance().isGrouping());
            studentItems.add(headerItem);

            // Counts are filled before sorting, because the comparator reads them.
            fillReportCounts(groupAvatars);
            // Avatars with a nonzero student count come first, highest count first; the rest
            // follow by photo count, highest first. Example: (s 0, p 5), (s 3, p 1), (s 0, p 9),
            // (s 7, p 0) sorts to s 7, s 3, p 9, p 5.
            Collections.sort(groupAvatars, (left, right) -> {
                if (left.getStudentCount() > 0) {
                    if (right.getStudentCount() > 0) {
                        return Integer.compare(right.getStudentCount(), left.getStudentCount());
                    } else {
                        return -1;
                    }
                } else if (right.getStudentCount() > 0) {
                    return 1;
                } else {
                    return Integer.compare(right.getPhotoCount(), left.getPhotoCount());
                }
            });
            studentItems.add(new AvatarListItem(groupAvatars));
        } else if (CollectionUtils.isEmpty(classes2) && CollectionUtils.isEmpty(itemList)) {
            // 没有班级分组，没有儿童信息
            studentItems.add(new NoStudentItem());
        }

        // The two header inputs only decide whether a header exists; buildHeader returns a new
        // item with index 0 whenever either the 0 or the -2 group is cached.
        GroupMemberItem headerItem = buildHeader(headerByMeT, headerByMeOnly);
        if (headerItem != null) {
            studentItems.add(headerItem);
        }

        // The placeholder appears only when nothing else was produced while regrouping is in
        // progress.
        if (studentItems.isEmpty() && loading.get()) {
            studentItems.add(new EmptyItem());
        }
        return studentItems;
    }

    /**
     * Returns null without a user id or when no type-4 entities are related to the user; otherwise
     * the visible classes, each with children sorted by pinyin, and classes ordered with the
     * current entity first. The list can be empty when no class passes isClassVisible.
     */
    private List<ChildrenOfClass> loadChildrenOfClasses(Set<String> classes) {
        String uid = DataCenter.getAccountStorage().getUserId();
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        List<EntityInfo> classEntities = entityStore.findRelatedOfType(uid, 4);
        if (CollectionUtils.isEmpty(classEntities)) {
            return null;
        }
        List<ChildrenOfClass> childrenOfClasses = new ArrayList<>(classEntities.size());

        for (EntityInfo classEntity : classEntities) {

            String classId = classEntity.getUid();
            if (!isClassVisible(classId, classes)) {
                continue;
            }

            List<EntityInfo> children = entityStore.findRelatedType3(classId);
            sortEntities(children);

            childrenOfClasses.add(new ChildrenOfClass(classEntity, children));
        }

        sortClasses(childrenOfClasses);
        return childrenOfClasses;
    }

    /**
     * With notifyRefresh false, every state-0 group is loaded into groupItems and class ids
     * without a name are collected; with true, the cached items are only refreshed from storage.
     * In both cases the items are built here and delivered on the view's thread.
     */
    private void requestRelationsReload(boolean notifyRefresh) {
        com.winom.olog.Log.info("GroupPresenter", "Start loading data: " + notifyRefresh);

        long startTime = System.currentTimeMillis();
        Set<String> classesToLoad = null;
        if (!notifyRefresh) {
            classesToLoad = loadGroupIdsFromDb();
        } else {
            refreshItemFields();
        }

        List itemList = buildGroupItems();

        com.winom.olog.Log.infoFormat("GroupPresenter", "Group items loaded, cost: %d, size: %d",
                (System.currentTimeMillis() - startTime), groupItems.size());

        // The view receives the list before any sync starts, so a slow network fetch doesn't delay
        // the first display.
        postIfViewAlive(() -> onDataReady(itemList));

        // Only the full load goes on to sync names or clean up photos; it runs as a separate
        // ThreadManager task, so it can still be running after this load has been delivered.
        if (!notifyRefresh) {
            Set<String> entityToSync = classesToLoad;
            ThreadManager.getInstance().execute(() -> syncOrReload(entityToSync));
        }
    }

    /**
     * Either outcome ends in loadItemsFromDb; success also posts reloadData, so names fetched from
     * the server show up in a follow-up load.
     */
    @SuppressLint("CheckResult")
    private void syncEntities(Set<String> entityIds) {
        EntityBiz.fetchEntityInfos(new ArrayList<>(entityIds))
                .subscribe(this::onSyncSuccess, this::onSyncError);
    }

    /**
     * Returns null for a null or empty list and skips classes without a uid. startTime carries the
     * named-child count and endTime the total children, for example 2 named of 5 children gives
     * startTime 2 and endTime 5.
     */
    private Map<String, GuideDialogManager.ClassStatistic> buildChildCountMap(List<ChildrenOfClass> classes2) {
        if (CollectionUtils.isEmpty(classes2)) {
            return null;
        }

        Map<String, GuideDialogManager.ClassStatistic> counts = new HashMap<>(classes2.size());
        for (ChildrenOfClass childrenOfClass : classes2) {
            EntityInfo classEntity = childrenOfClass.clazz;
            if (classEntity == null || TextUtils.isEmpty(classEntity.getUid())) {
                continue;
            }

            GuideDialogManager.ClassStatistic statistic = new GuideDialogManager.ClassStatistic();
            statistic.startTime = childrenOfClass.namedChildCount;
            statistic.endTime = CollectionUtils.isEmpty(childrenOfClass.children)
                        ? 0 : childrenOfClass.children.size();

            counts.put(childrenOfClass.clazz.getUid(), statistic);
        }

        return counts;
    }

    /**
     * Collects class ids of cached class items whose name is still empty, checking every stored
     * group, then fetches those entities. Returns early with nothing to fetch or nothing returned.
     */
    private void updateEntities() {
        Set<String> idsToUpdate = new HashSet<>();

        List<GroupMember> relations = groupStorage.getAll();
        for (GroupInfo item : relations) {
            PersonItem groupItem = groupItems.get(item.getGroupId());
            if (groupItem != null && groupItem.isClass()) {
                if (TextUtils.isEmpty(groupItem.getName())) {
                    idsToUpdate.add(groupItem.getClassId());
                }
            }
        }

        if (CollectionUtils.isEmpty(idsToUpdate)) {
            return;
        }

        // blockingFirst waits on the calling thread, which is the ThreadManager task of
        // refreshAll; a failing fetch throws into refresh's error callback.
        List<EntityInfo> updated = EntityBiz.fetchEntityInfos(new ArrayList<>(idsToUpdate)).blockingFirst();
        if (updated.isEmpty()) {
            return;
        }
        com.winom.olog.Log.infoFormat("GroupPresenter", "Update entities: %d", updated.size());
    }

    /**
     * Logs and runs cleanupDeletedPhotos; it does not read or change groupItems.
     */
    private void loadItemsFromDb() {
        com.winom.olog.Log.info("GroupPresenter", "Start Load Item From DB");
        cleanupDeletedPhotos();
    }

    /**
     * Returns null for an empty id or an unknown entity; used for both user ids and school ids.
     */
    private String getClassDisplayName(String classId) {
        if (TextUtils.isEmpty(classId)) {
            return null;
        }
        EntityInfo item = entityStore.findByUid(classId);
        return item != null ? item.getNickname() : null;
    }

    /**
     * Adds a new PersonItem for every state-0 group, replacing any cached item with the same id;
     * ids already cached but no longer state 0 are not removed here. The returned ids are the
     * class groups whose name lookup came back empty.
     */
    private Set<String> loadGroupIdsFromDb() {
        Set<String> groupsNeedSync = new HashSet<>();

        List<GroupMember> items = groupStorage.findByState(0);
        for (GroupMember item : items) {
            PersonItem groupItem = new PersonItem();
            fillGroupItem(groupItem, item);
            if (groupItem.isClass() && TextUtils.isEmpty(groupItem.getName())) {
                groupsNeedSync.add(groupItem.getClassId());
            }
            groupItems.put(groupItem.getGroupId(), groupItem);
        }
        return groupsNeedSync;
    }

    /**
     * Counting runs only while the guide is active, and on a ThreadManager thread, since it
     * queries storage.
     */
    public void refreshPhotoCount() {
        if (GuideDialogManager.getInstance().isGuiding()) {
            AtomicInteger photos = new AtomicInteger();
            ThreadManager.getInstance().execute(() -> updatePhotoCount(photos));
        }
    }

    // 工具方法，放在后台执行
    private void updatePhotoCount(AtomicInteger photos) {
        // The count is the number of stored groups whose class id equals the current entity id;
        // without a current entity it stays 0.
        String uid = DataCenter.getAccountStorage().getCurrentEntityId();
        if (!TextUtils.isEmpty(uid)) {
            photos.set(groupStorage.findByClassId(uid).size());
        }
        // The AtomicInteger carries the count from the worker thread into the posted runnable.
        postIfViewAlive(() -> GuideDialogManager.getInstance().setPendingCount(photos.get()));
    }

    /**
     * photoCount is each group's md5 count over all time and studentCount its count since the
     * report start time; SparseIntArray.get yields 0 for groups with no entry. Example: 12 photos
     * overall, 3 since start gives photoCount 12 and studentCount 3.
     */
    private void fillReportCounts(List<AvatarItem> allAvatars) {
        SparseIntArray changeCounts = groupFeatureStore.countMd5PerGroupAll();

        long startTime = getReportStartTime();
        SparseIntArray changeCounts30Days = new SparseIntArray();
        changeCounts30Days = groupFeatureStore.countMd5PerGroupSince(startTime);

        for (AvatarItem item : allAvatars) {
            item.setPhotoCount(changeCounts.get(item.getGroupId()));
            item.setStudentCount(changeCounts30Days.get(item.getGroupId()));
        }
    }

    /**
     * Blocking network call that runs inside refreshAll; a null response leaves stored relations
     * unchanged, and an exception goes to refresh's error callback.
     */
    private void fetchRelations() {
        EntityService.RelationsResponse response = RetrofitClient.instance()
                .createApiService(EntityService.class)
                .getRelations()
                .blockingFirst();
        if (response == null) {
            return;
        }
        DataCenter.getInstance().applyRelations(response, false);
    }

    private void loadDataInternal(boolean notifyRefresh) {
        requestRelationsReload(notifyRefresh);
    }

    /**
     * Reads the stored report metadata as JSON; Gson returns null for a null or empty string, and
     * then the start time is 0.
     */
    private long getReportStartTime() {
        Gson gson = GsonUtils.getGson();
        String json = DataCenter.getAccountStorage().getUserConfig().getString(31);
        GroupReportMetaData data = gson.fromJson(json, GroupReportMetaData.class);
        if (data == null) {
            return 0;
        }
        return data.startTS;
    }

    private GroupMemberItem buildHeader(GroupMemberItem groupMemberItem, GroupMemberItem groupMemberItem2) {
        if (groupMemberItem == null && groupMemberItem2 == null) {
            return null;
        }
        GroupMemberItem headerItem = new GroupMemberItem();
        headerItem.setIndex(0);
        return headerItem;
    }

    private void onDataReady(List data) {
        deliverData(data);
    }

    /**
     * A null list comes from the error path in requestLoad and tells the view the load was
     * skipped. Either way the load counts as finished: itemsLoaded is set, dataLoading is cleared,
     * and any queued reload starts under the same lock.
     */
    private void deliverData(List data) {
        if (data != null) {
            getView().showGroups(data);
        } else {
            getView().onGroupSkipped();
        }

        synchronized (loadLock) {
            itemsLoaded = true;
            dataLoading = false;
            applyPendingReload();
        }
    }

    // 正在更新，让更新完成后再次更新
    private void setPendingReload(boolean notify) {
        // A null or true pending value takes the new request; once false is queued it stays false
        // until applied. Example: true, false, true arriving during one load leaves false, so the
        // follow-up is a full load from storage.
        if (pendingReload == null || pendingReload) {
            // true will not be overwritten by false
            pendingReload = notify;
        }
    }

    /**
     * Names missing for some classes or schools trigger a server fetch first; otherwise only local
     * photo cleanup runs.
     */
    private void syncOrReload(Set<String> entityToSync) {
        // 班级或学校没有名字，优先加载云端数据
        if (!entityToSync.isEmpty()) {
            syncEntities(entityToSync);
        } else {
            // 全部有名字了，直接从本地加载
            loadItemsFromDb();
        }
    }

    /**
     * Falls back to local cleanup only, so the list keeps whatever names were already stored.
     */
    private void onSyncError(Throwable throwable) throws Exception {
        loadItemsFromDb();
    }

    /**
     * Refreshes every cached item from storage; ids whose stored row is gone keep their old
     * fields, since fillGroupItem ignores a null source.
     */
    private void reloadItemsFromStorage() {
        for (Integer groupId : groupItems.keySet()) {
            GroupMember storageItem = groupStorage.get(groupId);
            PersonItem groupItem = groupItems.get(groupId);
            fillGroupItem(groupItem, storageItem);
        }
    }

    /**
     * reloadData goes through requestLoad, so if a load is still marked running the refresh is
     * queued rather than started.
     */
    private void onSyncSuccess(List<EntityInfo> entityInfos) throws Exception {
        postIfViewAlive(() -> reloadData());
        loadItemsFromDb();
    }

    /**
     * For groups with relations since the grouped start time, collects the cover path of each
     * stored group that has no user id but does have a cover. Runs on the io scheduler from
     * subscribeRelations.
     */
    private List collectCoverPaths() throws Exception {
        List<String> files = new ArrayList<>();
        for (Integer groupId : groupFeatureStore.mapGroupCountsSince(settingsStore.getGroupedStart()).keySet()) {
            GroupMember item = groupStorage.get(groupId);
            if (item != null && TextUtils.isEmpty(item.getUserId())
                    && !TextUtils.isEmpty(item.getCoverPath())) {
                files.add(item.getCoverPath());
            }
        }
        return files;
    }

    /**
     * A class is visible when a cached class group uses its id or when it is the current entity.
     * Example: a class with no group of its own still shows if it is the current entity; any other
     * class without a group is hidden.
     */
    private boolean isClassVisible(String classId, Set<String> classes) {
        if (TextUtils.isEmpty(classId)) {
            return false;
        }

        if (!classes.contains(classId)) {
            if (!TextUtils.equals(DataCenter.getAccountStorage().getCurrentEntityId(), classId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sorts in place by the pinyin of each nickname; empty nicknames compare as an empty key and
     * therefore come first.
     */
    private void sortEntities(List<EntityInfo> children) {
        if (CollectionUtils.isEmpty(children)) {
            return;
        }

        // children order by name
        Collections.sort(children, new Comparator<EntityInfo>() {
            @Override
            public int compare(EntityInfo o1, EntityInfo o2) {
                String key1 = o1.getNickname();
                String key2 = o2.getNickname();
                key1 = TextUtils.isEmpty(key1) ? "" : PinyinUtils.toPinyin(key1);
                key2 = TextUtils.isEmpty(key2) ? "" : PinyinUtils.toPinyin(key2);
                return key1.compareTo(key2);
            }
        });
    }

    /**
     * The current entity's class sorts before all others; the remaining classes sort by the pinyin
     * of the class nickname, with empty nicknames first.
     */
    private void sortClasses(List<ChildrenOfClass> data) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        final String currentUid = DataCenter.getAccountStorage().getCurrentEntityId();
        // order: user, class order by name
        Collections.sort(data, new Comparator<ChildrenOfClass>() {
            @Override
            public int compare(ChildrenOfClass o1, ChildrenOfClass o2) {
                if (TextUtils.equals(o1.getClassId(), currentUid)) {
                    return -1;
                } else if (TextUtils.equals(o2.getClassId(), currentUid)) {
                    return 1;
                }
                String key1 = o1.clazz.getNickname();
                String key2 = o2.clazz.getNickname();
                key1 = TextUtils.isEmpty(key1) ? "" : PinyinUtils.toPinyin(key1);
                key2 = TextUtils.isEmpty(key2) ? "" : PinyinUtils.toPinyin(key2);
                return key1.compareTo(key2);
            }
        });
    }

    /**
     * Code 1 drops the cached item. Code 0 adds a blank item for an id not yet cached, but ignores
     * ids with no stored row except id 0. Code 2 refreshes the guide photo count and, when arg2 is
     * 16, adds or drops the item by stored state. Each path that changes something ends in
     * requestReload, whose refresh-mode load fills blank items from storage.
     */
    private void onGroupStateChanged(int what, Integer arg1, int arg2) {
        if (what == 1) {
            // cleanup caches
            groupItems.remove(arg1);

            requestReload();
        } else if (what == 0) {
            if (groupItems.containsKey(arg1)) {
                return;
            } else if (arg1 != 0 && groupStorage.get(arg1) == null) {
                return;
            }
            groupItems.put(arg1, new PersonItem());
            requestReload();
        } else if (what == 2) {
            refreshPhotoCount();

            GroupMember storageItem = groupStorage.get(arg1);
            if (arg2 == 16) {
                if (storageItem.getState() == 0) {
                    // add item to cache
                    PersonItem groupItem = new PersonItem();
                    groupItems.put(arg1, groupItem);
                } else {
                    // delete from cache
                    groupItems.remove(arg1);
                }
                requestReload();
                return;
            }
            requestReload();
        }
    }

    /**
     * Runs only when no grouping is in progress and no regrouping is already marked loading;
     * otherwise it just logs. The thresholds and face-check flag come from group config on each
     * call.
     */
    private void updateRelations() {
        if (!faceManager.isGrouping() && !loading.get()) {
            loading.set(true);

            postIfViewAlive(this::notifyDataReset);

            boolean enablePassport = groupConfigDao.isFaceCheckEnabled();
            float docSignImageRate = groupConfigDao.getScoreThreshold();
            float passportImageRate = groupConfigDao.getQualityThreshold();
            faceManager.refreshUnnamedGroups(
                    docSignImageRate,
                    passportImageRate,
                    enablePassport,
                    false
            );

            loading.set(false);

            postIfViewAlive(this::notifyLoadComplete);
        } else {
            com.winom.olog.Log.info("GroupPresenter", "onEntityRelationUpdated but is working");
        }
    }

    /**
     * Ignored while regrouping is marked loading, so photo changes made by the regrouping itself
     * don't each start a reload.
     */
    private void onPhotoChanged(int what, String arg1, int arg2) {
        if (loading.get()) {
            return;
        }

        requestReload();
    }

    private void refreshItemFields() {
        for (Integer groupId : groupItems.keySet()) {
            PersonItem groupItem = groupItems.get(groupId);
            if (groupItem == null) {
                continue;
            }
            GroupMember storageItem = groupStorage.get(groupId);
            fillGroupItem(groupItem, storageItem);
        }
    }

    /**
     * Pushes the class statistics to GuideDialogManager on every build and, while guiding,
     * restarts cover-path collection so the guide data matches the new list.
     */
    private void updateClassCounts(List<ChildrenOfClass> classes) {
        Map<String, GuideDialogManager.ClassStatistic> counts = buildChildCountMap(classes);
        GuideDialogManager.getInstance().setClassStatistics(counts);
        if (GuideDialogManager.getInstance().isGuiding()) {
            subscribeRelations();
        }
    }

    /**
     * Ignored while loading or grouping. Otherwise stale photos are cleaned up on the listener's
     * thread before the reload is requested.
     */
    private void onFaceChanged(int what, Long arg1, int arg2) {
        if (loading.get() || faceManager.isGrouping()) {
            return;
        }

        cleanupDeletedPhotos();

        requestReload();
    }

    /**
     * Runs on the view's thread after refreshAll; refreshing is cleared before the list is shown.
     */
    private void onRefreshFinished(List dataList, long startTime) {
        refreshing = false;

        if (getView() != null) {
            getView().showGroups(dataList);
        }

        com.winom.olog.Log.info("GroupPresenter", "End refresh, cost: " + (System.currentTimeMillis() - startTime));
    }

    private void reloadData() {
        requestLoad(true);
    }

    private void onRelationsUpdated() {
        long start = System.currentTimeMillis();

        updateRelations();
    }


    private void notifyCoverUpdate(long startTime, int totalGroups, int successGroups) {
        getView().onSelectionChanged(startTime, totalGroups, successGroups);
    }

    /**
     * i1 carries the cluster rename count and groupIds the hidden group ids, passed on to the view
     * with the stored lastLoadTime.
     */
    private void deliverFullList(List dataList, int totalGroups, int i, int successGroups, SparseBooleanArray splitResult, int i1, Set<Integer> groupIds) {
        getView().showGroups(dataList);

        getView().onSelectionRestored(lastLoadTime, totalGroups, i, successGroups, splitResult, i1, groupIds);
    }

    private void notifySkipped() {
        getView().onGroupSkipped();
    }

    private void notifyBusy() {
        getView().showLoading();
    }

    /**
     * Each step blocks the worker thread: remove stale photos, pull relations from the server,
     * fetch names for unnamed class groups, refresh cached items from storage, then build. A
     * failure in any step skips the rest and reaches the error callback in refresh. dataLoading is
     * not touched, so a requestLoad may run at the same time; buildGroupItems is synchronized
     * against it.
     */
    private void refreshAll() {
        long startTime = System.currentTimeMillis();

        cleanupDeletedPhotos();
        fetchRelations();
        updateEntities();
        reloadItemsFromStorage();

        // 完成全量加载
        List dataList = buildGroupItems();

        postIfViewAlive(() -> onRefreshFinished(dataList, startTime));
    }

    private void notifyProgress(int step, int total) {
        getView().onProgressChanged(step, total);
    }

    /**
     * Checks and sets dataLoading under loadLock, so two callers can't both start a load; a caller
     * that finds one running queues its flag through setPendingReload. The load runs on a
     * ThreadManager thread.
     */
    public void requestLoad(boolean notifyRefresh) {
        synchronized (loadLock) {
            if (dataLoading) {
                setPendingReload(notifyRefresh);

                com.winom.olog.Log.info("GroupPresenter", "Loading data, delay it: " + pendingReload);
                return;
            }

            dataLoading = true;
        }
        // On an exception the load is still finished through deliverData(null), which clears
        // dataLoading and starts any queued reload, so later requests are not blocked.
        ThreadManager.getInstance().execute(() -> loadDataInternal(notifyRefresh), new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                com.winom.olog.Log.exception("GroupPresenter", "Catch Exception", e);
                deliverData(null);
            }
        });
    }

    // settings
    public int getSettingValue() {
        return settingsStore.getMode();
    }

    public void setSetting(int value) {
        settingsStore.setInt(54, value);
        settingsStore.commit();
    }

    /**
     * True when some class related to the user has more than 80% of its children among the
     * published user ids. Example: 4 of 5 children is 0.8, which is not above 0.8, so false; 5 of
     * 5 or 9 of 10 is true. The float cast keeps the ratio from truncating to 0.
     */
    public boolean hasPublishedClass() {
        String uid = DataCenter.getAccountStorage().getUserId();

        Set<String> classes = entityStore.findUidsByRelationAndType(uid, 2, 4);
        if (CollectionUtils.isEmpty(classes)) {
            return false;
        }

        Set<String> docs = groupFeatureStore.getPublishedUserIds();
        if (CollectionUtils.isEmpty(docs)) {
            return false;
        }

        for (String classId : classes) {
            Set<String> children = entityStore.findUidsByRelationAndType(classId, 3, 1);
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }

            int count = 0;
            for (String childId : children) {
                if (docs.contains(childId)) {
                    count++;
                }
            }

            if ((float)count / children.size() > 0.8f) {
                com.winom.olog.Log.debugFormat("GroupPresenter", "Class %s has %d/%d children been published.",
                        classId, count, children.size());
                return true;
            }
        }

        return false;
    }

    /**
     * Collection runs on the io scheduler and the result is handed to GuideDialogManager on the
     * main thread.
     */
    public void subscribeRelations() {
        if (disposable != null) {
            disposable.dispose();
        }

        disposable = io.reactivex.Observable.fromCallable(() -> collectCoverPaths())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(files -> GuideDialogManager.getInstance().setGuideData(files));
    }

    // 刷新
    public void refresh() {
        // refreshing is only checked and set here, on the calling thread, and cleared on the
        // view's thread; a refresh requested during regrouping shows the busy view and starts
        // nothing.
        if (refreshing) {
            com.winom.olog.Log.info("GroupPresenter", "Refreshing, skip.");
            return;
        }
        if (loading.get() || faceManager.isGrouping()) {
            postIfViewAlive(this::notifyBusy);
        } else {
            refreshing = true;
            com.winom.olog.Log.info("GroupPresenter", "Start refresh.");
            ThreadManager.getInstance().execute(this::refreshAll, e -> {
                com.winom.olog.Log.exception("GroupPresenter", "refresh exception", e);
                postIfViewAlive(() -> refreshing = false);
            });
        }
    }

    // 刷新
    public void requestReload() {
        // do not reload if items not inited
        synchronized (loadLock) {
            // Before the first delivery the request becomes a queued refresh, which deliverData
            // starts once the first load finishes.
            if (!itemsLoaded) {
                com.winom.olog.Log.info("GroupPresenter", "Weird, group items not loaded yet.");
                setPendingReload(true);
                return;
            }
        }

        requestLoad(true);
    }

    // 重新学习
    public void resetFaces() {
        // Clears the face manager's callbacks and writes false to group config flag 4 before
        // saving.
        faceManager.resetCallbacks();
        groupConfigDao.setBoolean(4, false);
        groupConfigDao.save();
    }

    @Override
    public void reset() {
        loading.set(false);
        postIfViewAlive(this::notifySkipped);
    }

    @Override
    public List<IFaceFeatureInfo> getFeatures() {
        return GroupNamedUtils.loadGroupFeatures();
    }

    @Override
    public void setMergePairs(List<androidx.core.util.Pair<Integer, Integer>> ids) {
        if (ids == null || ids.isEmpty()){
            return;
        }

        List ids2 = new ArrayList<>();
        for (androidx.core.util.Pair<Integer, Integer> id : ids) {
            int groupId = id.first;
            kotlin.Triple named = GroupNamedUtils.getCachedGroup(id.second);
            if (named == null) {
                continue;
            }

            PersonItem item = groupItems.get(groupId);
            if (item != null && !item.isClass()) {
                item.setUserId((String) named.getFirst());
                item.setSchoolId((String) named.getSecond());
                item.setClassId((String) named.getThird());
                ids2.add(new androidx.core.util.Pair(groupId, named));
            }
        }

        Set<Integer> namedGroups = groupStorage.saveGroupOwners(ids2);

        GroupNamedUtils.uploadDiffFeatures(namedGroups);
        for (Integer namedGroupId : namedGroups) {
            groupFeatureStore.refreshGroupRelations(namedGroupId);
        }

        requestReload();
    }

    @Override
    public void onFacesDetected(List<FaceFeature> faces) {
        // Every detected face is stored as a relation in group 0. Scores fall back to 0 without
        // attribute info; quality is divided by 100, so 85 becomes 0.85. Yaw and pitch are set
        // only when face info is present.
        for (FaceFeature feature : faces) {
            GroupRelationInfo info = new GroupRelationInfo();
            info.setGroupId(0);
            info.setStGroupId(0);
            info.setMd5(feature.getMd5());
            float cover = feature.getAttrInfo() == null ? 0 : feature.getAttrInfo().cover;
            float quality = feature.getAttrInfo() == null ? 0 : feature.getAttrInfo().quality / 100f;
            float smileScore = feature.getAttrInfo() == null ? 0 : feature.getAttrInfo().smileScore;
            info.setCoverScore(cover);
            info.setFaceQuality(quality);
            info.setFaceArea(feature.getFaceAreaSize());
            info.setCreateTime(System.currentTimeMillis());
            info.setFaceInfo(feature.getFaceInfo());
            info.setFaceAttrInfo(feature.getAttrInfo());
            info.setFeature(feature.getFeature());
            info.setFaceIndex(feature.getFaceIndex());
            info.setHappyScore(smileScore);
            if (feature.getFaceInfo() != null) {
                info.setYaw(feature.getFaceInfo().yaw);
                info.setPitch(feature.getFaceInfo().pitch);
            }
            groupFeatureStore.insert(info);
        }
    }

    /**
     * First regenerates covers only for cached groups whose cover is missing or whose file is
     * gone, using the best stored face. Then it keeps the member id sets, creates the 0 and -2
     * header groups in both cache and storage when relations exist for them and they aren't cached
     * yet, uploads features for groups the split marked true, clears loading, and delivers the
     * rebuilt list with the cluster statistics.
     */
    @Override
    @SuppressLint("CheckResult")
    public void onClusterResult(List<IFaceFeatureInfo> faces, int totalGroups, int i, int successGroups,
                  int renameCount, SparseArray<Set<String>> groupMemberIds,
                  SparseBooleanArray splitResult, Set<Integer> hiddenGroupIds) {
        final long startTime = System.currentTimeMillis();
        Iterator<PersonItem> allGroups = groupItems.values().iterator();

        int count = 0;
        for (; allGroups.hasNext(); ) {
            PersonItem groupItem = allGroups.next();

            // group cover is missing
            boolean updateCover = TextUtils.isEmpty(groupItem.getCoverPath())
                    || !IoUtils.exists2(groupItem.getCoverPath());
            if (!updateCover) {
                continue;
            }

            int groupId = groupItem.getGroupId();
            GroupRelationInfo bestFace = groupFeatureStore.getBestByGroup(groupId);
            if (bestFace == null) {
                continue;
            }

            float quality = bestFace.getCoverScore();
            String photoMd5 = bestFace.getMd5();
            PhotoInfo photoInfo = photoDao.get(photoMd5);
            if (photoInfo == null) {
                continue;
            }

            FaceInfo faceInfo = bestFace.getFaceInfo();
            int imageWidth = bestFace.getFaceIndex();
            // The old cover file is deleted before a new one is saved for the group.
            IoUtils.deleteFile(groupItem.getCoverPath());
            String coverPath = GroupFiles.saveCover(photoInfo, groupId, faceInfo, imageWidth);

            GroupInfo newItem = new GroupMember();
            newItem.setGroupId(groupId);
            newItem.setCoverScore(quality);
            newItem.setCoverPath(coverPath);
            groupStorage.update(newItem);

            groupItem.setQuality(quality);
            groupItem.setCoverPath(coverPath);
            ++count;
        }
        com.winom.olog.Log.info("GroupPresenter", "Force update deleted cover cost: "
                + (System.currentTimeMillis() - startTime) + " groupCount: " + count);

        this.groupMemberIds = groupMemberIds;

        // Only created once: a later result finds group 0 already cached and leaves it unchanged.
        if (groupFeatureStore.countExclusiveByGroup() != 0) {
            if (groupItems.get(0) == null) {
                PersonItem groupItem = new PersonItem();
                groupItem.setGroupId(0);
                groupItems.put(0, groupItem);

                GroupInfo item = new GroupMember();
                item.setGroupId(0);
                item.setCreateTime(System.currentTimeMillis());
                groupStorage.insert(item);
            }
        }

        Set<Integer> hiddenGroups = new HashSet<>();
        // Only split entries whose value is true are collected for upload.
        for (int i1 = 0; i1 < splitResult.size(); i1++) {
            boolean hidden = splitResult.valueAt(i1);
            if (hidden) {
                hiddenGroups.add(splitResult.keyAt(i1));
            }
        }
        GroupNamedUtils.uploadDiffFeatures(hiddenGroups);

        // Relations in group -2 come from onFailure, so a failed photo makes this header group
        // appear on the next cluster result.
        if (groupFeatureStore.countByGroup(-2) != 0) {
            if (groupItems.get(-2) == null) {
                PersonItem groupItem = new PersonItem();
                groupItem.setGroupId(-2);
                groupItems.put(-2, groupItem);

                GroupInfo item = new GroupMember();
                item.setGroupId(-2);
                item.setCreateTime(System.currentTimeMillis());
                groupStorage.insert(item);
            }
        }

        // Cleared before the list is built, so buildGroupItems doesn't add an EmptyItem for this
        // result.
        loading.set(false);

        List tmpItems = buildGroupItems();
        postIfViewAlive(() -> deliverFullList(tmpItems, totalGroups, i, successGroups,
                splitResult, renameCount, hiddenGroupIds));
    }

    @Override
    public void onFailure(String md5) {
        GroupRelationInfo info = new GroupRelationInfo();
        info.setGroupId(-2);
        info.setStGroupId(-2);
        info.setMd5(md5);
        info.setFaceIndex(0);
        info.setCreateTime(System.currentTimeMillis());
        groupFeatureStore.insert(info);
    }

    /**
     * Does nothing for a null or empty list. Features whose group id is 2 or less are skipped; the
     * rest are grouped by their user group id, new groups are created in cache and storage, and
     * every kept feature is assigned to its group. Covers are then updated, per-md5 counts saved,
     * and the view notified before a reload and an optional ReloadEvent.
     */
    @Override
    @SuppressLint("CheckResult")
    public void onGroupComplete(List<IFaceFeatureInfo> faces, long updateStartTime,
                  int totalFaces, int successFaces, Set<Integer> namedGroups) {
        if (faces == null) {
            return;
        }
        if (faces.size() == 0) {
            return;
        }

        Set<Integer> groups = groupStorage.getGroupIds();
        Set<String> hiddenGroupIds = new HashSet<>();
        Map<String, Integer> flags = new HashMap<>();
        Set<Integer> hiddenFaceGroups = new HashSet<>();
        Set<String> entities = groupStorage.getAllUserIds();
        for (IFaceFeatureInfo face : faces) {
            FaceFeature feature = (FaceFeature) face;
            if (feature.getGroupId() <= 2) {
                continue;
            }

            // Each md5 is recorded once, with the type of the first feature seen for it.
            if (!hiddenGroupIds.contains(feature.getMd5())) {
                hiddenGroupIds.add(feature.getMd5());
                flags.put(feature.getMd5(), feature.getType());
            }

            // These ids drive the cover-upgrade test in the cover loop below.
            int groupId = feature.getUserGroupId();
            hiddenFaceGroups.add(groupId);

            // 本次更新中新添加的 groupId
            if (groupItems.get(groupId) == null
                    && !groups.contains(groupId)) {
                PersonItem item = new PersonItem();
                item.setGroupId(groupId);
                long createTime = System.currentTimeMillis();
                item.setCreateTime(createTime);
                GroupMember item2 = groupStorage.get(groupId);
                if (item2 == null) {
                    item2 = new GroupMember();
                    item2.setGroupId(groupId);
                    item2.setCreateTime(createTime);

                    // 填充分组信息
                    kotlin.Triple named = GroupNamedUtils.getCachedGroup(groupId);
                    // A cached owner is applied only if that user doesn't already own a group;
                    // adding it to entities keeps a later group in the same call from taking the
                    // same user. Example: two new groups mapped to one user gives the owner to the
                    // first only.
                    if (named != null
                            && !entities.contains(named.getFirst())) {
                        item2.setUserId((String) named.getFirst());
                        item2.setSchoolId((String) named.getSecond());
                        item2.setClassId((String) named.getThird());

                        entities.add((String) named.getFirst());
                    }

                    groupStorage.insert(item2);
                } else {
                    fillGroupItem(item, item2);
                }
                groupItems.put(groupId, item);
            }
            // Runs for every kept feature, including those whose group already existed.
            groupFeatureStore.assignFaceToGroup(feature);
        }

        final long startTime = System.currentTimeMillis();
        Iterator<PersonItem> allGroups = groupItems.values().iterator();

        int count = 0;
        for ( ; allGroups.hasNext(); ) {
            PersonItem groupItem = allGroups.next();

            boolean coverMissing = TextUtils.isEmpty(groupItem.getCoverPath())
                        || !IoUtils.exists2(groupItem.getCoverPath());
            // an existing cover is only replaced for type-0 groups with faces in this update
            // whose cover score is below 100
            boolean updateCover = coverMissing
                    || (hiddenFaceGroups.contains(groupItem.getGroupId())
                    && groupItem.getType() == 0 && groupItem.getQuality() != 100);

            if (!updateCover) {
                continue;
            }

            int groupId = groupItem.getGroupId();
            GroupRelationInfo bestFace = groupFeatureStore.getBestByGroup(groupId);
            if (bestFace == null) {
                continue;
            }

            // Example: a group with cover score 80 and a best face of 92 gets a new cover; with a
            // best face of 75 the old cover stays.
            float quality = bestFace.getCoverScore();

            // keep an existing cover unless the best face scores higher
            if (!coverMissing && quality <= groupItem.getQuality()) {
                continue;
            }

            String photoMd5 = bestFace.getMd5();
            PhotoInfo photoInfo = photoDao.get(photoMd5);
            if (photoInfo == null) {
                continue;
            }

            FaceInfo faceInfo = bestFace.getFaceInfo();
            int imageWidth = bestFace.getFaceIndex();
            IoUtils.deleteFile(groupItem.getCoverPath());
            String coverPath = GroupFiles.saveCover(photoInfo, groupId, faceInfo, imageWidth);
            GroupInfo newItem = new GroupMember();
            newItem.setGroupId(groupId);
            newItem.setCoverScore(quality);
            newItem.setCoverPath(coverPath);
            groupStorage.update(newItem);

            groupItem.setQuality(quality);
            groupItem.setCoverPath(coverPath);
            ++count;
        }
        com.winom.olog.Log.info("GroupPresenter", "Update cover cost: "
                + (System.currentTimeMillis() - startTime) + " groupCount: " + count);

        // Saved after the cover pass, using the distinct md5s and their first-seen types.
        groupFeatureStore.saveMd5GroupCounts(hiddenGroupIds, flags);
        postIfViewAlive(() -> notifyCoverUpdate(updateStartTime, totalFaces, successFaces));

        requestReload();
        // The event is posted only when a subscriber is registered for it.
        if (EventBus.getDefault().hasSubscriberForEvent(EventPoster.ReloadEvent.class)) {
            EventBus.getDefault().post(new EventPoster.ReloadEvent());
        }
    }

    /**
     * Stores the md5 as an invalid photo; the reason argument is not written.
     */
    @Override
    public void bindName(String md5, String reason) {
        InvalidPhotoInfo info = new InvalidPhotoInfo(md5);
        relationDao.insert(info);
    }

    @Override
    public List<IFaceFeatureInfo> getCachedFeatures() {
        return groupFeatureStore.getFaceFeatures();
    }

    @Override
    public void onProgress(int current, int total) {
        postIfViewAlive(() -> notifyProgress(current, total));
    }

    /**
     * Inserts the reported photo with state STATE_ONLY_LOCAL and the current time as creation
     * time.
     */
    @Override
    public void reportStatistics(String md5, String path, int width, int height, int cropWidth, int cropHeight, long time, int faceCount, long fileSize, int type, long duration) {
        PhotoInfo photoInfo = new PhotoInfo();
        photoInfo.setMd5(md5);
        photoInfo.setPath(path);
        photoInfo.setWidth(width);
        photoInfo.setHeight(height);
        photoInfo.setCropWidth(cropWidth);
        photoInfo.setCropHeight(cropHeight);
        photoInfo.setTime(time);
        photoInfo.setFaceCount(faceCount);
        photoInfo.setSize(fileSize);
        photoInfo.setState(PhotoInfo.STATE_ONLY_LOCAL);
        photoInfo.setType(type);
        photoInfo.setDuration(duration);
        photoInfo.setCreateTime(System.currentTimeMillis());
        photoDao.insert(photoInfo);
    }

    /**
     * Group and face stores are watched for change codes 0, 1 and 2, the photo store only for code
     * 1, so other photo change codes never trigger a reload.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        groupStorage.addListener(0, groupStateListener);
        groupStorage.addListener(2, groupStateListener);
        groupStorage.addListener(1, groupStateListener);
        photoDao.addListener(1, photoChangeListener);
        groupFeatureStore.addListener(0, faceChangeListener);
        groupFeatureStore.addListener(2, faceChangeListener);
        groupFeatureStore.addListener(1, faceChangeListener);
        EventBus.getDefault().register(this);
        faceManager.addCallback(this);
    }

    /**
     * Removes exactly the listeners, event-bus registration and callback added in onCreate, plus
     * the process-lifecycle observer added in the constructor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        groupStorage.removeListener(0, groupStateListener);
        groupStorage.removeListener(2, groupStateListener);
        groupStorage.removeListener(1, groupStateListener);
        photoDao.removeListener(1, photoChangeListener);
        groupFeatureStore.removeListener(0, faceChangeListener);
        groupFeatureStore.removeListener(2, faceChangeListener);
        groupFeatureStore.removeListener(1, faceChangeListener);
        EventBus.getDefault().unregister(this);
        faceManager.removeCallback(this);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(processObserver);
    }

    /**
     * Regrouping runs on a ThreadManager thread rather than the event-delivery thread; exceptions
     * are only logged.
     */
    @Subscribe
    public void onEntityRelationUpdated(EntityRelationUpdatedEvent event) {
        ThreadManager.getInstance().execute(() -> onRelationsUpdated(),
                e -> com.winom.olog.Log.exception("GroupPresenter", "onEntityRelationUpdated exception", e));
    }

    /**
     * Called by buildGroupItems with the summed unpublished photo count; the body is empty here.
     */
    public void onItemCountChanged(int count) {
    }

    /**
     * Required by FaceGroupCallback; an interrupted grouping has no effect on this presenter.
     */
    @Override
    public void onGroupInterrupted(int processedCount) {
    }
}
