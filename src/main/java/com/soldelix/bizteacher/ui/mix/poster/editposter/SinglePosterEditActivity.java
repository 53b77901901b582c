/*
 * Hosts single-poster editing, with the screen's work handed to a SinglePosterEditView delegate
 * that the base activity obtains through provideVModule. Callers build the launching Intent with
 * newIntent, which forwards to the shared IntentFactory; it writes the string paths and the school
 * info item as extras. The selected id set does not travel in the Intent but is stashed in
 * StashHolder first. The lifecycle overrides only wrap each super call with tracing-agent begin
 * and end calls.
 */
package com.soldelix.bizteacher.ui.mix.poster.editposter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Set;

@NBSInstrumented
public final class SinglePosterEditActivity extends AppBaseViewDelegateActivity<SinglePosterEditView> {
    /**
     * Built through the marker constructor, which just chains to the private one.
     */
    public static final IntentFactory Companion = new IntentFactory(null);
    public NBSTraceUnit _nbs_trace;

    @Override
    protected SinglePosterEditView provideVModule() {
        // A new delegate bound to this activity is returned each time the base class asks.
        return new SinglePosterEditView(this);
    }

    public static final class IntentFactory {
        private IntentFactory() {
        }

        /**
         * Passing null is fine: the marker is never read before delegating to the private
         * constructor.
         */
        public IntentFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Only context is checked; the strings and the item may be null and are stored as null
         * extras. A null or empty set stashes nothing. For example, a set holding 3 and 7 stashes
         * a list of those two ids.
         */
        public final Intent createIntent(Context context, String diff, String templateMd5, String path, EntityService.SchoolInfoDataItem schoolInfoDataItem, String sourcePath, Set<Integer> set) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Non-empty selections are stashed before the activity starts
            if (set != null && !set.isEmpty()) {
                // The list follows the set's own iteration order, not the caller's selection
                // order.
                ArrayList arrayList = new ArrayList();
                for (Integer id : set) {
                    // A null element in the set throws here when it is unboxed.
                    arrayList.add(Integer.valueOf(id.intValue()));
                }
                // The stash happens when the Intent is built, even if the caller never starts it.
                StashHolder.stashItems(arrayList);
            }
            Intent intent = new Intent(context, SinglePosterEditActivity.class);
            // These literal keys are what the receiving side has to read back.
            intent.putExtra("source_path", sourcePath);
            intent.putExtra("template_md5", templateMd5);
            intent.putExtra("diff", diff);
            intent.putExtra("path", path);
            intent.putExtra("model", schoolInfoDataItem);
            return intent;
        }
    }

    /**
     * Static shortcut to the shared factory, so callers need not go through Companion.
     */
    public static final Intent newIntent(Context context, String diff, String templateMd5, String path, EntityService.SchoolInfoDataItem schoolInfoDataItem, String sourcePath, Set<Integer> set) {
        return Companion.createIntent(context, diff, templateMd5, path, schoolInfoDataItem, sourcePath, set);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so the base class's setup falls inside the trace;
        // the end marker follows it.
        NBSTraceEngine.startTracing(SinglePosterEditActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, SinglePosterEditActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(SinglePosterEditActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(SinglePosterEditActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // Start and stop are reported to the state monitor before the super calls; onStop has no
        // end marker.
        NBSApplicationStateMonitor.getInstance().activityStarted(SinglePosterEditActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(SinglePosterEditActivity.class.getName());
        super.onStop();
    }
}
