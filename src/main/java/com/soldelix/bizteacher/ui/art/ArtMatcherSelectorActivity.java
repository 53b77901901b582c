/*
 * Hosts the art matcher selector screen. newIntent passes the ArtGalleryData through StashHolder
 * instead of Intent extras, and the view built by provideVModule takes it back out in its
 * initViews. While alive, the activity is registered on the default EventBus and finishes itself
 * when an EventPoster.ShowEvent arrives. The lifecycle and key overrides only wrap the superclass
 * calls with NBS trace and state-monitor calls.
 */
package com.soldelix.bizteacher.ui.art;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.events.EventPoster;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public class ArtMatcherSelectorActivity extends AppBaseViewDelegateActivity<ArtMatcherSelectorView> {
  public NBSTraceUnit _nbs_trace;

  /**
   * The returned Intent carries no extras; the data waits in StashHolder until
   * ArtMatcherSelectorView.initViews takes it, and it does so only when the activity's intent is
   * non-null.
   */
  public static Intent newIntent(Context context, ArtGalleryData data) {
    Intent intent = new Intent(context, ArtMatcherSelectorActivity.class);
    StashHolder.stashExtra(data);
    return intent;
  }

  @Override
  protected ArtMatcherSelectorView provideVModule() {
    return new ArtMatcherSelectorView(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    NBSTraceEngine.startTracing(getClass().getName());
    super.onCreate(savedInstanceState);
    // Registered after super.onCreate and paired with the unregister in onDestroy, so the default
    // bus holds this activity only between those two callbacks.
    EventBus.getDefault().register(this);
    NBSAppInstrumentation.activityCreateEndIns();
  }

  @Override
  protected void onDestroy() {
    // Unregistering before super.onDestroy keeps ShowEvent deliveries from reaching an activity
    // that is being torn down.
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  /**
   * Every ShowEvent closes the screen, whatever it carries, and the MAIN thread mode makes finish
   * run on the UI thread even when the event is posted elsewhere.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(final EventPoster.ShowEvent showEvent) {
    finish();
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
