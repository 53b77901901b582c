/*
 * Collects up to ten featured photos from the stored groups and hands them to GroupMenuView.
 * loadFeaturedPhotos walks each group's relations on an io thread and resolves each relation's md5
 * to a PhotoInfo. It keeps only items whose photo time is later than the group's last time and
 * that are not already in the list. The result is delivered on the Android main thread, and only
 * when getView returns a view.
 */
package com.soldelix.bizteacher.ui.menu;

import android.annotation.SuppressLint;

import com.soldelix.teacher.storage.GroupInfo;
import com.soldelix.teacher.storage.GroupRelationStore;
import com.soldelix.teacher.storage.GroupStorageManager;
import com.soldelix.teacher.storage.GroupStore;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.PhotoInfoStore;
import com.soldelix.bizgroup.storage.PhotoStorageManager;
import com.soldelix.tonot.uibase.BasePresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级菜单
 */
public class GroupMenuPresenter extends BasePresenter<GroupMenuView> {

    /**
     * All three stores are fetched once, in the constructor, and then read from the io thread
     * during loadFeaturedPhotos.
     */
    private GroupStore groupManager;
    private GroupRelationStore relationManager;
    private PhotoInfoStore photoInfoStore;

    public GroupMenuPresenter(GroupMenuView view) {
        super(view);
        groupManager = GroupStorageManager.getInstance().getGroupStore();
        relationManager = GroupStorageManager.getInstance().getRelationStore();
        photoInfoStore = PhotoStorageManager.getInstance().getPhotoInfoStore();
    }

    /**
     * CheckResult is suppressed because the returned Disposable is not kept; the getView check
     * below skips delivery when no view is attached.
     */
    @SuppressLint("CheckResult")
    public void loadFeaturedPhotos() {
        io.reactivex.Observable.fromCallable(() -> {
            List<PhotoFeatureItem> list = new ArrayList<>();
            List<GroupInfo> items = groupManager.getGroups();
            for (GroupInfo groupItem : items) {
                // The limit of 10 is checked both per group and per relation, so the scan stops as
                // soon as ten items are collected.
                if (list.size() >= 10) {
                    break;
                }
                List<GroupRelationInfo> relations;
                // Groups of type 1 read their relations through getMainGroupRelations, and every
                // other type uses getGroupRelations.
                if (groupItem.getType() == 1) {
                    relations = relationManager.getMainGroupRelations(groupItem.getGroupId());
                } else {
                    relations = relationManager.getGroupRelations(groupItem.getGroupId());
                }
                for (GroupRelationInfo relation : relations) {
                    if (list.size() >= 10) {
                        break;
                    }
                    String md5 = relation.getMd5();
                    PhotoInfo photoInfo = photoInfoStore.getByMd5(md5);
                    PhotoFeatureItem item = new PhotoFeatureItem();
                    // A relation whose md5 has no stored PhotoInfo adds nothing to the list.
                    if (photoInfo != null) {
                        item.setPhotoInfo(photoInfo);
                        item.copyFromGroupRelationInfo(relation);
                        item.getGroupIds().add(groupItem.getGroupId());
                        // Whether a photo reached through two groups counts as a duplicate depends
                        // on how PhotoFeatureItem defines equals.
                        if (photoInfo.getTime() > groupItem.getLastTime()
                                && !list.contains(item)) {
                            list.add(item);
                        }
                    }
                }
            }
            return list;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((list) -> {
            if (getView() != null) {
                getView().onSuccess(list);
            }
        });
    }
}
