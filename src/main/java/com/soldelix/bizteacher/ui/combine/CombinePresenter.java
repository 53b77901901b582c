/*
 * Reads and writes group records for the combine screen on an io thread and reports back to the
 * view on the main thread. loadData records the list type, which later decides whether changeState
 * sets state 1 (black list) or 0 (restore), so a load must come before changeState. Loaded groups
 * become CombineItems carrying nickname, pinyin initial, class and school names and an unpublished
 * count, then are sorted. combineGroups posts the user ids of the merged groups on the event bus,
 * merges the source groups into the target, then deletes the source group records.
 */
package com.soldelix.bizteacher.ui.combine;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.model2.NameList;
import com.soldelix.bizgroup.share.ResultChecker;
import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.winom.olog.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * 合并模型的presenter类
 */
public class CombinePresenter extends BasePresenter<CombineView> {
    /**
     * Group records: state updates, lookups by state and deletion.
     */
    private GroupDao groupDao;
    /**
     * Group relations: merging and unpublished counts per group.
     */
    private GroupRelationDao dataStore;
    private EntityDao entityDao;
    /**
     * Set by loadData; holds Java's default 0 until the first load.
     */
    private int listType;
    public CombinePresenter(CombineView view) {
        super(view);
        this.groupDao = GroupDataManager.getInstance().getFeatureHelper();
        this.dataStore = GroupDataManager.getInstance().getTaskHelper();
        this.entityDao=DataCenter.getAccountStorage().getEntityDao();
    }

    private Boolean updateGroupState(List<CombineItem> items) throws Exception {
        // Type 3 (the black list) restores groups to state 0; any other type sets state 1, the
        // state that type 3 loads.
        int state = listType == 3 ? 0 : 1;
        for (CombineItem item : items) {
            groupDao.updateState(item.getGroupId(), state);
        }
        Logger2.log("CombinePresenter", "black list: " + items + "  --> state =" + state);
        // Reports success without checking the update calls; a thrown exception ends the stream
        // before the view is notified.
        return true;
    }

    private void notifyStateChanged(List<CombineItem> items, Boolean success) throws Exception {
        if (getView() != null) {
            getView().onChangeStateSuccess(items);
        }
    }

    private Boolean mergeGroups(List<CombineItem> items, int targetGroupId) throws Exception {
        // A set, so each group id is merged and deleted once; user ids go into a list and may
        // repeat.
        Set<Integer> groupIds = new HashSet<>();
        List<String> userIdList = new ArrayList<>();
        for (CombineItem item : items) {
            groupIds.add(item.getGroupId());
            if (!TextUtils.isEmpty(item.getUserId())) {
                userIdList.add(item.getUserId());
            }
        }

        //发送包含 userId 的名单事件
        if (!CollectionUtils.isEmpty(userIdList)) {
            // Posted only when at least one item has a user id.
            EventBus.getDefault().post(new NameList(userIdList));
        }

        // The merge runs before the deletes, while the source group records still exist.
        dataStore.combineGroups(groupIds, targetGroupId);

        for (int groupId : groupIds) {
            groupDao.deleteByGroupId(groupId);
        }
        Logger2.log("CombinePresenter", "merge newgroupid: " + targetGroupId + "  --> olditems -->" + items);
        return true;
    }

    private void notifyCombineSuccess(int targetGroupId, Boolean success) throws Exception {
        if (getView() != null) {
            getView().onCombineSuccess(targetGroupId);
        }
    }

    private List<CombineItem> loadCombineItems(int type) throws Exception {
        List<CombineItem> items = new ArrayList<>();
        List<GroupMember> groups;
        switch (type) {
            case 0:
            case 1:
                // Types 0 and 1 and any unknown type show state 0 groups; type 3 shows state 1,
                // the black-listed groups.
                groups = groupDao.findTypeZeroByState(0);
                break;
            case 3:
                groups = groupDao.findTypeZeroByState(1);
                break;
            default:
                groups = groupDao.findTypeZeroByState(0);
        }
        for(GroupMember group:groups){
            // Groups whose id passes the ResultChecker success check are left out.
            if(ResultChecker.isSuccessCode(group.getGroupId())){
                continue;
            }
            CombineItem item=new CombineItem();
            item.setCombine(true);
            item.setWaitPublishCount(dataStore.countUnpublishedByGroup(group.getGroupId()));
            String pinyin="";
            String firstLetter="#";
            // Nickname, class and school names are looked up only when the group has a user id;
            // otherwise pinyin stays empty and the letter stays "#".
            if(!TextUtils.isEmpty(group.getUserId())){
                EntityInfo info=entityDao.findByUid(group.getUserId());
                if(info!=null){
                    item.setNickName(info.getNickname());
                    pinyin=PinyinUtils.toPinyin(info.getNickname());
                    if (!TextUtils.isEmpty(pinyin)) {
                        // Example: pinyin "zhangsan" gives "Z".
                        firstLetter = pinyin.substring(0,1).toUpperCase();
                    }
                }
                info=entityDao.findByUid(group.getClassId());
                if(info!=null){
                    item.setClassName(info.getNickname());
                }
                info=entityDao.findByUid(group.getSchoolId());
                if(info!=null){
                    item.setSchoolName(info.getNickname());
                }
            }
            item.setPinyin(pinyin);
            item.setFirstLetter(firstLetter);
            item.setGroupId(group.getGroupId());
            item.setCoverPath(group.getCoverPath());
            item.setUserId(group.getUserId());
            items.add(item);
        }
        // Uses CombineItem's own ordering.
        Collections.sort(items);
        return items;
    }

    private void notifyLoadSuccess(int type, List<CombineItem> items) throws Exception {
        Logger2.log("CombinePresenter", "loadCombineData End:  type ="+type);
        if (getView() != null) {
            getView().onLoadDataSuccess(items);
        }
    }

    @SuppressLint("CheckResult")
    public void changeState(List<CombineItem> items) {
        // The subscription is not kept here; the notify methods skip delivery when getView returns
        // null.
        io.reactivex.Observable.fromCallable(() -> updateGroupState(items))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((success) -> notifyStateChanged(items, success));
    }

    @SuppressLint("CheckResult")
    public void combineGroups(List<CombineItem> items, int targetGroupId) {
        // The same targetGroupId reaches onCombineSuccess, which scrolls to that group.
        io.reactivex.Observable.fromCallable(() -> mergeGroups(items, targetGroupId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((success) -> notifyCombineSuccess(targetGroupId, success));
    }

    @SuppressLint("CheckResult")
    public void loadData(int type) {
        Logger2.log("CombinePresenter", "loadCombineData Start:   type ="+type);
        // Stored before the background load so later state changes use this type.
        this.listType=type;
        io.reactivex.Observable.fromCallable(() -> loadCombineItems(type))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((items) -> notifyLoadSuccess(type,items));
    }
}
