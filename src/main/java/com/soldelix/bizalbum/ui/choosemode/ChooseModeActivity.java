/*
 * Hosts the album "choose mode" screen, which shows a student tab and, when the order has more
 * than one page, a theme tab, all in a ViewPager. Setup reads the intent ids, asks
 * ChooseModePresenter to load order data, and then reacts to presenter callbacks through the
 * ChooseModeView methods. Those callbacks build the tab fragments, update publish progress, show
 * confirm dialogs and navigate with ARouter. The shared fragments list is read by both the pager
 * adapter and the tab navigator, so every change to it must be followed by notifying the adapter.
 * Lifecycle overrides wrap the base calls with NBS agent tracing hooks.
 */
package com.soldelix.bizalbum.ui.choosemode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.QueryOrderResponse;
import com.soldelix.bizalbum.model.ThemeModeItem;
import com.soldelix.bizalbum.ui.choosemode.student.StudentModeFragment;
import com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeFragment;
import com.soldelix.bizalbum.ui.choosemode.theme.dialog.ThemeChooseDialog;
import com.soldelix.bizalbum.ui.quickcopy.QuickCopyActivity;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.common.utils.DateFormatUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.ScaleTitleView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import com.soldelix.memory.R;
import album.theme.dialog.DownloadProgressDialog;
import app.util.AppUtils;
import app.config2.UserConfig;
import app.config.UrlBuilder;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import org.greenrobot.eventbus.EventBus;

/**
 * The ARouter path under which other code can open this screen by route instead of by class.
 */
