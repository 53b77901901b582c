/*
 * Holds the quick-clear screen's selection state and does its storage work on io threads,
 * reporting back on the main thread. loadPhotos reads every photo from PhotoDao, sorts them newest
 * first and puts an EditDateItem before each new calendar day, then hands the flat list to the
 * view's onSuccess. deletePhotos removes the selected files and updates their records, then leaves
 * select mode and reloads. The activity and adapters read and change selectedPhotos and
 * selectState directly.
 */
package com.soldelix.appcommon.ui.clear;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.ui.res.StringRes;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class QuickClearPresenter extends BasePresenter<DeleteCallback> {
    private static final String TAG = "QuickClearPresenter";
    /**
     * An insertion-ordered set whose duplicates are decided by PhotoInfo's equals and hashCode.
     */
    private Set<PhotoInfo> selectedPhotos;
    /**
     * Starts at false; the activity observes it to add or remove the header row.
     */
    private MutableLiveData<Boolean> selectState;
    private PhotoDao photoDao;

    @SuppressLint("CheckResult")
    public QuickClearPresenter(DeleteCallback callback) {
        super(callback);
        selectState = new MutableLiveData<>(false);
        selectedPhotos = new LinkedHashSet<>();
        photoDao = StorageManager.getInstance().getPhotoDao();
    }

    @SuppressLint("CheckResult")
    public void deletePhotos() {
        // Copied on the calling thread so that later changes to the shared set do not affect the
        // loop running on the io thread.
        List<PhotoInfo> toDelete = new ArrayList<>(getSelectedPhotos());
        Observable.fromCallable(() -> {
            // Turns false if deleting any photo throws; entries with a null photo or an empty path
            // are skipped and do not count as failures.
            boolean hasSuccess = true;
            for (Iterator<PhotoInfo> it = toDelete.iterator(); it.hasNext(); ) {
                PhotoInfo photoInfo = it.next();
                if (photoInfo != null && !TextUtils.isEmpty(photoInfo.getPath())) {
                    String path = photoInfo.getPath();
                    try {
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileUtils.forceDeleteFile(file);
                            }

                            // 从媒体库中删除
                            MediaUtils.deleteMedia(path);

                            // Once the file and its media entry are removed, the record is kept
                            // but stored with state 1 and a null path.
                            photoInfo.setState(1);
                            photoInfo.setPath(null);
                            photoDao.update(photoInfo);
                        }
                    } catch (Exception e) {
                        Logger2.d(TAG, "Delete File Fail: " + path, e);
                        hasSuccess = false;
                    }
                }
            }
            return hasSuccess;

        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(state -> {
            // Runs on the main thread, as LiveData.setValue requires; leaving select mode clears
            // the selection before the reload, so the reloaded rows show nothing selected.
            setSelectMode(false);
            loadPhotos();
            if (!state) {
                if (null != getView()) {
                    getView().onDeleteFail(StringRes.strDeleteFailed);
                }
            } else {
                if (null != getView()) {
                    getView().onDeleteSuccess(StringRes.strDeleteSuccess);
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    public void loadPhotos() {
        Observable.fromCallable(() -> {
            List<Object> result = new ArrayList<>();
            // Sorted on a copy, newest first, because Long.compare(r, l) reverses the natural
            // order.
            List<PhotoInfo> infoList = new ArrayList<>(photoDao.getAllPhotos());
            Collections.sort(infoList, (l, r) -> {
                return Long.compare(r.getTime(), l.getTime());
            });
            // date starts at 0, so the first photo opens a day row unless it falls on the same day
            // as timestamp 0; for example, photos at 5 pm and 9 am on one day, then one from the
            // day before, give day, photo, photo, day, photo.
            long date = 0;
            for (PhotoInfo info : infoList) {
                long time = info.getTime();
                if (!DateUtils2.isSameDay(date, time)) {
                    date = time;
                    EditDateItem editDateItem = new EditDateItem();
                    editDateItem.setTimeStamp(time);
                    result.add(editDateItem);
                }
                result.add(info);
            }
            return result;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            if (getView() != null) {
                getView().onSuccess(result);
            }
        });
    }

    public LiveData<Boolean> getSelectState() {
        return selectState;
    }

    public Set<PhotoInfo> getSelectedPhotos() {
        return selectedPhotos;
    }

    /**
     * The returned value is true on every path here, and EditDateAdapter checks it before
     * selecting a day.
     */
    public boolean setSelectMode(boolean enable) {
        // 退出编辑模式要清除选中列表
        if (!enable) {
            selectedPhotos.clear();
        }

        boolean state = true;
        selectState.setValue(enable);
        return state;
    }


}
