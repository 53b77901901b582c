/*
 * Runs the logic of a photo detail screen. Database and file work runs on the RxJava io scheduler
 * or on ThreadManager, and results go back to an EditDetailView only while getView() is non-null.
 * itemsByGroup caches one FaceRelationItem per valid group. loadGroups builds that cache, and the
 * face change listener keeps it current between onCreate and onDestroy. groupsChanged marks the
 * cache stale after a class group is created, so the next classifyPhoto reloads it first.
 * classifyPhoto reads faceItems, so setFaceItems must be called before it.
 */
package com.soldelix.bizteacher.ui.editdetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.winom.olog.Log;
import app.resource.StringIds;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.album.mix.RelationHelper;
import app.data.base.BaseDao;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditDetailPresenter extends BasePresenter<EditDetailView> {

    private int selectMode;
    private List<FaceRelationItem> faceItems;
    /**
     * groupsChanged is set by createClassGroup, cleared by loadGroups and checked at the start of
     * classifyPhoto.
     */
    private boolean editable = false, groupsChanged = false;
    private GroupDao faceManager = GroupDataManager.getInstance().getFeatureHelper();
    private GroupRelationDao groupStore = GroupDataManager.getInstance().getTaskHelper();
    private PhotoDao photoStore = StorageManager.getInstance().getPhotoDao();
    private EntityDao entityStore = DataCenter.getAccountStorage().getEntityDao();
    /**
     * The listeners are held in fields so that onDestroy can pass the same instances to
     * removeListener that onCreate registered.
     */
    private BaseDao.ChangeListener<Integer, GroupMember> faceChangeListener = (type, uid, index) -> onFaceChanged(type, uid, index);
    private BaseDao.ChangeListener<String, PhotoInfo> photoChangeListener = (type, uid, index) -> onPhotoChanged(type, uid, index);
    /**
     * Keyed by group id; classifyPhoto returns these same objects in its assigned and named lists
     * and writes face info onto them.
     */
    private HashMap<Integer, FaceRelationItem> itemsByGroup = new HashMap<>();
    /**
     * Refilled by each classifyPhoto with the ids of every group put in the named or assigned
     * list.
     */
    public List<Integer> groupIds = new ArrayList<>();

    @SuppressLint("CheckResult")
    public EditDetailPresenter(EditDetailView view) {
        super(view);
    }

    /**
     * Items with a positive group id go to the head, others to the tail; adding ids 0, 5, 7 in
     * that order gives [7, 5, 0].
     */
    private void addItemOrdered(List<FaceRelationItem> dest, FaceRelationItem item) {
        if (item.getGroupId() > 0) {
            dest.add(0, item);
        } else {
            dest.add(item);
        }
    }

    /**
     * Only info, bitmap, group id and path are copied; the name and class flag are set afterwards
     * by classifyPhoto.
     */
    private void copyItem(FaceRelationItem dest, FaceRelationItem source) {
        dest.setInfo(source.getInfo());
        dest.setBitmap(source.getBitmap());
        dest.setGroupId(source.getGroupId());
        dest.setPath(source.getPath());
    }

    /**
     * service thread load groups
     */
    private void loadGroups() {
        // The map is cleared before refilling, so groups no longer returned by findValidGroups
        // drop out. Type 1 members take both name and class name from the class entity's nickname;
        // other types go through fillItemFromGroup.
        List<GroupMember> members = faceManager.findValidGroups();
        itemsByGroup.clear();
        for (GroupMember member : members) {
            FaceRelationItem item = new FaceRelationItem();
            if (member.getType() == 1) {
                if (!TextUtils.isEmpty(member.getClassId())) {
                    item.setClassId(member.getClassId());
                    EntityInfo entity = entityStore.findByUid(member.getClassId());
                    if (entity != null) {
                        item.setName(entity.getNickname());
                        item.setClassName(entity.getNickname());
                    }
                }
            } else {
                fillItemFromGroup(member, item);
            }
            item.setGroupId(member.getGroupId());
            item.setClass(member.getType() == 1);
            item.setPath(member.getCoverPath());
            itemsByGroup.put(member.getGroupId(), item);
        }
        groupsChanged = false;
    }

    /**
     * 如果是班级，创建该班班级群组
     */
    private void createClassGroup(CheckAlbumItem item, String coverPath) {
        if (item != null) {
            if (RelationHelper.isUnassigned(item.getGroupId()) && !TextUtils.isEmpty(item.getClassId())) {
                Log.info("EditDetailPresenter", "Creating class group for: " + item.getClassId());
                int id = RelationHelper.saveRelation(RelationHelper.createRelation(item.getClassId(), ""), coverPath);
                Log.infoFormat("EditDetailPresenter", "Created class group for: %s, id: %d", item.getClassId(), id);
                item.setGroupId(id);
                groupsChanged = true;
            }
        }
    }

    ////////////////
    // RX:putGroup //
    ////////////////

    /**
     * 将相片关联到相应的群组
     * service Thread
     */
    private Boolean putPhotoInGroups(List<CheckAlbumItem> selectItems, PhotoInfo photoInfo) throws Exception {
        if (!CollectionUtils.isEmpty(selectItems) && photoInfo != null && !TextUtils.isEmpty(photoInfo.getMd5())) {
            PhotoInfo exist = photoStore.findByMd5(photoInfo.getMd5());
            if (exist == null) {
                return false;
            }
            photoStore.saveOrUpdate(photoInfo);
            for (CheckAlbumItem item : selectItems) {
                // 如果只选择了班级没有选择学生，创建一个班级群组，然后在后面逻辑中会将图片关联到该班级群组
                // 区分一下，在classGroup添加同groupId的item，便于关联班级内为检脸的相片
                createClassGroup(item, photoInfo.getPath());
                // createClassGroup must run before getGroupId is read, so a freshly created class
                // group's id goes into the relation.
                GroupRelationInfo relationInfo = new GroupRelationInfo();
                int id = item.getGroupId();
                // A person group fills groupId and stGroupId and zeroes classGroupId; a class
                // group fills groupId and classGroupId and leaves stGroupId unset.
                if (!item.isClass()) {
                    relationInfo.setGroupId(id);
                    relationInfo.setStGroupId(id);
                    relationInfo.setClassGroupId(0);
                } else {
                    relationInfo.setGroupId(id);
                    relationInfo.setClassGroupId(id);
                }
                relationInfo.setMd5(photoInfo.getMd5());
                relationInfo.setRetain(0);
                relationInfo.setFaceIndex(0);
                groupStore.saveEntityReplace(relationInfo);
            }
            return true;
        }
        return false;
    }

    @SuppressLint("CheckResult")
    public void submitPutInGroup(List<CheckAlbumItem> selectItems, PhotoInfo photoInfo) {
        io.reactivex.Observable.fromCallable(() -> putPhotoInGroups(selectItems, photoInfo))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        success -> notifyActionSuccess(success),
                        throwable -> notifyActionFailed(throwable)
                );
    }

    private void notifyActionSuccess(Boolean isSuccess) throws Exception {
        if (getView() != null) {
            getView().onActionSuccess(isSuccess);
        }
    }

    private void notifyActionFailed(Throwable throwable) throws Exception {
        if (getView() != null) {
            getView().onActionSuccess(false);
        }
    }

    /////////////////////////
    // RX:DeletePhoto      //
    /////////////////////////

    /**
     * 根据MD5删除对应图片文件，并删除关联群组
     * run on service Thread
     */
    private Boolean deletePhotoFile(PhotoInfo photoInfo, Context context) throws Exception {
        if (photoInfo == null) {
            Log.error("EditDetailPresenter", "Delete File Fail: ---> photoInfo==null");
            return false;
        }
        // The else branch below sets state 1 and clears the path, so deleting such a record a
        // second time returns false here.
        if (photoInfo.getState() == 1) {
            return false;
        }
        if (!com.yanzhenjie.permission.AndPermission.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ToastHelper.getInstance().showShortToast(context, StringIds.STORAGE_PERMISSION_DENIED);
            return false;
        }
        String path = photoInfo.getPath();
        if (!TextUtils.isEmpty(path)) {
            // 根据路径删除文件
            try {
                File file = new File(path);
                if (file.exists()) {
                    FileUtils.forceDeleteFile(file);
                }
                MediaUtils.deleteMedia(path);
            } catch (Exception e) {
                Log.exception("EditDetailPresenter", "Delete File Fail: " + path, e);
                return false;
            }
            Set<Integer> toCheckGroups = new HashSet<>();
            // Group ids are collected before the relations are deleted, since they can't be found
            // afterwards. For any other state the record is kept with state 1 and no path, and
            // toCheckGroups stays empty.
            if (photoInfo.getState() == 0) {
                toCheckGroups.addAll(groupStore.getGroupIdsByMd5(photoInfo.getMd5()));
                // 从数据库移除该文件记录
                photoStore.deleteByMd5(photoInfo.getMd5());
                groupStore.deleteByMd5(photoInfo.getMd5());
            } else {
                photoInfo.setState(1);
                photoInfo.setPath(null);
                photoStore.updateEntity(photoInfo);
            }
            // 自动删除空的无用群组
            for (Integer groupId : toCheckGroups) {
                if (groupStore.countByGroup(groupId) == 0) {
                    GroupDataManager.getInstance().getFeatureHelper().deleteByGroupId(groupId);
                }
            }
            Log.info("EditDetailPresenter", "delete: photoInfo" + photoInfo + " toCheckGroups: " + toCheckGroups);
            return true;
        }
        Log.error("EditDetailPresenter", "Delete File Fail: ---> path==null");
        return false;
    }

    /**
     * 删除图片
     */
    @SuppressLint("CheckResult")
    public void deletePhoto(PhotoInfo photoInfo, Context context, int position) {
        io.reactivex.Observable.fromCallable(() -> deletePhotoFile(photoInfo, context))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        isSuccess -> notifyDeleteSuccess(position, isSuccess),
                        throwable -> notifyDeleteSuccess(position, false)
                );
    }

    private void notifyDeleteSuccess(int position, Boolean isSuccess) throws Exception {
        if (getView() != null) {
            getView().onDeleteSuccess(isSuccess, position);
        }
    }

    /////////////////////////////////////
    // RX: Convert Feature To SingleImageItem //
    /////////////////////////////////////

    @SuppressLint("CheckResult")
    public void convertFeatures(List<PhotoFeatureItem> features) {
        io.reactivex.Observable.fromCallable(() -> {
            List<SingleImageItem> singleImageItems = new ArrayList<>();
            for (PhotoFeatureItem feature : features) {
                if (feature.getPhotoInfo() == null) {
                    continue;
                }
                SingleImageItem item = new SingleImageItem();
                item.bindFeature(feature);
                singleImageItems.add(item);
            }
            return singleImageItems;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::notifySingleImageComplete);
    }

    private void notifySingleImageComplete(List<SingleImageItem> items) throws Exception {
        if (getView() != null) {
            getView().onSingleImageComplete(items);
        }
    }

    /////////////////
    // Face Change //
    /////////////////

    private void onFaceChanged(int type, Integer id, int index) {
        if (type == 2) {
            GroupMember member = faceManager.getByGroupId(id);
            if (member.getState() == 1) {
                itemsByGroup.remove(member.getGroupId());
            } else {
                FaceRelationItem item = itemsByGroup.get(member.getGroupId());
                if (item == null) {
                    return;
                }
                fillItemFromGroup(member, item);
            }
        }
    }

    ////////////////
    // Photo Change //
    ////////////////

    private void onPhotoChanged(int type, String md5, int index) {
        // The record is read again by md5; if it no longer exists, nothing is posted.
        PhotoInfo photoInfo = photoStore.findByMd5(md5);
        if (photoInfo == null) {
            return;
        }
        postIfViewAlive(() -> notifyPhotoChange(photoInfo));
    }

    private void notifyPhotoChange(PhotoInfo photoInfo) {
        if (getView() != null) {
            getView().onPhotoChange(photoInfo);
        }
    }

    //////////////
    // RX:Group //
    //////////////

    private void notifyPutInGroupComplete(List<FaceRelationItem> assigned, List<FaceRelationItem> named,
            List<FaceRelationItem> unassigned) {
        if (getView() != null) {
            getView().onPutInGroupComplete(assigned, named, unassigned);
        }
    }

    /**
     * Sorts this photo's faces and groups into three lists, with the view receiving assigned,
     * named and unassigned in that order. Example: the photo is linked to {3}, group 3 is cached
     * as "A", and a face has group 5 cached under the unnamed name. The face copy lands in named
     * with groupIds [5], and group 3 gets the face info and lands in assigned.
     */
    private void classifyPhoto(String md5) {
        groupIds.clear();
        Set<Integer> groups = groupStore.getGroupIdsByMd5(md5);
        if (groupsChanged) {
            loadGroups();
        }
        List<FaceRelationItem> unassigned = new ArrayList<>();
        List<FaceRelationItem> assigned = new ArrayList<>();
        List<FaceRelationItem> named = new ArrayList<>();
        // Info left over from the previous photo is cleared, so only this photo's faces set it
        // again below.
        for (FaceRelationItem item : itemsByGroup.values()) {
            item.setInfo(null);
        }
        for (FaceRelationItem item : faceItems) {
            // A face with neither bitmap nor path has nothing to show and is skipped.
            if (item.getBitmap() == null && item.getPath() == null) {
                continue;
            }
            FaceRelationItem newItem = new FaceRelationItem();
            copyItem(newItem, item);
            // The face's group isn't linked to this photo. It is listed under named only when the
            // cached group carries the unnamed placeholder name; otherwise it is listed as not in
            // a group.
            if (!groups.contains(newItem.getGroupId())) {
                newItem.setClass(false);
                FaceRelationItem temp = itemsByGroup.get(newItem.getGroupId());
                if (temp != null && !TextUtils.isEmpty(temp.getName())) {
                    if (TextUtils.equals(temp.getName(), AppUtils.getString(StringIds.UNNAMED_PERSON))) {
                        newItem.setName(AppUtils.getString(StringIds.UNNAMED_PERSON));
                        addItemOrdered(named, newItem);
                        groupIds.add(newItem.getGroupId());
                        continue;
                    }
                }
                newItem.setName(AppUtils.getString(StringIds.NOT_IN_GROUP));
                unassigned.add(newItem);
                continue;
            }
            // A linked face with a positive id isn't listed itself; its info moves onto the cached
            // group item, which the loop below lists.
            if (newItem.getGroupId() > 0) {
                FaceRelationItem temp = itemsByGroup.get(newItem.getGroupId());
                if (temp != null) {
                    temp.setInfo(newItem.getInfo());
                }
            } else {
                newItem.setClass(false);
                newItem.setName(AppUtils.getString(StringIds.NOT_IN_GROUP));
                unassigned.add(newItem);
            }
        }
        // Each linked group with an empty or placeholder name goes to named; the rest go to
        // assigned with status 0.
        for (FaceRelationItem group : itemsByGroup.values()) {
            if (groups.contains(group.getGroupId())) {
                if (TextUtils.isEmpty(group.getName()) || TextUtils.equals(group.getName(), AppUtils.getString(StringIds.UNNAMED_PERSON))) {
                    addItemOrdered(named, group);
                } else {
                    group.setStatus(0);
                    assigned.add(group);
                }
                groupIds.add(group.getGroupId());
            }
        }
        // Sorted by FaceRelationItem's natural ordering; named and unassigned keep their insertion
        // order.
        Collections.sort(assigned);
        postIfViewAlive(() -> notifyPutInGroupComplete(assigned, named, unassigned));
    }

    /**
     * Sorts the groups of the photo with the given md5 on a background thread.
     */
    @SuppressLint("CheckResult")
    public void classifyPhotoAsync(String md5) {
        // Runs on a ThreadManager thread, and the result is posted through postIfViewAlive.
        ThreadManager.getInstance().execute(() -> classifyPhoto(md5));
    }

    /**
     * A user id whose entity isn't found leaves the name unchanged; only a missing user id sets
     * the unnamed placeholder.
     */
    private void fillItemFromGroup(GroupMember member, FaceRelationItem item) {
        if (!TextUtils.isEmpty(member.getClassId())) {
            item.setClassId(member.getClassId());
            EntityInfo entity = entityStore.findByUid(member.getClassId());
            if (entity != null) {
                item.setClassName(entity.getNickname());
            }
        }
        if (!TextUtils.isEmpty(member.getUserId())) {
            EntityInfo entity = entityStore.findByUid(member.getUserId());
            if (entity != null) {
                item.setName(entity.getNickname());
            }
        } else {
            item.setName(AppUtils.getString(StringIds.UNNAMED_PERSON));
        }

    }

    /**
     * Returns an empty string, never null, for an uncached group or one without a name.
     */
    public String getGroupName(int groupId) {
        String nickname = "";
        FaceRelationItem item = itemsByGroup.get(groupId);
        String str = item != null ? item.getName() : "";
        if (!TextUtils.isEmpty(str)) {
            nickname = str;
        }
        return nickname;
    }

    /////////////////////////////////////
    // RX: Lifecycle & Utils           //
    /////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // Both listeners are registered under key 2; onDestroy removes them with the same key.
        faceManager.addListener(2, faceChangeListener);
        photoStore.addListener(2, photoChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        faceManager.removeListener(2, faceChangeListener);
        photoStore.removeListener(2, photoChangeListener);
    }

    @SuppressLint("CheckResult")
    public void reloadGroups() {
        // Rebuilds the cache off the main thread and clears groupsChanged.
        ThreadManager.getInstance().execute(() -> loadGroups());
    }

    /**
     * The list is stored by reference, and classifyPhoto reads it at call time.
     */
    public void setFaceItems(List<FaceRelationItem> faceItems) {
        this.faceItems = faceItems;
    }

    /**
     * Only stored and read back here; no presenter logic depends on it.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Only stored and read back here; no presenter logic depends on it.
     */
    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    public int getSelectMode() {
        return selectMode;
    }

    /** Remove photo from group. On background thread. */
    @SuppressLint("CheckResult")
    public void removePhotoFromGroupAsync(PhotoInfo photoInfo, FaceRelationItem item) {
        // This subscription has no error handler.
        io.reactivex.Observable.fromCallable(() -> removePhotoFromGroup(item, photoInfo))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(isSuccess -> notifyRemoveSuccess(isSuccess));
    }

    /**
     * Picks one of four store calls from whether the item carries face info and whether it is a
     * class group. It returns true once the call returns and false only for missing input.
     */
    private Boolean removePhotoFromGroup(FaceRelationItem item, PhotoInfo photoInfo) throws Exception {
        if (item == null || photoInfo == null || TextUtils.isEmpty(photoInfo.getMd5())) {
            return false;
        }
        String md5 = photoInfo.getMd5();
        if (item.getInfo() == null) {
            if (item.isClass()) {
                groupStore.removeMd5FromGroup(item.getGroupId(), md5);
            } else {
                groupStore.deleteMd5InGroup(item.getGroupId(), md5);
            }
        } else {
            if (item.isClass()) {
                groupStore.clearMd5Assignments(item.getGroupId(), md5);
            } else {
                groupStore.unlinkMd5FromGroup(item.getGroupId(), md5);
            }
        }
        Log.info("EditDetailPresenter", "remove groupId: " + item.getGroupId() + " md5: " + md5);
        return true;
    }

    private void notifyRemoveSuccess(Boolean isSuccess) throws Exception {
        if (getView() != null) {
            getView().onRemoveSuccess(isSuccess);
        }
    }
}
