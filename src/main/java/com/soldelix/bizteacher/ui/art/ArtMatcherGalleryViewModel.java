/*
 * Builds the result page for art matching. loadData, called on the main thread, raises the loading
 * flag and runs doLoadData on a worker thread. That pass optionally matches the selected paths
 * against the match index with ArtMatcher, rebuilds GroupedData from the selected photos and the
 * arts, and flattens it in collectItems. The flat list holds the ungrouped album first, then
 * per-person albums: each selected photo opens an album followed by its matched photos, and the
 * leftovers go in a last album. The list is posted on the main thread. Relation changes, removals
 * and requests made while a pass is running or the screen is paused are tracked by pendingLoad and
 * replayed as one extra pass. removeMatch records the removal order in groupOrder, and that order
 * ranks the ungrouped photos.
 */
package com.soldelix.bizteacher.ui.art;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupSection;
import com.soldelix.bizteacher.ui.gallery.item.GroupedData;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel;
import com.winom.olog.Log;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;
import app.album.mix.ArtMatcher;
import app.data.base.BaseDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 意向相册匹配结果展示页面
 * </p>
 */
public class ArtMatcherGalleryViewModel extends BaseViewModel {
    private static final String TAG = "ArtMatcherGalleryViewModel";

    /**
     * Flat list of GalleryAlbum entries, where each album's position field equals its index in
     * this list.
     */
    private final MutableLiveData<List> dataLiveData = new MutableLiveData<>();

    /**
     * True from loadData until publishItems clears it on the main thread. loadData reads it to
     * decide whether to defer a request.
     */
    private final MutableLiveData<Boolean> loadingLiveData =
            new MutableLiveData<>(false);

    /**
     * Set when a load is requested during a pass, or when a relation changes while paused. It is
     * consumed by checkPendingLoad or resumeLoading.
     */
    private boolean pendingLoad = false;
    private boolean paused = false;
    /**
     * Fed with postValue because matching runs on a worker thread.
     */
    private final MutableLiveData<ArtMatcher.MatchProgress> matchResultLiveData =
            new MutableLiveData<>();
    /**
     * Maps a photo path to its rank in removal order: the first removal gets 0, the next 1, and so
     * on. sortByMatchOrder puts higher ranks first.
     */
    private Map<String, Integer> groupOrder = new HashMap<>();
    /**
     * Replaced as a whole by createGalleryData on the worker thread. Readers copy the reference
     * into a local before using it.
     */
    private GroupedData galleryData;

    /**
     * 匹配进度监听接口对象
     */
    private ArtMatcher.MatchListener matchCallback = new ArtMatcher.MatchListener() {
        @Override
        public void onProgress(ArtMatcher.MatchProgress progress) {
            matchResultLiveData.postValue(progress);
        }
    };
    /**
     * May be null. loadData then posts an empty list instead of loading.
     */
    private ArtGalleryData artGallery;
    /**
     * Non-null exactly while it is registered with the relation DAO.
     */
    private BaseDao.ChangeListener<Long, GroupRelationInfo> relationListener;
    /**
     * Orders albums newest first by the timeMillis of each album's first entry. A missing entry or
     * photo compares as equal.
     */
    private Comparator groupComparator = new Comparator<GalleryAlbum>() {
        @Override
        public int compare(GalleryAlbum o1, GalleryAlbum o2) {
            GroupedGalleryPhotoItem entry1 = o1.photoEntries.get(0);
            GroupedGalleryPhotoItem entry2 = o2.photoEntries.get(0);
            if (entry1 == null || entry2 == null || entry1.galleryPhoto == null || entry2.galleryPhoto == null) {
                return 0;
            }
            return Long.compare(entry2.galleryPhoto.timeMillis, entry1.galleryPhoto.timeMillis);
        }
    };

    /**
     * Runs on a worker thread. Matching goes first so that createGalleryData reads the updated
     * match results. publishItems ends with checkPendingLoad so that changes arriving during this
     * pass trigger one more pass.
     */
    private void doLoadData(final boolean doMatch) {
        if (doMatch) {
            matchArt();
        }
        createGalleryData();
        publishItems();
        Log.info(TAG, "End loading data.");
    }

    private void reloadDataFromPending() {
        // Reloads triggered by changes pass false, so only an explicit loadData(true) reruns
        // matching.
        loadData(false);
    }

    /**
     * 联系人分组关系发生变化时，触发自动重新加载
     */
    private void reloadDataOnRelationChange() {
        loadData(false);
    }

