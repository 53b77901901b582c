/*
 * Log upload screen, reachable through the router path "/appcommon/uploadlog". Its UI and
 * behaviour live in UploadLogFileViewDelegate, which the base activity obtains from
 * provideVModule. Each lifecycle and key override only wraps the matching super call with NBS
 * instrumentation markers, begin before super and end after it, so the monitoring agent times the
 * base class's work.
 */
package com.soldelix.appcommon.ui.reportlog;

import android.os.Bundle;
import android.view.KeyEvent;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 上传日志界面
 */
@Route(path = "/appcommon/uploadlog")
@NBSInstrumented
public final class NewUploadLogActivity extends AppBaseViewDelegateActivity<UploadLogFileViewDelegate> {

    @Override
    protected UploadLogFileViewDelegate provideVModule() {
        // A new delegate is built for each call, bound to this activity.
        return new UploadLogFileViewDelegate(this);
    }

    @Override
    protected boolean needsRestart() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the base class's view setup falls inside the
        // traced span.
        NBSTraceEngine.startTracing(NewUploadLogActivity.class.getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key press is reported first, and the base class then decides whether it is consumed.
        NBSActionInstrumentation.onKeyDownAction(keyCode, NewUploadLogActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(NewUploadLogActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(NewUploadLogActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // The state monitor is told about start and stop before super, which lets the agent track
        // foreground and background transitions.
        NBSApplicationStateMonitor.getInstance().activityStarted(NewUploadLogActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(NewUploadLogActivity.class.getName());
        super.onStop();
    }

    /**
     * Public trace handle used by the instrumentation agent, left unassigned by this class.
     */
    public NBSTraceUnit _nbs_trace;
}
