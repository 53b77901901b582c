/*
 * Shows a group that needs attention, in one of two modes chosen by the "from" extra. When "from"
 * is 1, only the extra layout is shown. Otherwise, a three-column grid of the group's feature
 * photos is loaded through GroupErrorPresenter. Buttons move a small integer state from 1 to 6
 * through updateState, and the detail, confirm and contact clicks branch on that state. They may
 * open UnrecognizedActivity for a result, disband the group and navigate to /app/home, or show a
 * toast and finish. A RESULT_OK from any started activity reloads the photos and enters state 5.
 * The lifecycle overrides only wrap the super calls in tracing hooks.
 */
package com.soldelix.bizteacher.ui.grouperror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.ui.unrecognized.UnrecognizedActivity;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/biz/groupError")
@NBSInstrumented
public class GroupErrorActivity extends MvpActivity<GroupErrorPresenter> implements GroupErrorView{
    /**
     * Only group_id is put, so an activity started this way reads "from" as 0 and opens in
     * photo-grid mode.
     */
    public static Intent newIntent(Context context, int groupId) {
        Intent intent = new Intent(context, GroupErrorActivity.class);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    private RecyclerView photoList;
    private TextView titleText;
    private TextView actionButton;
    private TextView subtitleText;
    private TextView detailText;
    private TextView contactButton;
    private ConstraintLayout extraLayout;
    private TextView infoText;
    private TextView confirmButton;
    private LinearLayout retryLayout;
    private TextView state1Button;
    private TextView state2Button;
    private TextView state3Button;
    private FrameLayout emptyLayout;
    private LinearLayout bottomLayout;
    private LinearLayout contentLayout;
    private GroupErrorAdapter adapter;
    /**
     * Holds the value last passed to updateState and stays 0 until a state button is clicked. In
     * state 0, a detail click falls through to opening UnrecognizedActivity.
     */
    private int state;

    @Override
    protected GroupErrorPresenter onCreatePresenter() {
        return new GroupErrorPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // A missing extra gives group id 0.
        int groupId = getIntent().getIntExtra("group_id", 0);
        // These listeners use the views assigned in onInitData, so that method must already have
        // run.
        state1Button.setOnClickListener(view -> {
            onState1Click(view);
        });
        state2Button.setOnClickListener(view -> {
            onState2Click(view);
        });
        state3Button.setOnClickListener(view -> {
            onState3Click(view);
        });
        actionButton.setOnClickListener(view -> {
            onState4Click(view);
        });
        detailText.setOnClickListener(view -> {
            onActionClick(view);
        });
        confirmButton.setOnClickListener(view -> {
            onDisbandClick(view);
        });
        contactButton.setOnClickListener(view -> {
            onContactClick(view);
        });
        // In mode 1 the adapter is never created and no loading starts.
        if (getIntent().getIntExtra("from", 0) == 1) {
            setTitle(StringIds.O3);
            extraLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            setTitle(StringIds.z3);
            photoList.setLayoutManager(new GridLayoutManager(this, 3));
            adapter = new GroupErrorAdapter(new ArrayList<PhotoFeatureItem>());
            photoList.setAdapter(adapter);
            // The loading dialog is dismissed in loadSuccess once the presenter delivers the
            // features.
            showLoadingDialog();
            presenter.setGroupId(groupId);
            presenter.loadFeatures();
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.r);
        initToolbar();
        photoList = findViewById(IdRes.f4);
        titleText = findViewById(IdRes.f9);
        actionButton = findViewById(IdRes.G5);
        subtitleText = findViewById(IdRes.i6);
        retryLayout = findViewById(IdRes.m3);
        state1Button = findViewById(IdRes.L7);
        state2Button = findViewById(IdRes.l9);
        state3Button = findViewById(IdRes.Z8);
        contentLayout = findViewById(IdRes.R2);
        contactButton = findViewById(IdRes.z6);
        detailText = findViewById(IdRes.G8);
        confirmButton = findViewById(IdRes.h6);
        extraLayout = findViewById(IdRes.e3);
        infoText = findViewById(IdRes.E8);
        emptyLayout = findViewById(IdRes.s0);
        bottomLayout = findViewById(IdRes.M2);
    }

    @Override
    public void loadSuccess(List<PhotoFeatureItem> featureList) {
        dismissLoadingDialog();
        // Replaces the grid contents with the newly loaded list.
        adapter.setNewData(featureList);
    }
    @Override
    public void disBandSuccess() {
        dismissLoadingDialog();
        // After a successful disband, the app navigates to the home route instead of returning to
        // the previous screen.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/home").navigation(GroupErrorActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked. Any RESULT_OK, such as one from request 100, reloads the
        // features, sets a new title and enters state 5.
        switch (resultCode) {
            case Activity.RESULT_OK:
                showLoadingDialog();
                presenter.loadFeatures();
                setTitle(StringIds.B3);
                updateState(5);
                break;
            default:
                break;
        }
    }

    private void onState1Click(View view) {
        updateState(1);
    }

    private void onState2Click(View view) {
        updateState(2);
    }

    private void onState3Click(View view) {
        updateState(3);
    }

    private void onState4Click(View view) {
        updateState(4);
    }

    /**
     * State 5 advances to 6. State 6 shows the extra layout with fresh info and confirm texts.
     * Every other state, including 0, opens UnrecognizedActivity for a result.
     */
    private void onActionClick(View view) {
        if (state == 5) {
            updateState(6);
        } else if(state == 6) {
            setTitle(StringIds.A3);
            infoText.setText(AppUtils.getString2(StringIds.N3));
            confirmButton.setText(AppUtils.getString2(StringIds.U3));
            extraLayout.setVisibility(View.VISIBLE);
        } else {
            // The group id comes from the presenter; the extra argument 2 and request code 100 are
            // passed as shown.
            startActivityForResult(UnrecognizedActivity.newIntent(GroupErrorActivity.this, presenter.getGroupId(), 2), 100);
        }
    }

    /**
     * In state 6 the confirm button only toasts and closes the screen. In any other state it
     * starts a disband, which ends in disBandSuccess.
     */
    private void onDisbandClick(View view) {
        if(state == 6) {
           ToastHelper.getInstance().showShortToast(GroupErrorActivity.this, StringIds.N3);
           finish();
        } else {
            showLoadingDialog();
            presenter.disband();
        }
    }

    /**
     * In state 6 the contact button toasts and closes the screen. Otherwise it reveals the extra
     * layout under a new title.
     */
    private void onContactClick(View view) {
        if (state == 6) {
            ToastHelper.getInstance().showShortToast(GroupErrorActivity.this, StringIds.D3);
            finish();
        } else {
            extraLayout.setVisibility(View.VISIBLE);
            setTitle(StringIds.C3);
        }
    }

    /**
     * Visibility follows the state. State 4 hides the content and action button and shows the
     * retry layout. States 5 and 6 also hide the action button. The contact button shows only in 3
     * and 6. Each branch then sets its own title and subtitle texts, and some also set the detail
     * or contact text.
     */
    private void updateState(int state) {
        this.state = state;
        contentLayout.setVisibility(state == 4 ? View.GONE : View.VISIBLE);
        actionButton.setVisibility(state == 4 || state == 5 || state == 6 ? View.GONE : View.VISIBLE);
        retryLayout.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
        contactButton.setVisibility(state == 3 || state == 6 ? View.VISIBLE : View.GONE);
        if (state == 1) {
            titleText.setText(AppUtils.getString2(StringIds.M3));
            subtitleText.setText(AppUtils.getString2(StringIds.L3));
        } else if (state == 2) {
            titleText.setText(AppUtils.getString2(StringIds.T3));
            subtitleText.setText(AppUtils.getString2(StringIds.S3));
        } else if (state == 3) {
            titleText.setText(AppUtils.getString2(StringIds.Q3));
            subtitleText.setText(AppUtils.getString2(StringIds.P3));
            detailText.setText(AppUtils.getString2(StringIds.K3));
        } else if (state == 4) {
            titleText.setText(AppUtils.getString2(StringIds.R3));
        } else if (state == 5) {
            titleText.setText(AppUtils.getString2(StringIds.I3));
            subtitleText.setText(AppUtils.getString2(StringIds.H3));
            detailText.setText(AppUtils.getString2(StringIds.J3));
        } else if (state == 6) {
            // State 6 hides the subtitle; none of the branches below makes it visible again.
            subtitleText.setVisibility(View.GONE);
            titleText.setText(AppUtils.getString2(StringIds.F3));
            contactButton.setText(AppUtils.getString2(StringIds.G3));
            detailText.setText(AppUtils.getString2(StringIds.E3));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle override brackets the matching super call with tracing begin and end
        // hooks and changes no screen behavior.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, keyEvent);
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

    /**
     * Trace unit field used by the tracing library; nothing in this class reads it.
     */
    public NBSTraceUnit _nbs_trace;
}
