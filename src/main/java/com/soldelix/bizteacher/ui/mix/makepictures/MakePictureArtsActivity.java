/*
 * Activity that hosts MakePictureArtsView and reports its lifecycle and key events to the NBS
 * instrumentation library. Most overrides call a begin or start hook before the matching super
 * call and an end hook after it, so the framework work falls between them. onStop reports the stop
 * before super and adds nothing after.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import android.os.Bundle;
import android.view.KeyEvent;

import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 制作海报
 *
 */
@NBSInstrumented
public final class MakePictureArtsActivity extends AppBaseViewDelegateActivity<MakePictureArtsView> {
    public NBSTraceUnit _nbs_trace;

    @Override
    protected MakePictureArtsView provideVModule() {
        // A new view delegate is built each time this is called, bound to this activity.
        return new MakePictureArtsView(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so the whole creation runs inside the trace.
        NBSTraceEngine.startTracing(MakePictureArtsActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, MakePictureArtsActivity.class.getName());
        // The key press is recorded first, and super's return value is passed back unchanged, so
        // key handling is the same as without the hook.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(MakePictureArtsActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(MakePictureArtsActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(MakePictureArtsActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // The stop is reported before super.onStop runs, unlike the start hooks, which begin
        // before super and end after it.
        NBSApplicationStateMonitor.getInstance().activityStopped(MakePictureArtsActivity.class.getName());
        super.onStop();
    }
}
