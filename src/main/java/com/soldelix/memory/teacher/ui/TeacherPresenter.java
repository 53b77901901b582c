/*
 * Works out how many groups are new since a stored report start time and hands that count to the
 * view, and shortly after startup sets the current class id. The count runs on a ThreadManager
 * worker, a failure reports 0, and the result goes back through postIfViewAlive plus a null check
 * on the view. updateLastClassId uses the saved class id and otherwise the first related entity of
 * type 4 that has a non-empty id.
 */
package com.soldelix.memory.teacher.ui;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.soldelix.bizteacher.model.GroupReportMetaData;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;

@NBSInstrumented
public class TeacherPresenter extends BasePresenter<TeacherView> {

    @SuppressLint("CheckResult")
    public TeacherPresenter(TeacherView view) {
        super(view);
    }

    /**
     * Adds two counts taken from the same start time, e.g. 3 created and 10 counted give 13.
     */
    private void computeNewCount() {
        GroupDao featureHelper = GroupDataManager.getInstance().getFeatureHelper();
        long startTs = getGroupReportStartTs();
        int created = featureHelper.countGroupsCreatedSince(startTs);
        int total = featureHelper.countGroupsSince(startTs);
        postNewCount(created + total);
    }

    /**
     * A failure still produces a callback, with a count of 0.
     */
    private void onNewCountError(Exception throwable) {
        Log.error("TeacherPresenter", "getGroupNewCount error " + throwable);
        postNewCount(0);
    }

    private void notifyNewCount(int count) {
        if (getView() != null) {
            getView().getNewCountSuccess(count);
        }
    }

    /**
     * Reads the report metadata JSON from user config key 31; Gson returns null for a null or
     * empty string, and that gives a start time of 0.
     */
    private long getGroupReportStartTs() {
        Gson gson = GsonUtils.getGson();
        String json = DataCenter.getAccountStorage().getUserConfig().getString(31);
        // Parsing is routed through the NBS instrumentation when the instance is a plain Gson
        GroupReportMetaData metaData = (GroupReportMetaData) (!(gson instanceof Gson)
            ? gson.fromJson(json, GroupReportMetaData.class)
            : NBSGsonInstrumentation.fromJson(gson, json, GroupReportMetaData.class));
        return metaData == null ? 0L : metaData.startTS;
    }

    private void postNewCount(int total) {
        postIfViewAlive(() -> notifyNewCount(total));
    }

    /**
     * Returns at once; the count arrives later through getNewCountSuccess.
     */
    public void loadNewCount() {
        ThreadManager.getInstance().execute(this::computeNewCount, this::onNewCountError);
    }

    /**
     * Runs one second later on a worker: syncs scripts, then stops if account storage is gone.
     * When no saved id exists and no related class has one, the empty value is stored as the
     * current class id.
     */
    public void updateLastClassId() {
        final int delayMs = 1000;
        ThreadManager.getInstance().schedule(() -> {
            DataCenter.getInstance().syncScripts();
            if (DataCenter.getAccountStorage() == null) {
                return;
            }
            EntityDao entityDao = DataCenter.getAccountStorage().getEntityDao();
            String lastClassId = DataCenter.getAccountStorage().getUserConfig().getStringSetting2();
            if (TextUtils.isEmpty(lastClassId)) {
                // Fall back to the first related class that has an id
                for (EntityInfo info : entityDao.findRelatedOfType(DataCenter.getInstance().getAccount().getUid(), 4)) {
                    if (!TextUtils.isEmpty(info.getUid())) {
                        lastClassId = info.getUid();
                        break;
                    }
                }
            }
            DataCenter.getAccountStorage().setCurrentClassId(lastClassId);
        }, delayMs, throwable -> Log.error("TeacherPresenter", "updateLastClassId error " + throwable));
    }
}
