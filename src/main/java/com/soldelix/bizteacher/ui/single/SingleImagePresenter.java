/*
 * Converts a list of PhotoFeatureItem into SingleImageItem rows on the RxJava io scheduler. The
 * result goes to the attached SingleImageView on the Android main thread. Photo records are looked
 * up by MD5 through the GroupRelationDao taken from GroupDataManager in the constructor. Faces are
 * bound wherever a feature item carries face info.
 */
package com.soldelix.bizteacher.ui.single;

import android.annotation.SuppressLint;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.tonot.uibase.BasePresenter;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class SingleImagePresenter extends BasePresenter<SingleImageView> {

    private GroupRelationDao faceStore;
    /**
     * Rebuilt from scratch by each convertItems call; the list handed to the view is this same
     * object.
     */
    private List<SingleImageItem> faceItems;

    public SingleImagePresenter(SingleImageView mvpView) {
        super(mvpView);
        this.faceStore = GroupDataManager.getInstance().getTaskHelper();
    }

    /** 加载图片 */
    @SuppressLint("CheckResult")
    public void loadImages(List<PhotoFeatureItem> images) {
        // Conversion and DAO lookups run off the main thread, and the result is delivered on the
        // main thread, where the view may touch widgets.
        Observable.fromCallable(() -> this.convertItems(images))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::notifyComplete);
    }

    private List convertItems(List<PhotoFeatureItem> items) throws Exception {
        this.faceItems = new ArrayList<>();
        for (PhotoFeatureItem item : items) {
            //先将照片信息填充
            SingleImageItem faceItem = new SingleImageItem();
            // getPhotoInfo must be non-null. An item without an MD5 gets neither photos nor photo
            // info, but it still adds a row, so the output has exactly one row per input item.
            if (item.getPhotoInfo().getMd5() != null) {
                faceItem.setPhotos(this.faceStore.getActiveByMd5(item.getPhotoInfo().getMd5()));
                faceItem.setPhotoInfo(item.getPhotoInfo());
            }
            //判断有人脸则绑定人脸
            if (item.getFaceInfo() != null) {
                faceItem.bindFeature(item);
            }
            this.faceItems.add(faceItem);
        }
        return this.faceItems;
    }

    /**
     * Drops the result when getView() returns null.
     */
    private void notifyComplete(List s) throws Exception {
        if (getView() != null) {
            getView().onSingleImageComplete(s);
        }
    }

}
