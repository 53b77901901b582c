/*
 * Reads a "code" extra from the intent, sends it with a trial flag to the WeChat login endpoint,
 * and handles the reply. The request runs on the RxJava IO scheduler and the reply arrives on the
 * main thread. On success it opens the activity class registered with WeixinManager, passing the
 * account built from the response, and finishes. On failure it shows an error dialog, and closing
 * that dialog finishes the activity. Visibility changes to loadingLayout are posted to the main
 * looper, so onInitData must have bound loadingLayout before any posted change runs.
 */
package com.soldelix.memory.plugin.external.weixin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.memory.plugin.external.DialogStrings;
import com.soldelix.memory.R;
import com.soldelix.memory.plugin.external.WeixinManager;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.winom.olog.Logger2;

import app.data.local.AccountInfo;
import app.statistics.StatisticsUploader;

/**
 * Finishes a WeChat login with the authorization code passed in the intent.
 */
public class WXLoginActivity extends AppActivity {

    /**
     * Holds the in-flight login subscription so onDestroy can dispose it and no success or error
     * callback reaches a destroyed activity.
     */
    private io.reactivex.disposables.Disposable disposable;
    private RelativeLayout loadingLayout;

    /**
     * Runs from both onInitView and onNewIntent, so every intent carrying a non-empty "code"
     * starts a new request. A null intent or a missing or empty code finishes the activity without
     * any network call.
     */
    private void handleLogin() {
        Logger2.info("WXLoginActivity", "handleLogin");
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String code = intent.getStringExtra("code");
        if (TextUtils.isEmpty(code)) {
            finish();
            return;
        }
        startLogin(code);
    }

    /**
     * Dismiss listener for the error dialog. The OK button, the back key and any other way of
     * closing the dialog all end here, so a failed login always leaves the screen.
     */
    private void finishOnDismiss(DialogInterface dialog) {
        finish();
    }

    private void setLoadingVisible(boolean visible) {
        loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only an OtherErrorCodeException can pick a specific message. For example, code 10006 selects
     * account_disabled and 10025 selects trial_user_invalid. Any other code, and every other
     * exception type, keeps the generic login_failed title.
     */
    private void showLoginError(Throwable t) {
        Logger2.info("WXLoginActivity", "on login failed, " + t);
        int reason = DialogStrings.login_failed;
        if (t instanceof OtherErrorCodeException) {
            int errorCode = ((OtherErrorCodeException) t).getErrorCode();
            switch (errorCode) {
                case 10006:
                    reason = DialogStrings.account_disabled;
                    break;
                case 10025:
                    reason = DialogStrings.trial_user_invalid;
                    break;
            }
        }

        postLoadingVisible(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(reason);
        builder.setPositiveButton(DialogStrings.confirm, (dialog, which) -> dialog.dismiss());
        Dialog d = builder.create();
        // Blocks dismissal by an outside tap, so the user must confirm or press back; either one
        // triggers finishOnDismiss.
        d.setCanceledOnTouchOutside(false);
        d.setOnDismissListener(this::finishOnDismiss);
        d.show();
    }

    /**
     * Reads the target class and then clears it on WeixinManager, so the registration is used for
     * this one login only. The account goes under the extra key "accout" exactly as spelled, and
     * the receiver must read that same key. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of
     * the target to the front and removes the activities above it.
     */
    private void onLoginSuccess(LoginResponse resp) {
        Logger2.info("WXLoginActivity", "on login success");
        Intent i = new Intent(this, WeixinManager.getInstance().getActivityClass());
        WeixinManager.getInstance().setActivityClass(null);
        i.putExtra("accout", AccountInfo.fromLoginResponse(resp));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        StatisticsUploader.reportUmengEvent("WxLoginFinished");
        postLoadingVisible(false);
        finish();
    }

    /**
     * new Handler() binds to the calling thread's looper. Every caller here runs on the main
     * thread, either in lifecycle callbacks or in callbacks observed on mainThread(), so the
     * visibility change runs as the next main-thread message rather than immediately.
     */
    private void postLoadingVisible(boolean visible) {
        new Handler().post(() -> setLoadingVisible(visible));
    }

    /**
     * The trial flag comes from WeixinManager.isPendingLogin(). The spinner is shown before the
     * request is built, and the success and error paths each hide it again.
     */
    private void startLogin(String code) {
        Logger2.info("WXLoginActivity", "start login");
        postLoadingVisible(true);
        WxLoginApi api = RetrofitClient.instance().createApiService(WxLoginApi.class);
        LoginRequest req = new LoginRequest();
        req.loginCode = code;
        req.onTrial = WeixinManager.getInstance().isPendingLogin();
        disposable = api.loginByWechat(req)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onLoginSuccess,
                        this::showLoginError);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        handleLogin();
    }

    @Override
    protected boolean needsRestart() {
        return false;
    }

    /**
     * Inflates the layout and binds loadingLayout, which the posted visibility updates depend on.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.wx_login_friend_activity);
        loadingLayout = findViewById(R.id.loading_layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    /**
     * setIntent must come before handleLogin, because handleLogin reads getIntent() and would
     * otherwise see the old intent's code.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLogin();
    }
}
