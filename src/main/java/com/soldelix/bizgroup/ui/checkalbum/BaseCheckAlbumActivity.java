/*
 * Abstract base activity for an album-checking screen built on MvpActivity. It sets the
 * check-album layout during onInitData and wraps lifecycle callbacks and key presses with NBS
 * agent tracing calls. Most lifecycle overrides call a begin or state hook, then the superclass,
 * then an end hook, so each traced span covers the superclass work. onLoadSuccess is an empty
 * public hook for loaded items and a picture count.
 */
package com.soldelix.bizgroup.ui.checkalbum;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.LayoutRes;
import com.soldelix.bizgroup.ViewIdRes;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.widget.SideBar;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

@NBSInstrumented
public abstract class BaseCheckAlbumActivity<P extends BaseCheckAlbumPresenter> extends MvpActivity<BaseCheckAlbumPresenter> {

    /**
     * Integer codes for the two album modes, person album and all album.
     */
    public static final int PERSON_ALBUM = 1;
    public static final int ALL_ALBUM = 0;

    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onInitView(Bundle state) {
        super.onInitView( state);
    }

    @Override
    protected void onInitData(Bundle state) {
        super.onInitData( state);
        // The layout is set after super.onInitData, so the findViewById lookups below run against
        // this layout; before setContentView they would find nothing and return null.
        setContentView(LayoutRes.activity_check_album);

        TextView menu = findViewById(ViewIdRes.tv_menu);
        TextView actionCount = findViewById(ViewIdRes.tv_action_count);
        TextView directLift = findViewById(ViewIdRes.tv_direct_lift);
        TextView tips = findViewById(ViewIdRes.tv_tips);

        RecyclerView pictureList = findViewById(ViewIdRes.rv_picture_list);
        SideBar nameSideBar = findViewById(ViewIdRes.side_bar_name);
        TextView nameSideBarHint = findViewById(ViewIdRes.tv_side_bar_hint);
        findViewById(ViewIdRes.previous_stub);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so the trace also covers the base activity's
        // creation work, and the end hook runs only after it returns.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key press under the runtime subclass name before normal handling, and the
        // superclass result still decides whether the event is consumed.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty here, so a load result has no effect unless a subclass overrides this method.
     */
    public void onLoadSuccess(List<CheckAlbumItem> checkAlbumItemList, int pictureCount) {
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
        // Start and stop are reported to the app-state monitor before the superclass call, using
        // the runtime class name so each subclass is tracked on its own.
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
