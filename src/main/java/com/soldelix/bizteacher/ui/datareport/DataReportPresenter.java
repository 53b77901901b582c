/*
 * Loads a data report for one class and feeds it to a DataReportView. A caller sets the class id
 * with setClassId and then calls loadData. loadData resets the totals, looks up the class name and
 * a related user id in the local account entity store, and fetches the report list with a blocking
 * network call. It then turns each entry into a DataReportItem, filling in values from the group
 * store. The totals across the list, the summed waiting-upload count and whether any entry has no
 * parents, are kept in fields the view side reads through the getters once loadDataSuccess
 * arrives.
 */
package com.soldelix.bizteacher.ui.datareport;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import com.soldelix.bizteacher.model.DataReportItem;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.DataReportService;
import com.soldelix.tonot.common.network.ListResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import java.util.ArrayList;

public final class DataReportPresenter extends BasePresenter<DataReportView> {

    /**
     * Empty until setClassId is called; loadData calls length() on it, so it must not be null.
     */
    private String classId;
    private final GroupDao dataStore;
    /**
     * Set to true by loadData when at least one report entry has a parent count of zero; reset to
     * false at the start of each load.
     */
    private boolean hasNoParent;
    /**
     * Starts at 1 and is only stored and returned here; loadData does not read it.
     */
    private int pageIndex;
    /**
     * Null when DataCenter has no account storage, in which case the class-name and user-id
     * lookups are skipped.
     */
    private final EntityDao userStore;

    /**
     * Taken from the first entity related to the class; loadData never clears it, so a load that
     * finds no related entity keeps the previous value.
     */
    private String userId;
    /**
     * Sum of the waiting-upload counts of the items built in the last load; for item counts 2, 0
     * and 3 it ends at 5.
     */
    private int waitUploadCount;

    public DataReportPresenter(DataReportView view) {
        super(view);
        this.classId = "";
        this.userId = "";
        this.pageIndex = 1;
        GroupDataManager teacherGroupCore = GroupDataManager.getInstance();
        this.dataStore = teacherGroupCore.getFeatureHelper();
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        this.userStore = accountStorage != null ? accountStorage.getEntityDao() : null;
    }

    public final String getClassId() {
        return this.classId;
    }

    public final boolean getHasNoParent() {
        return this.hasNoParent;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    public final int getWaitUploadCount() {
        return this.waitUploadCount;
    }

    /**
     * Loads the class name, the related user id and the report list on a worker thread
     * and hands the results to the view.
     */
    public final void loadData() {
        // Both totals are reset before any check, so each load sums from zero instead of adding
        // onto an earlier run.
        this.waitUploadCount = 0;
        this.hasNoParent = false;
        // An empty class id reports failure at once and starts no background work.
        if (this.classId.length() == 0) {
            DataReportView view = getView();
            if (view != null) {
                view.loadDataFail();
                return;
            }
            return;
        }
        // The first Runnable holds the lookups and the network call; the ExceptionCallback passed
        // with it is where failures are logged and turned into loadDataFail.
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public final void run() {
                EntityDao entityDao;
                EntityInfo findByUid;
                EntityDao entityDao2;
                EntityInfo findFirstRelated;
                entityDao = DataReportPresenter.this.userStore;
                if (entityDao != null && (findByUid = entityDao.findByUid(DataReportPresenter.this.getClassId())) != null) {
                    String nickname = findByUid.getNickname();
                    // The class name reaches the view only when the entity has a non-empty
                    // nickname; otherwise loadClassName is not called.
                    if (nickname != null && nickname.length() != 0) {
                        final EntityInfo entityInfo = findByUid;
                        // Each view update goes through postIfViewAlive and checks getView for
                        // null again before calling the view.
                        DataReportPresenter.this.postIfViewAlive(new Runnable() {
                            @Override
                            public final void run() {
                                DataReportView view = DataReportPresenter.this.getView();
                                if (view != null) {
                                    String className = entityInfo.getNickname();
                                    view.loadClassName(className);
                                }
                            }
                        });
                    }
                }
                entityDao2 = DataReportPresenter.this.userStore;
                if (entityDao2 != null && (findFirstRelated = entityDao2.findFirstRelated(DataReportPresenter.this.getClassId())) != null) {
                    String uid = findFirstRelated.getUid();
                    DataReportPresenter.this.setUserId(uid);
                }
                // blockingFirst blocks this thread until the service emits its first response, and
                // rethrows a stream error as an exception.
                ListResponse<DataReportService.DataReportListResponse> response = (ListResponse) RetrofitClient.instance().createApiService(DataReportService.class).getDataReportList(new DataReportService.DataReportRequest(DataReportPresenter.this.getClassId())).blockingFirst();
                // A null response, null data or an empty list all end in loadDataFail, never in a
                // success with an empty list.
                if (response != null && response.getData() != null && !response.getData().isEmpty()) {
                    final ArrayList arrayList = new ArrayList();
                    for (DataReportService.DataReportListResponse item : response.getData()) {
                        DataReportItem dataReportItem = new DataReportItem();
                        // Waiting-upload count and avatar come from the local group store keyed by
                        // the entry's cid; name, parent count and upload count come from the
                        // response.
                        DataReportPresenter.this.dataStore.fillWaitUploadCount(item.cid, dataReportItem);
                        DataReportPresenter.this.dataStore.fillAvatar(item.cid, dataReportItem);
                        dataReportItem.setName(item.cn);
                        dataReportItem.setParentCount(item.pc);
                        dataReportItem.setUploadCount(item.mpw);
                        // Totals are updated per item here, while the view receives only the list,
                        // so it reads them back through getWaitUploadCount and getHasNoParent.
                        DataReportPresenter.this.setWaitUploadCount(DataReportPresenter.this.getWaitUploadCount() + dataReportItem.getWaitUploadCount());
                        // One entry with zero parents is enough to set the flag; nothing in the
                        // loop clears it again.
                        if (dataReportItem.getParentCount() == 0) {
                            DataReportPresenter.this.setHasNoParent(true);
                        }
                        arrayList.add(dataReportItem);
                    }
                    // The list is posted only after every entry is converted, so the view gets it
                    // in a single loadDataSuccess call.
                    DataReportPresenter.this.postIfViewAlive(new Runnable() {
                        @Override
                        public final void run() {
                            DataReportView view = DataReportPresenter.this.getView();
                            if (view != null) {
                                view.loadDataSuccess(arrayList);
                            }
                        }
                    });
                    return;
                }
                Logger2.warn("DataReportPresenter", "response is null or data isNullOrEmpty");
                DataReportPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        DataReportView view = DataReportPresenter.this.getView();
                        if (view != null) {
                            view.loadDataFail();
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public final void onError(Exception exc) {
                // Any failure is shown to the view as the same loadDataFail as an empty response;
                // totals summed before the failure stay in the fields.
                Logger2.warn("DataReportPresenter", "loadData fail  " + exc);
                DataReportPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        DataReportView view = DataReportPresenter.this.getView();
                        if (view != null) {
                            view.loadDataFail();
                        }
                    }
                });
            }
        });
    }

    /**
     * Must be called before loadData; setting it does not start a reload.
     */
    public final void setClassId(String classId) {
        this.classId = classId;
    }

    public final void setHasNoParent(boolean hasNoParent) {
        this.hasNoParent = hasNoParent;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public final void setWaitUploadCount(int waitUploadCount) {
        this.waitUploadCount = waitUploadCount;
    }
}
