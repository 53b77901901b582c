/*
 * Keeps the user's selection as a single mutable list inside LiveData, and loads a group's photos
 * into a flat list of day-header and photo rows. Selection edits change that list in place and
 * then republish it, so observers run on every change. loadPhotos snapshots the selection, builds
 * the rows on an io thread and hands them to the view on the main thread.
 */
package com.soldelix.bizgroup.ui.select;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationDao;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.BasePresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectGroupPhotoPresenter extends BasePresenter<LoadPhotoCallback> {
    private GroupRelationDao groupStorage;
    private PhotoDao photoStorage;
    /**
     * Holds a list from construction onward, and every edit below changes this same list in place.
     */
    private androidx.lifecycle.MutableLiveData<List<PhotoFeatureItem>> selectedLiveData = new androidx.lifecycle.MutableLiveData<>();

    private int groupId;

    private List<PhotoFeatureItem> selectedSnapshot = new ArrayList<>();

    /**
     * Replaces the list instance, and null is ignored. LiveData.setValue requires the main thread.
     */
    public void setSelectedPhotos(List<PhotoFeatureItem> list) {
        if(null != list){
            selectedLiveData.setValue(list);
        }
    }

    public void addSelected(PhotoFeatureItem item) {
        if (item == null || selectedLiveData.getValue() == null) {
            return;
        }
        List<PhotoFeatureItem> selectedPhotos = selectedLiveData.getValue();
        // An item already present, as judged by contains, is dropped without republishing.
        if (!selectedPhotos.contains(item)) {
            boolean flag = false;
            // Inserts before the first item with an equal or later time, keeping the list in
            // ascending order. Into times [10, 20, 30], a new 20 goes to index 1, and a 40 is
            // appended.
            for (int i = 0; i < selectedPhotos.size(); i++) {
                if (item.getTime() <= selectedPhotos.get(i).getTime()) {
                    selectedPhotos.add(i, item);
                    flag = true;
                    break;
                }
            }
            if(!flag) {
                selectedPhotos.add(item);
            }
            selectedLiveData.setValue(selectedPhotos);
        }
    }

    public void addAllSelected(List<PhotoFeatureItem> items) {
        if (items != null) {
            List<PhotoFeatureItem> currentItems = selectedLiveData.getValue();
            // Appends the items as given, with no ordering or duplicate check.
            currentItems.addAll(items);
            selectedLiveData.setValue(currentItems);
        }
    }

    public void removeSelected(PhotoFeatureItem item) {
        List<PhotoFeatureItem> selectedPhotos = selectedLiveData.getValue();
        // Removes the first equal item and republishes the list even if nothing was removed.
        selectedPhotos.remove(item);
        selectedLiveData.setValue(selectedPhotos);
    }

    public LiveData<List<PhotoFeatureItem>> getSelectedLiveData() {
        return selectedLiveData;
    }

    /**
     * Returns the live list rather than a copy, so a caller that keeps it sees later edits.
     */
    public List<PhotoFeatureItem> getSelectedPhotos() {
        return selectedLiveData.getValue();
    }

    public SelectGroupPhotoPresenter(LoadPhotoCallback callback) {
        super(callback);
        groupStorage = StorageManager.getInstance().getMemberDao();
        photoStorage = StorageManager.getInstance().getPhotoDao();
        selectedLiveData.setValue(new ArrayList<>());
    }

    private List<?> loadPhotoItems(String type) throws Exception {
        List<PhotoFeatureItem> photoFeatureItems = new ArrayList<>();
        List<GroupRelationInfo> list = groupStorage.getByGroupSorted(groupId);
        for (GroupRelationInfo relationInfo : list) {
            // A relation with no stored photo for its MD5 and type 0 is skipped.
            PhotoInfo photo = photoStorage.findByMd5AndType(relationInfo.getMd5(), 0);
            if (photo != null) {
                PhotoFeatureItem item = new PhotoFeatureItem();
                item.setPhotoInfo(photo);
                item.copyFromGroupRelationInfo(relationInfo);
                photoFeatureItems.add(item);
            }
        }
        // A non-empty type sorts the photos oldest first, and otherwise newest first.
        if(!TextUtils.isEmpty(type)){
            Collections.sort(photoFeatureItems, (o1, o2) -> Long.compare(o1.getPhotoInfo().getTime(), o2.getPhotoInfo().getTime()));
        }
        else {
            Collections.sort(photoFeatureItems, (o1, o2) -> Long.compare(o2.getPhotoInfo().getTime(), o1.getPhotoInfo().getTime()));
        }
        List<Object> objects = new ArrayList<>();
        long timeLabel = 0;
        for (PhotoFeatureItem photoFeatureItem : photoFeatureItems) {
            long currentTime = photoFeatureItem.getPhotoInfo().getTime();
            // A header is added whenever a photo's day differs from the last header's day. Photos
            // on days A, A and B give [H(A), a1, a2, H(B), b1].
            if (!DateUtils2.isSameDay(timeLabel, currentTime)) {
                timeLabel = currentTime;
                EditDateItem editDateItem = new EditDateItem();
                editDateItem.setTimeStamp(timeLabel);
                // A header starts checked if any photo picked before the load falls on its day.
                for (PhotoFeatureItem item : selectedSnapshot) {
                    if (DateUtils2.isSameDay(timeLabel, item.getTime())) {
                        editDateItem.setSelected(true);
                        break;
                    }
                }
                objects.add(editDateItem);
            }
            objects.add(photoFeatureItem);
        }
        return objects;
    }

    private void onLoadSuccess(List<?> list) throws Exception {
        // The view may be gone by the time the io job finishes, so the result is then dropped.
        if (getView() != null) {
            getView().onLoadPhotoSuccess(list);
        }
    }

    private void onLoadFail(Throwable tr) throws Exception {
        if (getView() != null) {
            getView().onLoadPhotoFail();
        }
    }

    @SuppressLint("CheckResult")
    public void loadPhotos(int groupId, String type) {
        // Stored before the job starts, because loadPhotoItems reads the fields rather than
        // parameters.
        this.groupId = groupId;
        // A copy, so the background build never sees edits made on the main thread.
        this.selectedSnapshot = new ArrayList<>(getSelectedPhotos());
        io.reactivex.Observable.fromCallable(() -> loadPhotoItems(type))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoadSuccess, this::onLoadFail);
    } 
}
