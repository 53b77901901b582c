/*
 * Base activity that logs every lifecycle step. On creation it may relaunch the app's launcher
 * entry and finish itself when needsRestart() holds and DataCenter reports no login; otherwise it
 * tints the status bar and then calls onInitData before onInitView. Subclasses call initToolbar
 * once their layout holds the toolbar view, and until then toolbar is null and every toolbar
 * helper returns without effect. Clicks on the right-side text views end in onRightTextAction, and
 * clicks on the right image end in onRightImageAction. One lazily created loading dialog is shown
 * and dismissed on request, and is dismissed again in onDestroy.
 */
package com.soldelix.tonot.uibase.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.util.AppProperties;
import app.util.AppUtils;
import app.resource3.ColorIds;
import app.resource3.DimenIds;
import app.resource3.DrawableIds;
import app.resource3.IdRes;
import lib.ui.base.res.StyleIds;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.widget.MessageDialog;
import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;
import statusbar.util.StatusBarUtils;

/**
 * Description:
 * 基类Activity
 */

@NBSInstrumented
public abstract class AppActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    private static final String TAG = "AppActivity";
    protected Toolbar toolbar;
    /**
     * Null until showStatusBar or hiddenStatusBar first runs; only a non-null value is written in
     * onSaveInstanceState.
     */
    private Boolean statusBarShowed = null;
    /**
     * Set by addRightTextView, which builds and adds a new view on each call and keeps only the
     * latest; setRightText does nothing while this is null.
     */
    TextView rightTextView;
    /**
     * Created on the first showLoadingDialog call and reused afterwards; null before that.
     */
    private MessageDialog loadingDialog;
    /**
     * Simple class name used in log lines and breadcrumbs; it is null before onCreate assigns it.
     */
    private String activityName;

    /**
     * Null-safe static wrappers, so callers holding a possibly null activity need no check.
     */
    public static void hiddenStatusBar(AppActivity appActivity) {
        if (null != appActivity) {
            appActivity.hiddenStatusBar();
        }
    }

    public static void showStatusBar(AppActivity appActivity) {
        if (null != appActivity) {
            appActivity.showStatusBar();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The instrumentation enter/exit pair brackets the click; returning false reports the item
        // as not handled.
        NBSActionInstrumentation.onMenuItemClickEnter(item, this);
        NBSActionInstrumentation.onMenuItemClickExit();
        return false;
    }

    /**
     * Both setTitle overrides write to the toolbar instead of the window title, so a title set
     * before initToolbar is dropped.
     */
    @Override
    public void setTitle(int titleId) {
        if (null != toolbar) {
            toolbar.setTitle(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (null != toolbar) {
            toolbar.setTitle(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = getClass().getSimpleName();
        Logger2.info(TAG, "%s onCreate", activityName);
        //需要时重新启动应用并关闭当前页面
        if (needsRestart() && !DataCenter.getInstance().isLoggedIn()) {
            // An application context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            Context context = AppProperties.getInstance().getContext();
            Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // getLaunchIntentForPackage returns null when the package has no launcher entry; in
            // that case the activity is only finished.
            if (null != mainIntent) {
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            }
            finish();
            // Returning here skips tinting, both init hooks and the onCreate breadcrumb.
            return;
        }
        // 状态栏染色
        if (isStatusBarTinted()) {
            StatusBarUtils.setColor(this, AppUtils.getColor(ColorIds.status_bar));
            StatusBarUtils.setLightMode(this);
        }
        // Data is initialised before views, so onInitView can use what onInitData loaded from the
        // same bundle.
        onInitData(savedInstanceState);
        onInitView(savedInstanceState);
        NBSAppAgent.leaveBreadcrumb(activityName + " onCreate");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != statusBarShowed) {
            outState.putBoolean("status_bar_showed", statusBarShowed);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger2.info(TAG, "%s onStart", activityName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "%s onResume", activityName);
        NBSAppAgent.leaveBreadcrumb(activityName + " onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "%s onPause", activityName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger2.info(TAG, "%s onStop", activityName);
        NBSAppAgent.leaveBreadcrumb(activityName + " onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger2.info(TAG, "%s onRestart", activityName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog that is still showing, so it does not stay up after the
        // activity is gone.
        dismissLoadingDialog();
        Logger2.info(TAG, "%s onDestroy", activityName);
    }

    /**
     * 在onCreate函数中调用，初始化UI组件的函数
     */
    protected void onInitView(Bundle savedInstanceState) {
    }

    /**
     * Empty hook, called from onCreate just before onInitView.
     */
    protected void onInitData(Bundle savedInstanceState) {
    }

    /**
     * 是否需要在必要时自动重启应用程序
     */
    protected boolean needsRestart() {
        // Defaults to true, so any subclass that does not override this is finished and the app
        // relaunched whenever no user is logged in.
        return true;
    }

    /**
     * 是否状态栏染色
     */
    protected boolean isStatusBarTinted() {
        // Defaults to true; override to return false to keep the window's own status bar colour.
        return true;
    }

    // 显示状态栏
    public void showStatusBar() {
        // Showing clears FULLSCREEN and adds FORCE_NOT_FULLSCREEN, and hiddenStatusBar does the
        // reverse, so each call fully undoes the other; each also records the state.
        statusBarShowed = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    // 隐藏状态栏
    public void hiddenStatusBar() {
        statusBarShowed = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * All three showRightText variants reuse the toolbar_right_text view from the toolbar layout,
     * which must contain it or the next call throws. The image id is applied as the view's
     * background.
     */
    protected void showRightText(boolean enable, String text, int left_image_id) {
        if (null == toolbar) {
            return;
        }
        TextView toolbar_right_text = toolbar.findViewById(IdRes.toolbar_right_text);
        toolbar_right_text.setBackgroundResource(left_image_id);
        toolbar_right_text.setVisibility(enable ? View.VISIBLE : View.GONE);
        toolbar_right_text.setText(text);
        toolbar_right_text.setOnClickListener(this::onSubRightTextClick);
    }

    /**
     * textColor is a colour value, not a resource id; the click path reaches onRightTextAction, as
     * the other variants do.
     */
    protected void showRightText(boolean enable, String text, int left_image_id, int textColor) {
        if (null == toolbar) {
            return;
        }
        TextView toolbar_right_text = toolbar.findViewById(IdRes.toolbar_right_text);
        toolbar_right_text.setBackgroundResource(left_image_id);
        toolbar_right_text.setTextColor(textColor);
        toolbar_right_text.setVisibility(enable ? View.VISIBLE : View.GONE);
        toolbar_right_text.setText(text);
        toolbar_right_text.setOnClickListener(this::onActionTextClick);
    }

    /**
     * setTextSize(float) uses sp, so textsize 14 renders as 14sp.
     */
    protected void showRightTextSized(boolean enable, String text, int left_image_id, int textsize) {
        if (null == toolbar) {
            return;
        }
        TextView toolbar_right_text = toolbar.findViewById(IdRes.toolbar_right_text);
        toolbar_right_text.setBackgroundResource(left_image_id);
        toolbar_right_text.setTextSize(textsize);
        toolbar_right_text.setVisibility(enable ? View.VISIBLE : View.GONE);
        toolbar_right_text.setText(text);
        toolbar_right_text.setOnClickListener(this::onTitleRightTextClick);
    }

    /**
     * Requires toolbar_right_image in the toolbar layout; clicks end in onRightImageAction.
     */
    protected void showRightImage(boolean enable, int left_image_id) {
        if (null == toolbar) {
            return;
        }
        ImageView toolbar_right_image = toolbar.findViewById(IdRes.toolbar_right_image);
        toolbar_right_image.setBackgroundResource(left_image_id);
        toolbar_right_image.setVisibility(enable ? View.VISIBLE : View.GONE);
        toolbar_right_image.setOnClickListener(this::onRightImageClick);
    }

    /**
     * Builds a 14sp text view in code and adds it to the toolbar itself, unlike showRightText,
     * which reuses a view from the layout.
     */
    protected void addRightTextView(boolean enable, String text) {
        if (null != toolbar) {
            rightTextView = new TextView(AppActivity.this);
            rightTextView.setTextSize(14);
            rightTextView.setTextColor(AppUtils.getColor(ColorIds.toolbar_right_text));
            rightTextView.setText(text);
            rightTextView.setVisibility(enable ? View.VISIBLE
                    : View.GONE);
            rightTextView.setOnClickListener(this::onExtraTextClick);
            rightTextView.setBackgroundResource(DrawableIds.bg_toolbar_right_text);
            Toolbar.LayoutParams lp = new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            // END with CENTER_VERTICAL pins the view to the trailing edge, and a 15dp end margin,
            // converted to px, keeps it off that edge.
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            lp.setMarginEnd(AppUtils.dpToPx(15.0f));
            rightTextView.setLayoutParams(lp);
            toolbar.addView(rightTextView);
        }
    }

    protected void setToolbarSubtitle(String subtitle) {
        if (null != toolbar) {
            toolbar.setSubtitle(subtitle);
        }
    }

    protected void setToolbarTitle(String title) {
        if (null != toolbar) {
            toolbar.setTitle(title);
        }
    }

    protected void setBackIconVisible(boolean visible) {
        if (null != toolbar) {
            toolbar.setNavigationIcon(visible ? DrawableIds.ic_toolbar_back : DrawableIds.ic_toolbar_back_hidden);
        }
    }

    /**
     * visible takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    protected void setRightText(int visible, String rightText) {
        if (null != toolbar) {
            if (null != rightTextView) {
                rightTextView.setVisibility(visible);
                rightTextView.setText(rightText);
            }
        }
    }

    protected void clearMenu() {
        if (null == toolbar) {
            return;
        }
        toolbar.getMenu().clear();
    }

    /**
     * Clearing first keeps items from an earlier menu from piling up with the new one.
     */
    protected void setToolbarMenu(int menuRes) {
        if (null != toolbar) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(menuRes);
        }
    }

    /**
     * Hook reached through onMenuModeChange in the callbacks set by initToolbar; the default only
     * logs.
     */
    protected void onMenuExpanded(final MenuBuilder menu) {
        Logger2.info(TAG, "%s onMenuExpanded", activityName);
    }

    /**
     * Must run after the content view is set, since it looks up the toolbar by id; if the layout
     * has none, toolbar stays null.
     */
    protected void initToolbar() {
        toolbar = findViewById(IdRes.appbar);
        if (null == toolbar) {
            return;
        }
        // The dimension is a float in px and the cast truncates it, so 56.7 becomes 56.
        toolbar.setContentInsetStartWithNavigation((int) AppUtils.getDimension(DimenIds.inset_size_toolbar));
        toolbar.setTitleTextAppearance(this, StyleIds.AppToolbarTitle);
        toolbar.setSubtitleTextAppearance(this, StyleIds.AppToolbarSubtitle);
        toolbar.setNavigationOnClickListener(this::onBackClick);
        toolbar.setOnMenuItemClickListener(this);
        // Back icon is shown by default; setBackIconVisible swaps it for the hidden variant.
        toolbar.setNavigationIcon(DrawableIds.ic_toolbar_back);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, DrawableIds.toolbar_more_icon_selector));
        // Returning false from both boolean callbacks leaves submenu and item handling to the
        // toolbar's default path.
        toolbar.setMenuCallbacks(new MenuPresenter.Callback() {
            @Override
            public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
                // do nothing
            }

            @Override
            public boolean onOpenSubMenu(MenuBuilder subMenu) {
                return false;
            }
        }, new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
                onMenuExpanded(menu);
            }
        });
    }

    /**
     * Private handlers passed as method references; every one of them forwards to the overridable
     * onRightTextAction.
     */
    private void onSubRightTextClick(View view) {
        onRightTextAction(view);
    }

    private void onExtraTextClick(View view) {
        onRightTextAction(view);
    }

    private void onTitleRightTextClick(View view) {
        onRightTextAction(view);
    }

    private void onActionTextClick(View view) {
        onRightTextAction(view);
    }

    private void onRightImageClick(View view) {
        onRightImageAction(view);
    }

    protected void onRightImageAction(View view) {
        Logger2.info(TAG, "%s click rightImage", activityName);
    }

    protected void onRightTextAction(View view) {
        Logger2.info(TAG, "%s click rightText", activityName);
    }

    /**
     * Navigation icon taps take the same path as the system back button.
     */
    private void onBackClick(View view) {
        onBackPressed();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showLoadingDialog() {
        showLoadingDialog(true);
    }

    /**
     * 初始化并显示加载弹出框
     * @param cancelable 是否可以取消
     */
    public void showLoadingDialog(boolean cancelable) {
        // The cancelable flags are set again on each call, so the most recent call decides whether
        // the reused dialog can be cancelled.
        if (null == loadingDialog) {
            loadingDialog = new MessageDialog(this);
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(cancelable);
        // Activity正在结束时不显示
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }
}
