/*
 * Hosts the photo and media chooser fragment and acts on its callbacks. Selections pass in and out
 * through StashHolder instead of intent extras. The factory methods stash the previous selection
 * before the activity starts, and onClickFinish stashes the new one, which the caller then
 * collects with obtainResult. The media flag, the maximum count and the "to" value are copied from
 * the intent into the fragment's arguments. Publishing hands the selection to HomePublishActivity.
 * The lifecycle overrides wrap the base calls with tracing-agent hooks.
 */
package com.soldelix.bizteacher.ui.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.libphoto.ChooseActionCallback;
import com.soldelix.libphoto.ChooseImageFragment;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/biz/chooseMedias")
@NBSInstrumented
public class ChooseImageActivity extends AppActivity implements ChooseActionCallback {

    /**
     * Values for the "to" extra, which is forwarded to the fragment.
     */
    public static final int PUBLISH = 1;
    public static final int FINISH = 2;
    public static final String TO = "to";

    /**
     * Opens a photo-only picker limited to max items whose target is FINISH. The media flag is
     * left unset, so it reads as false.
     */
    public static Intent getPickPhotoIntent(Context context, ArrayList<String> oldItems, int max) {
        Intent intent = new Intent(context, ChooseImageActivity.class);
        StashHolder.stashItems(oldItems);
        intent.putExtra("max", max);
        intent.putExtra(TO, FINISH);
        return intent;
    }

    /**
     * Opens a media picker with the caller's target. No max is set, so the default of 30 applies.
     */
    public static Intent getPickMediaIntent(Context context, ArrayList<String> oldItems, int to) {
        Intent intent = new Intent(context, ChooseImageActivity.class);
        StashHolder.stashItems(oldItems);
        intent.putExtra("media", true);
        intent.putExtra(TO, to);
        return intent;
    }

    /**
     * The result is read from the stash, not from the returned intent.
     */
    public static ArrayList<String> obtainResult(Intent intent) {
        return StashHolder.takeItems();
    }

    public NBSTraceUnit _nbs_trace;


    @Override
    protected boolean needsRestart() {
        return false;
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        Intent intent = getIntent();
        boolean support = false;
        // These defaults apply when the intent or an extra is missing: no media, up to 30 items,
        // and target 0, which matches neither PUBLISH nor FINISH.
        int max = 30;
        int to = 0;
        if (intent != null) {
            support = intent.getBooleanExtra("media", false);
            max = intent.getIntExtra("max", max);
            to = intent.getIntExtra(TO, to);
        }
        // After recreation, the fragment manager has already restored the chooser into the
        // container. Adding a new one would stack a second fragment.
        if (getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer) != null) {
            // don't recreate data
            return;
        }
        Bundle data = new Bundle();
        Fragment chooseImageFragment = new ChooseImageFragment();
        data.putBoolean("media", support);
        data.putInt("max", max);
        data.putInt(TO, to);
        chooseImageFragment.setArguments(data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(IdRes.fragmentContainer, chooseImageFragment);
        transaction.commit();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.activityChooseImage);
    }

    @Override
    public void onClickFinish(List<String> selectedItems) {
        // The result intent carries no data; the selection travels through the stash.
        Intent intent = new Intent();
        StashHolder.stashItems(selectedItems);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClickPublish(List<String> selectedItems) {
        // With nothing selected, a toast is shown and the chooser stays open.
        if (selectedItems.size() != 0) {
            // The selection is copied into an ArrayList because the intent factory takes one; the
            // cast is valid since the copy is created as an ArrayList.
            List<String> resourceList = new ArrayList<>(selectedItems);
            startActivity(HomePublishActivity.newIntent(ChooseImageActivity.this, (ArrayList<String>) resourceList));
            finish();
        } else {
            ToastHelper.getInstance().showShortToast(this, StringIds.nothingSelected);
        }
    }

    @Override
    public void onClickGallery(List<String> selectedItems) {
        // Gallery and tiled-photo actions only show an unavailable toast and ignore the selection.
        ToastHelper.getInstance().showShortToast(this, StringIds.featureUnavailable);
    }

    @Override
    public void onClickTiledPhoto(List<String> selectedItems) {
        ToastHelper.getInstance().showShortToast(this, StringIds.featureUnavailable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so that the creation work is measured.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
