/*
 * Lazily created singleton that owns one registered WeChat API handle and carries login state, the
 * requested activity class and a pending-login flag, from the login request to later readers. The
 * holder class delays construction, and so the context lookup, until the first getInstance call.
 */
package com.soldelix.memory.plugin.external;

import android.app.Activity;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.util.AppProperties;

public class WeixinManager {
    private final IWXAPI api;
    private Class<? extends Activity> activityClass;
    private boolean pendingLogin;

    private WeixinManager() {
        // true asks the SDK to check the app signature; registering the app id lets requests be
        // sent through this handle.
        api = WXAPIFactory.createWXAPI(AppProperties.getInstance().getContext(), "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");
    }

    public static WeixinManager getInstance() {
        // Class initialization of InstanceHolder makes the first call build the instance exactly
        // once, even across threads.
        return InstanceHolder.instance;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    public IWXAPI getApi() {
        return api;
    }

    public boolean isPendingLogin() {
        return pendingLogin;
    }

    public boolean isWeixinInstalled() {
        return api.isWXAppInstalled();
    }

    public void setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    public void setPendingLogin(boolean pendingLogin) {
        this.pendingLogin = pendingLogin;
    }

    private static class InstanceHolder {
        private static WeixinManager instance = new WeixinManager();
    }
}
