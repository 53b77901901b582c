/*
 * Loads the photo items for a group off the main thread and hands them to the attached AvatarView.
 * Each group relation record is looked up in the photo store by its md5 with type 0. When a photo
 * is found, it is wrapped in a PhotoFeatureItem that copies the relation's fields. Both results
 * and errors are delivered on the main thread.
 */
package com.soldelix.appcommon.ui.avatar;

import android.annotation.SuppressLint;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationDao;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.uibase.BasePresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class AvatarPresenter extends BasePresenter<AvatarView> {
    private GroupRelationDao groupStorage = StorageManager.getInstance().getMemberDao();
    private PhotoDao photoStorage = StorageManager.getInstance().getPhotoDao();

    public AvatarPresenter(AvatarView view) {
        super(view);
    }

    private List loadPhotoItems(int groupId) throws Exception {
        List<PhotoFeatureItem> features = new ArrayList<>();
        // Positive ids use the sorted query. Zero and negative ids, including -1 from the
        // activity, use the unsorted one.
        List<GroupRelationInfo> groups = groupId > 0 ? groupStorage.getByGroupSorted(groupId) : groupStorage.getByGroup(groupId);
        for (GroupRelationInfo group : groups) {
            PhotoInfo photo = photoStorage.findByMd5AndType(group.getMd5(), 0);
            // Records without a matching photo are dropped, so the list can be shorter than the
            // group.
            if (photo != null) {
                PhotoFeatureItem item = new PhotoFeatureItem();
                item.setPhotoInfo(photo);
                item.copyFromGroupRelationInfo(group);
                features.add(item);
            }
        }
        return features;
    }

    private void notifySuccess(List photoItems) throws Exception {
        if (getView() != null) {
            getView().onLoadPhotoSuccess(photoItems);
        }
    }

    private void notifyFailure(Throwable ex) throws Exception {
        if (getView() != null) {
            getView().onLoadPhotoFail();
        }
    }

    @SuppressLint("CheckResult")
    public void loadPhotos(int groupId) {
        // The returned Disposable is not kept, so the load is never cancelled here. Any exception
        // from loadPhotoItems reaches notifyFailure.
        io.reactivex.Observable.fromCallable(() -> loadPhotoItems(groupId)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(photoItems -> notifySuccess(photoItems),
                        throwable -> notifyFailure(throwable));
    }
}
