/*
 * Hosts PhotoTransferView in an activity whose toolbar and result depend on the launch type. The
 * companion builds the launching Intent, putting only the type into extras and handing both photo
 * lists to StashHolder. initToolbar reads the type back to decide on the right text action. The
 * lifecycle overrides wrap the base calls with NBS tracing and app-state calls.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.tonot.uibase.mvx.activity.BaseViewDelegateActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resource.StringIds;
import app.util.AppUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

@NBSInstrumented
public final class PhotoTransferActivity extends BaseViewDelegateActivity<PhotoTransferView> {
    /**
     * Written by newIntent. initToolbar reads the literal "type", which must stay equal to this
     * key.
     */
    private static final String KEY_TYPE = "type";
    public static final PhotoTransferCompanion Companion = new PhotoTransferCompanion();
    public NBSTraceUnit _nbs_trace;

    public static final class PhotoTransferCompanion {
        private PhotoTransferCompanion() {
        }

        /**
         * The photo lists are not put into the Intent; they are passed through StashHolder's stash
         * calls instead, and only the type goes into the extras.
         */
        public final Intent newIntent(Context context, int type, List<? extends PhotoFeatureItem> items, List<? extends PhotoFeatureItem> records) {
            Intent intent = new Intent(context, PhotoTransferActivity.class);
            intent.putExtra(PhotoTransferActivity.KEY_TYPE, type);
            StashHolder.stashItems(items);
            StashHolder.stashRecords(records);
            return intent;
        }
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        Intent intent = getIntent();
        // Only type 2 gets the right text action. A missing Intent or a missing extra reads as -1,
        // so no action is added.
        if ((intent != null ? intent.getIntExtra("type", -1) : -1) == 2) {
            addRightTextView(true, AppUtils.getString2(StringIds.photo_transfer_right_text));
        }
    }

    @NotNull
    @Override
    protected PhotoTransferView provideVModule() {
        // The view delegate is built with the activity's own context.
        Context context = this.mContext;
        return new PhotoTransferView(context);
    }

    @Override
    public void finish() {
        // Every exit reports RESULT_OK, so callers get the same result from back and from the
        // right text action.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        // Setting the result here is repeated by finish, which always sets RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the base setup falls inside the traced span, and
        // activityCreateEndIns marks its end.
        NBSTraceEngine.startTracing(PhotoTransferActivity.class.getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, @Nullable KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, PhotoTransferActivity.class.getName());
        // The key is reported to instrumentation first; the base class still decides whether it is
        // consumed.
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(PhotoTransferActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(PhotoTransferActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // The start and stop notifications pair up so the state monitor can track whether this
        // activity is visible.
        NBSApplicationStateMonitor.getInstance().activityStarted(PhotoTransferActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(PhotoTransferActivity.class.getName());
        super.onStop();
    }
}
