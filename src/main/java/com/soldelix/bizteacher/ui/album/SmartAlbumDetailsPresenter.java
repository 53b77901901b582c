/*
 * Builds a teacher's smart album for one class and publishes selected photos from it. loadData
 * reads the class's groups and each group's unclassified photos on an io thread. It turns them
 * into SmartAlbumItems, each starting with two empty placeholder entries, and stores them in
 * smartAlbumItems and smartAlbumItemMap. reloadData, reloadCustomData and buildFeatureCount work
 * on those stored items: they filter photos by a date range, rank them by face area and cap their
 * number by the selected effect's suitable image count. publishAlbum then turns the selected items
 * into PublishTasks. The fields dateIndex and effectIsOpen must be set before the reload and
 * publish calls, because each of them reads these fields.
 */
package com.soldelix.bizteacher.ui.album;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.bizteacher.model.SmartAlbumItem;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.LQEffectBuildInfo;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.uibase.BasePresenter;

import app.fentevia.GroupDao;
import app.fentevia.GroupMember;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;
import app.download.EntityBiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Presenter for SmartAlbumView; view callbacks are delivered either through postIfViewAlive or on
 * the Android main thread after a getView() null check.
 */
public class SmartAlbumDetailsPresenter extends BasePresenter<SmartAlbumView> {
    /**
     * Cache of photo lookups keyed by md5, kept across loadData calls; a failed lookup stores
     * null, so that md5 is not queried again.
     */
    private Map<String,PhotoInfo> photoInfoMap = new HashMap<>();
    /**
     * Unfiltered item for each group id from the last loadData; buildFeatureCount refills photos
     * from here.
     */
    private Map<Integer, SmartAlbumItem> smartAlbumItemMap = new HashMap<>();
    /**
     * Master list from the last loadData; reloads filter clones of it, so this list keeps its full
     * photo lists.
     */
    private List<SmartAlbumItem> smartAlbumItems = new ArrayList<>();
    /**
     * Chooses effect-based publishing and capping by the effect's suitable image count in
     * buildTask and the reload methods.
     */
    private boolean effectIsOpen;
    /**
     * Date filter selector compared with SmartAlbumDetailsActivity constants DAY, LASTDAY, MONTH,
     * WEEK and CUSTOM.
     */
    private int dateIndex;
    /**
     * Entity ids whose display names were empty during loadData; loadUserName fetches them and
     * then reloads.
     */
    private Set<String> userSet = new HashSet<>();
    private GroupDao groupDao;
    private GroupRelationDao groupRelationDao;
    private PhotoDao photoDao;
    private EntityDao entityDao;

    /**
     * Takes its DAOs from the shared managers once, so every later query in this presenter uses
     * the same instances.
     */
    public SmartAlbumDetailsPresenter(SmartAlbumView v) {
        super(v);
        groupDao = GroupDataManager.getInstance().getFeatureHelper();
        groupRelationDao = GroupDataManager.getInstance().getTaskHelper();
        photoDao = StorageManager.getInstance().getPhotoDao();
        entityDao = DataCenter.getAccountStorage().getEntityDao();
    }

    /**
     * Appends to target one copy of each item in source, so date filtering can remove photos without
     * touching smartAlbumItems. Only photoInfos gets a new list. The selected-photo list is shared
     * with the source item.
     */
    private void clone(List<SmartAlbumItem> target, List<SmartAlbumItem> source) {
        // Fields not set here, such as the effect item and content, keep the defaults of a new
        // SmartAlbumItem in the copy.
        for (SmartAlbumItem item : source) {
            SmartAlbumItem newitem = new SmartAlbumItem();
            newitem.setTitle(item.getTitle());
            newitem.setUserId(item.getUserId());
            newitem.setClassId(item.getClassId());
            newitem.setDesc(item.getDesc());
            newitem.setGroupid(item.getGroupid());
            newitem.setSelectAll(item.isSelectAll());
            List<PhotoFeatureItem> infos = new ArrayList<>(item.getPhotoInfos());
            newitem.setPhotoInfos(infos);
            newitem.setmSelectPhotoInfos(item.getmSelectPhotoInfos());
            target.add(newitem);
        }
    }

    public int getDateIndex() {
        return dateIndex;
    }

    public List<SmartAlbumItem> getSmartAlbumItems() {
        return smartAlbumItems;
    }

    public boolean isEffectIsOpen() {
        return effectIsOpen;
    }

