/*
 * Lets the user pick one of three upload qualities (standard, HD, original), stored as the publish
 * mode in the group config. Each row contains a selectedMark view. onInitData keeps each row's
 * mark and registers this activity as the click listener of each row, and onInitView then reads
 * the stored mode and shows the matching mark. A click shows only the tapped row's mark, writes
 * the new mode and saves the config at once.
 */
package com.soldelix.appcommon.common;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.ui.res.LayoutRes;
import app.ui.res.ViewIds;

import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class SetUploadQualityActivity extends AppActivity implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    /**
     * Obtained in onInitView and shared by the initial selection and every click; onClick relies
     * on it already being set.
     */
    private GroupConfigDao groupConfig;
    /**
     * These three fields hold the check marks inside each row, not the rows themselves, which is
     * why selectOption toggles their visibility.
     */
    private View hdOption;
    private View standardOption;
    private View originalOption;

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        groupConfig = StorageManager.getInstance().getConfigDao();
        // Mode values are 0 for standard, 1 for HD and 2 for original, matching what onClick
        // writes.
        int mode = groupConfig.getPublishMode();
        switch (mode) {
            case 0: {
                selectOption(standardOption);
                break;
            }
            case 1: {
                selectOption(hdOption);
                break;
            }
            case 2: {
                selectOption(originalOption);
                break;
            }
            // Any other stored value leaves the marks as the layout defines them, with none forced
            // visible.
            default:
                break;
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activitySetUploadQuality);
        initToolbar();
        // Each row is looked up by id and its selectedMark is found inside it, so the same child
        // id can repeat in all three rows.
        hdOption = findViewById(ViewIds.hdQualityItem)
                .findViewById(ViewIds.selectedMark);
        findViewById(ViewIds.hdQualityItem).setOnClickListener(this);
        standardOption = findViewById(ViewIds.standardQualityItem)
                .findViewById(ViewIds.selectedMark);
        findViewById(ViewIds.standardQualityItem).setOnClickListener(this);
        originalOption = findViewById(ViewIds.originalQualityItem)
                .findViewById(ViewIds.selectedMark);
        findViewById(ViewIds.originalQualityItem).setOnClickListener(this);
    }

    /**
     * Hides all marks first so that exactly one is visible afterwards; for example, tapping HD
     * hides the standard and original marks and shows the HD one.
     */
    private void selectOption(View option) {
        hdOption.setVisibility(View.GONE);
        standardOption.setVisibility(View.GONE);
        originalOption.setVisibility(View.GONE);
        option.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // Only the three rows use this listener, so one branch matches per click.
        int id = view.getId();
        if (id == ViewIds.hdQualityItem) {
            selectOption(hdOption);
            groupConfig.setPublishMode(1);
        } else if (id == ViewIds.standardQualityItem) {
            selectOption(standardOption);
            groupConfig.setPublishMode(0);
        } else if (id == ViewIds.originalQualityItem) {
            selectOption(originalOption);
            groupConfig.setPublishMode(2);
        }

        // Saved on every click, even when the chosen mode equals the stored one.
        groupConfig.save();
        // This exit hook pairs with the enter hook at the start of the method.
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
