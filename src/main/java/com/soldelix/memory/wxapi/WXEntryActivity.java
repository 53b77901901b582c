/*
 * Receives callbacks from the WeChat Open SDK. Each incoming intent, at creation or through
 * onNewIntent, goes to the SDK's handleIntent with this activity as handler. The activity finishes
 * after any response. A successful or denied SendAuth login starts WXLoginActivity with the auth
 * code, and a user cancel shows a toast. Requests are ignored. The remaining overrides add NBS
 * monitoring calls around the superclass lifecycle calls.
 */
package com.soldelix.memory.wxapi;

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
import com.winom.olog.Logger2;

import app.util.AppProperties;

@NBSInstrumented
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public NBSTraceUnit _nbs_trace;

    /**
     * The login screen is started from the application context held by AppProperties. A start from
     * a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and this activity finishes right after
     * the call.
     */
    private void startLoginActivity(String code) {
        Intent intent = new Intent(this, WXLoginActivity.class);
        intent.putExtra("code", code);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        );
        Bundle bundle = ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle();
        AppProperties.getInstance().getContext().startActivity(intent, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);

        WeixinManager.getInstance().getApi().handleIntent(getIntent(), this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent() calls return it instead of the one the
        // activity was created with.
        setIntent(intent);
        WeixinManager.getInstance().getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // A null response still finishes the activity, so this transparent entry point never stays
        // open.
        if (baseResp == null) {
            finish();
            return;
        }

        String errMsg = null;

        if (baseResp instanceof SendAuth.Resp) {
            // 微信登录信息
            Logger2.debug("WXEntryActivity",  "onResp login");
            switch (baseResp.errCode) {
                // A denied authorization still opens the login screen, but with an empty code;
                // only ERR_OK passes the code from the response.
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    startLoginActivity("");
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    startLoginActivity(((SendAuth.Resp) baseResp).code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    // Only a user cancel sets a message; other error codes finish without
                    // feedback.
                    errMsg = "取消登录";
                    break;
                default:
                    break;
            }
        } else if (baseResp instanceof WXLaunchMiniProgram.Resp) {
            // 小程序的返回信息
            String extMsg = ((WXLaunchMiniProgram.Resp) baseResp).extMsg;
        }

        if (!TextUtils.isEmpty(errMsg)) {
            // The toast uses the application context so it can outlive this activity, which
            // finishes on the next line.
            Toast.makeText(AppProperties.getInstance().getContext(), errMsg, Toast.LENGTH_LONG).show();
        }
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
