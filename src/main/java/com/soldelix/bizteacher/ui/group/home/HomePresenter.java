/*
 * Presenter for the home screen. It loads a list of data-report entries on a worker thread, shows
 * a badge count of active groups, and keeps a set of unfinished publish tasks to report combined
 * progress. onCreate registers one listener with PublishDao for change types 0, 1 and 2 and seeds
 * the set, and onDestroy removes the same three registrations, so the two must stay paired.
 * Results reach the view through postIfViewAlive.
 */
package com.soldelix.bizteacher.ui.group.home;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.HomeDataReportItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.DataReportService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.data.base.BaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.greenrobot.eventbus.EventBus;

public class HomePresenter extends BasePresenter<HomeView> {
    /**
     * Copy-on-write lets updateProgress and onPublishEvent iterate a snapshot while events add or
     * remove tasks.
     */
    private CopyOnWriteArraySet<PublishTask> publishItems = new CopyOnWriteArraySet<>();
    /**
     * Public and set from outside; read only in loadReportData, when the report config flag is
     * off.
     */
    public int pendingCount = 0;

    private PublishDao publishManager;

    @SuppressLint("CheckResult")
    public HomePresenter(HomeView model) {
        super(model);
        StorageManager.getInstance().getPhotoDao();
        GroupDataManager.getInstance().getTaskHelper();
        publishManager = DataCenter.getAccountStorage().getPublishDao();
    }

    /**
     * Field initializers run before the constructor body, so this is assigned before the
     * constructor's own statements, despite its position.
     */
    private GroupDao userProfile = GroupDataManager.getInstance().getFeatureHelper();


    /**
     * The badge shows how many groups findActiveGroups returns. The view is null-checked because
     * it may be gone by the time the worker runs.
     */
    private void refreshCount() {
        List<GroupMember> groups = userProfile.findActiveGroups();
        if (getView() != null) {
            getView().setBadgeCount(groups.size());
        }

    }

    /**
     * Forwards the DAO's (action, key, value) as onPublishEvent's (type, task id, value).
     */
    private BaseDao.ChangeListener<Long, PublishTask> publishListener = (action, key, value) -> onPublishEvent(action, key, value);

    /**
     * Builds the entries in this order: types 3, 1 and 2 only for positive counts, an optional
     * pending entry, and always a trailing type-4 entry.
     */
    private void loadReportData() {
        List<HomeDataReportItem> items = new ArrayList<>();
        // Config key 23 defaults to true, and the pending entry is added only when it is false.
        boolean reportOpen = StorageManager.getInstance().getConfigDao().getBoolean(23, true);

        String accountId = DataCenter.getAccountStorage().getAccount().getUid();
        if (!TextUtils.isEmpty(accountId)) {
            // blockingFirst blocks this worker until the request emits and throws if it fails. The
            // exception propagates out of loadReportData to the onLoadError callback that
            // requestLoad supplies.
            DataReportService.DataReportResponse response = RetrofitClient.instance().createApiService(DataReportService.class)
                    .getDataReport(new DataReportService.DataReportRequest(accountId)).blockingFirst();
            if (response != null) {
                if (response.albumUnfinished > 0) {
                    items.add(new HomeDataReportItem(3, response.albumUnfinished));
                }
                if (response.parentNotInvited > 0) {
                    items.add(new HomeDataReportItem(1, response.parentNotInvited));
                }
                if (response.childNotPublishedWeekly > 0) {
                    items.add(new HomeDataReportItem(2, response.childNotPublishedWeekly));
                }
                // A sticky post keeps the latest response for subscribers that register later;
                // without an account id an empty response is posted instead.
                EventBus.getDefault().postSticky(response);
            }
        } else {
            EventBus.getDefault().postSticky(new DataReportService.DataReportResponse());
        }
        if (!reportOpen) {
            if (pendingCount > 0) {
                if (items.size() > 0) {
                    // For example, entries [3, 1] become [3, 0, 1]; with no report entries the
                    // pending entry becomes the first.
                    items.add(1, new HomeDataReportItem(0, pendingCount));
                } else {
                    items.add(new HomeDataReportItem(0, pendingCount));
                }
            }
        }
        // Because this entry is always appended, the list shown is never empty.
        items.add(new HomeDataReportItem(4, 0));
        postIfViewAlive(() -> showReportData(items));
    }

