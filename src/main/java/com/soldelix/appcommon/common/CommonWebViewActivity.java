/*
 * Hosts a Tencent X5 WebView that is built in code and loads a page chosen from intent extras.
 * With "type" 0 it POSTs account fields as a form. Otherwise it loads the "url" extra, or a
 * help-centre path from "text", appends source=android, and adds account query parameters for the
 * app's own hosts. Pages reach CommonJs through the JavaScript name "android". File-chooser and
 * photo results come back through onActivityResult. Photos are base64-encoded on a worker thread
 * and handed to the page's postOcr function. Shared state: filePathCallback stays pending from
 * onShowFileChooser until it is answered, and loadFailed is set by load errors and cleared by a
 * reload.
 */
package com.soldelix.appcommon.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.libphoto.PhotoPicker;
import com.soldelix.memory.teacher.common.mine.CommonJs;
import com.soldelix.libphoto.UriPathUtils;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.webview.BaseWebView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yanzhenjie.permission.AndPermission;

import app.config.ApiUrls;
import app.config.UrlBuilder;
import app.device.DeviceInfo;
import app.data.local.AccountInfo;
import app.ui.res.ColorRes;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;
import app.util.AppUtils;

import com.winom.olog.Log;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

/**
 * 通用浏览器界面
 */
@NBSInstrumented
@Route(path = "/app/help")
public class CommonWebViewActivity extends AppActivity {