    /**
     * Copies group data into info and resolves display names through entityDao: the owner's
     * nickname from the user id, the class name from the class id, and the school name from the
     * first entity related to the class id.
     */
    private void fillGroup(GroupItem info, GroupMember groupInfo) {
        // Members that are null or have a group id of 2 or less leave info untouched, so its name
        // fields stay empty.
        if (groupInfo != null && groupInfo.getGroupId() > 2) {
            info.setGroupId(groupInfo.getGroupId());
            info.setCoverPath(groupInfo.getCoverPath());
            info.setUserId(groupInfo.getUserId());
            EntityInfo userInfo = entityDao.findByUid(groupInfo.getUserId());
            if (userInfo != null) {
                info.setNickName(userInfo.getNickname());
            }
            EntityInfo classUserInfo = entityDao.findByUid(groupInfo.getClassId());
            if (classUserInfo != null) {
                info.setClassName(classUserInfo.getNickname());
            }
            EntityInfo schoolUserInfo = entityDao.findFirstRelated(groupInfo.getClassId());
            if (schoolUserInfo != null) {
                info.setSchoolName(schoolUserInfo.getNickname());
            }
        }
    }

    /**
     * Resolves the display name of a class off the main thread; with an empty classId it uses the
     * first related entity of type 4 of the current user, and if there is none it reports an empty
     * name.
     */
    @SuppressLint("CheckResult")
    public void loadClass(String classId) {
        ThreadManager.getInstance().getPoolExecutor().execute(() -> {
            List<EntityInfo> relatedEntity = entityDao.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4);
            if (TextUtils.isEmpty(classId)) {
                if (!CollectionUtils.isEmpty(relatedEntity) && relatedEntity.get(0) != null) {
                    showClassName(relatedEntity.get(0), relatedEntity.get(0).getUid());
                } else {
                    postIfViewAlive(() -> getView().onLoadClassSuccess(""));
                }
            } else {
                EntityInfo entity = entityDao.findByUid(classId);
                showClassName(entity, classId);
            }
        });
    }

    /**
     * Rebuilds the album for classId on an io thread, replaces smartAlbumItems and then refreshes
     * the view through reloadData, or with an empty list when the custom range is selected.
     * isRefresh is not read.
     */
    @SuppressLint({"CheckResult"})
    public void loadData(boolean isRefresh, String classId) {
        io.reactivex.Observable.fromCallable(() -> {
            com.winom.olog.Log.error("SmartAlbumDetailsPresenter", "loadData Start classId: " + classId);
            List<SmartAlbumItem> lists = new ArrayList<>();
            // Each group member becomes at most one SmartAlbumItem; the list order follows the DAO
            // result.
            List<GroupMember> groupMembers = groupDao.findByClassId(classId);
            for (GroupMember member : groupMembers) {
                SmartAlbumItem smartAlbumItem = new SmartAlbumItem();
                GroupItem groupItem = new GroupItem();
                // Runs before the null check below, which works because fillGroup ignores a null
                // member.
                fillGroup(groupItem, member);
                if(member == null)
                {
                    continue;
                }
                // class groups are skipped
                if (member.getType() == 1) {
                    continue;
                }
                List<PhotoFeatureItem> photoInfos = new ArrayList<>();
                // Groups without an owner user id are dropped.
                if(TextUtils.isEmpty(member.getUserId()))
                {
                    continue;
                }
                // A group with no unclassified relations still yields an item, with only the two
                // placeholders.
                List<GroupRelationInfo> groupDecorInfos = groupRelationDao.getUnclassifiedByGroup(member.getGroupId());
                for (GroupRelationInfo decorInfo : groupDecorInfos) {
                    PhotoInfo photoInfo;
                    String md5 = decorInfo.getMd5();
                    // containsKey rather than get, so a cached null result also counts as looked
                    // up.
                    if (photoInfoMap.containsKey(md5)) {
                        photoInfo = photoInfoMap.get(md5);
                    } else {
                        photoInfo = photoDao.findByMd5AndType(md5, 0);
                        photoInfoMap.put(md5, photoInfo);
                    }
                    if (photoInfo != null) {
                        PhotoFeatureItem item = new PhotoFeatureItem();
                        item.copyFromGroupRelationInfo(decorInfo);
                        // Tags each photo with its group so buildTask can give the resource its
                        // group ids.
                        item.getGroupIds().add(member.getGroupId());
                        item.setPhotoInfo(photoInfo);
                        photoInfos.add(item);
                    }
                }
                // Name lookups are queued only for groups that have photos; the owner id is queued
                // only for type 0 groups.
                if (!CollectionUtils.isEmpty(photoInfos)) {
                    if (member.getType() == 0) {
                        if (TextUtils.isEmpty(groupItem.getNickName())) {
                            userSet.add(groupItem.getUserId());
                        }
                    }
                    if (TextUtils.isEmpty(groupItem.getClassName())) {
                        userSet.add(member.getClassId());
                    }
                    if (TextUtils.isEmpty(groupItem.getSchoolName())) {
                        userSet.add(member.getSchoolId());
                    }
                }
                // The selection list is copied before the placeholders are added, so it holds only
                // real photos.
                List<PhotoFeatureItem> selectPhotoInfos = new ArrayList<>(photoInfos);
                com.winom.olog.Log.error("SmartAlbumDetailsPresenter", "loadData photoInfos.size = " + photoInfos.size());
                smartAlbumItem.setmSelectPhotoInfos(selectPhotoInfos);
                // Two empty PhotoFeatureItems with no PhotoInfo go at the front; later code relies
                // on this: size 2 means no real photos, and a cap of n photos means n + 2 entries.
                photoInfos.add(0, new PhotoFeatureItem());
                photoInfos.add(0, new PhotoFeatureItem());
                smartAlbumItem.setPhotoInfos(photoInfos);
                // Type 0 groups take the owner's nickname as title; other types take the class
                // name; an empty name leaves the title unset.
                if (member.getType() == 0) {
                    if (!TextUtils.isEmpty(groupItem.getNickName())) {
                        smartAlbumItem.setTitle(groupItem.getNickName());
                    }
                } else {
                    if (!TextUtils.isEmpty(groupItem.getClassName())) {
                        smartAlbumItem.setTitle(groupItem.getClassName());
                    }
                }
                // Example: school "A" and class "B" give "A · B"; with only a school the result is
                // "A · " with the trailing separator.
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(groupItem.getSchoolName())) {
                    sb.append(groupItem.getSchoolName());
                    sb.append(" \u00b7 ");
                }
                if (!TextUtils.isEmpty(groupItem.getClassName())) {
                    sb.append(groupItem.getClassName());
                }
                smartAlbumItem.setDesc(sb.toString());
                smartAlbumItem.setGroupid(member.getGroupId());
                // Every new item starts fully selected, which buildTask requires before it
                // publishes an item.
                smartAlbumItem.setSelectAll(true);
                smartAlbumItem.setClassId(member.getClassId());
                smartAlbumItem.setUserId(member.getUserId());
                if (member.getType() == 1) {
                    lists.add(0, smartAlbumItem);
                } else {
                    lists.add(smartAlbumItem);
                }
                // Later loads overwrite entries with the same group id; groups missing from a new
                // load keep their old entry.
                smartAlbumItemMap.put(member.getGroupId(), smartAlbumItem);
            }
            return lists;
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(smartAlbumItems -> {
                    // Runs on an io thread because of observeOn, so reloadData also runs off the
                    // main thread and posts its result.
                    setSmartAlbumItems(smartAlbumItems);
                    if (dateIndex != SmartAlbumDetailsActivity.CUSTOM) {
                        EffectItem effectItem = EffectManager.getInstance().getTypeTwoCurrent();
                        reloadData(effectItem);
                    } else {
                        // The custom range is filtered only by reloadCustomData, so here the view
                        // just gets an empty list, empty labels and 0.
                        postIfViewAlive(() -> getView().onReloadSuccess(new ArrayList<>(), "", "", 0));
                    }
                });
    }

    /**
     * Reports the class name: a non-empty local nickname is posted directly; otherwise the entity
     * is fetched remotely and the first result's nickname is delivered on the main thread.
     */
    @SuppressLint("CheckResult")
    private void showClassName(EntityInfo entity, String classId) {
        if (entity == null || TextUtils.isEmpty(entity.getNickname())) {
            List<String> classIds = new ArrayList<>();
            classIds.add(classId);
            EntityBiz.loadEntityInfos(classIds)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        // An empty result list gives no callback at all; a null first entry gives
                        // an empty name.
                        if (!CollectionUtils.isEmpty(list) && getView() != null) {
                            getView().onLoadClassSuccess(list.get(0) != null ? list.get(0).getNickname() : "");
                        }
                    });
        } else {
            postIfViewAlive(() -> getView().onLoadClassSuccess(entity.getNickname()));
        }
    }

    /**
     * Fetches entities for the ids queued in userSet, then calls loadData again so fillGroup can
     * look up the names afresh; does nothing when no id is queued.
     */
    @SuppressLint("CheckResult")
    public void loadUserName(String classId) {
        if(userSet.isEmpty())
        {
            return;
        }
        List<String> userIds = new ArrayList<>(userSet);
        // No subscribeOn is set, so the request runs on the scheduler that loadEntityInfos uses;
        // the reload follows on io.
        EntityBiz.loadEntityInfos(userIds)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(entityInfos -> loadData(true,classId));
    }

    /**
     * Turns each fully selected item into one PublishTask and passes the whole batch to
     * uploadAndPublish. The first resource is the effect's md5 entry, and photo resources follow
     * it. Returns true once the batch has been handed over.
     */
    private Boolean buildTask(List<SmartAlbumItem> items, boolean isAll, int dateIndex, String batchId) throws Exception {
        List<PublishTask> publishTasks = new ArrayList<>();
        for (SmartAlbumItem item : items) {
            if (!item.isSelectAll()) {
                continue;
            }
            List<PublishResource> resources = new ArrayList<>();
            // Only items with an effect item get the md5 entry; without it resources stays empty
            // and no photos are added below.
            if (item.getEffectItem() != null) {
                PublishResource resource = new PublishResource();
                resource.setMd5(item.getEffectItem().getMd5());
                resources.add(resource);
            }
            if (!CollectionUtils.isEmpty(resources)) {
                // Upper bound on photos; it starts at the list size, placeholders included, and
                // may shrink to the effect's suitable count.
                int min = item.getPhotoInfos().size();
                if (effectIsOpen) {
                    // Searches the type 2 effects for the one whose md5 matches the item's effect;
                    // if none matches, no photo is added and the item yields no task.
                    List<EffectItem> effectItems = EffectManager.getInstance().getEffects(2);
                    for (EffectItem effectItem : effectItems) {
                        if (effectItem == null) {
                            continue;
                        }
                        if (TextUtils.equals(effectItem.getMd5(), resources.get(0).getMd5())) {
                            LQEffectScene effectScene = new LQEffectScene(effectItem.getUnZipPath(), LQEffectScene.SceneType.Image);
                            LQEffectBuildInfo buildInfo = effectScene.getBuildInfo();
                            if (buildInfo != null && !CollectionUtils.isEmpty(buildInfo.getSuitableImageCount())) {
                                // Sums the suitable image counts; for example, counts [3, 2] give
                                // 5.
                                int minResource = 0;
                                for (int count : buildInfo.getSuitableImageCount()) {
                                    minResource += count;
                                }
                                // The sum caps the photo count only for Equal, Less or LessOrEqual
                                // equations; other equations leave min at the list size.
                                switch (buildInfo.getSuitableImageEquation()) {
                                    case Equal:
                                    case Less:
                                    case LessOrEqual:
                                        min = Math.min(min, minResource);
                                        break;
                                    default:
                                        break;
                                }
                                for (PhotoFeatureItem info : item.getPhotoInfos()) {
                                    // resources.size() - 1 is the number of photos added so far,
                                    // because the effect entry is not a photo. With min 5, the
                                    // loop stops when resources holds 6 entries. Placeholders have
                                    // no PhotoInfo and are not counted.
                                    if (resources.size() - 1 < min) {
                                        if (info.getPhotoInfo() != null) {
                                            PhotoInfo photoInfo = info.getPhotoInfo();
                                            PublishResource resource = new PublishResource();
                                            resource.setPath(photoInfo.getPath());
                                            resource.setMd5(photoInfo.getMd5());
                                            List<Integer> ids = new ArrayList<>();
                                            // Uses the photo's own group ids, or the item's group
                                            // id when the photo has none.
                                            if(CollectionUtils.isEmpty(info.getGroupIds())) {
                                                ids.add(item.getGroupid());
                                            }else
                                            {
                                                ids.addAll(info.getGroupIds());
                                            }
                                            resource.setGroupId(ids);
                                            resources.add(resource);
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // With effects off, every real photo is added with no cap; the effect entry is
                    // still the first resource.
                    for (PhotoFeatureItem featureItem : item.getPhotoInfos()) {
                        if (featureItem.getPhotoInfo() != null) {
                            PhotoInfo photoInfo = featureItem.getPhotoInfo();
                            PublishResource resource = new PublishResource();
                            resource.setPath(photoInfo.getPath());
                            resource.setMd5(photoInfo.getMd5());
                            List<Integer> ids = new ArrayList<>();
                            if(CollectionUtils.isEmpty(featureItem.getGroupIds())) {
                                ids.add(item.getGroupid());
                            }else
                            {
                                ids.addAll(featureItem.getGroupIds());
                            }
                            resource.setGroupId(ids);
                            resources.add(resource);
                        }
                    }
                }
            }
            // Size 1 means only the effect entry was added and no photo, and size 0 means there was
            // no effect entry. Such items produce no task.
            if (resources.size() <= 1) {
                continue;
            }
            PublishTask task = new PublishTask();
            // Task type depends on both effect mode and isAll: 9 or 8 with effects, 6 or 5
            // without.
            if (effectIsOpen) {
                task.setTaskType(isAll ? 9 : 8);
            } else {
                task.setTaskType(isAll ? 6 : 5);
            }
            task.setType(effectIsOpen ? 4 : 5);
            task.setDateIndex(dateIndex);
            task.setContent(item.getContent());
            task.setClassId(item.getClassId());
            task.setResources(resources);
            // Every task built in one call shares the batch id created by publishAlbum.
            task.setBatchId(batchId);
            if (!TextUtils.isEmpty(item.getUserId())) {
                task.setUserIds(Collections.singletonList(item.getUserId()));
            }
            publishTasks.add(task);
        }
        // Called even when no item produced a task, with an empty list.
        PublishBridgeManager.getInstance().uploadAndPublish(publishTasks);
        return true;
    }

    @SuppressLint("CheckResult")
    public void publishAlbum(List<SmartAlbumItem> items, int dateIndex, boolean isAll, int tabIndex) {
        // Batch id is "smartID" followed by the current epoch milliseconds.
        String batchId = "smartID" + System.currentTimeMillis();
        // Builds and publishes on an io thread, then reports success on the main thread with the
        // caller's dateIndex; tabIndex is not read.
        io.reactivex.Observable.fromCallable(() -> buildTask(items, isAll, dateIndex, batchId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    if (getView() != null) {
                        getView().onPublishSuccess(dateIndex);
                    }
                });
    }

    public void setEffectIsOpen(boolean effectIsOpen) {
        this.effectIsOpen = effectIsOpen;
    }

    /**
     * Adjusts each item to featureCount real photos after its two placeholders. Longer lists are
     * cut to featureCount + 2 entries. Shorter ones are refilled from the item's unfiltered
     * original in smartAlbumItemMap: its photos are filtered by the field dateIndex, ranked by
     * face area, and the best featureCount are appended.
     */
    private Boolean buildFeatureCount(List<SmartAlbumItem> items, int featureCount, Date startDate, Date endDate) throws Exception {
        for (SmartAlbumItem item : items) {
            // Example: featureCount 5 and 9 entries (2 placeholders and 7 photos) keep the first 7
            // entries: both placeholders and 5 photos.
            if (item.getPhotoInfos().size() >= featureCount + 2) {
                item.setPhotoInfos(item.getPhotoInfos().subList(0, featureCount + 2));
            } else {
                // Items whose group id has no stored original are left unchanged.
                SmartAlbumItem tempItem = smartAlbumItemMap.get(item.getGroupid());
                if (tempItem != null) {
                    // Works on a copy so the stored original keeps all its photos.
                    List<PhotoFeatureItem> tempInfos = new ArrayList<>(tempItem.getPhotoInfos());
                    Date now = new Date();
                    for (Iterator<PhotoFeatureItem> it = tempInfos.iterator(); it.hasNext(); ) {
                        PhotoFeatureItem info = it.next();
                        PhotoInfo photoInfo = info.getPhotoInfo();
                        // Drops the placeholders and any entry without a photo before the date
                        // checks.
                        if (photoInfo == null) {
                            it.remove();
                            continue;
                        }
                        switch (dateIndex) {
                            // today
                            case SmartAlbumDetailsActivity.DAY:
                                if (!DateUtils2.isSameDay(System.currentTimeMillis(), photoInfo.getTime())) {
                                    it.remove();
                                }
                                break;
                            // yesterday
                            case SmartAlbumDetailsActivity.LASTDAY:
                                // Yesterday means the photo time is not in the future and falls on
                                // the same day as getYesterdayMillis().
                                if (System.currentTimeMillis() >= photoInfo.getTime()) {
                                    if (DateUtils2.isSameDay(photoInfo.getTime(),DateUtils2.getYesterdayMillis())) {
                                    } else {
                                        it.remove();
                                    }
                                } else {
                                    it.remove();
                                }
                                break;
                            // last month
                            case SmartAlbumDetailsActivity.MONTH:
                                if (DateUtils2.toDateLong(photoInfo.getTime()) < DateUtils2.toDateLong(DateUtils2.minusMonth(now).getTime())) {
                                    it.remove();
                                }
                                break;
                            // last 7 days
                            case SmartAlbumDetailsActivity.WEEK:
                                // Compares with toDateLong on both sides, so the 7 day bound is
                                // checked at that granularity rather than by exact milliseconds.
                                if (DateUtils2.toDateLong(photoInfo.getTime()) < DateUtils2.toDateLong(DateUtils2.minusDays(now, 7).getTime())) {
                                    it.remove();
                                }
                                break;
                            // custom range
                            case SmartAlbumDetailsActivity.CUSTOM:
                                // The custom range is inclusive at both ends; with either date
                                // null, no photo is removed.
                                if (startDate != null && endDate != null) {
                                    if (DateUtils2.toDateLong(photoInfo.getTime()) < DateUtils2.toDateLong(startDate.getTime()) || DateUtils2.toDateLong(photoInfo.getTime()) > DateUtils2.toDateLong(endDate.getTime())) {
                                        it.remove();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Ranks photos by face area, largest first.
                    Collections.sort(tempInfos, (o1, o2) -> Double.compare(o2.getFaceArea(), o1.getFaceArea()));
                    // Removes the item's real photos that tempInfos also contains, so re-adding
                    // the best ones does not list a photo twice; the placeholders have no
                    // PhotoInfo and stay.
                    for (Iterator<PhotoFeatureItem> it = item.getPhotoInfos().iterator(); it.hasNext(); ) {
                        PhotoFeatureItem info = it.next();
                        if (info.getPhotoInfo() != null) {
                            if (tempInfos.contains(info)) {
                                it.remove();
                            }
                        }
                    }
                    // Example: featureCount 5 and 8 matching photos append the top 5; with 3
                    // matching photos all 3 are appended.
                    if (tempInfos.size() > featureCount) {
                        item.getPhotoInfos().addAll(tempInfos.subList(0, featureCount));
                    } else {
                        item.getPhotoInfos().addAll(tempInfos);
                    }
                }
            }
        }
        return true;
    }

    @SuppressLint({"CheckResult"})
    public void setFeatureCount(int featureCount, List<SmartAlbumItem> items, Date startDate, Date endDate) {
        // Runs buildFeatureCount on an io thread, changing the given items in place, and then
        // reports its result to onModifyEffect on the main thread.
        io.reactivex.Observable.fromCallable(() -> buildFeatureCount(items, featureCount, startDate, endDate)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            if (getView() != null) {
                getView().onModifyEffect(aBoolean);
            }
        });
    }

    public void setDateIndex(int dateIndex) {
        this.dateIndex = dateIndex;
    }

    public void setSmartAlbumItems(List<SmartAlbumItem> smartAlbumItems) {
        this.smartAlbumItems = smartAlbumItems;
    }

    /**
     * Filters clones of smartAlbumItems by the dateIndex field, caps and ranks each item's photos,
     * and posts the list with the range labels and a start time. item is the selected effect and
     * may be null. Runs on the caller's thread.
     */
    @SuppressLint({"CheckResult"})
    public void reloadData(EffectItem item) {
        com.winom.olog.Log.error("SmartAlbumDetailsPresenter", "reloadData Start: ");
        // Clones keep the stored items whole; the clones' selection lists are the originals' own
        // lists.
        List<SmartAlbumItem> tempList = new ArrayList<>();
        clone(tempList, smartAlbumItems);
        com.winom.olog.Log.error("SmartAlbumDetailsPresenter", " items.size = " + tempList.size());
        Date date = new Date();
        // No CUSTOM case here, so with the custom range selected no photo is removed;
        // reloadCustomData handles that range.
        for (Iterator<SmartAlbumItem> it = tempList.iterator(); it.hasNext(); ) {
            SmartAlbumItem item1 = it.next();
            for (Iterator<PhotoFeatureItem> it2 = item1.getPhotoInfos().iterator(); it2.hasNext(); ) {
                PhotoInfo photoInfo = it2.next().getPhotoInfo();
                if (photoInfo == null) {
                    // Placeholders have no PhotoInfo and pass the date filter untouched.
                    continue;
                }
                switch (dateIndex) {
                    // today
                    case SmartAlbumDetailsActivity.DAY:
                        if (!DateUtils2.isSameDay(System.currentTimeMillis(), photoInfo.getTime())) {
                            it2.remove();
                        }
                        break;
                    // yesterday
                    case SmartAlbumDetailsActivity.LASTDAY:
                        if (System.currentTimeMillis() >= photoInfo.getTime()) {
                            if (DateUtils2.isSameDay(photoInfo.getTime(),DateUtils2.getYesterdayMillis())) {
                            } else {
                                it2.remove();
                            }
                        } else {
                            it2.remove();
                        }
                        break;
                    // last month
                    case SmartAlbumDetailsActivity.MONTH:
                        if (DateUtils2.toDateLong(photoInfo.getTime()) < DateUtils2.toDateLong(DateUtils2.minusMonth(date).getTime())) {
                            it2.remove();
                        }
                        break;
                    // last 7 days
                    case SmartAlbumDetailsActivity.WEEK:
                        if (DateUtils2.toDateLong(photoInfo.getTime()) < DateUtils2.toDateLong(DateUtils2.minusDays(date, 7).getTime())) {
                            it2.remove();
                        }
                        break;
                    default:
                        break;
                }
            }
            // Only the two placeholders are left, so the item has no photo in range and is left
            // out of the result.
            if (item1.getPhotoInfos().size() == 2) {
                item1.getPhotoInfos().remove(0);
                it.remove();
            }
        }
        com.winom.olog.Log.error("SmartAlbumDetailsPresenter", "select items.size = " + tempList.size());
        String startDate, endDate;
        long finishTime;
        // Labels and start time for the header; MONTH and WEEK span from the past date to now,
        // while DAY and LASTDAY use one day for both labels. Other values give empty labels and 0.
        switch (dateIndex) {
            case SmartAlbumDetailsActivity.DAY:
                startDate = DateUtils2.formatChineseDate(date.getTime());
                endDate = DateUtils2.formatChineseDate(date.getTime());
                finishTime = date.getTime();
                break;
            case SmartAlbumDetailsActivity.LASTDAY:
                startDate = DateUtils2.formatChineseDate(DateUtils2.getYesterdayMillis());
                endDate = DateUtils2.formatChineseDate(DateUtils2.getYesterdayMillis());
                finishTime = DateUtils2.getYesterdayMillis();
                break;
            case SmartAlbumDetailsActivity.MONTH:
                startDate = DateUtils2.formatChineseDate(DateUtils2.minusMonth(date).getTime());
                endDate = DateUtils2.formatChineseDate(date.getTime());
                finishTime = DateUtils2.minusMonth(date).getTime();
                break;
            case SmartAlbumDetailsActivity.WEEK:
                startDate = DateUtils2.formatChineseDate(DateUtils2.minusDays(date, 7).getTime());
                endDate = DateUtils2.formatChineseDate(date.getTime());
                finishTime = DateUtils2.minusDays(date, 7).getTime();
                break;
            default:
                startDate = "";
                endDate = "";
                finishTime = 0;
                break;
        }
        // Stays 0 unless effects are on and an effect with suitable image counts is given; for
        // example, counts [1, 1] give 2.
        int featureCount = 0;
        LQEffectBuildInfo buildInfo;
        if (effectIsOpen && item != null) {
            LQEffectScene effectScene = new LQEffectScene(item.getUnZipPath(), LQEffectScene.SceneType.Image);
            buildInfo = effectScene.getBuildInfo();
            if (buildInfo != null && !CollectionUtils.isEmpty(buildInfo.getSuitableImageCount())) {
                for (int count : buildInfo.getSuitableImageCount()) {
                    featureCount += count;
                }
            }
        }
        // Each remaining item is rebuilt as two placeholders followed by its capped, ranked
        // photos.
        for (SmartAlbumItem item1 : tempList) {
            for (Iterator<PhotoFeatureItem> itemIterator = item1.getPhotoInfos().iterator(); itemIterator.hasNext(); ) {
                PhotoFeatureItem photoFeatureItem = itemIterator.next();
                // Removes the placeholders so they are not sorted or counted toward the cap.
                if (photoFeatureItem.getPhotoInfo() == null) {
                    itemIterator.remove();
                }
            }
            Collections.sort(item1.getPhotoInfos(), (o1, o2) -> Double.compare(o2.getFaceArea(), o1.getFaceArea()));
            // With no effect count, at most 10 photos, largest face area first, are kept.
            if (featureCount <= 0) {
                if (item1.getPhotoInfos().size() > 10) {
                    item1.setPhotoInfos(item1.getPhotoInfos().subList(0, 10));
                }
            } else {
                // raise small counts by steps of two until at least three
                int count = featureCount;
                // Example: 1 becomes 3 and 2 becomes 4; 3 or more stays as it is.
                while (count < 3) {
                    count += 2;
                }
                if (item1.getPhotoInfos().size() > count) {
                    item1.setPhotoInfos(item1.getPhotoInfos().subList(0, count));
                }
            }
            // Restores the two leading placeholders that the view and the size checks expect.
            List<PhotoFeatureItem> infoList = new ArrayList<>();
            infoList.add(new PhotoFeatureItem());
            infoList.add(new PhotoFeatureItem());
            item1.getPhotoInfos().addAll(0, infoList);
        }
        // Copies into effectively final locals so the posted lambda can capture them.
        long day = finishTime;
        String start = startDate;
        String end = endDate;
        postIfViewAlive(() -> {
            com.winom.olog.Log.error("SmartAlbumDetailsPresenter", "reloadData End: ");
            if (getView() != null) {
                getView().onReloadSuccess(tempList, start, end, day);
            }
        });
    }

    /**
     * Same as reloadData but filters by an inclusive range from day to day2, both required
     * non-null, and runs on a ThreadManager worker. The labels come from the two dates and the
     * start time is day.
     */
    @SuppressLint({"CheckResult"})
    public void reloadCustomData(Date day, Date day2, EffectItem effectItem) {
        ThreadManager.getInstance().execute(() -> {
            com.winom.olog.Log.error("SmartAlbumDetailsPresenter", "reloadCustomData Start: ");
            List<SmartAlbumItem> tempList = new ArrayList<>();
            clone(tempList, smartAlbumItems);
            com.winom.olog.Log.error("SmartAlbumDetailsPresenter", "Custom items.size = " + tempList.size());
            for (Iterator<SmartAlbumItem> it = tempList.iterator(); it.hasNext(); ) {
                SmartAlbumItem item = it.next();
                for (Iterator<PhotoFeatureItem> it2 = item.getPhotoInfos().iterator(); it2.hasNext(); ) {
                    PhotoInfo photoInfo = it2.next().getPhotoInfo();
                    // Bounds are compared through toDateLong, so a photo on day or on day2 itself
                    // is kept.
                    if (photoInfo != null && (DateUtils2.toDateLong(photoInfo.getTime()) < DateUtils2.toDateLong(day.getTime()) || DateUtils2.toDateLong(photoInfo.getTime()) > DateUtils2.toDateLong(day2.getTime()))) {
                        it2.remove();
                    }
                }
                // Only placeholders remain, so the item is dropped from the result.
                if (item.getPhotoInfos().size() == 2) {
                    item.getPhotoInfos().remove(0);
                    it.remove();
                }
            }
            com.winom.olog.Log.error("SmartAlbumDetailsPresenter", "Custom select items.size = " + tempList.size());
            // Suitable image count of the effect when effects are on; 0 means the 10 photo cap
            // below.
            int count = 0;
            if (effectIsOpen && effectItem != null) {
                LQEffectScene effectScene = new LQEffectScene(effectItem.getUnZipPath(), LQEffectScene.SceneType.Image);
                LQEffectBuildInfo buildInfo = effectScene.getBuildInfo();
                if (buildInfo != null && !CollectionUtils.isEmpty(buildInfo.getSuitableImageCount())) {
                    for (int count1 : buildInfo.getSuitableImageCount()) {
                        count += count1;
                    }
                }
            }
            // Same placeholder removal, face area ranking and capping as reloadData, then the two
            // placeholders go back in front.
            for (SmartAlbumItem item : tempList) {
                for (Iterator<PhotoFeatureItem> it = item.getPhotoInfos().iterator(); it.hasNext(); ) {
                    PhotoFeatureItem photoFeatureItem = it.next();
                    if (photoFeatureItem.getPhotoInfo() == null) {
                        it.remove();
                    }
                }
                Collections.sort(item.getPhotoInfos(), (o1, o2) -> Double.compare(o2.getFaceArea(), o1.getFaceArea()));
                if (count <= 0) {
                    if (item.getPhotoInfos().size() > 10) {
                        item.setPhotoInfos(item.getPhotoInfos().subList(0, 10));
                    }
                } else {
                    // raise small counts by steps of two until at least three
                    int count1 = count;
                    // Example: a count of 2 becomes 4, so up to 4 photos are kept.
                    while (count1 < 3) {
                        count1 += 2;
                    }
                    if (item.getPhotoInfos().size() > count1) {
                        item.setPhotoInfos(item.getPhotoInfos().subList(0, count1));
                    }
                }
                List<PhotoFeatureItem> infoList = new ArrayList<>();
                infoList.add(new PhotoFeatureItem());
                infoList.add(new PhotoFeatureItem());
                item.getPhotoInfos().addAll(0, infoList);
            }
            postIfViewAlive(() -> {
                com.winom.olog.Log.error("SmartAlbumDetailsPresenter", "reloadCustomData End: ");
                if (getView() != null) {
                    // The start time passed on is day in epoch milliseconds.
                    getView().onReloadSuccess(tempList, DateUtils2.formatChineseDate(day.getTime()), DateUtils2.formatChineseDate(day2.getTime()), day.getTime());
                }
            });

        });
    }
}
