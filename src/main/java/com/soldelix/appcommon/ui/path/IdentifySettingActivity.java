/*
 * Lets the user turn recognition on or off, pick its path in ChoosePathActivity and set a face
 * size filter from 0 to 1, all kept in the GroupConfigDao from StorageManager. onInitData sets the
 * layout and binds the views, and onInitView then loads the saved state into them and attaches
 * listeners. Checking the toggle opens the chooser with request code 100 and the path row opens it
 * with 101. onActivityResult reads config key 1 to decide whether to show recognition as on, and
 * unchecking the toggle clears keys 4 and 1 and posts a ModelValues event.
 */
package com.soldelix.appcommon.ui.path;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.appcommon.common.CommonWebViewActivity;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import org.greenrobot.eventbus.EventBus;

import app.face.group.FaceGroupManager;
import app.core.kit.base.model.ModelValues;
import app.util.AppUtils;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

/**
 * 智能识别设置页面
 * Intelligent recognition setting page
 */
@NBSInstrumented
@Route(path = "/appcommon/identifySetting")
public class IdentifySettingActivity extends AppActivity {
    /**
     * Shared by every handler here; the entries it reads or writes are boolean key 4, string key 1
     * and float key 11.
     */
    private GroupConfigDao groupConfig;
    private TextView helpTextOne;
    private TextView helpTextTwo;
    private ConstraintLayout pathLayout;
    private TextView statusText;
    private ToggleButton enableToggle;
    private TextView thresholdButton;
    private TextView thresholdText;
    /**
     * Starts true, turns false after a successful path result, and turns true again whenever the
     * toggle is switched off. onActivityResult clears it before setChecked(true), so the listener
     * call that follows does not open the chooser again.
     */
    private boolean needsPathSelection = true;

    public static Intent newIntent(Context context) {
        return new Intent(context, IdentifySettingActivity.class);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Every view field must already be bound by onInitData, since each one is used below.
        super.onInitView(savedInstanceState);
        this.groupConfig = StorageManager.getInstance().getConfigDao();
        this.pathLayout.setOnClickListener(v -> openPathChooser(v));
        this.thresholdButton.setOnClickListener(v -> showThresholdDialog(v));
        this.helpTextOne.getPaint().setUnderlineText(true);
        this.helpTextOne.setOnClickListener(v -> openHelpPageOne(v));
        this.helpTextTwo.getPaint().setUnderlineText(true);
        this.helpTextTwo.setOnClickListener(v -> openHelpPageTwo(v));
        // The saved state is applied before the change listener is attached, so restoring a
        // checked toggle does not fire onSwitchChanged.
        boolean b = this.groupConfig.getBoolean(4, false);
        this.enableToggle.setChecked(b);
        this.statusText.setText(AppUtils.getString2(b ? StringRes.identify_on : StringRes.identify_off));
        this.enableToggle.setOnCheckedChangeListener((v, s) -> onSwitchChanged(v, s));
        this.thresholdText.setText(String.valueOf(this.groupConfig.getPitchThreshold()));
    }

    private void openPathChooser(View view) {
        // While the face group manager reports it has started, the path cannot be changed;
        // otherwise the chooser's result arrives in the else-if branch of onActivityResult.
        if (FaceGroupManager.getInstance().isStarted()) {
            ToastHelper.getInstance().showLongToast(this, StringRes.identify_running_tip);
        } else {
            startActivityForResult(ChoosePathActivity.newIntent(this), 101);
        }
    }

