/*
 * Drives one download list for the fragment. Loading, deleting and resetting run on an I/O thread
 * through RxJava, with results delivered on the main thread. Repository change events become
 * single-row edits. It keeps the type (1 downloading, 2 downloaded) and the selection list, which
 * the fragment reads and changes directly. onCreate registers the repository listener for events
 * 0, 1 and 2 and joins the EventBus, and onDestroy undoes both.
 */
package com.soldelix.appcommon.ui.download;

import android.annotation.SuppressLint;

import app.data.base.BaseDao;
import app.cache.task.DownloadTask;
import app.cache.task.DownloadTaskDao;
import app.download.DownloadManager2;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description：下载缓存控制器
 */
public class DownloadPresenter extends BasePresenter<DownloadView> {

    /**
     * Shared with the fragment by reference through getSelected; removeSelected and
     * removeSelectedById swap in a new list instead of editing this one, so a reference taken
     * earlier keeps the old contents.
     */
    private List<DownloadTask> selected = new ArrayList<>();
    private DownloadTaskDao repository = DataCenter.getAccountStorage().getDownloadTaskDao();

    // 1: downloading list, 2: downloaded list
    private int type;
    /**
     * Holds only the current load, so a newer loadData disposes the older one and only the latest
     * result reaches the view.
     */
    private Disposable disposable;
    /**
     * One listener object serves all three event types, so the same reference can be removed in
     * onDestroy.
     */
    private BaseDao.ChangeListener<Long, DownloadTask> dataListener = (eventType, key, result) -> onDownloadEvent(eventType, key, result);

    public DownloadPresenter(DownloadView view) {
        super(view);
    }

    /**
     * Synchronized on the presenter, the same monitor the fragment locks in onSelectAllToggle.
     */
    public synchronized void addSelected(DownloadTask task) {
        selected.add(task);
    }

    public int getType() {
        return type;
    }

    public List<DownloadTask> getSelected() {
        return selected;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Copy-and-swap: the copy is edited and becomes the selection only if an equal task was
     * present, and only the first equal element is removed.
     */
    public synchronized void removeSelected(DownloadTask item) {
        List<DownloadTask> temp = new ArrayList<>(selected);
        if (temp.remove(item)) {
            selected = temp;
        }
    }

    /**
     * Same copy-and-swap as removeSelected but matched by id; the loop breaks right after the
     * removal, so iterating the list it just changed goes no further.
     */
    public synchronized void removeSelectedById(long id) {
        List<DownloadTask> temp = new ArrayList<>(selected);
        boolean changed = false;
        for (DownloadTask task : temp) {
            if (task.getId() == id) {
                temp.remove(task);
                changed = true;
                break;
            }
        }
        if (changed) {
            selected = temp;
        }
    }

    public void loadData() {
        if (disposable != null) {
            disposable.dispose();
        }

        disposable = Observable.fromCallable(this::loadTasks)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onLoadFinished);
    }

    /**
     * Deletion runs on the I/O scheduler, and the view hears of it through onDeleteSuccess on the
     * main thread.
     */
    @SuppressLint("CheckResult")
    public void deleteSelected() {
        Observable.fromCallable(this::deleteSelectedTasks)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onDeleteFinished);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Events 0, 1 and 2 all go to onDownloadEvent, which tells them apart.
        repository.addListener(0, dataListener);
        repository.addListener(2, dataListener);
        repository.addListener(1, dataListener);
        // Needed for onNetworkChange to receive NetworkStatusEvent posts.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        repository.removeListener(0, dataListener);
        repository.removeListener(2, dataListener);
        repository.removeListener(1, dataListener);
        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("CheckResult")
    public void resetTasks(List<DownloadTask> tasks) {
        Observable.fromCallable(() -> resetTaskStates(tasks))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onResetFinished);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChange(NetworkStatusEvent event) {
        if (getView() != null) {
            getView().onNetworkUpdate();
        }
    }