    /**
     * 当图片分组关系发生变化时，代表匹配结果有调整，关系监听
     *
     * @param type 分组类型
     * @param groupId 分组id
     * @param oType 改变类型
     */
    private void onRelationChanged(int type, Long groupId, int oType) {
        Log.info(TAG, "Relation changed.");
        // While paused, the change is only flagged, and resumeLoading replays it. Otherwise the
        // reload is posted to the main thread because loadData calls setValue.
        if (paused) {
            pendingLoad = true;
        } else {
            ThreadManager.getInstance().runOnMainThread(() -> reloadDataOnRelationChange());
        }
    }

    /**
     * 更新匹配图片的分组md5
     *
     * @param artPhoto 未分组图片
     * @param classPhoto 分组图片
     */
    private void syncRelationMd5(GroupedGalleryPhotoItem artPhoto, GroupedGalleryPhotoItem classPhoto) {
        // Here artPhoto is the removed picture and classPhoto the target it was matched to. The
        // md5 is deleted from the target's group only when the picture no longer matches any
        // target in that group.
        if (artGallery.getMatchTargetsByPhoto(artPhoto.galleryPhoto.path, classPhoto.groupId).size() == 0) {
            GroupDataManager.getInstance().getTaskHelper()
                    .deleteMd5InGroup(classPhoto.groupId, artPhoto.galleryPhoto.photoInfo.getMd5());
        }
    }

    private void postDataList(List items) {
        dataLiveData.setValue(items);

        // Registration waits for the first posted data and is guarded, so later posts do not
        // register again.
        registerRelationListener();
    }

    /**
     * 数据加载完成后，检查在加载期间是否出现了变更，如有变更则需要重新加载
     */
    private void checkPendingLoad() {
        if (pendingLoad) {
            Log.info(TAG, "mPendingLoad: " + pendingLoad + " now loadData again");
            // The reload is posted rather than run inline, and it uses doMatch false.
            ThreadManager.getInstance().runOnMainThread(() -> reloadDataFromPending());
        } else {
            Log.info(TAG, "mPendingLoad: " + pendingLoad);
        }
    }

    /**
     * 将所选图片与其他未分组图片做匹配，并将结果加载到数据管理类中
     */
    private void matchArt() {
        Log.info(TAG, "Start match.");
        // Selected paths are the targets, and buildMatchIndex supplies the candidate pictures. If
        // either is empty, matching is skipped and earlier results in artGallery stay as they
        // were.
        Set<String> targets = artGallery.getSelectedPaths();
        Set<String> pictures = artGallery.buildMatchIndex();

        if (CollectionUtils.isEmpty(targets) || CollectionUtils.isEmpty(pictures)) {
            Log.info(TAG, "Found empty targets or pictures, skip.");
            return;
        }

        ArtMatcher artMatcher = new ArtMatcher();
        artMatcher.setListener(matchCallback);
        // Runs synchronously on this worker thread and reports progress through matchCallback as
        // it goes.
        Map result = artMatcher.match(targets, pictures);

        // A null or empty result leaves artGallery untouched.
        if (result != null && result.size() > 0) {
            Log.info(TAG, "[matchArt]match result: " + result);
            artGallery.loadMatchResult(result);
        } else {
            Log.info(TAG, "Can't match anything.");
        }
    }

    /**
     * 注册图片分组关系监听器，当关系变更时系统会自动刷新界面
     */
    private void registerRelationListener() {
        if (relationListener == null) {
            // The same listener is registered under keys 0, 1 and 2, and
            // unregisterRelationListener removes it from the same three.
            relationListener = (type, groupId, changeType) -> onRelationChanged(type, groupId, changeType);
            GroupRelationDao relationDao = GroupDataManager.getInstance().getTaskHelper();
            relationDao.onPut(0, relationListener);
            relationDao.onPut(1, relationListener);
            relationDao.onPut(2, relationListener);
        }
    }

    private void publishItems() {
        // collectItems runs here on the worker thread, so splitting and sorting stay off the main
        // thread.
        List items = collectItems();
        // The loading flag is cleared on the main thread, ahead of the reload that checkPendingLoad
        // posts, because loadData defers every call while this flag reads true. checkPendingLoad
        // runs right after, on the same thread, so a call deferred before the flag clears is not
        // lost.
        ThreadManager.getInstance().runOnMainThread(() -> {
            postDataList(items);
            loadingLiveData.setValue(false);
            checkPendingLoad();
        });
    }