    /**
     * Builds a new dialog on each click; the lambda captures the EditText, so saveThreshold reads
     * whatever text it holds when the positive button is pressed.
     */
    private void showThresholdDialog(View view) {
        View inflate = getLayoutInflater().inflate(LayoutRes.dialog_input, null);
        EditText editText = (EditText) inflate.findViewById(ViewIds.et_input);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inflate);
        builder.setMessage(AppUtils.getString2(StringRes.face_size_filter_hint));
        builder.setPositiveButton("确定", (d, w) -> saveThreshold(editText, d, w));
        builder.setNegativeButton("取消", (d, w) -> d.dismiss());
        builder.show();
    }

    private void openHelpPageOne(View view) {
        startActivity(CommonWebViewActivity.newIntentWithUrl(this, "https://help.docs.example/#/help7-memory"));
    }

    private void openHelpPageTwo(View view) {
        startActivity(CommonWebViewActivity.newIntentWithUrl(this, "https://help.docs.example/#/help8-memory"));
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // The chooser opens only when a path is still needed and recognition has not started.
            // In all other cases nothing is saved here.
            if (this.needsPathSelection && !FaceGroupManager.getInstance().isStarted()) {
                startActivityForResult(ChoosePathActivity.newIntent(this), 100);
            }
        } else {
            // Undoes the on state: key 4 becomes false and key 1 is emptied, so a later result
            // check sees no path. This branch also runs when onActivityResult unchecks the toggle.
            this.groupConfig.setBoolean(4, false);
            this.statusText.setText(AppUtils.getString2(StringRes.identify_off));
            this.groupConfig.putString(1, "");
            EventBus.getDefault().post(new ModelValues());
            this.needsPathSelection = true;
        }
    }

    /**
     * Accepts only non-empty text that parses as a float in the inclusive range 0 to 1. For
     * example, 0.35 is shown and stored under key 11, while 1.5 gets the range toast.
     */
    private void saveThreshold(EditText editText, DialogInterface d, int w) {
        if (!TextUtils.isEmpty(editText.getText().toString())) {
            float parseFloat;
            try {
                parseFloat = Float.parseFloat(editText.getText().toString());
            } catch (NumberFormatException e) {
                ToastHelper.getInstance().showShortMessage(this, "请输入有效值");
                return;
            }
            if (parseFloat < 0.0f || parseFloat > 1.0f) {
                ToastHelper.getInstance().showShortMessage(this, "人脸大小过滤范围0~1");
            } else {
                this.thresholdText.setText(String.valueOf(parseFloat));
                this.groupConfig.setFloat(11, parseFloat);
                d.dismiss();
            }
        } else {
            ToastHelper.getInstance().showShortMessage(this, "请输入有效值");
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The layout must be set first, or the findViewById calls below would return null.
        setContentView(LayoutRes.activity_identify_setting);
        this.helpTextOne = (TextView) findViewById(ViewIds.tv_help_one);
        this.helpTextTwo = (TextView) findViewById(ViewIds.tv_help_two);
        this.pathLayout = (ConstraintLayout) findViewById(ViewIds.cl_path);
        this.statusText = (TextView) findViewById(ViewIds.tv_status);
        this.enableToggle = (ToggleButton) findViewById(ViewIds.tb_identify);
        this.thresholdButton = (TextView) findViewById(ViewIds.tv_threshold_set);
        this.thresholdText = (TextView) findViewById(ViewIds.tv_threshold);
        initToolbar();
        setToolbarTitle(getString(StringRes.identify_setting_title));
        setToolbarSubtitle(getString(StringRes.identify_setting_subtitle));
    }

    /**
     * A result counts as success only if key 1 now holds a non-empty string.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request comes from the toggle, which is checked at this point. Backing out of the
        // chooser, or an empty key 1, unchecks it, and the off branch then clears the config and
        // posts the event.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (!TextUtils.isEmpty(this.groupConfig.getString(1, null))) {
                    this.statusText.setText(AppUtils.getString2(StringRes.identify_on));
                    this.needsPathSelection = false;
                    this.enableToggle.setChecked(true);
                    return;
                }
                this.enableToggle.setChecked(false);
                return;
            }
            this.enableToggle.setChecked(false);
        } else if (resultCode == RESULT_OK && !TextUtils.isEmpty(this.groupConfig.getString(1, null))) {
            this.statusText.setText(AppUtils.getString2(StringRes.identify_on));
            this.needsPathSelection = false;
            this.enableToggle.setChecked(true);
        }
    }

    public NBSTraceUnit _nbs_trace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and the end marker follows it, so the traced span
        // includes the base class setup.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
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
