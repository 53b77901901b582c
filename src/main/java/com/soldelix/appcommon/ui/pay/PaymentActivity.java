/*
 * Loads an http or https page from the url intent extra in the Tencent smtt web view, adding a
 * Referer header that depends on test mode. onInitData creates the web view and onInitView
 * configures it and starts the load, so the view must exist first. The client passes weixin links
 * to other apps, hides the loading dialog when a page finishes, and closes the activity on a load
 * error. The activity also finishes whenever it pauses, and onDestroy tears the web view down.
 */
package com.soldelix.appcommon.ui.pay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.webview.BaseWebView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.winom.olog.Log;
import app.util.AppProperties;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

@NBSInstrumented
@Route(path = "/appcommon/payment")
public class PaymentActivity extends AppActivity {
    private BaseWebView webView;

    /**
     * One client serves the whole page session; an error reported here ends the activity.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissLoadingDialog();
            Log.info("PaymentActivity", "PageFinished Url: ");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.info("PaymentActivity", "Start Load Url: ");
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            Log.info("PaymentActivity", "onReceivedError() called with: view = [" + webView + "], errorCode = [" + errorCode + "], description = [" + description + "]");
            PaymentActivity.this.finish();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload adds nothing, so weixin links are caught only when the string overload
            // below is called.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("weixin://")) {
                try {
                    // A view intent lets whichever app handles the weixin scheme open the link.
                    // Returning true stops the web view from loading it itself.
                    Intent it = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    startActivity(it);
                    return true;
                } catch (Exception ex) {
                    // If startActivity throws, for example because no app accepts the intent, the
                    // error is logged, the activity finishes, and false is returned.
                    Log.exception("PaymentActivity", "start weixin url error", ex);
                    PaymentActivity.this.finish();
                    return false;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        WebSettings settings = this.webView.getSettings();
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(2);
        }
        this.webView.setWebViewClient(webViewClient);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setUseWideViewPort(true);
        String url = getIntent().getStringExtra("url");
        if (!isWebUrl(url)) {
            Log.info("PaymentActivity", "Unsupported Url");
            finish();
            return;
        }
        Map<String, String> extraHeaders = new HashMap<>();
        // The header map is passed only with this first load call.
        extraHeaders.put("Referer", AppProperties.getInstance().isTestMode() ? "https://www.apitest2.service.example" : "https://www.service.example");
        this.webView.loadUrl(url, extraHeaders);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        // A string with no scheme gives a null scheme, and both equalsIgnoreCase checks then
        // return false.
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        this.webView = new BaseWebView(this);
        this.webView.requestDisallowInterceptTouchEvent(true);
        // Width and height are both one dp in pixels, so the web view takes almost no screen
        // space.
        int AVParam_SCENE_SCALE = AppUtils.dpToPx(1.0f);
        addContentView(this.webView, new ViewGroup.LayoutParams(AVParam_SCENE_SCALE, AVParam_SCENE_SCALE));
    }

    @Override
    public AssetManager getAssets() {
        return this.getResources().getAssets();
    }

    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        // Zero animation resources turn off the transition here and again in onDestroy.
        this.overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onDestroy() {
        if (this.webView != null) {
            // The web view is detached from its parent before it is stopped, cleared and
            // destroyed; the null check covers a web view that was never created.
            ViewParent parent = this.webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.webView);
            }
            this.webView.stopLoading();
            this.webView.getSettings().setJavaScriptEnabled(false);
            this.webView.clearHistory();
            this.webView.clearView();
            this.webView.removeAllViews();
            this.webView.destroy();
        }
        this.overridePendingTransition(0, 0);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means that opening a weixin link, which brings another app to
        // the front, also closes this page.
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