    private void onResetFinished(Boolean ignore) throws Exception {
        if (getView() != null) {
            selected.clear();
            getView().refreshItems();
        }
    }

    private Boolean resetTaskStates(List<DownloadTask> tasks) throws Exception {
        for (DownloadTask task : tasks) {
            task.setState(0);
            repository.update(task);
        }
        DownloadManager2.getInstance().schedule();
        return true;
    }

    /**
     * The downloading list uses getActiveTasks in repository order. Any other type sorts
     * getPausedTasks newest first, because the comparator's parameters are swapped; e.g.
     * createDate 5 and 9 come out as 9 then 5.
     */
    private List loadTasks() throws Exception {
        List<DownloadTask> tasks;
        if (type == 1) {
            tasks = repository.getActiveTasks();
        } else {
            tasks = repository.getPausedTasks();
            Collections.sort(tasks, (o2, o1) -> Long.compare(o1.getCreateDate(), o2.getCreateDate()));
        }
        return tasks;
    }

    private void onLoadFinished(List tasks) throws Exception {
        if (getView() != null) {
            getView().loadSuccess(tasks);
        }
    }

    /**
     * Each task is asked to stop before its row is deleted; the deleted tasks are then removed
     * from the selection in place.
     */
    private Boolean deleteSelectedTasks() throws Exception {
        List<DownloadTask> toDelete;
        // The selection is copied under the lock, so the stop-and-delete loop runs without holding
        // it.
        synchronized (this) {
            toDelete = new ArrayList<>(selected);
        }
        for (DownloadTask task : toDelete) {
            DownloadManager2.getInstance().requestStop(task.getId());
            repository.deleteById(task.getId());
        }
        synchronized (this) {
            selected.removeAll(toDelete);
        }
        return true;
    }

    private void onDeleteFinished(Boolean success) throws Exception {
        if (getView() != null) {
            getView().onDeleteSuccess();
        }
    }

    /**
     * Hands the repository callback to ThreadManager, so the repository lookup in
     * handleDownloadEvent runs on its executor rather than the caller's thread.
     */
    private void onDownloadEvent(int eventType, Long id, int result) {
        ThreadManager.getInstance().execute(() -> handleDownloadEvent(eventType, id));

    }

    private void onTaskRemoved(Long id) {
        getView().removeItem(id);
    }

    private void onTaskRemovedItem(DownloadTask task) {
        getView().removeItem(task.getId());
    }

    private void onTaskAdded(DownloadTask task) {
        getView().addItem(task);
    }

    private void onTaskUpdated(DownloadTask task) {
        getView().updateTask(task);
    }

    // event 1 removes the task from the list, event 2 reports a changed task
    private void handleDownloadEvent(int eventType, Long id) {
        // Removal skips the repository lookup and drops the id from the selection before the row
        // is removed.
        if (eventType == 1) {
            removeSelectedById(id);
            postIfViewAlive(() -> onTaskRemoved(id));
            return;
        }
        DownloadTask task = repository.findById(id);
        // Event 0 and any type other than 1 or 2 reach this lookup but change nothing below; a
        // task that is not found is ignored.
        if (task == null) {
            return;
        }
        if (eventType == 2) {
            // tasks in state 2 leave the downloading list and join the downloaded one
            if (task.getState() == 2) {
                // The downloading list drops the finished task from both the selection and the
                // rows; any other list adds it, and the fragment's addItem places it at the top.
                if (type == 1) {
                    removeSelectedById(id);
                    postIfViewAlive(() -> onTaskRemovedItem(task));
                } else {
                    postIfViewAlive(() -> onTaskAdded(task));
                }
            } else if (type == 1) {
                // Other state changes only update rows in the downloading list; the downloaded
                // list ignores them.
                postIfViewAlive(() -> onTaskUpdated(task));
            }
        }
    }
}