    /**
     * 对一个分组内的图片按顺序展示
     *
     * @param list 分组详情
     */
    private void sortGroupsBySequence(List<List<GroupedGalleryPhotoItem>> list) {
        for (List<GroupedGalleryPhotoItem> subList : list) {
            // Lists of zero or one item are left as they are.
            if (subList.size() <= 1) {
                continue;
            }

            // The whole sublist is sorted, including the selected photo that opened it, so that
            // photo stays first only if its sortKey is the lowest.
            Collections.sort(subList, new Comparator<GroupedGalleryPhotoItem>() {
                @Override
                public int compare(GroupedGalleryPhotoItem o1, GroupedGalleryPhotoItem o2) {
                    return Integer.compare(o1.galleryPhoto.sortKey, o2.galleryPhoto.sortKey);
                }
            });
        }
    }

    /**
     * 对一个item内的数据排序
     *
     * @param list 待排序图片列表
     */
    private void sortByMatchOrder(List<GroupedGalleryPhotoItem> list) {
        // With no removals recorded, the order is left as GroupedData built it.
        if (list == null || groupOrder.size() <= 0 || list.size() <= 1) {
            return;
        }

        Collections.sort(list, new Comparator<GroupedGalleryPhotoItem>() {
            @Override
            public int compare(GroupedGalleryPhotoItem o1, GroupedGalleryPhotoItem o2) {
                String path1 = o1.galleryPhoto.path;
                String path2 = o2.galleryPhoto.path;
                // Example: groupOrder {a:0, b:1} puts b before a, and both before any unranked
                // photo. Two unranked photos fall back to newest timeMillis first.
                Integer order1 = TextUtils.isEmpty(path1) ? null : groupOrder.get(path1);
                Integer order2 = TextUtils.isEmpty(path2) ? null : groupOrder.get(path2);
                if (order1 == null && order2 == null) {
                    return Long.compare(o2.galleryPhoto.timeMillis, o1.galleryPhoto.timeMillis);
                }

                if (order1 == null) {
                    return 1;
                } else if (order2 == null) {
                    return -1;
                }

                return Integer.compare(order2, order1);
            }
        });
    }

    /**
     * 将属于同组照片切割开
     *
     * @param list 数据列表
     */
    private List<List<GroupedGalleryPhotoItem>> splitPhotosIntoGroups(List<GroupedGalleryPhotoItem> list) {
        // Path index used to turn matched paths back into items. Items with an empty path cannot
        // be pulled in by a match, but they still reach the leftover album.
        Map<String, GroupedGalleryPhotoItem> mappings = new HashMap<>(list.size());
        for (GroupedGalleryPhotoItem photo : list) {
            if (!TextUtils.isEmpty(photo.galleryPhoto.path)) {
                mappings.put(photo.galleryPhoto.path, photo);
            }
        }

        List<List<GroupedGalleryPhotoItem>> results = new ArrayList<>();
        Set<GroupedGalleryPhotoItem> usedPhotos = new HashSet<>(list.size());
        for (GroupedGalleryPhotoItem photo : list) {
            // Each selected photo opens its own album, in the order of the input list.
            if (artGallery.isSelected(photo.galleryPhoto)) {
                List<GroupedGalleryPhotoItem> newList = new ArrayList<>();
                newList.add(photo);
                results.add(newList);
                usedPhotos.add(photo);
            }
        }

        for (List<GroupedGalleryPhotoItem> newList : results) {
            GalleryPhotoItem selectedPhoto = newList.get(0).galleryPhoto;
            Set<String> matchedPaths = artGallery.getMatchPathsByTarget(selectedPhoto.path);
            if (CollectionUtils.isEmpty(matchedPaths)) {
                continue;
            }

            // usedPhotos is not checked here, so a photo matched to two targets joins both albums.
            // Matched paths outside this person's list are dropped.
            for (String path : matchedPaths) {
                GroupedGalleryPhotoItem photo = mappings.get(path);
                if (photo != null) {
                    newList.add(photo);
                    usedPhotos.add(photo);
                }
            }
        }

        // Example: [S1, P1, P2, P3] with S1 selected and matched to {P2, Px} gives [[S1, P2], [P1,
        // P3]] before sorting.
        List<GroupedGalleryPhotoItem> remaining = new ArrayList<>();
        for (GroupedGalleryPhotoItem photo : list) {
            if (!usedPhotos.contains(photo)) {
                remaining.add(photo);
            }
        }

        if (!CollectionUtils.isEmpty(remaining)) {
            results.add(remaining);
        }

        sortGroupsBySequence(results);
        return results;
    }

