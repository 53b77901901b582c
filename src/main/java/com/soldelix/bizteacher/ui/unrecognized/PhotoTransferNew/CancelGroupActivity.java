/*
 * Supplies a CancelGroupView, built from the activity's own context, as the activity's view
 * delegate. Each lifecycle callback is wrapped with NBS instrumentation calls. Create, restart and
 * resume are bracketed by begin and end markers around the super call. Start and stop report to
 * the application state monitor first. Key presses are reported before default handling.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.soldelix.tonot.uibase.mvx.activity.BaseViewDelegateActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public final class CancelGroupActivity extends BaseViewDelegateActivity<CancelGroupView> {
    public NBSTraceUnit _nbs_trace;
    /**
     * Builds a new delegate from the inherited mContext field on every call, so it returns a fresh
     * view object each time.
     */
    @Override
    protected CancelGroupView provideVModule() {
        Context context = mContext;
        return new CancelGroupView(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so that the base class's creation work falls inside
        // the trace.
        NBSTraceEngine.startTracing(CancelGroupActivity.class.getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, CancelGroupActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(CancelGroupActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(CancelGroupActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // The state monitor is told about the start before super runs, and the end marker is set
        // after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(CancelGroupActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(CancelGroupActivity.class.getName());
        super.onStop();
    }
}