@Route(path = "/album/choose")
@NBSInstrumented
public final class ChooseModeActivity extends MvpActivity<ChooseModePresenter> implements ChooseModeView, View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Always holds the latest ThemeModeFragment instance, even when that fragment was not added to
     * the pager because the order had only one page.
     */
    private ThemeModeFragment themeView;
    private View locateTheme;
    /**
     * Created on the first tap of the locate button, then reused for later taps, and dismissed in
     * onDestroy.
     */
    private ThemeChooseDialog themeDialog;
    private View publishProgressLayout;
    private TextView publishProgressText;
    private TextView publishCheckText;
    private View loadingLayout;
    private ImageView loadingImage;
    private TextView quickCopyText;
    private View bottomDivider;
    private View bottomPay;
    private View bottomInvite;
    private View bottomManage;
    private TextView notOpenCellularText;

    /**
     * Index 0 is always the student fragment and index 1, when present, is the theme fragment, so
     * the list holds one or two entries.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    /**
     * These three ids start as empty strings, and onInitView turns a missing or empty extra into
     * "", so they are never null.
     */
    private String classId = "";
    private String childId = "";
    private String orderId = "";

    /**
     * Taken from the "edit_or_save" extra, which defaults to 0. Only mode 0 shows the publish
     * button and routes Back through the presenter.
     */
    private int editMode;

    // Shows the cellular hint while album tasks are paused, otherwise the publish progress when publishing is pending.
    private final void refreshNetworkStatus() {
        // The pause check runs on a ThreadManager worker, and both outcomes are posted back with
        // runOnUiThread because views may only be touched on the UI thread.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                if (NetworkUtils.isPauseAllAlbumTaskAndCheckCount()) {
                    ChooseModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            notOpenCellularText.setVisibility(View.VISIBLE);
                            publishProgressLayout.setVisibility(View.GONE);
                        }
                    });
                } else {
                    ChooseModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            notOpenCellularText.setVisibility(View.GONE);
                            View progressLayout = publishProgressLayout;
                            // A null or empty list of publish infos hides the progress bar, so it
                            // only appears while publishing work is recorded.
                            Collection collection = presenter
                                    .getPublishInfos();
                            progressLayout.setVisibility(collection != null && !collection.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    });

                }
            }
        });
    }

    @Override
    protected ChooseModePresenter onCreatePresenter() {
        // Passes this activity to the presenter as its view, which is how the presenter's results
        // come back through the callback methods below.
        return new ChooseModePresenter(this);
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        Intent intent = getIntent();
        String classId = null;
        if (intent != null) {
            classId = intent.getStringExtra("classId");
        }
        String childId = null;
        Intent childIntent = getIntent();
        if (childIntent != null) {
            childId = childIntent.getStringExtra("child_id");
        }
        String orderId = null;
        Intent orderIntent = getIntent();
        if (orderIntent != null) {
            orderId = orderIntent.getStringExtra("order_id");
        }
        Intent typeIntent = getIntent();
        // A missing intent or missing "type" extra counts as 4. For example, type 3 picks the
        // type3 title, type 4 the default title, and 5 or any other value the "other" title.
        int schoolMode = typeIntent != null ? typeIntent.getIntExtra("type", 4) : 4;
        int titleRes = schoolMode == 4 ? R.string.choose_mode_title_default : schoolMode == 3 ? R.string.choose_mode_title_type3 : R.string.choose_mode_title_other;
        setTitle(titleRes);
        // A null or zero-length extra becomes "", so the later isEmpty checks and presenter calls
        // never see null.
        if (classId == null || classId.length() == 0) {
            classId = "";
        }
        this.classId = classId;
        if (childId == null || childId.length() == 0) {
            childId = "";
        }
        this.childId = childId;
        if (orderId == null || orderId.length() == 0) {
            orderId = "";
        }
        this.orderId = orderId;
        Intent editIntent = getIntent();
        this.editMode = editIntent != null ? editIntent.getIntExtra("edit_or_save", 0) : 0;
        // Without an order id nothing is loaded and the activity finishes before the loading
        // layout is shown.
        if (TextUtils.isEmpty(this.orderId)) {
            finish();
            return;
        }
        // loadingLayout is only assigned in onInitData, so that method must already have run by
        // this point.
        this.loadingLayout.setVisibility(View.VISIBLE);
        // Type 5 loads the order detail instead of the class order and reveals the divider and the
        // invite and manage buttons. The pay button stays hidden until onUniversityDetailReturn
        // shows it.
        if (schoolMode == 5) {
            this.presenter.loadOrderDetail(this.orderId);
            this.bottomDivider.setVisibility(View.VISIBLE);
            this.bottomInvite.setVisibility(View.VISIBLE);
            this.bottomManage.setVisibility(View.VISIBLE);
            return;
        }
        // Every other type loads the class order using all three ids plus the type value.
        this.presenter.loadClassOrder(this.classId, this.childId, this.orderId, schoolMode);
    }

    /**
     * Hides the full-screen loading layout, which is separate from the loading dialog that
     * showLoadingDialog and dismissLoadingDialog control.
     */
    public final void dismissLoadingGif() {
        this.loadingLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(R.layout.activity_choose_mode);
        initToolbar();
        View tabLayout = findViewById(R.id.tab_layout);
        this.magicIndicator = (MagicIndicator) tabLayout;
        findViewById(R.id.divider);
        View viewPagerView = findViewById(R.id.view_pager);
        this.viewPager = (ViewPager) viewPagerView;
        View locateThemeView = findViewById(R.id.locate_theme);
        this.locateTheme = locateThemeView;
        View progressLayoutView = findViewById(R.id.ll_progress);
        this.publishProgressLayout = progressLayoutView;
        View progressTextView = findViewById(R.id.publish_progress);
        this.publishProgressText = (TextView) progressTextView;
        View checkTextView = findViewById(R.id.publish_check);
        this.publishCheckText = (TextView) checkTextView;
        View loadingLayoutView = findViewById(R.id.ll_loading);
        this.loadingLayout = loadingLayoutView;
        View loadingImageView = findViewById(R.id.iv_loading);
        this.loadingImage = (ImageView) loadingImageView;
        View quickCopyView = findViewById(R.id.tv_quick_copy);
        this.quickCopyText = (TextView) quickCopyView;
        View notOpenCellularView = findViewById(R.id.tv_not_open_cellular);
        this.notOpenCellularText = (TextView) notOpenCellularView;
        // Tapping the progress bar opens the upload list screen by its ARouter route.
        this.publishProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                ARouter.getInstance().build("/biz/uploadList").navigation(ChooseModeActivity.this);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        this.locateTheme.setOnClickListener(this);
        this.quickCopyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                Activity activity = ChooseModeActivity.this;
                activity.startActivity(QuickCopyActivity.Companion.newIntent(activity));
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Page 1 (theme) shows the locate button and hides quick copy, while page 0 (student)
        // shows quick copy and hides the locate button.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                NBSActionInstrumentation.onPageSelectedEnter(position, this);
                locateTheme.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                quickCopyText.setVisibility(position != 0 ? View.GONE : View.VISIBLE);
                NBSActionInstrumentation.onPageSelectedExit();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Loads the loading GIF drawable into loadingImage through the ImageLoader service,
        // passing the resource id as the tag and asking for a cropped image.
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(R.drawable.loading_gif);
        builder.setCropped(true);
        builder.setTarget(this.loadingImage);
        imageLoader.load(builder.build());
        View bottomDividerView = findViewById(R.id.bottom_divider);
        this.bottomDivider = bottomDividerView;
        View payView = findViewById(R.id.pay);
        this.bottomPay = payView;
        View inviteView = findViewById(R.id.invite);
        this.bottomInvite = inviteView;
        View manageView = findViewById(R.id.manage);
        this.bottomManage = manageView;
        // The pay, invite, manage and cellular-hint views all route to this activity's onClick,
        // which tells them apart by view id.
        this.bottomPay.setOnClickListener(this);
        this.bottomInvite.setOnClickListener(this);
        this.bottomManage.setOnClickListener(this);
        this.notOpenCellularText.setOnClickListener(this);
    }

    @Override
    public void getLocalPageFinish(int size) {
        dismissLoadingDialog();
        if (size == 0) {
            ToastHelper.getInstance().showShortToast(this, R.string.no_local_page);
            return;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(AppUtils.getString(R.string.publish_local_page_message));
        // Colours characters 6 through 16 of the message.
        // The message string must be at least 17 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5E54")), 6, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.publish_local_page_title);
        builder.setMessage(spannableStringBuilder);
        builder.setPositiveButton(R.string.publish_local_page_confirm, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Checks dialogInterface for null before dismissing it. The loading dialog is then
                // shown until publishAllSuccess dismisses it.
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
                showLoadingDialog();
                presenter.publishAll(classId, false);
            }
        });
        builder.setNegativeButton(R.string.publish_local_page_cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void loadDataFail(boolean errorNetwork) {
        ToastHelper.getInstance().showShortToast(this, errorNetwork ? R.string.load_data_network_error : R.string.load_data_fail);
        this.loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void loadDataFinish(boolean success, int allPageSize) {
        dismissLoadingDialog();
        if (!success) {
            ToastHelper.getInstance().showShortToast(this, R.string.load_data_fail);
        } else {
            // The publish right-hand text only appears in edit mode 0, and it triggers
            // onRightTextAction.
            if (this.editMode == 0) {
                showRightText(true, AppUtils.getString(R.string.choose_mode_publish), R.drawable.right_text_background);
            }
            this.quickCopyText.setVisibility(View.VISIBLE);
        }
        this.fragments.add(StudentModeFragment.Companion.newInstance(this.classId, this.editMode));
        ThemeModeFragment themeFragment = ThemeModeFragment.Companion.newInstance(this.classId, this.editMode);
        this.themeView = themeFragment;
        if (allPageSize > 1) {
            this.fragments.add(themeFragment);
        }
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // The tab count and titles come from the live fragments list. Position 0 is titled as the
        // student tab and any other position as the theme tab.
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return ChooseModeActivity.this.fragments.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                ScaleTitleView scaleTitleView = new ScaleTitleView(context);
                scaleTitleView.setText(position == 0 ? R.string.tab_student_mode : R.string.tab_theme_mode);
                scaleTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        NBSActionInstrumentation.onClickEventEnter(view, this);
                        // The captured position is final, so each title view jumps the pager to
                        // its own page.
                        ChooseModeActivity.this.viewPager.setCurrentItem(position);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                return scaleTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                return new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
            }
        });
        this.magicIndicator.setNavigator(commonNavigator);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The pager adapter reads the same fragments list that the navigator adapter uses.
        this.viewPager.setAdapter(new ChooseModePagerAdapter(supportFragmentManager));
        // Binding keeps the indicator's selected tab and line in step with pager swipes and page
        // changes.
        ViewPagerHelper.bind(this.magicIndicator, this.viewPager);
    }

    @Override
    public void onAlbumExit() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : this.fragments) {
            transaction.hide(fragment);
        }
        // The hide transaction is committed only while the activity is not finishing.
        // commitAllowingStateLoss still commits after the state has been saved.
        if (!isFinishing()) {
            transaction.commitAllowingStateLoss();
        }
        List<Fragment> newFragments = new ArrayList<>();
        newFragments.add(StudentModeFragment.Companion.newInstance(this.classId, this.editMode));
        this.themeView = ThemeModeFragment.Companion.newInstance(this.classId, this.editMode);
        // The old list's size decides whether the new theme fragment is added, so this check must
        // run before the clear below.
        if (this.fragments.size() > 1) {
            newFragments.add(this.themeView);
        }
        // The list is cleared and refilled rather than reassigned, because both adapters read this
        // same list object.
        this.fragments.clear();
        this.fragments.addAll(newFragments);
        PagerAdapter adapter = this.viewPager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAlbumPay() {
        this.bottomPay.setVisibility(View.GONE);
    }

    @Override
    public void onBack(int status) {
        dismissLoadingDialog();
        if (status == 0) {
            finish();
            return;
        }
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.exit_publish_title);
        builder.setCloseIcon(true);
        builder.setPositiveButton(R.string.exit_publish_confirm, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                showLoadingDialog();
                presenter.publishAll(classId, true);
            }
        });
        builder.setNegativeButton(R.string.exit_without_publish, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // A non-zero edit mode uses the default Back behaviour. Mode 0 shows the loading dialog
        // and hands the decision to presenter.notifyBack, and onBack dismisses that dialog.
        if (this.editMode != 0) {
            super.onBackPressed();
            return;
        }
        showLoadingDialog();
        this.presenter.notifyBack();
    }

    @Override
    public void onClassNameReturn(String name) {
        // Uses the toolbar from the base activity and shows the returned class name as its
        // subtitle.
        this.toolbar.setSubtitle(name);
    }

    @Override
    public void onClick(View view) {
        Integer id = null;
        NBSActionInstrumentation.onClickEventEnter(view, this);
        if (view != null) {
            id = view.getId();
        }
        int locateThemeId = R.id.locate_theme;
        if (id != null && id == locateThemeId) {
            // The dialog is built once, with the themeView current at that moment.
            if (this.themeDialog == null) {
                this.themeDialog = new ThemeChooseDialog(this, this.themeView);
            }
            ThemeChooseDialog dialog = this.themeDialog;
            if (dialog != null) {
                // Items are reloaded from the current themeView on every tap, so the dialog
                // reflects the latest theme list.
                List<ThemeModeItem> allItems = this.themeView.getAllItems();
                dialog.updateItems(allItems);
            }
            Dialog shownDialog = this.themeDialog;
            if (shownDialog != null) {
                shownDialog.show();
            }
        } else {
            int payId = R.id.pay;
            if (id != null && id == payId) {
                // With no loaded order response, the tap does nothing.
                QueryOrderResponse queryOrder = this.presenter.getQueryOrder();
                if (queryOrder == null) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // goodsNum is the number of entries in the order's data list. For example, goods
                // id 12, union id "u1", spec id 3 and 2 entries give
                // "...id=12&uniteId=u1&specId=3&goodsNum=2".
                String goodsUrl = UrlBuilder.buildFormattedUrl("/parent/index.html?pageType=goodsDetail&id=%s&uniteId=%s&specId=%s&goodsNum=%d", String.valueOf(queryOrder.getGoodsId()), queryOrder.getUnionOrderId(), String.valueOf(queryOrder.getSpecId()), queryOrder.getData().size());
                ARouter.getInstance().build("/app/help").withString("url", goodsUrl).navigation(this);
            } else {
                int inviteId = R.id.invite;
                if (id != null && id == inviteId) {
                    QueryOrderResponse inviteOrder = this.presenter.getQueryOrder();
                    if (inviteOrder == null) {
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    }
                    // For an unpaid order the invite is blocked by a dialog. Its pay button
                    // re-enters onClick with bottomPay, so it follows exactly the pay path above.
                    if (!inviteOrder.getPay()) {
                        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
                        builder.setTitle(R.string.invite_unpaid_title);
                        builder.setMessage(R.string.invite_unpaid_message);
                        builder.setCloseIcon(true);
                        builder.setPositiveButton(R.string.invite_unpaid_pay, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                ChooseModeActivity.this.onClick(bottomPay);
                            }
                        });
                        builder.setNegativeButton(R.string.invite_unpaid_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.create().show();
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    }
                    // A paid order opens the invite page, built from the union order id, in the
                    // "/app/help" route.
                    String inviteUrl = UrlBuilder.buildFormattedUrl("/parent/index.html?pageType=inviteAlbum&uniteId=%s", inviteOrder.getUnionOrderId());
                    ARouter.getInstance().build("/app/help").withString("url", inviteUrl).navigation(this);
                } else {
                    int manageId = R.id.manage;
                    if (id != null && id == manageId) {
                        QueryOrderResponse manageOrder = this.presenter.getQueryOrder();
                        if (manageOrder == null) {
                            NBSActionInstrumentation.onClickEventExit();
                            return;
                        }
                        // The manage button also requires a loaded order and opens the project
                        // manage page for its union order id.
                        String manageUrl = UrlBuilder.buildFormattedUrl("/parent/index.html?pageType=projectManage&uniteId=%s", manageOrder.getUnionOrderId());
                        ARouter.getInstance().build("/app/help").withString("url", manageUrl).navigation(this);
                    } else {
                        int notOpenCellularId = R.id.tv_not_open_cellular;
                        if (id != null && id == notOpenCellularId) {
                            // On confirm, stores true under user config key 5, re-checks the
                            // cellular state, and posts NetworkStatusEvent(true) on the default
                            // EventBus so other subscribers can react.
                            ConfirmDialog.Builder cellularBuilder = new ConfirmDialog.Builder(this);
                            cellularBuilder.setTitle(R.string.open_cellular_title);
                            cellularBuilder.setMessage(R.string.open_cellular_message);
                            cellularBuilder.setCloseIcon(true);
                            cellularBuilder.setPositiveButton(R.string.open_cellular_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    AccountStorage accountStorage = DataCenter.getAccStg();
                                    UserConfig userConfig = accountStorage.getUserConfig();
                                    userConfig.putBoolean(5, true);
                                    refreshNetworkStatus();
                                    EventBus.getDefault().post(new NetworkStatusEvent(true));
                                    dialogInterface.dismiss();
                                }
                            });
                            cellularBuilder.setNegativeButton(R.string.open_cellular_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            });
                            cellularBuilder.create().show();
                        }
                    }
                }
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Dialog dialog = this.themeDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onNetworkUpdate() {
        refreshNetworkStatus();
    }

    // The progress bar is hidden once every item is published or nothing is left to publish.
    @Override
    public void onPublishProgressChanged(int progress, int total, boolean failed, boolean allFinish) {
        if (!failed && !allFinish && total > 0 && progress == total) {
            this.presenter.clearPublishInfos();
            this.publishProgressLayout.setVisibility(View.GONE);
            return;
        } else if (!allFinish && (total == 0 || progress >= total)) {
            this.presenter.clearPublishInfos();
            this.publishProgressLayout.setVisibility(View.GONE);
            return;
        } else {
            this.publishProgressLayout.setVisibility(View.VISIBLE);
        }
        // The failed flag selects one of two colours, and the same colour is applied to both the
        // progress text and the check text.
        int color = failed ? Color.parseColor("#FF827A") : Color.parseColor("#1fd3e0");
        this.publishProgressText.setTextColor(color);
        this.publishCheckText.setTextColor(color);
        this.publishProgressText.setText(AppUtils.getFormattedString(R.string.publish_progress_format, Integer.valueOf(progress), Integer.valueOf(total)));
    }

    @Override
    public void onUniversityDetailReturn(String creator, boolean isOnLine) {
        if (!isOnLine) {
            DataCenter instance = DataCenter.getInstance();
            if (Objects.equals(creator, instance.getCurrentUid())) {
                this.bottomPay.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void publishAllSuccess(boolean finish) {
        dismissLoadingDialog();
        if (finish) {
            finish();
        }
    }

    @Override
    public void showCrashDataChoose(Pair<String, Long> cloudData, Pair<String, Long> localData) {
        dismissLoadingDialog();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (cloudData != null) {
            int cloudStart = spannableStringBuilder.length();
            spannableStringBuilder.append(AppUtils.getString(R.string.cloud_data));
            // The heading is drawn at 13dp because the second argument marks the size as dip. The
            // text appended after it is not enlarged.
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(13, true), cloudStart, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The blank line after the cloud block separates it from the local block that may
            // follow.
            spannableStringBuilder.append("\n").append(cloudData.getFirst()).append(" ").append(DateFormatUtils.formatChineseDateTime(cloudData.getSecond().longValue())).append("\n\n");
        }
        if (localData != null) {
            int localStart = spannableStringBuilder.length();
            spannableStringBuilder.append(AppUtils.getString(R.string.local_data));
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(13, true), localStart, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append("\n").append(localData.getFirst()).append(" ").append(DateFormatUtils.formatChineseDateTime(localData.getSecond().longValue()));
        }
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.choose_data_title);
        builder.setMessage(spannableStringBuilder);
        builder.setGravity(Gravity.LEFT);
        // The buttons reuse the heading strings. Each button shows the loading dialog and asks the
        // presenter for the matching data set.
        builder.setPositiveButton(R.string.cloud_data, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                showLoadingDialog();
                presenter.loadCloudData();
            }
        });
        builder.setNegativeButton(R.string.local_data, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                showLoadingDialog();
                presenter.loadLocalData();
            }
        });
        final ConfirmDialog dialog = builder.create();
        // When the dialog closes without a button press, as reported by isClicked, the screen
        // finishes because no data set was chosen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (!dialog.isClicked()) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void showPackageLoadingView(List<AlbumItem> albumItems, List<FontItem> fontItems) {
        final DownloadProgressDialog dialog = new DownloadProgressDialog(this, albumItems, fontItems, 0);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (!dialog.isFinished()) {
                    finish();
                } else {
                    presenter.refreshData();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        showLoadingDialog();
        this.presenter.loadLocalPages();
    }

    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(ChooseModeActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, ChooseModeActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(ChooseModeActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(ChooseModeActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(ChooseModeActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(ChooseModeActivity.class.getName());
        super.onStop();
    }

    /**
     * Count and items are read live from the outer fragments list, so an edit to that list must be
     * followed by notifyDataSetChanged.
     */
    private class ChooseModePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public ChooseModePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