    public NBSTraceUnit _nbs_trace;
    private BaseWebView webView;
    private TextView backButton;
    private TextView errorView;
    private ViewGroup customViewContainer;
    private ProgressBar progressBar;
    /**
     * The WebView's pending file-chooser callback, or null. Each callback must be answered exactly
     * once, with an array of URIs or with null for a cancel, and then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private PhotoPicker photoUtil;
    /**
     * Set only from the "title" extra. While it is non-null, page titles never replace the toolbar
     * title.
     */
    private String customTitle = null;
    /**
     * Set by onReceivedError and cleared only by onReloadClick. While it is true, onPageFinished
     * leaves the error view showing.
     */
    private boolean loadFailed;
    /**
     * Read from the "is_pay" extra. It keeps account parameters out of the URL and makes onPause
     * finish the activity.
     */
    private boolean payMode = false;

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.info(TAG, "Start Load Url: " + stripQuery(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 加载结束，关闭对话框，显示web
            dismissLoadingDialog();
            Log.info(TAG, "PageFinished Url: " + stripQuery(url));
            // onPageFinished still fires after an error, so this flag keeps the error view from
            // being swapped back.
            if (!loadFailed) {
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            // The "close" button is shown only while the WebView has history to go back to.
            // backButton is null when there was no toolbar.
            if (null != backButton) {
                if (null != webView && webView.canGoBack()) {
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.info(TAG, "onReceivedError() called with: view = [" + view + "], errorCode = [" + errorCode + "], description = [" + description + "]");
            // Hides the web content and shows the error view. A tap on the error view calls
            // onReloadClick.
            view.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            loadFailed = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return super.shouldOverrideUrlLoading(webView, webResourceRequest);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("weixin://")) {
                try {
                    // 跳转第三方App
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // The bar hides from 95 onward. For example, 40 sets the bar to 40 and shows it, while
            // 96 hides it.
            if (newProgress >= 95) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            if (customTitle != null) {
                return;
            }
            // Titles starting with "http", such as a bare URL, are skipped so the toolbar keeps
            // its current title.
            if (null != title && !title.startsWith("http")) {
                setToolbarTitle(title);
            }
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
            // A full-screen custom view such as video hides the toolbar. onBackPressed uses the
            // hidden toolbar to tell that this mode is on.
            toolbar.setVisibility(View.GONE);
            customViewContainer.addView(view);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            toolbar.setVisibility(View.VISIBLE);
            customViewContainer.removeAllViews();

        }

        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier chooser that was never answered gets null first, so its page is not left
            // waiting, and then it is replaced.
            if (CommonWebViewActivity.this.filePathCallback != null) {
                CommonWebViewActivity.this.filePathCallback.onReceiveValue(null);
            }
            Log.info(TAG, "file chooser params：" + fileChooserParams.toString());
            CommonWebViewActivity.this.filePathCallback = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            if (null != fileChooserParams.getAcceptTypes() && fileChooserParams.getAcceptTypes().length > 0) {
                i.setType(fileChooserParams.getAcceptTypes()[0]); // 取第一个，即HTML控件中的过滤类型
            } else { // 否则不限类型
                i.setType("*/*");
            }
            // Request code 100 is the one onActivityResult checks to tell chooser results from
            // photo results.
            CommonWebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 100);
            return true;
        }
    };

    private static final String TAG = "CommonWebViewActivity";

    // 日志中去掉查询参数，避免输出 token
    private static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        // For example, "a/b?token=x" becomes "a/b", and a URL without '?' is returned unchanged.
        int index = url.indexOf('?');
        return index >= 0 ? url.substring(0, index) : url;
    }

    // 只有应用自己的网页或后台地址才追加登录信息（含添加班级页面的 school-app 与 api 域名）
    private static boolean isOwnHost(String url) {
        // A relative or malformed URL has a null host and yields false. Hosts are compared without
        // regard to case.
        String host = Uri.parse(url).getHost();
        return host != null && (host.equalsIgnoreCase(Uri.parse(UrlBuilder.getBaseUrl()).getHost())
                || host.equalsIgnoreCase(Uri.parse(ApiUrls.BASE_URL).getHost())
                || host.endsWith(".school-app.example") || host.endsWith(".api.example"));
    }

    /**
     * URL-encodes any value for the form body, for example "a b&c" becomes "a+b%26c". A null value
     * becomes the text "null" through String.valueOf.
     */
    private static String encodeFormValue(Object value) {
        String text = String.valueOf(value);
        try {
            // UTF-8 is always supported on the platform, so the fallback to raw text is not
            // expected to run.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * The "text" extra becomes a path fragment on the help-centre page in onInitView.
     */
    public static Intent newIntent(Context context, String text) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra("text", text);

        return intent;
    }

    public static Intent newIntentWithUrl(Context context, String url) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Does nothing without a toolbar, and backButton then stays null, which onPageFinished checks.
     */
    private void addBackButton() {
        if (null != toolbar) {
            backButton = new TextView(this);
            backButton.setTextSize(14);
            backButton.setTextColor(AppUtils.getColor(ColorRes.toolbarActionText));
            backButton.setText(getString(StringRes.close));
            backButton.setVisibility(View.GONE);
            // The button closes the whole activity instead of stepping back in page history.
            backButton.setOnClickListener(this::onBackClick2);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            layoutParams.setMarginEnd(AppUtils.dpToPx(15));
            backButton.setLayoutParams(layoutParams);
            toolbar.addView(backButton);
        }
    }

    protected void initWebSettings() {
        WebSettings webSetting = webView.getSettings();
        if (webSetting != null) {
            webSetting.setAllowFileAccessFromFileURLs(true);
            webSetting.setDomStorageEnabled(true);

            webSetting.setDefaultTextEncodingName("utf-8");
            //缩放至屏幕的大小
            webSetting.setLoadWithOverviewMode(true);
            //支持Js功能
            webSetting.setJavaScriptEnabled(true);
            //不显示缩放按键
            webSetting.setBuiltInZoomControls(false);
            // 开启数据库存储
            webSetting.setDatabaseEnabled(true);
            //设置可以支持缩放
            webSetting.setSupportZoom(true);
            //支持viewport
            webSetting.setUseWideViewPort(true);
            //自适应屏幕
            webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        // 设置chrome浏览器
        webView.setWebChromeClient(chromeClient);
        // 设置web视图客户端
        webView.setWebViewClient(webViewClient);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        addBackButton();
        photoUtil = PhotoPicker.newInstance();
        errorView.setOnClickListener(this::onReloadClick);
        initWebSettings();
        // CommonJs shares the same PhotoPicker and WebView as this activity. Its camera and
        // gallery results therefore arrive in onActivityResult below.
        webView.addJavascriptInterface(new CommonJs(this, photoUtil, webView), "android");
        String url = getIntent().getStringExtra("url");
        int type = getIntent().getIntExtra("type", -1);
        payMode = getIntent().getBooleanExtra("is_pay", false);
        String text = getIntent().getStringExtra("text");
        if (getIntent().hasExtra("title")) {
            customTitle = getIntent().getStringExtra("title");
            setToolbarTitle(customTitle);
        }
        // Type 0 sends the account as a POST form and returns early. It skips source=android and
        // the storage-permission request, and it loads nothing at all when no account is signed
        // in.
        if (type == 0) {
            AccountInfo accountInfo = DataCenter.getInstance().getAccount();
            if (null == accountInfo) {
                return;
            }
            //追加登录信息
            String postData = "nickname=" + encodeFormValue(accountInfo.getNickname()) +
                    "&avatar=" + (TextUtils.isEmpty(accountInfo.getAvatarUrl()) ? "1" : encodeFormValue(accountInfo.getAvatarUrl())) +
                    "&openid=" + encodeFormValue(accountInfo.getUid()) +
                    "&clientInfo=" + encodeFormValue(AppUtils.getAppName(this)) +
                    "&clientVersion=" + encodeFormValue(DeviceInfo.getAppVersion(this)) +
                    "&os=" + encodeFormValue(Build.VERSION.RELEASE) +
                    "&osVersion=" + Build.VERSION.SDK_INT;
            // Every value is already percent-encoded, so the body is plain ASCII whatever the
            // default charset is.
            webView.postUrl(url, postData.getBytes());
            return;
        }

        // A non-empty "url" extra wins over "text". With neither, the builder stays empty and the
        // page loaded is just "?source=android".
        StringBuilder urlS = new StringBuilder();
        if (!TextUtils.isEmpty(url)) {
            urlS.append(url);
        } else if (!TextUtils.isEmpty(text)) {
            urlS.append("https://www.helpcenter.example/help/index.html#/");
            urlS.append(text);
            // Only the "feedback" page gets a right-hand toolbar action, which onRightTextAction
            // opens as CustomerServiceHelpActivity.
            if (text.equals("feedback")) {
                addRightTextView(true, AppUtils.getString2(StringRes.feedback));
            } else {
                setRightText(View.GONE, "");
            }
        }
        // Type 1 loads the URL unchanged. Other types add source=android with the right separator,
        // for example "x?y=1" becomes "x?y=1&source=android" and "x" becomes "x?source=android".
        if (type != 1) {
            if (urlS.toString().contains("?")) {
                urlS.append("&");
                urlS.append("source=android");
            } else {
                urlS.append("?");
                urlS.append("source=android");
            }
            // Account parameters are added only outside pay mode, only when account storage
            // exists, and only for the help-centre page (url empty) or one of the app's own hosts.
            if (!payMode && null != DataCenter.getAccountStorage() && (TextUtils.isEmpty(url) || isOwnHost(url))) {
                AccountInfo accountInfo = DataCenter.getAccountStorage().getAccount();
                // The roles are sorted so they come out in a stable order. They are appended
                // through List.toString, so [a, b] becomes "[a,b]" once spaces are removed below.
                if (!CollectionUtils.isEmpty(accountInfo.getRoles())) {
                    Collections.sort(accountInfo.getRoles());
                }
                urlS.append("&roles=").append(accountInfo.getRoles());
                urlS.append("&uid=").append(accountInfo.getUid());
                urlS.append("&token=").append(accountInfo.getToken());
                if (!TextUtils.isEmpty(accountInfo.getLogToken())) {
                    try {
                        // Only the log token is URL-encoded. Roles, uid and token go in as they
                        // are.
                        urlS.append("&logtoken=").append(URLEncoder.encode(accountInfo.getLogToken(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.error(TAG, "UnsupportedEncodingException");
                    }
                }
            }
        }
        // 去掉URL中的空格
        String loadUrl = urlS.toString().replaceAll(" ", "");
        webView.loadUrl(loadUrl);
        // Storage permission is requested after the load has started. When it is granted,
        // onPermissionsGranted reloads the page.
        if (!AndPermission.hasPermissions(CommonWebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AndPermission.with(this).runtime().permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).onGranted(this::onPermissionsGranted).start();
        }
    }

    /**
     * Clears loadFailed first, so the next onPageFinished shows the web view again. The loading
     * dialog is dismissed in onPageFinished.
     */
    protected void onReloadClick(View view) {
        loadFailed = false;
        showLoadingDialog();
        webView.reload();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        setContentView(LayoutRes.activityCommonWebView);
        initToolbar();
        webView = new BaseWebView(this);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToBottom = ViewIds.webViewAnchor;
        ViewGroup container = findViewById(ViewIds.webContainer);
        container.addView(webView, 2, layoutParams);
        webView.requestDisallowInterceptTouchEvent(true);
        errorView = findViewById(ViewIds.errorView);
        customViewContainer = findViewById(ViewIds.customViewContainer);
        progressBar = findViewById(ViewIds.progressBarId);
        // The X5 extension may be absent. When it is there, the video options are passed by name
        // through invokeMiscMethod.
        IX5WebViewExtension ix5 = webView.getX5WebViewExtension();
        if (null != ix5) {
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", false);
            data.putBoolean("supportLiteWnd", true);
            data.putInt("DefaultVideoScreen", 1);
            ix5.invokeMiscMethod("setVideoParams", data);
        }
    }

    @Override
    public void finish() {
        destroyWebView();
        super.finish();
    }

    /**
     * Detaches the WebView from its parent before stopping it, turning off JavaScript, clearing it
     * and destroying it. The field itself is not set to null.
     */
    protected void destroyWebView() {
        if (null != webView) {
            ViewParent parent = webView.getParent();
            if (null != parent) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    private void onPermissionsGranted(List<String> permissions) {
        webView.reload();
    }

    private void onBackClick2(View view) {
        finish();
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    public BaseWebView getWebView() {
        return webView;
    }

    public PhotoPicker getmGetPhotoUtil() {
        return photoUtil;
    }

    /**
     * Any result other than OK cancels a pending chooser and returns at once. This happens even
     * for photo requests, so photoUtil never sees cancelled results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            cancelFileChooser();
            return;
        }
        if (requestCode == 100) {
            if (filePathCallback == null) {
                return;
            }
            Uri uri = data == null ? null : data.getData();
            if (uri == null) {
                // 取消选择
                cancelFileChooser();
                return;
            }
            Log.info(TAG, "onActivityResult" + uri.toString());

            // The chosen content URI is resolved to a file path and sent back as a file URI. A
            // path that cannot be resolved is treated as a cancel.
            String path = UriPathUtils.getPath(this, uri);
            if (TextUtils.isEmpty(path)) {
                cancelFileChooser();
                return;
            }
            uri = Uri.fromFile(new File(path));
            Log.info(TAG, "onActivityResult after parser uri:" + uri.toString());

            filePathCallback.onReceiveValue(new Uri[]{uri});
            filePathCallback = null;
        } else {
            // Every other request code goes to photoUtil first. Then a camera or gallery result
            // passes its image URI on to the page.
            photoUtil.onActivityResult(requestCode, resultCode, data);
            if (photoUtil.isTakePhotoRequest(requestCode)) {
                // 拍照选取
                processImageUri(photoUtil.getTakePhotoUri());
            } else if (photoUtil.isPickPhotoRequest(requestCode)) {
                // 相册选取
                processImageUri(photoUtil.getPickPhotoUri());
            }
        }
    }

    /**
     * Answering with null tells the WebView the choice was cancelled. Clearing the field makes a
     * second call do nothing.
     */
    private void cancelFileChooser() {
        if (null != filePathCallback) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Encoding runs on a ThreadManager worker so large images do not block the UI thread.
     */
    private void processImageUri(Uri imageUri) {
        if (null == imageUri) {
            return;
        }
        ThreadManager.getInstance().execute(() -> {
            postOcrResult(imageUri);
        });
    }

    private void postOcrResult(Uri imageUri) {
        // 注意:该方法要放到后台线程执行，不要卡主主线程
        // 进行ocr操作

        String base64Image = MediaUtils.encodeImageBase64(imageUri);
        // Newlines are removed so the base64 text fits in one JavaScript string literal. For
        // example, "AB\nCD" gives javascript:postOcr("ABCD");.
        String url = "javascript:postOcr(\"" + base64Image.replace("\n", "") + "\");";
        // The WebView must be driven from the UI thread, so the call is posted back to it.
        runOnUiThread(() -> {
            runJavascript(url);
        });
    }

    private void runJavascript(String url) {
        if (null != webView) {
            webView.evaluateJavascript(url, null);
        }
    }

    @Override
    public void onBackPressed() {
        if (toolbar.getVisibility() == View.GONE) {
            toolbar.setVisibility(View.VISIBLE);
            customViewContainer.removeAllViews();
            webView.reload();
        } else if (null != webView && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        // The window format is set before super.onCreate, while the window is being set up.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (payMode) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded so PhotoPicker can go on with a camera or gallery
        // request it started.
        photoUtil.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        startActivity(new Intent(view.getContext(), CustomerServiceHelpActivity.class));
    }

    @Override
    protected boolean needsRestart() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key press is reported to the NetworkBench agent before normal key handling.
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
