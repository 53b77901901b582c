/*
 * Builds the preview list for one group on an I/O thread and hands it to the view on the main
 * thread. buildPreviewItems reads the group's records in sorted order, turns each record that has
 * a stored photo into a SingleImageItem, then orders the list by photo time. loadPreviews runs it
 * through RxJava, and deliverResult passes the result on if a view is still attached. The three
 * data sources are fetched from singletons in the constructor.
 */
package com.soldelix.bizteacher.ui.preview;

import android.annotation.SuppressLint;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.tonot.uibase.BasePresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImgPreviewPresenter extends BasePresenter<ImgPreviewView> {

    private GroupDao albumService;
    private GroupRelationDao recordStore;
    private PhotoDao photoStore;

    @SuppressLint("CheckResult")
    public ImgPreviewPresenter(ImgPreviewView view) {
        super(view);
        albumService = GroupDataManager.getInstance().getFeatureHelper();
        recordStore = GroupDataManager.getInstance().getTaskHelper();
        photoStore = StorageManager.getInstance().getPhotoDao();
    }

    private List<SingleImageItem> buildPreviewItems(int selectedGroupId) throws Exception {
        // 加载图片明细列表
        List<GroupRelationInfo> recordList = recordStore.getByGroupSorted(selectedGroupId);
        List<SingleImageItem> photoList = new ArrayList<>();
        for (GroupRelationInfo record : recordList) {
            // All active records that share this record's md5 are attached to the item as its
            // photos.
            List<GroupRelationInfo> photoInfos = recordStore.getActiveByMd5(record.getMd5());
            SingleImageItem photoItem = new SingleImageItem();
            List<String> labels = new ArrayList<>();
            // The tag list holds one entry: the cover path of the record's group.
            labels.add(albumService.getByGroupId(record.getGroupId()).getCoverPath());
            photoItem.setPublishType(record.getPublishType());
            photoItem.setFaceInfo(record.getFaceInfo());
            // Only the type-0 photo row is looked up; records without one are left out of the
            // result.
            PhotoInfo photoInfo = photoStore.findByMd5AndType(record.getMd5(), 0);
            if (photoInfo == null) {
                continue;
            }
            photoItem.setGroupId(record.getGroupId());
            photoItem.setPhotos(photoInfos);
            photoItem.setTags(labels);
            photoItem.setPhotoInfo(photoInfo);
            photoList.add(photoItem);
        }
        // Sorted by photo time in ascending order, oldest first. A null photo info would count as
        // time 0, but each item added above has one.
        Collections.sort(photoList, (a, b) -> Long.compare(a.getPhotoInfo() == null
                ? 0L
                : a.getPhotoInfo().getTime(), b.getPhotoInfo() == null
                ? 0L
                : b.getPhotoInfo().getTime()));
        return photoList;
    }

    private void deliverResult(List<SingleImageItem> photoList) throws Exception {
        // 设置图片明细列表
        if (getView() != null) {
            getView().onSingleImageComplete(photoList);
        }
    }

    @SuppressLint("CheckResult")
    public void loadPreviews(int selectedGroupId) {
        // If buildPreviewItems throws, the exception goes to the stream's error path and
        // deliverResult is not called.
        io.reactivex.Observable.fromCallable(() -> buildPreviewItems(selectedGroupId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((photoList) -> {
                    deliverResult(photoList);
                });
    }
}