    @SuppressLint("CheckResult")
    public void requestRefresh() {
        ThreadManager.getInstance().execute(() -> refreshCount());
    }

    @SuppressLint("CheckResult")
    public void requestLoad() {
        // On failure the view only finishes its refresh, and no entries are shown.
        ThreadManager.getInstance().execute(() -> loadReportData(), e -> onLoadError(e));
    }

    private void onLoadError(Exception e) {
        Logger2.error("HomePresenter", "load data error " + e);
        postIfViewAlive(() -> showLoadError());
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // One listener serves all three change types, and onPublishEvent branches on the type.
        publishManager.addChangeListener(0, publishListener);
        publishManager.addChangeListener(2, publishListener);
        publishManager.addChangeListener(1, publishListener);
        // Seeding runs off the main thread; events that arrive meanwhile also change the set.
        ThreadManager.getInstance().execute(() -> loadPublishItems());
    }

    /**
     * Does not call updateProgress, so the view keeps its last progress until the next event.
     */
    public void clearItems() {
        publishItems.clear();
    }

    /**
     * Type 2 with value 64 refreshes the stored state of the matching task, and other type-2
     * values are ignored. Type 1 removes the task, and any other type adds it as freshly queried.
     */
    private void onPublishEvent(int key, Long taskId, int value) {
        if (key == 2) {
            if (value == 64) {
                PublishTask task = publishManager.queryStateById(taskId);
                for (PublishTask item : publishItems) {
                    if (item.getId() == taskId) {
                        item.setState(task.getState());
                        break;
                    }
                }
                updateProgress();
            }
        } else {
            if (key == 1) {
                for (PublishTask task : publishItems) {
                    if (task.getId() == taskId) {
                        // Removing inside the loop is allowed here because the iterator walks a
                        // snapshot; the loop stops at the first match.
                        publishItems.remove(task);
                        break;
                    }
                }
            } else {
                PublishTask task = publishManager.queryStateById(taskId);
                // Set semantics mean a task equal to one already held is not added again.
                publishItems.add(task);
            }
            updateProgress();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        publishManager.removeChangeListener(0, publishListener);
        publishManager.removeChangeListener(2, publishListener);
        publishManager.removeChangeListener(1, publishListener);
    }

    private void showReportData(List<HomeDataReportItem> items) {
        if (getView() != null) {
            getView().showReportItems(items);
        }
    }

    private void showLoadError() {
        if (getView() != null) {
            getView().finishRefresh();
        }
    }

    private void loadPublishItems() {
        // Adds onto whatever listener events have already inserted.
        publishItems.addAll(publishManager.queryNotFinished());
        updateProgress();
    }

    private void notifyProgress(int finished, int total, boolean hasError, boolean isPublishing) {
        getView().onPublishProgressChanged(finished, total, hasError, isPublishing);
    }

    /**
     * Any nonzero state counts as finished. For example, states [0, 1, 3, 2] give finished 3,
     * total 4, isPublishing true and hasError true.
     */
    private void updateProgress() {
        int finished = 0;
        boolean hasError = false;
        boolean isPublishing = false;
        for (PublishTask task : publishItems) {
            if (task.getState() != 0) {
                finished++;
            }
            if (task.getState() == 1) {
                isPublishing = true;
            }
            if (task.getState() == 3) {
                hasError = true;
            }
        }
        int total = publishItems.size();
        // The lambda can capture only effectively final locals, so the loop results are copied
        // first.
        boolean finalIsPublishing = isPublishing;
        boolean finalHasError = hasError;
        int finalFinished = finished;
        postIfViewAlive(() -> notifyProgress(finalFinished, total, finalHasError, finalIsPublishing));
    }
}
