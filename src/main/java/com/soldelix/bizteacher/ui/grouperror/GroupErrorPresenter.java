/*
 * Loads the photos tied to one group and disbands that group, each on an RxJava IO thread, with
 * the result delivered on the Android main thread to GroupErrorView only while a view is attached.
 * Loading keeps the group's relations whose md5 matches a stored photo. As a side step, it stores
 * the nickname of the group's user in entityId. Disbanding clears the group's relations,
 * named-group data and row, saves a fresh GroupMember with group id 0, and appends entityId to a
 * JSON string list in user config under key 19. Because entityId is set only while loading,
 * loadFeatures must finish before disband for that list to change.
 */
package com.soldelix.bizteacher.ui.grouperror;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import app.fentevia.GroupMember;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.config2.UserConfig;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import com.soldelix.bizgroup.storage.GroupInfo;
import app.fentevia.GroupRelationDao;
import app.events.GroupNamedUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("CheckResult")
public class GroupErrorPresenter extends BasePresenter<GroupErrorView> {

    /**
     * Holds the nickname of the group's user, not an id. It stays null until buildFeatureItems
     * finds that user, and doDisband skips the config list while it is empty.
     */
    private String entityId;
    /**
     * Defaults to 0 until setGroupId is called. Every query here reads the current value, so set
     * it before loadFeatures or disband.
     */
    private int groupId;
    private GroupDao groupStorage = GroupDataManager.getInstance().getFeatureHelper();
    private GroupRelationDao groupRelationStorage = GroupDataManager.getInstance().getTaskHelper();
    private PhotoDao photoStorage = StorageManager.getInstance().getPhotoDao();
    private EntityDao entityStorage = DataCenter.getAccountStorage().getEntityDao();
    private UserConfig preferenceStore = DataCenter.getInstance().getUserConfig();

    public GroupErrorPresenter(GroupErrorView view) {
        super(view);
    }

    public void setGroupId(int id) {
        this.groupId = id;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void loadFeatures() {
        io.reactivex.Observable.fromCallable(() -> {
            return buildFeatureItems();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> {
            notifyLoadSuccess(list);
        });
    }

    private void notifyLoadSuccess(List<PhotoFeatureItem> list) throws Exception {
        if (getView() != null) {
            ((GroupErrorView) getView()).loadSuccess(list);
        }
    }

    private List<PhotoFeatureItem> buildFeatureItems() throws Exception {
        List<PhotoFeatureItem> list = new ArrayList<>();
        for (GroupRelationInfo relation : groupRelationStorage.getByGroup(groupId)) {
            // Relations without an md5, or whose md5 has no stored photo, are dropped, so the list
            // can be shorter than the group's relations.
            if (!TextUtils.isEmpty(relation.getMd5())) {
                PhotoInfo photoInfo = photoStorage.findByMd5(relation.getMd5());
                if (photoInfo != null) {
                    PhotoFeatureItem item = new PhotoFeatureItem();
                    item.copyFromGroupRelationInfo(relation);
                    item.setPhotoInfo(photoInfo);
                    list.add(item);
                }
            }
        }
        // The nickname is looked up here so doDisband can record it later. A missing group row,
        // user id or entity leaves entityId unchanged.
        GroupMember tag = groupStorage.getByGroupId(groupId);
        if (!(tag == null || tag.getUserId() == null)) {
            EntityInfo entityInfo = entityStorage.findByUid(tag.getUserId());
            if (entityInfo != null) {
                entityId = entityInfo.getNickname();
            }
        }
        return list;
    }

    @SuppressLint("CheckResult")
    public void disband() {
        io.reactivex.Observable.fromCallable(() -> {
            return doDisband();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            notifyDisbandSuccess(aBoolean);
        });
    }

    private void notifyDisbandSuccess(Boolean result) throws Exception {
        if (getView() != null) {
            ((GroupErrorView) getView()).disBandSuccess();
        }
    }

    private Boolean doDisband() throws Exception {
        groupRelationStorage.disbandGroup(groupId);
        // The user id is read before deleteByGroupId runs, because clearGroup needs it.
        GroupMember groupInfo = groupStorage.getByGroupId(groupId);
        if (groupInfo != null) {
            GroupNamedUtils.clearGroup(groupInfo.getUserId());
        }
        groupStorage.deleteByGroupId(groupId);
        // A new GroupMember with group id 0 and the current time in milliseconds is saved in place
        // of the deleted row.
        GroupMember newGroupInfo = new GroupMember();
        newGroupInfo.setGroupId(0);
        newGroupInfo.setCreateTime(System.currentTimeMillis());
        groupStorage.save(newGroupInfo);
        Logger2.log("GroupErrorPresenter", "disband groupId: " + this.groupId);
        if (!TextUtils.isEmpty(this.entityId)) {
            List<String> highCompressList;
            String disbandList = this.preferenceStore.getString(19);
            // An empty stored value starts a new list; otherwise the stored JSON array is parsed
            // into strings.
            if (TextUtils.isEmpty(disbandList)) {
                highCompressList = new ArrayList<>();
            } else {
                highCompressList = (List) GsonUtils.getGson().fromJson(disbandList, new TypeToken<List<String>>() {
                }.getType());
            }
            // Adding only absent names keeps the list free of duplicates. For example, stored
            // ["A"] with entityId A is written back unchanged as ["A"].
            if (!highCompressList.contains(this.entityId)) {
                highCompressList.add(this.entityId);
            }
            this.preferenceStore.putString(19, GsonUtils.getGson().toJson(highCompressList));
            this.preferenceStore.save();
        }
        // The value is ignored by notifyDisbandSuccess, which only signals the view.
        return true;
    }
}
