/*
 * Runs the group-select screen's background work: it loads the photos shown for one group,
 * refreshes the group's display name, and deletes the photos the user selected. Each operation
 * runs on ThreadManager's worker and posts its result back through GroupSelectView only while the
 * view is alive. The shared state is groupId, which must be set before loading, and
 * selectedPhotos, a live list the screen fills and deletePhotos consumes. Deletion removes files
 * and media entries, then either drops the local-only database records or downgrades the photo to
 * cloud-only, and finally removes groups left with no photos.
 */
package com.soldelix.bizteacher.ui.group.select;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;

import com.soldelix.bizgroup.share.PhotoOssHelper;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class GroupSelectPresenter extends BasePresenter<GroupSelectView> {
    private PhotoDao photoStorage;
    private GroupDao groupStorage;
    private GroupRelationDao groupMemberStorage;
    private final PublishDao publishStorage;

    /**
     * Stays -1 until setGroupId is called, so any lookup made before that queries group id -1.
     */
    private int groupId = -1;
    /**
     * Written on the worker thread by loadGroupName and loadData only when a group record is
     * found; otherwise it keeps its earlier value, which is null at first.
     */
    private String groupName;
    /**
     * A live list handed out by getSelectedPhotos. deletePhotos decides what to delete from this
     * list, not from its argument, and clears it afterwards.
     */
    private ArrayList<PhotoInfo> selectedPhotos = new ArrayList<>();

    public GroupSelectPresenter(GroupSelectView view) {
        super(view);
        photoStorage = StorageManager.getInstance().getPhotoDao();
        // As used below, groupStorage holds group records keyed by group id, and
        // groupMemberStorage holds group-to-photo relations keyed by photo md5.
        groupStorage = GroupDataManager.getInstance().getFeatureHelper();
        groupMemberStorage = GroupDataManager.getInstance().getTaskHelper();
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        this.publishStorage = accountStorage.getPublishDao();
    }

    /**
     * Leaves the item's nickname unset when the member is null or when no entity matches its user
     * id, so callers must handle a null nickname.
     */
    private void fillNickName(GroupItem item, GroupMember groupMember) {
        if (groupMember == null) {
            return;
        }
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        EntityInfo userInfo = accountStorage.getEntityDao().findByUid(groupMember.getUserId());
        if (userInfo != null) {
            item.setNickName(userInfo.getNickname());
        }
    }

    /**
     * Resolves the group record for groupId, then resolves its user's nickname. groupName becomes
     * that nickname, or "" when the record exists but no nickname was found.
     */
    public void loadGroupName() {
        ThreadManager.getInstance().executeWithCallback(() -> {
            GroupMember groupMember =  groupStorage != null ? groupStorage.getByGroupId(groupId) : null;
            GroupItem groupItem = null;
            if (groupMember != null) {
                groupItem = new GroupItem();
                fillNickName(groupItem, groupMember);
                String name = groupItem.getNickName();
                groupName = (name != null ? name : "");
            }
            // updateName is posted on both the success and the error path, so the view always gets
            // a refresh signal, even when the name is unchanged.
            postIfViewAlive(() -> {
                if (getView() != null) {
                    getView().updateName();
                }
            });
        }, e -> {
            Logger2.d("GroupSelectPresenter", "getName error : ", e);
            postIfViewAlive(() -> {
                if (getView() != null) {
                    getView().updateName();
                }
            });
        });
    }

    /**
     * Extracts the PhotoInfo from each gallery item and refreshes groupName the same way
     * loadGroupName does. It then hands the photos to the view.
     */
    public void loadData(final List<? extends GalleryPhotoItem> list) {
        ThreadManager.getInstance().executeWithCallback(() -> {
            // Items without a photoInfo are dropped, so 5 items with one null photoInfo yield 4
            // photos.
            final ArrayList<PhotoInfo> arrayList = new ArrayList<>();
            for (GalleryPhotoItem galleryPhotoItem : list) {
                PhotoInfo photoInfo = galleryPhotoItem.photoInfo;
                if (photoInfo != null) {
                    arrayList.add(photoInfo);
                }
            }
            GroupMember groupMember =  groupStorage != null ? groupStorage.getByGroupId(groupId) : null;
            GroupItem groupItem = null;
            if (groupMember != null) {
                groupItem = new GroupItem();
                fillNickName(groupItem, groupMember);
                String name = groupItem.getNickName();
                groupName = (name != null ? name : "");
            }
            postIfViewAlive(() -> {
                if (getView() != null) {
                    getView().loadDataSuccess(arrayList);
                }
            });
        }, e -> {
            Logger2.d("GroupSelectPresenter", "loadData error : ", e);
            postIfViewAlive(() -> {
                if (getView() != null) {
                    // On failure the view still receives a list, an empty one, so it can leave its
                    // loading state.
                    getView().loadDataSuccess(new ArrayList<PhotoInfo>());
                }
            });
        });
    }

    /**
     * Runs the whole delete on the worker thread and reports through deleteState. It passes true
     * with the pruned list on completion, or false with the untouched list if an exception
     * escapes.
     */
    @SuppressLint("CheckResult")
    public void deletePhotos(final ArrayList<PhotoInfo> list) {
        // Gallery reloads are held pending here and resumed on the UI thread in both outcomes, so
        // the gallery cannot refresh in the middle of a delete.
        GalleryPhotoManager.getInstance().markReloadPending();
        ThreadManager.getInstance().executeWithCallback(() -> {
            // The set of paths currently being published is taken once, before the loop. A photo
            // whose path is in it is skipped entirely: no file, media or database change.
            Set<String> publishingPaths = PhotoOssHelper.collectPublishPaths(publishStorage);
            HashSet hashSet = new HashSet();
            for(PhotoInfo photoInfo : selectedPhotos) {
                String path = photoInfo.getPath();
                if (!TextUtils.isEmpty(path) && publishingPaths.contains(path)) {
                    Logger2.e("GroupSelectPresenter", "Photo %s is publishing, skip delete.", path);
                } else {
                    try {
                        // The path is marked hidden first, so it stays hidden even when the file
                        // or media delete below throws and is only logged.
                        GalleryPhotoManager.getInstance().addHiddenPath(path);
                        File file = new File(path);
                        if (file.exists()) {
                            FileUtils.forceDeleteFile(file);
                        }
                        MediaUtils.deleteMedia(path);
                    } catch (Exception e) {
                        Logger2.d("GroupSelectPresenter", "Delete File Fail: " + path, e);
                    }
                    // For a local-only photo, its group ids must be read before deleteByMd5
                    // removes the relations, because afterwards the lookup would find none.
                    if (photoInfo.getState() == PhotoInfo.STATE_ONLY_LOCAL) {
                        hashSet.addAll(groupMemberStorage.getGroupIdsByMd5(photoInfo.getMd5()));
                        photoStorage.deleteByMd5(photoInfo.getMd5());
                        groupMemberStorage.deleteByMd5(photoInfo.getMd5());
                    } else {
                        // A photo that also exists in the cloud keeps its record, now marked
                        // cloud-only with no local path.
                        photoInfo.setState(PhotoInfo.STATE_ONLY_CLOUD);
                        photoInfo.setPath(null);
                        photoStorage.updateEntity(photoInfo);
                    }
                    Logger2.info("GroupSelectPresenter", "delete: selectedPhoto " + photoInfo + " toCheckGroups: " + hashSet);
                }
            }
            // groups left without photos are removed
            Iterator groupId = hashSet.iterator();
            // A group is removed only when its relation count reaches 0. For example, group 7 with
            // two photos, one of them deleted, still counts 1 and is kept.
            while (groupId.hasNext()) {
                Integer group = (Integer) groupId.next();
                if (groupMemberStorage.countByGroup(group) == 0) {
                    groupStorage.deleteByGroupId(group);
                }
            }
            // Removes from the caller's list every photo present in selectedPhotos, matched by
            // equals, including ones skipped as publishing. The remainder is what the view
            // receives.
            Iterator<PhotoInfo> it = list.iterator();
            while (it.hasNext()) {
                if (selectedPhotos.contains(it.next())) {
                    it.remove();
                }
            }
            // Cleared so the next selection starts empty.
            selectedPhotos.clear();
            postIfViewAlive(() -> {
                // Updates are resumed before the view is told the result.
                GalleryPhotoManager.getInstance().resumeUpdates();
                getView().deleteState(true, list);
            });
        }, e -> {
            Logger2.error("GroupSelectPresenter", "delete error " + e);
            postIfViewAlive(() -> {
                GalleryPhotoManager.getInstance().resumeUpdates();
                getView().deleteState(false, list);
            });
        });
    }

    /**
     * Must be called before loadGroupName or loadData, which both look the group up by this id.
     */
    public void setGroupId(int id) {
        groupId = id;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String name) {
        this.groupName = name;
    }

    /**
     * Returns the live list itself, so photos the caller adds here are the ones deletePhotos acts
     * on.
     */
    public ArrayList<PhotoInfo> getSelectedPhotos() {
        return selectedPhotos;
    }
}