    /**
     * 构建所选照片与未分组照片组合排列结果
     *
     * @param groupInfos 联系人信息
     */
    private List<GalleryAlbum> buildGroupsForChild(List<PersonItem> groupInfos) {
        GroupedData groupedData = galleryData;
        // Only the first PersonItem supplies the lookup key, the one photosByName is keyed by: the
        // child's user id, or the class id when it is empty. A null return is skipped by collectItems.
        PersonItem item = groupInfos.get(0);
        String cn = item.getUserId();
        String key = TextUtils.isEmpty(cn) ? groupedData.getClassId(item) : cn;
        List<GroupedGalleryPhotoItem> photos = groupedData.photosByName.get(key);

        if (CollectionUtils.isEmpty(photos)) {
            return null;
        }

        // Every inner list becomes one GalleryAlbum, and all of them share the same groupInfos
        // list.
        List<List<GroupedGalleryPhotoItem>> groups = splitPhotosIntoGroups(photos);
        List<GalleryAlbum> list = new ArrayList<>(groups.size());
        for (List<GroupedGalleryPhotoItem> photoList : groups) {
            GalleryAlbum galleryItem = new GalleryAlbum();
            galleryItem.items = groupInfos;
            galleryItem.photoEntries = photoList;
            list.add(galleryItem);
            Log.info(TAG, "[splitPhotosOfChild]grouped items: " + photoList);
        }
        appendSelfItems(list);
        return list;
    }

    private void unregisterRelationListener() {
        if (relationListener != null) {
            GroupRelationDao relationDao = GroupDataManager.getInstance().getTaskHelper();
            relationDao.onRemove(0, relationListener);
            relationDao.onRemove(1, relationListener);
            relationDao.onRemove(2, relationListener);
            relationListener = null;
        }
    }

    /**
     * 若分组的首张图片是所选图片，则追加一个带相同分组id和图片路径的附加项
     *
     * @param list 筛选结果列表
     */
    public void appendSelfItems(List<GalleryAlbum> list) {
        if (list == null) {
            return;
        }

        if (artGallery == null) {
            return;
        }

        // An album with null entries gets an empty list. The extra entry has null item fields and
        // carries the first entry's group id, with groupName holding the photo path, not a name.
        for (GalleryAlbum extras : list) {
            if (extras.photoEntries == null) {
                extras.photoEntries = new ArrayList<>();
            }

            // Albums whose first entry has no photo get no extra entry.
            if (extras.photoEntries.get(0).galleryPhoto == null) {
                continue;
            }
            if (artGallery.getSelected().contains(extras.photoEntries.get(0).galleryPhoto)) {
                GroupedGalleryPhotoItem extra = new GroupedGalleryPhotoItem(null, null);
                extra.groupId = extras.photoEntries.get(0).groupId;
                extra.groupName =
                        extras.photoEntries.get(0).galleryPhoto == null ? null : extras.photoEntries.get(0).galleryPhoto.path;
                extras.photoEntries.add(extra);
            }
        }
    }

    private void createGalleryData() {
        // A fresh GroupedData is built on each pass and swapped in with one assignment, so readers
        // see either the old data or the new data.
        GroupedData groupedData = new GroupedData();
        groupedData.loadData(artGallery.getSelected(), artGallery.getArts());

        galleryData = groupedData;
    }

    private List collectItems() {
        List items = new ArrayList();
        GroupedData data = galleryData;
        if (data == null) {
            return items;
        }
        // The ungrouped album, if it has entries, takes position 0 and is ordered by removal rank.
        // Example: with it present and two albums for the first person, the positions are 0, 1 and
        // 2.
        GalleryAlbum item = data.ungroupedPhotos;
        if (item != null && !CollectionUtils.isEmpty(item.photoEntries)) {
            item.position = items.size();
            sortByMatchOrder(item.photoEntries);
            items.add(item);
        }

        if (!CollectionUtils.isEmpty(data.classGroups)) {
            for (GroupSection section : data.classGroups) {
                if (CollectionUtils.isEmpty(section.groups)) {
                    continue;
                }

                // Persons are visited in section order, and persons with no photos add nothing.
                for (List<PersonItem> groupInfos : section.groups) {
                    List<GalleryAlbum> list = buildGroupsForChild(groupInfos);
                    if (CollectionUtils.isEmpty(list)) {
                        continue;
                    }

                    for (GalleryAlbum subItem : list) {
                        subItem.position = items.size();
                        items.add(subItem);
                    }
                }
            }
        }

        return items;
    }

