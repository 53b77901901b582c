/*
 * Loads a class's students into sortable CombineItem rows, merges or renames their groups in local
 * storage, and reports each result to a MatchingListView. Loading starts either from
 * selectClassAsync, which settles the class id and loads its names, or from requestClassInfo,
 * which fetches the class from the server, caches it and then loads its students on a worker
 * thread. Storage work runs off the main thread, through ThreadManager or RxJava's io scheduler,
 * and Rx results are delivered on the main thread. Each view callback first checks that a view is
 * attached. The public classId and schoolId fields are shared state read by the request, save and
 * group-writing methods, so they must hold the intended values before those calls.
 */
package com.soldelix.bizteacher.ui.guide.matching;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationBean;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.winom.olog.Logger2;

import app.fentevia.GroupDao;
import app.fentevia.GroupMember;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;
import app.events.GroupNamedUtils;
import app.download.EntityBiz;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MatchingListPresenter extends BasePresenter<MatchingListView> {
    public MatchingListPresenter(MatchingListView view) {
        super(view);
    }

    /**
     * Group storage comes from GroupDataManager and entity storage from the current account, and
     * each is resolved once when the presenter is built.
     */
    private GroupDao groupStore = GroupDataManager.getInstance().getFeatureHelper();
    private GroupRelationDao relationStore = GroupDataManager.getInstance().getTaskHelper();
    private EntityDao entityStore = DataCenter.getAccountStorage().getEntityDao();
    private EntityRelationDao userStore = DataCenter.getAccountStorage().getEntityRelationDao();
    public String classId;
    public String schoolId;


    @SuppressLint("CheckResult")
    private void loadEntitiesAsync(List<EntityInfo> entityInfos) {
        // buildCombineItems queries the group store once per entity, so it runs on the io
        // scheduler; the sorted list then reaches the view on the main thread.
        Observable.fromCallable(() -> buildCombineItems(entityInfos))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::notifyDataLoaded);
    }

    /**
     * Merges every group in items into the group of the first item. That first item is removed
     * from the caller's list. The remaining distinct group ids, minus the target id, are combined
     * into the target, and each merged group's record is deleted. Example: items in groups 5, 7,
     * 7, 9 keep group 5 and merge {7, 9} into it. An empty list throws, and any exception reaches
     * the view as onFail through the caller's error handler.
     */
    private Boolean mergeGroups(List<CombineItem> items) throws Exception {
        int sourceGroupId = items.get(0).getGroupId();
        for (CombineItem combineItem : items) {
            if (combineItem.getGroupId() == sourceGroupId) {
                items.remove(combineItem);
                break;
            }
        }
        Set<Integer> groupIds = new HashSet<>();
        for (CombineItem combineItem : items) {
            groupIds.add(combineItem.getGroupId());
        }
        // Other items may share the target group, so the target id is dropped from the set before
        // combining; this keeps a group from being merged into itself.
        groupIds.remove(sourceGroupId);
        relationStore.combineGroups(groupIds, sourceGroupId);
        // 数据库删除源分组
        for (Integer groupId : groupIds) {
            groupStore.deleteByGroupId(groupId);
        }
        Logger2.log("MatchingListPresenter", "merge newgroupid: " + sourceGroupId + "  --> olditems -->" + items);
        return true;
    }

    private void onMergeFinished(Boolean result) throws Exception {
        if (getView() != null) {
            getView().onSuccess(false);
        }
    }

    /**
     * Does the same merge as mergeGroups, then rewrites the target group's record with the given
     * name as its user id, plus the presenter's classId and schoolId.
     */
    private Boolean mergeGroupsWithName(List<CombineItem> items, String name) throws Exception {


        int sourceGroupId = items.get(0).getGroupId();
        for (CombineItem combineItem : items) {
            if (combineItem.getGroupId() == sourceGroupId) {
                items.remove(combineItem);
                break;
            }
        }
        Set<Integer> groupIds = new HashSet<>();
        for (CombineItem combineItem : items) {
            groupIds.add(combineItem.getGroupId());
        }
        groupIds.remove(sourceGroupId);
        //  合并group
        relationStore.combineGroups(groupIds, sourceGroupId);
        //  数据库删除源分组
        for (Integer tgroupId : groupIds) {
            //  数据库删除
            groupStore.deleteByGroupId(tgroupId);
        }

        // Read before the save so that the previous user id can decide whether the group's
        // relations are reset.
        GroupMember oldMember = groupStore.getByGroupId(sourceGroupId);

        GroupMember groupMember = new GroupMember();
        groupMember.setGroupId(sourceGroupId);
        groupMember.setClassId(classId);
        groupMember.setUserId(name);
        groupMember.setSchoolId(schoolId);

        //  数据库重新保存分组信息
        groupStore.save(groupMember);
        GroupRelationDao taskHelper = GroupDataManager.getInstance().getTaskHelper();

        // Relations are reset only when the group already had a user id and the new name differs.
        // They are refreshed in every case, and GroupNamedUtils receives both the old and new ids.
        if (oldMember.getUserId() != null && !Objects.equals(oldMember.getUserId(), name)) {
            taskHelper.resetGroup(sourceGroupId);
        }
        taskHelper.refreshGroupRelations(sourceGroupId);
        GroupNamedUtils.refreshGroup(sourceGroupId, oldMember.getUserId(), name);
        Logger2.log("MatchingListPresenter", "merge newgroupid: " + sourceGroupId + "  --> olditems -->" + items);
        return true;
    }

    private void onMergeWithNameFinished(Boolean result) throws Exception {
        if (getView() != null) {
            getView().onSuccess(true);
        }
    }

    /**
     * 加载班级列表
     */
    @SuppressLint("CheckResult")
    public void requestClassInfo() {
        // 获取班级信息.
        RetrofitClient.instance().createApiService(EntityService.class).getClassInfo(new EntityService.MyClassRequest(classId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onClassInfoResponse, this::onClassInfoError);
    }

    /**
     * A null response, a non-zero errCode or missing data reports onFail. Otherwise each class
     * item's t takes its n value and the class list is saved on a ThreadManager worker. Student
     * loading for classId then starts without waiting for that save.
     */
    private void onClassInfoResponse(EntityService.GetClassInfoResponse response) throws Exception {
        if (response == null || response.errCode != 0 || response.data == null) { //  异常处理
            if (getView() != null) {
                getView().onFail();
            }
            return;
        }

        for (EntityService.ClassItem classItem : response.data.cs) {
            classItem.t = classItem.n;
        }

        ThreadManager.getInstance().execute(() -> saveClassInfo(response));
        loadStudentsAsync(classId);
    }

    /**
     * Also acts as the error handler for the merge and rename streams, so any failure there
     * reaches the view as onFail.
     */
    private void onClassInfoError(Throwable error) throws Exception {
        if (getView() != null) {
            getView().onFail();
        }
    }

    /**
     * Builds one row per entity, null entries included, and sorts the rows by CombineItem's own
     * ordering. Group id and cover path are filled only when the entity has a group. The first
     * letter is the upper-cased first pinyin character, or '#' when the entity is null or its
     * nickname gives empty pinyin. Example: pinyin 'zhang' gives first letter 'Z'.
     */
    private List buildCombineItems(List<EntityInfo> entityInfos) throws Exception {
        List<CombineItem> combineItems = new ArrayList<>();
        for (EntityInfo info : entityInfos) {
            CombineItem item = new CombineItem();
            String pinyin = "", firstLetter = "#";
            if (info != null) {
                GroupInfo groupInfo = groupStore.getGroupInfoByUserId(info.getId());
                if (groupInfo != null) {
                    item.setCoverPath(groupInfo.getCoverPath());
                    item.setGroupId(groupInfo.getGroupId());
                }
                item.setUserId(info.getId());
                item.setNickName(info.getNickname());
                pinyin = PinyinUtils.toPinyin(info.getNickname());
                if (!TextUtils.isEmpty(pinyin)) {
                    firstLetter = pinyin.substring(0, 1).toUpperCase();
                }
            }
            item.setPinyin(pinyin);
            item.setFirstLetter(firstLetter);
            combineItems.add(item);
        }
        Collections.sort(combineItems);
        return combineItems;
    }

    private void notifyDataLoaded(List entityInfos) throws Exception {
        if (getView() != null) {
            getView().onLoadDataSuccess(entityInfos);
        }
    }

    /**
     * Runs on a ThreadManager worker. It collects the child ids related to classId and blocks on
     * EntityBiz until their infos arrive. An empty result is reported at once as an empty list, a
     * non-empty result goes on to buildCombineItems, and any exception from the load reports
     * onFail.
     */
    private void loadStudents(String classId) {
        List<EntityRelationBean> userRelations = userStore.getChildRelations(classId);
        List<String> bindUserIds = new ArrayList<>();
        for (EntityRelationBean userRelationBean : userRelations) {
            bindUserIds.add(userRelationBean.getChildId());
        }
        List<EntityInfo> entityInfos;
        try {
            entityInfos = (List) EntityBiz.loadEntityInfos(bindUserIds).blockingFirst();
            if (CollectionUtils.isEmpty(entityInfos)) {
                if (getView() != null) {
                    getView().onLoadDataSuccess(new ArrayList());
                }
            } else {
                loadEntitiesAsync(entityInfos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (getView() != null) {
                getView().onFail();
            }
        }
    }

    private void selectDefaultClass(String classId) {
        // Lists the login user's entities of type 4; if there are none, the view is told there is
        // no class.
        List<EntityInfo> classList = entityStore.queryByUserIdAndType(DataCenter.getLoginUser().getUserId(), 4);
        if (CollectionUtils.isEmpty(classList)) {
            if (getView() != null) {
                getView().onLoadNoClassComplete();
            }
        } else {
            // An empty requested id falls back to the stored current class. That id is kept only
            // if it matches a listed entity. Otherwise the first listed entity becomes both
            // classId and the stored current class, so later calls pick it up. In either case that
            // class's names are loaded next.
            if (TextUtils.isEmpty(classId)) {
                classId = DataCenter.getAccountStorage().getCurrentClassId();
            }
            boolean exist = false;
            for (EntityInfo entityInfo : classList) {
                if (!TextUtils.isEmpty(classId) && classId.equals(entityInfo.getId())) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                this.classId = classId;
                loadClassNamesAsync(classId);
            } else {
                String id = classList.get(0).getId();
                this.classId = id;
                DataCenter.getAccountStorage().setCurrentClassId(id);
                loadClassNamesAsync(id);
            }
        }
    }


    /**
     * 加载已选班级的班级名称
     */
    @SuppressLint("CheckResult")
    public void loadClassNamesAsync(String classId) {
        // queryClassNames runs on the io thread, and its id list is flat-mapped into
        // EntityBiz.loadEntityInfos. The resulting infos, or a failure reported as onFail, reach
        // the view on the main thread.
        Observable.fromCallable(() -> queryClassNames(classId))
                .flatMap(EntityBiz::loadEntityInfos)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onClassNamesLoaded, this::onClassNamesError);
    }

    /**
     * 返回要加载的实体 id 列表
     */
    private List queryClassNames(String id) throws Exception {
        // Puts the parent entity's id first when a parent relation exists, then the class id
        // itself, so the list holds one or two ids.
        EntityRelationBean userRelationBean = userStore.getParentRelation(id);
        List<String> strings = new ArrayList<>();
        if (userRelationBean != null) {
            strings.add(userRelationBean.getParentId());
        }
        strings.add(id);
        return strings;
    }

    private void onClassNamesLoaded(List entityInfos) throws Exception {
        if (getView() != null) {
            getView().onLoadClassComplete(entityInfos);
        }
    }

    private void onClassNamesError(Throwable error) throws Exception {
        if (getView() != null) {
            getView().onFail();
        }
    }

    /**
     * Turns each class item into a plain entity with its id, a nickname taken from n, type 1, not
     * banned and zero fans, then saves them all under the presenter's classId.
     */
    private void saveClassInfo(EntityService.GetClassInfoResponse response) {
        List<EntityService.EntityInfo> classInfos = new ArrayList<>();
        for (EntityService.ClassItem classItem : response.data.cs) {
            EntityService.EntityInfo classInfo = new EntityService.EntityInfo();
            classInfo.id = classItem.id;
            classInfo.nickname = classItem.n;
            classInfo.isBanned = false;
            classInfo.fansCount = 0;
            classInfo.type = 1;
            classInfos.add(classInfo);
        }
        EntityBiz.saveEntities(classId, classInfos);
    }

    private void onSetNameFinished(Boolean result) throws Exception {
        if (getView() != null) {
            getView().onSuccess(true);
        }
    }

    /**
     * Rewrites the group's record with name as its user id, plus the presenter's classId and
     * schoolId. It then applies the same reset, refresh and GroupNamedUtils steps as
     * mergeGroupsWithName.
     */
    private Boolean setGroupName(int groupId, String name) throws Exception {
        // 按 groupId 更新 db 中的分组信息
        GroupMember oldMember = groupStore.getByGroupId(groupId);
        GroupMember groupMember = new GroupMember();
        groupMember.setGroupId(groupId);
        groupMember.setClassId(classId);
        groupMember.setUserId(name);
        groupMember.setSchoolId(schoolId);
        groupStore.save(groupMember);
        if (oldMember.getUserId() != null && !Objects.equals(oldMember.getUserId(), name)) {
            relationStore.resetGroup(groupId);
        }
        relationStore.refreshGroupRelations(groupId);
        GroupNamedUtils.refreshGroup(groupId, oldMember.getUserId(), name);
        Logger2.log("MatchingListPresenter", "setname groupId: " + groupId + "  --> userId -->" + name);
        return true;
    }

    @SuppressLint("CheckResult")
    public void mergeItems(List<CombineItem> items) {
        // Runs on the io scheduler and reports onSuccess(false) on success, while the named merge
        // and setGroupNameAsync report onSuccess(true).
        Observable.fromCallable(() -> mergeGroups(items))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onMergeFinished, this::onClassInfoError);
    }

    @SuppressLint("CheckResult")
    public void mergeItemsWithName(List<CombineItem> items, String name) {
        Observable.fromCallable(() -> mergeGroupsWithName(items, name))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onMergeWithNameFinished, this::onClassInfoError);
    }

    /**
     * 加载已选班级的学生信息
     */
    @SuppressLint("CheckResult")
    public void loadStudentsAsync(String classId) {
        // Uses a ThreadManager worker rather than an Rx scheduler, because loadStudents blocks
        // while it waits for entity infos.
        ThreadManager.getInstance().execute(() -> loadStudents(classId));
    }

    /**
     * 选择默认班级
     */
    @SuppressLint("CheckResult")
    public void selectClassAsync(String classId) {
        // The class selection reads storage on a ThreadManager worker, and the class-name load it
        // triggers then moves to Rx schedulers.
        ThreadManager.getInstance().execute(() -> selectDefaultClass(classId));
    }

    /**
     * 为分组设置用户
     */
    @SuppressLint("CheckResult")
    public void setGroupNameAsync(int groupId, String name) {
        Observable.fromCallable(() -> setGroupName(groupId, name))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onSetNameFinished, this::onClassInfoError);

    }
}
