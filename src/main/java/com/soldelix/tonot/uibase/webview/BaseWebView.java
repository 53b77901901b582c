/*
 * Configures an X5 WebView with fixed settings at construction and tracks whether the user has
 * touched it since the last programmatic load. Each load method first calls the superclass and
 * then passes a URL to onUrlNavigated, which clears the touch flag. Data loads and reload pass the
 * view's current URL; the other loads pass their argument. setWebViewClient wraps the caller's
 * client and forwards its callbacks. When the caller does not claim a navigation and a touch has
 * happened, the wrapper loads that navigation in this view through loadUrl, which clears the flag
 * again.
 */
package com.soldelix.tonot.uibase.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soldelix.tonot.common.utils.MiscUtils;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import app.util.AppProperties;

import java.util.Map;

public class BaseWebView extends WebView {
    // Set on a touch-down; cleared whenever a new page is loaded.
    private boolean touched;

    public BaseWebView(Context context) {
        super(context);
        initSettings();
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    /**
     * Called by every constructor, and remote content debugging is enabled only when AppProperties
     * reports the provider ready. Wide viewport with overview mode fits pages to the view width,
     * and text zoom 100 keeps font scaling fixed. The app cache is off and LOAD_NO_CACHE makes
     * each load go to the network.
     */
    private void initSettings() {
        WebSettings settings = getSettings();
        if (AppProperties.getInstance().isProviderReady()) {
            setWebContentsDebuggingEnabled(true);
        }
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        // Appends " tonot/" plus the version name to the engine's default agent string, keeping
        // the default part in front.
        settings.setUserAgentString(settings.getUserAgentString() + " tonot/"+ MiscUtils.getVersionName());
        settings.setLoadsImagesAutomatically(true);
    }

    /**
     * Any new load clears the flag, including a null or empty URL such as getUrl may give after a
     * data load. Only a javascript: URL keeps it.
     */
    private void onUrlNavigated(String url) {
        if (TextUtils.isEmpty(url)) {
            resetTouchState();
            return;
        }
        // javascript: calls do not navigate away from the page
        if (url.startsWith("javascript:")) {
            return;
        }
        resetTouchState();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Protected, so subclasses can clear the flag and return later link navigations to default
     * handling.
     */
    protected void resetTouchState() {
        touched = false;
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        // Data loads have no URL argument, so whatever getUrl returns right after the superclass
        // call is checked.
        onUrlNavigated(getUrl());
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        onUrlNavigated(getUrl());
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        onUrlNavigated(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        onUrlNavigated(url);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN sets the flag, and the event is always passed on to the superclass, so
        // scrolling and clicks still work.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touched = true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        super.postUrl(url, postData);
        onUrlNavigated(url);
    }

    @Override
    public void reload() {
        super.reload();
        onUrlNavigated(getUrl());
    }

    @Override
    public void setWebViewClient(final WebViewClient webViewClient) {
        // The caller's client is never registered directly; this wrapper is, and a null argument
        // makes each callback fall back to the default WebViewClient behaviour.
        super.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                if (null != webViewClient) {
                    webViewClient.onPageFinished(view, url);
                } else {
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (null != webViewClient) {
                    webViewClient.onPageStarted(view, url, favicon);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (null != webViewClient) {
                    webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The caller's client decides first, and a true result ends handling here.
                if (null != webViewClient && webViewClient.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                // With no touch-down since the last load, the default handling decides.
                if (!touched) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // a navigation after user interaction is loaded in this view
                loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (null != webViewClient && webViewClient.shouldOverrideUrlLoading(view, request)) {
                    return true;
                }
                if (!touched) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                // Same rule as the String overload, with the URL taken from the request. The
                // overridden loadUrl clears the touch flag, so a further navigation without a new
                // tap goes to default handling.
                loadUrl(request.getUrl().toString());
                return true;
            }
        });
    }
}
