/*
 * Opens the poster screen, whose view module gets the activity itself. Photos are handed over by
 * stashing them in StashHolder before the intent is built, since the intent carries no extras. The
 * lifecycle overrides only wrap the superclass calls with NBS tracing and state-monitor hooks.
 */
package com.soldelix.bizteacher.ui.mix.poster;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

@NBSInstrumented
public final class PosterActivity extends AppBaseViewDelegateActivity<PosterView> {
    /**
     * Launcher's constructor is private, so this field is the only Launcher instance.
     */
    public static final Launcher Companion = new Launcher();
    public NBSTraceUnit _nbs_trace;

    @Override // com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity
    protected PosterView provideVModule() {
        // Receives the activity instance, whereas SavePageActivity passes its mContext field.
        return new PosterView(this);
    }

    public static final Intent newIntent(Context context, List<? extends GalleryPhotoItem> list) {
        // Static shortcut that goes through Companion, so the stashing step in createIntent is
        // never skipped.
        return Companion.createIntent(context, list);
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so the view module setup falls inside the trace.
        NBSTraceEngine.startTracing(PosterActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Records the key press, then returns whatever the superclass decides.
        NBSActionInstrumentation.onKeyDownAction(keyCode, PosterActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override // android.app.Activity
    public void onRestart() {
        // Begin and end markers bracket super.onRestart.
        NBSAppInstrumentation.activityRestartBeginIns(PosterActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override // android.app.Activity
    public void onResume() {
        // Begin and end markers bracket super.onResume.
        NBSAppInstrumentation.activityResumeBeginIns(PosterActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override // android.app.Activity
    public void onStart() {
        // The monitor hears of the start before super.onStart, and the end marker follows it.
        NBSApplicationStateMonitor.getInstance().activityStarted(PosterActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override // android.app.Activity
    public void onStop() {
        // Only the stop is reported; there is no end marker here.
        NBSApplicationStateMonitor.getInstance().activityStopped(PosterActivity.class.getName());
        super.onStop();
    }

    public static final class Launcher {
        private Launcher() {
        }

        public final Intent createIntent(Context context, List<? extends GalleryPhotoItem> list) {
            // Stashing happens before the intent exists, and no flags or extras are set on it, so
            // the list travels only through StashHolder.
            StashHolder.stashItems(list);
            return new Intent(context, PosterActivity.class);
        }
    }
}
