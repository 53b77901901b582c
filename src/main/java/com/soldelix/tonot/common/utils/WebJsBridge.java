/*
 * Exposes methods to JavaScript in a WebView. Through them a page can open routed pages via
 * ARouter with a URL-decoded address, finish the hosting activity, post a JSON share configuration
 * as a ShareItem on the EventBus, and pass URLs to UrlRouteMap. JavaScript calls arrive on a
 * WebView background thread, so finishing moves to the UI thread and JSON parsing moves to the
 * thread pool.
 */
package com.soldelix.tonot.common.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import app.route.UrlRouteMap;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.tonot.common.model.ShareItem;
import com.winom.olog.Log;
import org.greenrobot.eventbus.EventBus;

import java.net.URLDecoder;

public class WebJsBridge {
    private Context context;

    public WebJsBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void openView(String url) {
        // The one-argument URLDecoder.decode uses the platform default charset and turns '+' into
        // a space. The decoded text is passed as the "url" extra.
        ARouter.getInstance().build("/appcommon/payment").withString("url", URLDecoder.decode(url)).navigation(context);
    }

    @JavascriptInterface
    public void normalOpenView(String url) {
        ARouter.getInstance().build("/app/help").withString("url", URLDecoder.decode(url)).navigation(context);
    }

    @JavascriptInterface
    public void closeView(String tag) {
        // Nothing happens when the context is not an Activity.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(this::finishActivity);
        }
    }

    private void finishActivity(){
        ((Activity) context).finish();
    }

    @JavascriptInterface
    public void wxShareConfig(final String config) {
        if(TextUtils.isEmpty(config)) {
            return;
        }
        Log.info("ShareJs", "receive share js: " + config);
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ShareItem shareItem;
                // Malformed JSON throws inside this pool task. Because no callback is given, the
                // exception reaches the pool's uncaught handler and the share is not posted.
                shareItem = GsonUtils.getGson().fromJson(config, ShareItem.class);

                // Only items with a non-empty type are posted. Subscribers are invoked on this
                // pool thread unless their thread mode says otherwise.
                if (shareItem != null && !TextUtils.isEmpty(shareItem.type)) {
                    EventBus.getDefault().post(shareItem);
                }
            }
        });
    }

    @JavascriptInterface
    public void navigate(String url) {
        if(TextUtils.isEmpty(url)) {
            return;
        }
        // Empty URLs are ignored. Any other URL goes to UrlRouteMap with the bridge's context.
        UrlRouteMap.route(context, url);
    }
}
