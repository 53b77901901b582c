/*
 * Runs face grouping for the guide screen. A pass scans the files kept by
 * GroupFiles.filterUnusedFiles and gathers stored face features, then hands both to the
 * FaceGroupManager. The manager's callbacks write detected faces, failures, photo stats and group
 * assignments back through the DAOs. groupMap caches group members by id and is shared by loaders
 * and callbacks, scanning blocks overlapping passes, and finishAction holds a pending back (1) or
 * next (2) request. Photo and group lists are rebuilt on ThreadManager workers and reach the view
 * through postIfViewAlive, with select mode plus a group filter narrowing photos to selectedMd5s.
 */
package com.soldelix.bizteacher.ui.guide.fragment.group;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.soldelix.bizgroup.model.ChoosePathItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.share.ChoosePathScanner;
import com.soldelix.bizgroup.share.GroupFiles;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.InvalidPhotoInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.bizteacher.model.GroupReportMetaData;
import com.soldelix.libgroup.model.FaceGroupItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.FaceFeature;
import com.winom.olog.Log;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.core.common.base.event.RequestStartGroupEvent;
import app.core.bus.group.event.RequestStopGroupEvent;
import app.events.GroupNamedUtils;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.face.group.FaceGroupCallback;
import app.face.group.FaceGroupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GuideGroupPresenter extends BasePresenter<GuideGroupCallback> implements FaceGroupCallback {
  private static final String TAG = "GuideGroupPresenter";
  /**
   * Package-private because FeatureItemTask queries it directly.
   */
  GroupRelationDao faceDao;
  private GroupDao groupDao;
  private PhotoDao photoDao;
  private InvalidPhotoDao personDao;
  private GroupConfigDao configDao;
  /**
   * Group members keyed by group id. They are filled from the database on the first loadGroupList
   * and extended by onGroupComplete, and ids 0 and -2 are added or dropped in onClusterResult. It
   * is concurrent because worker jobs and manager callbacks read and write it.
   */
  private ConcurrentHashMap<Integer, GroupMember> groupMap;
  private FaceGroupManager workManager;

  /**
   * Md5s of photos in the currently filtered group; a concurrent set because worker jobs clear,
   * refill and read it.
   */
  private Set<String> selectedMd5s;

  private Comparator<GroupItem> groupSizeComparator;

  /**
   * -1 means no group filter, matching the "all" entry that loadGroupList puts first.
   */
  private int filterGroupId;

  /**
   * Set when startGroupWork claims a pass; cleared by onClusterResult, reset, or an early end
   * after feature collection.
   */
  private AtomicBoolean scanning;
  /**
   * 0 means nothing is pending, 1 means back was requested and 2 means next. A nonzero value
   * suppresses progress and interruption posts and ends a pass before the manager starts. When the
   * pass ends, it also chooses the navigation.
   */
  private AtomicInteger finishAction;
  private AtomicBoolean selectMode;
  /**
   * Timing and count for the latest pass, saved to the user config in onClusterResult.
   */
  private GroupReportMetaData reportMetaData;

  public GuideGroupPresenter(GuideGroupCallback view) {
    super(view);
    faceDao = GroupDataManager.getInstance().getTaskHelper();
    groupDao = GroupDataManager.getInstance().getGroupDao();
    photoDao = GroupDataManager.getInstance().getPhotoDao();
    personDao = GroupDataManager.getInstance().getInvalidPhotoDao();
    configDao = GroupDataManager.getInstance().getConfigDao();

    groupMap = new ConcurrentHashMap<>();
    workManager = FaceGroupManager.getInstance();

    selectedMd5s = Collections.newSetFromMap(new ConcurrentHashMap<>());

    filterGroupId = -1;

    scanning = new AtomicBoolean(false);
    finishAction = new AtomicInteger(0);
    selectMode = new AtomicBoolean(false);

    // Descending by count: for counts 5 and 9, compare(9, 5) is positive, so the group with 9
    // sorts first.
    groupSizeComparator = (o1, o2) -> Integer.compare(o2.getCount(), o1.getCount());

    reportMetaData = new GroupReportMetaData();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Pairs with the removals in onDestroy; without this no grouping callbacks or bus events reach
    // the presenter.
    workManager.addCallback(this);
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on a worker because startGroupWork scans files and queries the database.
    ThreadManager.getInstance().execute(() -> resumeScan());
  }

  /**
   * 加载照片信息
   */
  private void loadPhotoList(final boolean isFirst) {
    final List<PhotoFeatureItem> itemList = new ArrayList<>();
    // Queries from epoch 0 up to the current time.
    final List<PhotoInfo> list = photoDao.getPhotosInTimeRange(0L, System.currentTimeMillis());
    // Read once so the whole list is built under one mode even if toggleSelectMode runs meanwhile.
    final boolean selectMode = this.selectMode.get();
    for (PhotoInfo item : list) {
      // Filtering applies only when a specific group is chosen and select mode is on. For example,
      // filter 5, select mode on and selectedMd5s {a} keep only photo a. In every other case each
      // photo is listed.
      if (filterGroupId != -1 && selectMode) {
        if (selectedMd5s.contains(item.getMd5())) {
          PhotoFeatureItem photoItem = new PhotoFeatureItem();
          photoItem.setPhotoInfo(item);
          itemList.add(photoItem);
        }
      } else {
        PhotoFeatureItem photoItem = new PhotoFeatureItem();
        photoItem.setPhotoInfo(item);
        itemList.add(photoItem);
      }
    }
    // The list is built on the worker and only handed over here; isFirst is passed through
    // unchanged.
    postIfViewAlive(new Runnable() {
      @Override
      public void run() {
        getView().onAllPhotoReturn(itemList, isFirst);
      }
    });
  }

  private void loadGroupList() {
    final List<GroupItem> groupList = new ArrayList<>();

    // Reads the database only when the cache is empty, so members added later by callbacks are not
    // replaced on reload.
    if (groupMap.isEmpty()) {
      List<GroupMember> groups = groupDao.findByState(0);
      for (GroupMember item : groups) {
        groupMap.put(item.getGroupId(), item);
      }
    }

    // Count per group id; ids missing from it default to 0 below.
    SparseIntArray countSparseArray = faceDao.getGroupCounts();

    for (GroupMember group : groupMap.values()) {
      GroupItem groupItem = new GroupItem();
      fillGroupItem(groupItem, group);
      int groupId = group.getGroupId();
      // Only ids 3 and above are ranked, so 0, -2 and other low ids never show in this list.
      if (groupId >= 3) {
        int count = countSparseArray.get(groupId, 0);
        groupItem.setCount(count);
        groupList.add(groupItem);
      }
    }
    // 排序
    Collections.sort(groupList, groupSizeComparator);

    //添加一个全部
    GroupItem groupItem = new GroupItem();
    // The -1 entry is inserted at index 0 after sorting, so it stays first whatever the counts.
    groupItem.setGroupId(-1);
    groupList.add(0, groupItem);

    postIfViewAlive(new Runnable() {
      @Override
      public void run() {
        getView().onAllGroupReturn(groupList);
      }
    });
  }

  /**
   * Copies the display fields but not the count; does nothing if either argument is null.
   */
  private void fillGroupItem(GroupItem ret, GroupMember src) {
    if (ret != null && src != null) {
      ret.setGroupId(src.getGroupId());
      ret.setCoverPath(src.getCoverPath());
      ret.setUserId(src.getUserId());
      ret.setClassId(src.getClassId());
      ret.setType(src.getType());
    }
  }

  /**
   * Names of the listed DCIM paths, skipping null or empty names; these names bound the file scan
   * in startGroupWork.
   */
  private List<String> getPathNames() {
    List<String> pathNames = new ArrayList<>();
    for (ChoosePathItem item : ChoosePathScanner.listDcimPaths()) {
      if (!TextUtils.isEmpty(item.getPathName())) {
        pathNames.add(item.getPathName());
      }
    }
    return pathNames;
  }

  /**
   * On a worker, writes a relation row with both group ids set to groupId and face index 0. It
   * then marks the md5 selected and reloads photos and groups so the counts reflect the link.
   */
  public void addPhotoToGroup(final int groupId, final String md5) {
    ThreadManager.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        GroupRelationInfo info = new GroupRelationInfo();
        info.setGroupId(groupId);
        info.setStGroupId(groupId);
        info.setMd5(md5);
        info.setRetain(0);
        info.setFaceIndex(0);
        faceDao.saveEntityReplace(info);
        selectedMd5s.add(md5);

        loadPhotoList(false);
        loadGroupList();

        postIfViewAlive(new Runnable() {
          @Override
          public void run() {

          }
        });
      }
    });
  }

  /**
   * On a worker, unlinks one photo from a group, then deselects it and reloads both lists. Groups
   * of type 1 have the md5's assignments cleared, and every other group, including one not found,
   * has its link removed.
   */
  public void removePhotoFromGroup(final int groupId, final String md5) {
    ThreadManager.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        // A one-element set fed through a loop that handles any number of md5s the same way.
        Set<String> md5s = new HashSet<>();
        md5s.add(md5);

        boolean isImocking = false;
        GroupInfo group = groupDao.getByGroupId(groupId);
        if (group != null && group.getType() == 1) {
          isImocking = true;
        }
        for (String item : md5s) {
          if (isImocking) {
            faceDao.clearMd5Assignments(groupId, item);
          } else {
            faceDao.unlinkMd5FromGroup(groupId, item);
          }
        }
        selectedMd5s.remove(md5);

        loadPhotoList(false);
        loadGroupList();

        postIfViewAlive(new Runnable() {
          @Override
          public void run() {

          }
        });
      }
    });
  }

  /**
   * Captures the filter id now, so the lookup uses the group chosen at call time even if the
   * filter changes before the task runs. -1 makes FeatureItemTask accept any record for the md5.
   */
  public void loadFeatureItem(PhotoFeatureItem item) {
    final int groupId = filterGroupId;
    ThreadManager.getInstance().execute(new FeatureItemTask(this, item, groupId));
  }

  public int getSelectedGroupId() {
    return filterGroupId;
  }

  public boolean isSelectMode() {
    return selectMode.get();
  }

  /**
   * Returns the live set itself, so callers see later changes made by worker jobs.
   */
  public Set<String> getSelectedMd5s() {
    return selectedMd5s;
  }

  /**
   * 分组完成回调，切回主线程进行更新
   */
  private void notifyGroupFinished() {
    // Runs through postIfViewAlive from onClusterResult. requestBack and requestNext skip
    // navigation while the manager runs, so a pending next (2) or back (1) is carried out here
    // after the finished event.
    getView().onGroupFinished();
    // 完成后是否有按钮操作
    if (finishAction.get() == 2) {
      getView().goNextStep();
    } else if (finishAction.get() == 1) {
      getView().goBack();
    }
  }

  private void notifyGroupSkipped() {
    getView().onGroupSkipped();
  }

  private void notifyPhotoInserted(PhotoInfo photoInfo) {
    getView().onPhotoInfoInserted(photoInfo);
  }

  /**
   * Runs one pass on the calling worker: scans files, gathers stored features and starts the
   * manager, whose callbacks then finish the pass.
   */
  private void startGroupWork() {
    // 当点击了下一步之后，不执行分组
    if (this.finishAction.get() == 2) {
      return;
    }
    // compareAndSet claims the pass atomically, so two workers calling at once start only one. If
    // the manager is already started, scanning is left as it was.
    if (workManager.isStarted() || !this.scanning.compareAndSet(false, true)) {
      Log.info(TAG, "Manager Working, Return");
      return;
    }
    // Clears an earlier stop request and pending action before scanning; a back or next set after
    // this point ends the pass at the check further down.
    workManager.clearStopRequest();
    this.finishAction.set(0);

    long startTs = System.currentTimeMillis();
    List<FaceGroupItem> allFiles = GroupFiles.filterUnusedFiles(getPathNames(), photoDao, personDao);
    // Newest first: for times 200 and 100, compare(200, 100) is positive, so the file at 200 comes
    // first.
    Collections.sort(allFiles, (o1, o2) -> Long.compare(o2.getTimeMillis(), o1.getTimeMillis()));
    Log.info(TAG, "Scan File cost: " + (System.currentTimeMillis() - startTs));

    boolean notEmpty = (allFiles.size() != 0);
    Log.info(TAG, "All File size: " + allFiles.size());

    // With no files, reset clears scanning and tells the view grouping was skipped, and the
    // manager's results are cleared; no start event is posted.
    if (!notEmpty) {
      reset();
      workManager.clearResults();
      return;
    }
    postIfViewAlive(() -> notifyGroupStarted());

    long getAllFeatureTs = System.currentTimeMillis();
    // startTS marks the start of feature collection; endTS is set in onClusterResult, so the span
    // covers collection and grouping.
    reportMetaData.startTS = getAllFeatureTs;

    // 查询账号下所有的具备feature的face
    List<IFaceFeatureInfo> features = new ArrayList<>();
    final Map<String, PhotoInfo> photoInfoMap = new HashMap<>();
    Set<Integer> cloudImageGroupIds = StorageManager.getInstance().getGroupDao().getCloudGroupIds();
    List<GroupRelationInfo> groupRelationInfos = faceDao.getAllWithFeature();
    for (GroupRelationInfo info : groupRelationInfos) {
      // Rows outside group 0 and the cloud group ids are skipped. For example, gid 7 is dropped
      // when it is not in the cloud set, while gid 0 passes this check.
      int gid = info.getGroupId();
      // 只保留组0及集合内分组的数据
      if (gid != 0 && !cloudImageGroupIds.contains(gid)) {
        continue;
      }
      // Rebuilds a FaceFeature from the stored row: the feature vector, face index, quality, and
      // the values from getYaw2 and getPitch2 as yaw and pitch.
      FaceFeature ff = new FaceFeature();
      ff.setFeature(info.getFeature());
      ff.setFaceIndex(info.getFaceIndex());
      FaceInfo faceInfo = new FaceInfo();
      faceInfo.yaw = info.getYaw2();
      faceInfo.pitch = info.getPitch2();
      ff.setQuality(info.getFaceQuality());
      ff.setFaceInfo(faceInfo);
      // The feature's group id comes from the stored st group id, while the user group id set
      // below is the row's group id. onGroupComplete filters on the first and files the result
      // under the second.
      ff.setGroupId(info.getStGroupId());
      // 填充Md5与文件路径
      String md5 = info.getMd5();
      ff.setMd5(md5);
      // photoInfoMap caches basic photo info per md5, so several faces in one photo need one
      // lookup; a face whose photo row is not found is left out.
      PhotoInfo infoItem = photoInfoMap.get(md5);
      if (infoItem == null) {
        PhotoInfo info2 = photoDao.findBasicInfoByMd5(md5);
        if (info2 == null) {
          continue;
        }
        ff.setPath(info2.getPath());
        ff.setType(info2.getType());
        photoInfoMap.put(md5, info2);
      } else {
        ff.setPath(infoItem.getPath());
        ff.setType(infoItem.getType());
      }
      ff.setUserGroupId(info.getGroupId());
      features.add(ff);
    }
    Log.info(TAG, " Get All Group Feature Cost: " + (System.currentTimeMillis() - getAllFeatureTs));

    // These features bypass the group filter above and are appended after the stored ones.
    List<IFaceFeatureInfo> imockFeatures = GroupNamedUtils.loadGroupFeatures();
    features.addAll(imockFeatures);
    photoInfoMap.clear();

    // A back or next requested during the scan ends this run before the manager starts.
    if (this.finishAction.get() != 0) {
      // Clearing scanning lets a later start event or reload begin a new pass; neither a finished
      // nor a skipped event is posted on this path.
      scanning.set(false);
      return;
    }

    // Groups 0 and -2 are dropped from the cache before the pass; onClusterResult adds them back
    // only if the DAO still reports rows for them.
    groupMap.remove(0);
    groupMap.remove(-2);

    // Each pending group id goes to the manager mapped to false.
    Set<Integer> pendingAuthGroups = groupDao.getPendingGroupIds();
    SparseBooleanArray anonMap = new SparseBooleanArray();
    for (Integer gid : pendingAuthGroups) {
      anonMap.put(gid, false);
    }

    // Limits and thresholds are read from the config on every pass, so a config change takes
    // effect at the next start.
    int batchSize = configDao.getBatchSize();
    int minFaceSize = configDao.getMinFaceSize();
    int maxFeatureInFolder = configDao.getMaxFeatureCount();
    boolean positionFilterEnable = configDao.isFaceCheckEnabled();
    boolean autoUpload = configDao.isAutoUploadEnabled();
    float aestheticScoreThresh = configDao.getScoreThreshold();
    float faceQualityThresh = configDao.getQualityThreshold();
    float yaw = configDao.getYawThreshold();
    float pitch = configDao.getPitchThreshold();
    // From here, progress, detections, failures, statistics and completion come back through this
    // presenter's callbacks. scanning stays true until onClusterResult or reset clears it.
    workManager.startGroup(allFiles, features, new SparseArray<Set<String>>(), anonMap, StorageManager.getInstance().getPhotoDao().getAll(), new HashSet<>(), batchSize, minFaceSize,
        maxFeatureInFolder, positionFilterEnable, autoUpload, aestheticScoreThresh, faceQualityThresh, yaw, pitch, true);
  }

  @Override
  public void onProgress(int total, int current) {
    // Progress is dropped once back or next was requested, so the view is not updated while
    // leaving.
    if (this.finishAction.get() != 0) {
      return;
    }
    postIfViewAlive(() -> notifyProgress(total, current));
  }

  @Override
  public void onGroupInterrupted(final int groupId) {
    // With a back or next pending, the manager is kept interrupted instead of the view being told.
    if (this.finishAction.get() != 0) {
      workManager.setInterrupted(true);
      return;
    }
    postIfViewAlive(new Runnable() {
      @Override
      public void run() {
        getView().onGroupInterrupted(groupId);
      }
    });
  }

  private void resumeScan() {
    startGroupWork();
  }

  /**
   * Rebuilds photos as a first load and groups, then tries a pass; startGroupWork returns early if
   * one is running or next is pending.
   */
  public void reloadGroups() {
    ThreadManager.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        loadPhotoList(true);
        loadGroupList();
        startGroupWork();
      }
    });
  }

  public void finishGrouping(boolean next) {
    if (next) {
      // Only next sets an action here; with false, finishAction keeps its value and false is
      // passed to setInterrupted.
      this.finishAction.set(2);
    }
    ThreadManager.getInstance().execute(() -> setWorkPaused(next));
  }

  @Override
  public void bindName(String md5, String name) {
    // The md5 is stored through personDao, which filterUnusedFiles receives on the next scan.
    InvalidPhotoInfo infoItem = new InvalidPhotoInfo(md5);
    personDao.insertEntity(infoItem);
  }

  public void toggleSelectMode() {
    // After the flip the photo list is rebuilt as a first load under the new mode.
    this.selectMode.set(!selectMode.get());
    ThreadManager.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        loadPhotoList(true);
      }
    });
  }

  public void selectGroupFilter(final int groupId) {
    // The filter is set at once, and selectedMd5s is refilled on the worker. Until that runs,
    // loadPhotoList and reportStatistics filter the new group against the old set.
    this.filterGroupId = groupId;
    // 加载选中的分组
    ThreadManager.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        selectedMd5s.clear();
        selectedMd5s.addAll(faceDao.getMd5sByGroup(groupId));
        // The photo list depends on selectedMd5s only in select mode, so it is rebuilt only then;
        // the view is told the selection changed in both cases.
        if (selectMode.get()) {
          loadPhotoList(true);
        }

        postIfViewAlive(new Runnable() {
          @Override
          public void run() {
            getView().onSelectPhotoChanged();
          }
        });
      }
    });
  }

  private void setWorkPaused(boolean paused) {
    workManager.setInterrupted(paused);
  }

  public void requestBack() {
    // If the manager is still running, navigation waits for notifyGroupFinished at the end of the
    // pass; otherwise the view goes back now.
    this.workManager.stopGrouping();
    finishAction.set(1);
    if (!workManager.isStarted()) {
      this.getView().goBack();
    }
  }

  private void notifyGroupStarted() {
    getView().onGroupStarted();
  }

  public void requestNext() {
    // Same pattern as requestBack, but with action 2 and the next step.
    this.workManager.stopGrouping();
    finishAction.set(2);
    if (!workManager.isStarted()) {
      this.getView().goNextStep();
    }
  }

  private void notifyProgress(int total, int current) {
    getView().onProgressChanged(total, current);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Undoes the registrations from onCreate, so the manager and the event bus stop calling into
    // this presenter.
    workManager.removeCallback(this);
    EventBus.getDefault().unregister(this);
  }

  @Override
  public List<IFaceFeatureInfo> getFeatures() {
    return null;
  }

  @Override
  public void setMergePairs(List<androidx.core.util.Pair<Integer, Integer>> manualPairs) {
  }

  @Override
  public void onGroupComplete(List<IFaceFeatureInfo> results, long computeTime, int totalGroup, int facesPhotos, Set<Integer> deservedTaskIds) {
    // Null or empty results change nothing: no assignments, cover updates or reloads.
    if (results == null || results.size() == 0) {
      return;
    }
    Set<Integer> activeGroupIds = groupDao.getActiveGroupIds();

    Set<String> temp = new HashSet<>();
    Map<String, Integer> md5MapType = new HashMap<>();
    Set<Integer> updateGroupIdSet = new HashSet<>();
    for (IFaceFeatureInfo obj : results) {
      FaceFeature feature = (FaceFeature) obj;
      // Group ids 2 and below are skipped; for example, a feature with group 0 or -2 gets no
      // assignment here.
      if (feature.getGroupId() <= 2) {
        continue;
      }
      // temp ends as the set of distinct md5s, and md5MapType keeps the type of the first feature
      // seen for each.
      if (!temp.contains(feature.getMd5())) {
        temp.add(feature.getMd5());
        md5MapType.put(feature.getMd5(), feature.getType());
      }
      // 组的处理
      int tempGroupId = feature.getUserGroupId();
      // 添加到更新group覆盖信息
      updateGroupIdSet.add(tempGroupId);
      GroupMember groupInfo = groupMap.get(tempGroupId);
      // A group found neither in the cache nor among active ids is loaded from the database, or
      // saved new with the current time, and then cached. An active group that is not cached is
      // not added.
      if (groupInfo == null && !activeGroupIds.contains(tempGroupId)) {
        GroupItem item = new GroupItem();
        item.setGroupId(tempGroupId);
        long currentTime = System.currentTimeMillis();
        GroupMember group = groupDao.getByGroupId(tempGroupId);
        if (group != null) {
          fillGroupItem(item, group);
        } else {
          group = new GroupMember();
          group.setGroupId(tempGroupId);
          group.setCreateTime(currentTime);
          groupDao.saveEntity(group);
        }
        groupMap.put(tempGroupId, group);
      }
      faceDao.assignFaceToGroup(feature);
    }

    // 更新覆盖
    long updateStartTs = System.currentTimeMillis();
    int groupCount = 0;
    // The cover pass covers every cached group, not only those touched by these results.
    for (GroupMember groupInfo : groupMap.values()) {
      // noCover means an empty path or a file that no longer exists. isValid means the group
      // appeared in these results, has type 0 and a cover score other than 100.
      boolean noCover = TextUtils.isEmpty(groupInfo.getCoverPath()) || (!IoUtils.exists2(groupInfo.getCoverPath()));
      boolean isValid = updateGroupIdSet.contains(groupInfo.getGroupId())
          && (groupInfo.getType() == 0) && (groupInfo.getCoverScore() != 100.0f);
      if (noCover || isValid) {
        int gid = groupInfo.getGroupId();
        GroupRelationInfo relationInfo = faceDao.getBestByGroup(gid);
        if (relationInfo != null) {
          // A missing cover is replaced by the group's best relation whatever its score, and an
          // existing cover only by a strictly higher score. For example, with a current score of
          // 0.6, a best of 0.8 replaces it and a best of 0.6 keeps it.
          float score = relationInfo.getCoverScore();
          // 当前组可以覆盖或无覆盖
          if (noCover || score > groupInfo.getCoverScore()) {
            String md5 = relationInfo.getMd5();
            PhotoInfo infoItem = photoDao.findByMd5(md5);
            if (infoItem != null) {
              FaceInfo faceInfo = relationInfo.getFaceInfo();
              int faceIndex = relationInfo.getFaceIndex();
              // The old file is deleted before the new cover is saved; if no photo row exists for
              // the md5, the old cover stays untouched.
              IoUtils.deleteFile(groupInfo.getCoverPath());
              String coverPath = GroupFiles.saveCover(infoItem, gid, faceInfo, faceIndex);
              // Only id, score and path are set on the update object. The cached member is updated
              // too, so later passes compare against the new score.
              GroupMember updateInfo = new GroupMember();
              updateInfo.setGroupId(gid);
              updateInfo.setCoverScore(score);
              updateInfo.setCoverPath(coverPath);
              groupDao.updateEntity(updateInfo);
              groupInfo.setCoverScore(score);
              groupInfo.setCoverPath(coverPath);
              groupCount = groupCount + 1;
            }
          }
        }
      }
    }
    Log.info(TAG, "Update cover cost: " + (System.currentTimeMillis() - updateStartTs) + " groupCount: " + groupCount);
    // 更新集合信息
    faceDao.saveMd5GroupCounts(temp, md5MapType);
    // Both reloads run on this callback's thread and post their results to the view themselves.
    loadPhotoList(true);
    loadGroupList();
  }

  /**
   * Ends a pass by syncing groups 0 and -2 with the DAO counts and repairing missing covers on a
   * worker. It then saves the report, clears scanning and posts the finished event.
   */
  @Override
  public void onClusterResult(List<IFaceFeatureInfo> results, int facesPhotos, int imageGroups, int basicGroup, int mockingGroup,
              SparseArray<Set<String>> groupMd5s, SparseBooleanArray groupFlags, Set<Integer> deservedTaskIds) {
    // 未分组处理 如果有未分组数据则将未分组数据信息转入到分组细信息中
    boolean isHasUserGroupData = faceDao.countExclusiveByGroup() != 0;
    // Group 0 is cached and saved only when exclusive rows exist and it isn't cached yet. When
    // none remain, it is only removed from the cache.
    if (isHasUserGroupData && groupMap.get(0) == null) {
      GroupMember groupInfo = new GroupMember();
      groupInfo.setGroupId(0);

      groupMap.put(0, groupInfo);

      GroupMember group = new GroupMember();
      group.setGroupId(0);
      group.setCreateTime(System.currentTimeMillis());
      groupDao.saveEntity(group);
    } else if (!isHasUserGroupData) {
      groupMap.remove(0);
    }

    // Cover repair runs on another worker while this method goes on changing groupMap, which the
    // concurrent map allows during iteration.
    ThreadManager.getInstance().execute(() -> refreshDeletedCovers());

    // 失败处理 逻辑同上
    boolean isHasFailureData = faceDao.countByGroup(-2) != 0;
    if (isHasFailureData && groupMap.get(-2) == null) {
      GroupMember groupInfo = new GroupMember();
      groupInfo.setGroupId(-2);

      groupMap.put(-2, groupInfo);

      GroupMember group = new GroupMember();
      group.setGroupId(-2);
      group.setCreateTime(System.currentTimeMillis());
      groupDao.saveEntity(group);
    } else if (!isHasFailureData) {
      groupMap.remove(-2);
    }

    reportMetaData.endTS = System.currentTimeMillis();
    // count records facesPhotos from the manager; endTS minus startTS spans feature collection
    // through clustering.
    reportMetaData.count = facesPhotos;
    reportMetaData.saveToUserConfig(DataCenter.getInstance().getUserConfig());

    // Cleared before the finished event is posted, so a start request from that point can begin a
    // new pass.
    scanning.set(false);

    postIfViewAlive(() -> notifyGroupFinished());
  }

  @Override
  public void onFacesDetected(List<FaceFeature> info) {
    // Saves one relation row per detected face in group 0, setting both ids, so new faces wait
    // there until grouping assigns them.
    for (FaceFeature feature : info) {
      GroupRelationInfo relationInfo = new GroupRelationInfo();
      relationInfo.setGroupId(0);
      relationInfo.setStGroupId(0);
      relationInfo.setMd5(feature.getMd5());

      FaceAttrInfo attrInfo = feature.getAttrInfo();
      float quality = 0.0f;
      // Without attributes, score and quality stay 0. Quality is scaled by 1/100, so an attribute
      // quality of 85 is stored as 0.85.
      float score = attrInfo == null ? 0.0f : feature.getAttrInfo().cover;
      if (feature.getAttrInfo() != null) {
        quality = feature.getAttrInfo().quality / 100.0f;
      }

      relationInfo.setCoverScore(score);
      relationInfo.setFaceQuality(quality);
      relationInfo.setFaceArea(feature.getFaceAreaSize());
      relationInfo.setCreateTime(System.currentTimeMillis());
      relationInfo.setFaceInfo(feature.getFaceInfo());
      relationInfo.setFaceAttrInfo(feature.getAttrInfo());
      relationInfo.setFeature(feature.getFeature());
      relationInfo.setFaceIndex(feature.getFaceIndex());

      // Yaw and pitch are set only when face info is present; otherwise the row keeps its
      // defaults.
      if (feature.getFaceInfo() != null) {
        relationInfo.setYaw(feature.getFaceInfo().yaw);
        relationInfo.setPitch(feature.getFaceInfo().pitch);
      }

      faceDao.saveEntity(relationInfo);
    }
  }

  @Override
  public void onFailure(String md5) {
    // A failed photo becomes a group -2 row at face index 0; onClusterResult creates the -2 group
    // when such rows exist.
    GroupRelationInfo info = new GroupRelationInfo();
    info.setGroupId(-2);
    info.setStGroupId(-2);
    info.setMd5(md5);
    info.setFaceIndex(0);
    info.setCreateTime(System.currentTimeMillis());
    faceDao.saveEntity(info);
  }

  @Override
  public List<IFaceFeatureInfo> getCachedFeatures() {
    return null;
  }

  @Subscribe
  public void onEvent(RequestStopGroupEvent event) {
    // The stop request from the bus is passed to the manager on a worker thread.
    ThreadManager.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        workManager.requestStop();
      }
    });
  }

  @Override
  public void reset() {
    // Shared by the manager and the empty-scan path: clears scanning and tells the view grouping
    // was skipped.
    scanning.set(false);

    postIfViewAlive(() -> notifyGroupSkipped());
  }

  @Subscribe
  public void onRequestStartGroup(RequestStartGroupEvent event) {
    // Clears a pending back or next first; otherwise startGroupWork would return at once after a
    // next request.
    finishAction.set(0);
    ThreadManager.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        startGroupWork();
      }
    });
  }

  @Override
  public void reportStatistics(String md5, String path, int width, int height, int cropWidth, int cropHeight, long time, int faceCount, long size, int state, long duration) {
    // Inserts a photo row for each reported file. The state argument is stored as the photo's
    // type, while the row's own state is set to 0.
    PhotoInfo info = new PhotoInfo();
    info.setMd5(md5);
    info.setPath(path);
    info.setWidth(width);
    info.setHeight(height);
    info.setCropWidth(cropWidth);
    info.setCropHeight(cropHeight);
    info.setTime(time);
    info.setFaceCount(faceCount);
    info.setSize(size);
    info.setState(0);
    info.setType(state);
    info.setDuration(duration);
    info.setCreateTime(System.currentTimeMillis());
    photoDao.insertEntity(info);
    // 判断是否显示
    boolean selectMode = this.selectMode.get();
    if (filterGroupId != -1 && selectMode) {
      if (selectedMd5s.contains(info.getMd5())) {
        postIfViewAlive(() -> notifyPhotoInserted(info));
      }
    } else {
      postIfViewAlive(() -> notifyPhotoInserted(info));
    }
  }

  /**
   * 刷新已删除的封面
   */
  private void refreshDeletedCovers() {
    // Unlike the pass in onGroupComplete, this touches only groups whose cover path is empty or
    // missing on disk, and it takes the best relation whatever its score.
    long t1 = System.currentTimeMillis();
    int groupCount = 0;
    for (GroupMember groupInfo : groupMap.values()) {
      boolean noCover = TextUtils.isEmpty(groupInfo.getCoverPath()) || (!IoUtils.exists2(groupInfo.getCoverPath()));
      if (!noCover) {
        continue;
      }
      int gid = groupInfo.getGroupId();
      GroupRelationInfo relationInfo = faceDao.getBestByGroup(gid);
      if (relationInfo != null) {
        float score = relationInfo.getCoverScore();
        String md5 = relationInfo.getMd5();
        PhotoInfo infoItem = photoDao.findByMd5(md5);
        if (infoItem != null) {
          FaceInfo faceInfo = relationInfo.getFaceInfo();
          int faceIndex = relationInfo.getFaceIndex();
          IoUtils.deleteFile(groupInfo.getCoverPath());
          String coverPath = GroupFiles.saveCover(infoItem, gid, faceInfo, faceIndex);
          GroupMember updateInfo = new GroupMember();
          updateInfo.setGroupId(gid);
          updateInfo.setCoverScore(score);
          updateInfo.setCoverPath(coverPath);
          groupDao.updateEntity(updateInfo);
          groupInfo.setCoverScore(score);
          groupInfo.setCoverPath(coverPath);
          groupCount = groupCount + 1;
        }
      }
    }
    Log.info(TAG, "Force update deleted cover cost: " + (System.currentTimeMillis() - t1) + " groupCount: " + groupCount);
  }
}
