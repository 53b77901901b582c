/*
 * Activity that receives WeChat SDK callbacks. Each created or new intent goes to the shared API
 * handle, which calls back onReq or onResp here. For login results it forwards the authorization
 * code to the login screen, or an empty code when authorization is denied; it shows a toast on
 * cancel, and it finishes after handling any response. The lifecycle overrides wrap their super
 * calls with tracing hooks.
 */
package com.soldelix.littlememory.wxapi;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.soldelix.memory.plugin.external.WeixinManager;
import com.soldelix.memory.plugin.external.weixin.WXLoginActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.winom.olog.Log;
import app.util.AppProperties;

@NBSInstrumented
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public NBSTraceUnit _nbs_trace;

    /**
     * Started from the application context rather than this activity, which Android allows only
     * with FLAG_ACTIVITY_NEW_TASK. Zero animation ids mean the switch has no transition. The code
     * travels as the "code" extra.
     */
    private void launchLoginWithCode(String code) {
        Intent i = new Intent(this, WXLoginActivity.class);
        i.putExtra("code", code);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        Bundle anim = ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle();
        AppProperties.getInstance().getContext().startActivity(i, anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // handleIntent reads the SDK result carried by the launching intent and calls back into
        // this handler.
        WeixinManager.getInstance().getApi().handleIntent(getIntent(), this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent matching the newest delivery when this instance is reused
        // instead of recreated.
        setIntent(intent);
        WeixinManager.getInstance().getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // With a null response there is nothing to handle, so the screen just closes.
        if (resp == null) {
            finish();
            return;
        }
        // Set only on user cancel; otherwise it stays null and the toast below is skipped.
        String result = null;
        if (resp instanceof SendAuth.Resp) {
            Log.debug("WXEntryActivity", "onResp login");
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    // Denial still opens the login screen, passing an empty code for that screen
                    // to handle.
                    launchLoginWithCode("");
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    String code = ((SendAuth.Resp) resp).code;
                    launchLoginWithCode(code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "取消登录";
                    break;
                default:
                    break;
            }
        } else if (resp instanceof WXLaunchMiniProgram.Resp) {
            String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
        }
        if (!TextUtils.isEmpty(result)) {
            Toast.makeText(AppProperties.getInstance().getContext(), result, Toast.LENGTH_LONG).show();
        }
        // Finishing after every response means this screen only relays callbacks and never stays
        // open.
        finish();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
}
