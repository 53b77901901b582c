/*
 * Settings screen for staying active in the background: it shows whether the app is exempt from
 * Android battery optimizations and holds two toggles that are written straight into the account's
 * UserConfig. onInitData inflates the layout and looks up the views; onInitView then reads the
 * config, wires the listeners and sets the toggles from the stored values. The view fields must
 * therefore be assigned before onInitView runs. On API 23 and above, tapping the status text while
 * the app is not exempt asks the system for the exemption, and the answer returns through
 * onActivityResult with REQUEST_BATTERY_EXEMPTION, which refreshes the text.
 */
package com.soldelix.appcommon.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.config2.UserConfig;
import app.logs.BatteryOptUtils;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class KeepAliveActivity extends AppActivity {
    public NBSTraceUnit _nbs_trace;
    private TextView statusText;
    private ToggleButton autoStartToggle;
    private ToggleButton lockScreenToggle;
    /**
     * Taken from the account storage in onInitView; both toggle handlers write into this object
     * directly, and no separate save call is made here.
     */
    private UserConfig keepAliveSettings;

    /**
     * Stores the auto-start toggle state via setSetting36 on every check change.
     */
    private void onAutoStartChanged(CompoundButton button, boolean isChecked) {
        keepAliveSettings.setSetting36(isChecked);
    }

    /**
     * Same pattern as the handler above, for the lock-screen toggle via setSetting37.
     */
    private void onLockScreenChanged(CompoundButton button, boolean isChecked) {
        keepAliveSettings.setSetting37(isChecked);
    }

    /**
     * Passes REQUEST_BATTERY_EXEMPTION so that onActivityResult can recognise the answer.
     */
    private void requestBatteryExemption(View view) {
        BatteryOptUtils.requestIgnoreBatteryOptimizations(this, REQUEST_BATTERY_EXEMPTION);
    }

    /**
     * Re-reads the current exemption state on each call, so the text stays correct after returning
     * from the system dialog.
     */
    private void updateStatusText() {
        if (!BatteryOptUtils.isIgnoringBatteryOptimizations(this)) {
            statusText.setText(getString(StringRes.batteryOptimizationNotIgnored));
        } else {
            statusText.setText(getString(StringRes.batteryOptimizationIgnored));
        }
    }

    /**
     * Factory for starting this screen from another context; no extras are needed.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, KeepAliveActivity.class);
    }

    /**
     * Request code matched in onActivityResult; any int works as long as both uses agree.
     */
    private static final int REQUEST_BATTERY_EXEMPTION = 100;

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        keepAliveSettings = DataCenter.getAccountStorage().getUserConfig();
        // Below API 23, neither the status text nor its click handler is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 以上才需要检测电池优化状态
            if (!BatteryOptUtils.isIgnoringBatteryOptimizations(this)) {
                // The click handler is attached only when the app is not yet exempt, since once it
                // is exempt there is nothing to request.
                statusText.setOnClickListener(
                        view -> requestBatteryExemption(view)
                );
            }
            updateStatusText();
        }
        // The listener is registered before setChecked, so restoring the stored value also runs
        // onAutoStartChanged whenever setChecked changes the state, which writes back the value
        // just read.
        autoStartToggle.setOnCheckedChangeListener(
                (button, checked) -> onAutoStartChanged(button, checked)
        );
        autoStartToggle.setChecked(keepAliveSettings.isSetting36());
        lockScreenToggle.setOnCheckedChangeListener(
                (button, checked) -> onLockScreenChanged(button, checked)
        );
        lockScreenToggle.setChecked(keepAliveSettings.isSetting37());
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activityKeepAlive);
        initToolbar();
        setToolbarTitle(getString(StringRes.keepAliveTitle));
        statusText = findViewById(ViewIds.batteryStatusText);
        autoStartToggle = findViewById(ViewIds.autoStartToggle);
        lockScreenToggle = findViewById(ViewIds.lockScreenToggle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed request leaves the status text unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_BATTERY_EXEMPTION:
                // Repeats the API check from onInitView, because the status text is only
                // maintained on API 23 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    updateStatusText();
                }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
