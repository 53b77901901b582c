/*
 * Keeps the photo list and the selected subset that the publish screen shares with its adapter. It
 * turns the selection into a publish task and looks up the class entities shown on the screen.
 * Both operations do their work on the IO scheduler and deliver results on the main thread.
 * Results reach the view only while one is attached. The selected list must be set before publish
 * runs.
 */
package com.soldelix.bizteacher.ui.publish;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.download.EntityBiz;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class ActivityPublishPresenter extends BasePresenter<ActivityPublishView> {
    /**
     * The relation store is used to find the entity on the A side of the target class, which is
     * treated as its parent.
     */
    private EntityRelationDao entityStore;
    private List<PhotoFeatureItem> photoItems;
    private List<PhotoFeatureItem> selectedItems;

    public ActivityPublishPresenter(ActivityPublishView view) {
        super(view);
        entityStore = DataCenter.getAccountStorage().getEntityRelationDao();
    }

    @SuppressLint("CheckResult")
    public void publish(String content, String type, List<String> groupIds) {
        Observable.fromCallable(() -> {
            List<PublishResource> list = new ArrayList<>();
            for (PhotoFeatureItem item : selectedItems) {
                PhotoInfo photoInfo = item.getPhotoInfo();
                PublishResource resource = new PublishResource();
                resource.setPath(photoInfo.getPath());
                resource.setMd5(photoInfo.getMd5());
                // The group ids are copied, so later edits to the item's list do not change the
                // queued resource.
                resource.setGroupId(new ArrayList<>(item.getGroupIds()));
                list.add(resource);
            }
            // The file type is 1 for zero or one resource and 3 for two or more; for example,
            // three selected photos give type 3.
            int fileType = 1;
            if (list.size() > 1) {
                fileType = 3;
            }
            PublishTask task = new PublishTask();
            // Every task from this screen uses business type 7 and starts with status 0.
            task.setBizType(7);
            task.setType(fileType);
            task.setStatus(0);
            task.setNoticeType(content);
            task.setExtra(type);
            task.setTargetIds(groupIds);
            task.setResources(list);
            PublishBridgeManager.getInstance().addTaskAndUpload(task);
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    // The view may have been detached while the IO work ran.
                    if (getView() != null) {
                        getView().onPublishSuccess();
                    }
                });
    }

    public List<PhotoFeatureItem> getPhotoItems() {
        return photoItems;
    }

    public List<PhotoFeatureItem> getSelectedItems() {
        return selectedItems;
    }

    @SuppressLint("CheckResult")
    public void loadClasses(String targetClassUid) {
        Logger2.info("ActivityPublishPresenter", "Load Class for : " + targetClassUid);
        Observable.fromCallable(() -> {
            // Looks up the class's parent id on the IO thread. Empty or null ids are skipped
            // below, so the list may hold two, one or no ids.
            String parentId = entityStore.findEntityA(targetClassUid);
            List<String> classNames = new ArrayList<>();
            // The parent id is added before the class itself, and loadEntityInfos receives them in
            // that order.
            if (!TextUtils.isEmpty(parentId)) {
                classNames.add(parentId);
            }
            if (!TextUtils.isEmpty(targetClassUid)) {
                classNames.add(targetClassUid);
            }
            return classNames;
        }).flatMap(EntityBiz::loadEntityInfos)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(entityInfos -> {
                    if (getView() != null) {
                        getView().onLoadClass(entityInfos);
                    }
                });
    }

    /**
     * The list is stored by reference. Later changes by the caller are visible here and in the
     * adapter.
     */
    public void setPhotoItems(List<PhotoFeatureItem> photoItems) {
        this.photoItems = photoItems;
    }

    /**
     * The adapter reads this same list during binding, so its contents decide which check icons
     * are drawn.
     */
    public void setSelectedItems(List<PhotoFeatureItem> selectedItems) {
        this.selectedItems = selectedItems;
    }
}