    /**
     * 加载数据，异步操作，不阻塞主线程
     *
     * @param doMatch 是否执行图片匹配
     */
    public void loadData(boolean doMatch) {
        // With no gallery data, an empty list is posted at once and the loading flag is not
        // touched.
        if (this.artGallery == null) {
            dataLiveData.setValue(new ArrayList<>());
            return;
        }

        // The null check on the Boolean avoids unboxing a null value.
        if (loadingLiveData.getValue() != null && loadingLiveData.getValue()) {
            Log.info(TAG, "Loading data, delay it.");
            pendingLoad = true;
            return;
        }

        Log.info(TAG, "Start loading data.");
        loadingLiveData.setValue(true);
        // Cleared before the pass starts, so only requests that arrive during this pass cause
        // another one.
        pendingLoad = false;
        ThreadManager.getInstance().execute(() -> doLoadData(doMatch));
    }

    /**
     * Only relation changes are held back while paused. A pass already running finishes and posts
     * as usual.
     */
    public void pauseLoading() {
        paused = true;
    }

    /**
     * 将图片从目标图片的匹配结果中移除，并记录其排序位置
     *
     * @param target 目标图片
     * @param picture 被移除的图片
     */
    public void removeMatch(GroupedGalleryPhotoItem target, GroupedGalleryPhotoItem picture) {
        if (!TextUtils.isEmpty(picture.galleryPhoto.path)) {
            // The rank is the current map size. Removing an already ranked path again gives it a
            // new top rank: with {a:0, b:1}, removing a again sets a to 2.
            groupOrder.put(picture.galleryPhoto.path, groupOrder.size());
        }
        GalleryPhotoItem targetPhoto = target.galleryPhoto;
        if (targetPhoto != null) {
            GalleryPhotoItem picturePhoto = picture.galleryPhoto;
            if (picturePhoto != null) {
                artGallery.removePictureFromTarget(targetPhoto.path, picturePhoto.path);
                // A reload is started only when both entries have photos.
                loadData(false);
            }
        }
        // The md5 sync runs on a worker thread even when no reload was started. Note the argument
        // order: picture comes first, then target.
        ThreadManager.getInstance().execute(() -> syncRelationMd5(picture, target));
    }

    public void setArtGallery(ArtGalleryData artGallery) {
        if (artGallery == null) {
            Log.error(TAG, "Weird, can't get art gallery data.");
        }

        this.artGallery = artGallery;
    }

    public void resumeLoading() {
        // Reloads only if a change was deferred while paused. loadData does not check paused, so
        // the order against the reset below does not matter.
        if (pendingLoad && paused) {
            loadData(false);
        }
        paused = false;
    }

    @Override
    protected void onCleared() {
        // The listener is detached from the DAO before the ViewModel is torn down.
        unregisterRelationListener();
        super.onCleared();
    }

    public void sortGroups(List<GalleryAlbum> list) {
        if (list == null) {
            return;
        }

        // Sorts the given list in place, newest first, with groupComparator.
        Collections.sort(list, groupComparator);
    }

    public MutableLiveData<List> getDataLiveData() {
        return dataLiveData;
    }

    public ArtGalleryData getArtGallery() {
        return artGallery;
    }

    public MutableLiveData<Boolean> getLoadingLiveData() {
        return loadingLiveData;
    }

    public MutableLiveData<ArtMatcher.MatchProgress> getMatchResultLiveData() {
        return matchResultLiveData;
    }

    public List<PhotoFeatureItem> getSelectedPhotoFeatures() {
        GroupedData groupedData = galleryData;
        if (groupedData == null) {
            // Returns an empty list when nothing has been loaded yet, but null when the ungrouped
            // album is missing or empty.
            return new ArrayList<>();
        }

        GalleryAlbum item = groupedData.ungroupedPhotos;
        if (item == null || CollectionUtils.isEmpty(item.photoEntries)) {
            return null;
        }

        return GroupedData.toFeatureItems(item.photoEntries);
    }

    public int getGroupPhotoCount() {
        // Counts entries in the ungrouped album, or returns 0 when any link in the chain is
        // missing.
        if (galleryData == null || galleryData.ungroupedPhotos == null ||
            galleryData.ungroupedPhotos.photoEntries == null) {
            return 0;
        }

        return galleryData.ungroupedPhotos.photoEntries.size();
    }
}
