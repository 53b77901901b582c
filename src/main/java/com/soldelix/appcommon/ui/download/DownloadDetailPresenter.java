/*
 * Loads a download task by id from the account's DownloadTaskDao on an IO thread and hands it to
 * the view on the main thread. It stores the task's type first, so getCurrentType matches the task
 * being shown.
 */
package com.soldelix.appcommon.ui.download;

import android.annotation.SuppressLint;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.BasePresenter;

import app.cache.task.DownloadTask;
import app.cache.task.DownloadTaskDao;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DownloadDetailPresenter extends BasePresenter<LoadCompleteListener> {

    private DownloadTaskDao repository = DataCenter.getAccountStorage().getDownloadTaskDao();
    private int currentType;

    public DownloadDetailPresenter(LoadCompleteListener view) {
        super(view);
    }

    private DownloadTask fetchMemory(long memoryId) throws Exception {
        return repository.findById(memoryId);
    }

    private void onMemoryLoaded(DownloadTask task) throws Exception {
        // The view may be detached before the result arrives; in that case nothing is delivered.
        if (getView() == null) {
            return;
        }
        if (task != null) {
            currentType = task.getType();
            getView().loadDataComplete(task);
        }
    }

    public int getCurrentType() {
        return currentType;
    }

    @SuppressLint("CheckResult")
    public void loadMemory(long id) {
        // The error handler is empty, so a failed lookup sends nothing to the view.
        Observable.fromCallable(() -> fetchMemory(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> onMemoryLoaded(t), e -> { });
    }
}
