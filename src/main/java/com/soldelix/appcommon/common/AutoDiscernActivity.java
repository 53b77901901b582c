/*
 * Shows an on/off switch for a setting and the time it was last switched. The state lives in the
 * group config store under key 4 for the flag and key 2 for the timestamp. onInitData inflates the
 * layout and binds the views. onInitView then reads the stored values and wires the click
 * handlers, so it depends on onInitData having already run. Every state change goes through
 * refreshState, which updates the views, writes the store and posts a FlagHolder event.
 */
package com.soldelix.appcommon.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import org.greenrobot.eventbus.EventBus;

import app.model2.FlagHolder;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;
import app.util.AppUtils;

/**
 * 自动识别设置页
 */
@Route(path = "/appcommon/autoDiscern")
@NBSInstrumented
public class AutoDiscernActivity extends AppActivity {

    public NBSTraceUnit _nbs_trace;
    private ImageView enabledIcon;
    private ImageView disabledIcon;
    private TextView startButton;
    private TextView stopButton;
    private TextView durationText;
    private TextView startLabel;

    /**
     * True while the switch is on. It defaults to true when nothing has been stored yet.
     */
    private boolean discerning;
    /**
     * Holds a wall-clock time, not a length of time: System.currentTimeMillis() at the last start
     * or stop. The value 0 means no toggle has been recorded, and then the time text is hidden.
     */
    private long durationMillis;
    private GroupConfigDao configDao;

    /**
     * The single sink for state changes: redraws both icons and the time text, persists the state
     * and broadcasts it. It also runs once on load, so the unchanged stored values are rewritten
     * and re-posted each time the page opens.
     */
    private void refreshState() {
        if (durationMillis == 0) {
            durationText.setVisibility(View.GONE);
        } else {
            // The stored epoch millis are turned into a date string and inserted into the format
            // resource.
            durationText.setText(AppUtils.getFormattedString(StringRes.autoDiscernTimeFormat, DateUtils2.formatChineseDate(durationMillis)));
            durationText.setVisibility(View.VISIBLE);
        }
        if (discerning) {
            enabledIcon.setVisibility(View.VISIBLE);
            disabledIcon.setVisibility(View.GONE);
        } else {
            enabledIcon.setVisibility(View.GONE);
            disabledIcon.setVisibility(View.VISIBLE);
        }
        // Both keys are written before one commit, so the flag and its time are saved together.
        configDao.putBoolean(4, discerning);
        configDao.setLong(2, durationMillis);
        configDao.commit();
        // Subscribers get the new flag on every refresh, including the initial one from
        // onInitView.
        EventBus.getDefault().post(new FlagHolder(discerning));
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, AutoDiscernActivity.class);
    }

    /**
     * Repeated taps while already on return early, so the recorded time stays at the first start.
     */
    void startDiscern(View view) {
        if (discerning) {
            return;
        }
        discerning = true;
        durationMillis = System.currentTimeMillis();
        refreshState();
    }

    /**
     * Mirrors startDiscern. A stop while already off changes nothing and posts no event.
     */
    void stopDiscern(View view) {
        if (!discerning) {
            return;
        }
        discerning = false;
        durationMillis = System.currentTimeMillis();
        refreshState();
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        setToolbarTitle(getString(StringRes.autoDiscernTitle));
        setToolbarSubtitle(getString(StringRes.autoDiscernSubtitle));
        configDao = StorageManager.getInstance().getConfigDao();
        // The start button and its label both start the switch. The time text and the stop button
        // both stop it.
        startButton.setOnClickListener(this::startDiscern);
        startLabel.setOnClickListener(this::startDiscern);
        durationText.setOnClickListener(this::stopDiscern);
        stopButton.setOnClickListener(this::stopDiscern);
        // Reads the saved state, so the page shows what was last chosen. With no saved flag it
        // opens as on.
        discerning = configDao.getBoolean(4, true);
        durationMillis = configDao.getLong(2, 0L);
        refreshState();
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activityAutoDiscern);
        initToolbar();
        enabledIcon = findViewById(ViewIds.enabledIcon);
        disabledIcon = findViewById(ViewIds.disabledIcon);
        startButton = findViewById(ViewIds.startButton);
        stopButton = findViewById(ViewIds.stopButton);
        durationText = findViewById(ViewIds.durationText);
        startLabel = findViewById(ViewIds.startLabel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle override wraps the super call with NetworkBench agent calls. Tracing
        // starts before super.onCreate so the whole creation is measured.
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
