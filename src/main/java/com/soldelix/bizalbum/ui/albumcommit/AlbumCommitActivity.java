/*
 * Shows the submission screen for an album order as a tab pager: one list of items waiting to be
 * committed and three lists of committed items, plus buy and address links that open web pages
 * through the "/app/help" route. Intent extras set the title, subtitle, starting tab and order
 * type. Type 5 asks the presenter to check a pack order, and any other type asks it to load order
 * data; the presenter replies through the callback methods here. loadDataFinish builds the tabs,
 * onUniversityDetailReturn reveals the links, showPackageLoadingView runs a download before
 * saving, and the toolbar's right text commits the waiting items. onInitView attaches listeners to
 * views that onInitData looks up, so those views must be bound first.
 */
package com.soldelix.bizalbum.ui.albumcommit;

import com.soldelix.memory.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutRes;
import app.modules.album.StringRes;
import app.modules.album.ViewIds;
import album.theme.dialog.DownloadProgressDialog;
import app.util.AppUtils;
import app.config.UrlBuilder;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.bizalbum.ui.albumcommit.fragment.CommittedFragment;
import com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitFragment;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.ScaleTitleView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.lucode.hackware.magicindicator.MagicIndicator;

@NBSInstrumented
public final class AlbumCommitActivity extends MvpActivity<AlbumCommitPresenter> implements AlbumCommitCallback {
    public static final Companion Companion = new Companion(null);
    public static final int COMMITTED = 1;
    public static final String TAG = "AlbumCommitActivity";
    public static final int WAIT = 0;
    public NBSTraceUnit _nbs_trace;
    private View bottomDivider;
    private TextView buyText;
    private MagicIndicator magicIndicator;
    private TextView addressText;
    private ViewPager viewPager;
    private WaitCommitFragment waitCommitFragment;
    /**
     * Comes from the "classId" extra and is empty when that extra is absent; it is passed to every
     * tab fragment and to commitWaitItems.
     */
    private String classId = "";
    /**
     * Starting tab, read from the "index" extra with a default of 0; it also decides whether the
     * commit text is shown at start.
     */
    private int index;
    /**
     * Order type from the "type" extra, default 4. A value of 5 selects the pack-order load and
     * the address-confirmation commit, while 3 and 4 pick their own titles.
     */
    private int type;
    /**
     * Set by onUniversityDetailReturn and passed to the waiting-list fragment when loadDataFinish
     * builds it.
     */
    private boolean pay;
    /**
     * Pages in tab order, shared by the indicator adapter and FragmentAdapter: page 0 is the
     * waiting list, then the committed lists for kinds 6, 3 and 4.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    /**
     * Static shortcut to Companion.newIntent, so callers can build the launch intent without going
     * through the companion.
     */
    public static final Intent newIntent(Context context, String classId, String className, String childId, String orderId, String schoolName, int index, int type) {
        return Companion.newIntent(context, classId, className, childId, orderId, schoolName, index, type);
    }

    @Override
    protected AlbumCommitPresenter onCreatePresenter() {
        return new AlbumCommitPresenter(this);
    }

    /**
     * Presenter callback after a commit: shows success or failure text, then closes the loading
     * dialog that was opened when the commit was confirmed.
     */
    @Override
    public void commitSuccess(boolean success) {
        ToastHelper toastHelper = ToastHelper.getInstance();
        int successText = StringRes.commit_success;
        int failedText = StringRes.commit_failed;
        toastHelper.showShortToast(this, success ? successText : failedText);
        dismissLoadingDialog();
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        // A missing extra becomes an empty string, so the subtitle is set only when both the
        // school name and the class name are present.
        String stringExtra = getIntent().getStringExtra("schoolName");
        if (stringExtra == null) {
            stringExtra = "";
        }
        String stringExtra2 = getIntent().getStringExtra("classname");
        if (stringExtra2 == null) {
            stringExtra2 = "";
        }
        if (!TextUtils.isEmpty(stringExtra) && !TextUtils.isEmpty(stringExtra2)) {
            setToolbarSubtitle(getString(StringRes.school_class_subtitle, stringExtra, stringExtra2));
        }
        // The commit text shows only when the screen opens on tab 0, which matches the rule in
        // onPageSelected.
        this.index = getIntent().getIntExtra("index", 0);
        showRightText(this.index == 0, AppUtils.getString(StringRes.commit_action), ColorRes.right_text_color);
        String stringExtra3 = getIntent().getStringExtra("classId");
        if (stringExtra3 == null) {
            stringExtra3 = "";
        }
        this.classId = stringExtra3;
        getIntent().getStringExtra("child_id");
        String stringExtra5 = getIntent().getStringExtra("order_id");
        String str = stringExtra5 != null ? stringExtra5 : "";
        // A missing type gives 4. Type 4 takes the plain commit title, 3 its type-three variant,
        // and any other value, 5 included, the other title.
        int intExtra = getIntent().getIntExtra("type", 4);
        this.type = intExtra;
        setTitle(intExtra == 4 ? StringRes.album_commit_title : intExtra == 3 ? StringRes.album_commit_title_type_three : StringRes.album_commit_title_other);
        // The dialog stays up until a presenter callback closes it; loadDataFinish,
        // showPackageLoadingView and commitSuccess each do so.
        showLoadingDialog();
        if (this.type == 5) {
            presenter.checkAlbumPackOrder(str);
        } else {
            presenter.loadOrderData(this.classId, str, this.type);
        }
        // buyText is bound in onInitData. If it is still null here, this method throws instead of
        // skipping the listener.
        TextView textView = this.buyText;
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // Builds the goods detail URL from the goods id, union order id, spec id and
                    // the number of entries in the order data, so 3 entries give goodsNum=3. The
                    // order response is read when the click happens, so it has to be loaded by
                    // then.
                    String url = UrlBuilder.buildFormattedUrl("/parent/index.html?pageType=goodsDetail&id=%s&uniteId=%s&specId=%s&goodsNum=%d", String.valueOf(AlbumCommitActivity.this.presenter.getOrderResponse().getGoodsId()), AlbumCommitActivity.this.presenter.getOrderResponse().getUnionOrderId(), String.valueOf(AlbumCommitActivity.this.presenter.getOrderResponse().getSpecId()), Integer.valueOf(AlbumCommitActivity.this.presenter.getOrderResponse().getData().size()));
                    ARouter.getInstance().build("/app/help").withString("url", url).navigation(AlbumCommitActivity.this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mTvBuy");
            throw null;
        }
        TextView textView2 = this.addressText;
        if (textView2 != null) {
            textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // The address list page is keyed only by the union order id.
                    String url = UrlBuilder.buildFormattedUrl("/parent/index.html?pageType=addressList&uniteId=%s", AlbumCommitActivity.this.presenter.getOrderResponse().getUnionOrderId());
                    ARouter.getInstance().build("/app/help").withString("url", url).navigation(AlbumCommitActivity.this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mTvAddress");
            throw null;
        }
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        // The layout has to be set before the lookups below, and each lookup throws if its id is
        // missing from the layout.
        setContentView(LayoutRes.activity_album_commit);
        View findViewById = findViewById(ViewIds.tab_layout);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.tab_layout)");
        this.magicIndicator = (MagicIndicator) findViewById;
        View findViewById2 = findViewById(ViewIds.view_pager);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.view_pager)");
        this.viewPager = (ViewPager) findViewById2;
        View findViewById3 = findViewById(ViewIds.bottom_divider);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.bottom_divider)");
        this.bottomDivider = findViewById3;
        View findViewById4 = findViewById(ViewIds.tv_buy);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.tv_buy)");
        this.buyText = (TextView) findViewById4;
        View findViewById5 = findViewById(ViewIds.tv_address);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.tv_address)");
        this.addressText = (TextView) findViewById5;
    }

    public final String getClassId() {
        return this.classId;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean isPay() {
        return this.pay;
    }

    /**
     * Presenter callback after order data loads: closes the loading dialog, then builds the four
     * tabs and binds them to the indicator and the pager.
     */
    @Override
    public void loadDataFinish(boolean success, boolean flagged) {
        dismissLoadingDialog();
        // A failed load shows a toast, with its own message when the failure is flagged, and then
        // finishes the activity.
        if (!success) {
            ToastHelper.getInstance().showShortToast(this, flagged ? StringRes.load_failed_flagged : StringRes.load_failed);
            finish();
        }
        WaitCommitFragment.Companion companion = WaitCommitFragment.Companion;
        String classId = this.classId;
        // pay is read at this point, so the waiting-list fragment gets whatever
        // onUniversityDetailReturn has set so far, or false if it has not run.
        boolean pay = this.pay;
        int type = this.type;
        WaitCommitFragment newInstance = companion.newInstance(classId, pay, type);
        this.waitCommitFragment = newInstance;
        List<Fragment> list = this.fragments;
        if (newInstance == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWaitCommitFragment");
            throw null;
        }
        list.add(newInstance);
        // Committed tabs sit at pages 1, 2 and 3, each created with kind 6, 3 or 4; the titles in
        // getTitleView follow the same order.
        this.fragments.add(CommittedFragment.FACTORY.newInstance(this.classId, 6));
        this.fragments.add(CommittedFragment.FACTORY.newInstance(this.classId, 3));
        this.fragments.add(CommittedFragment.FACTORY.newInstance(this.classId, 4));
        net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator navigator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator(this);
        navigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return AlbumCommitActivity.this.fragments.size();
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator getIndicator(Context context) {
                Intrinsics.checkNotNullParameter(context, "context");
                return new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView getTitleView(Context context, final int index) {
                Intrinsics.checkNotNullParameter(context, "context");
                ScaleTitleView scaleTitleView = new ScaleTitleView(context);
                // Titles by page: 0 is the waiting list, 1 kind six, 2 kind three, and any other
                // index (here only 3) kind four.
                scaleTitleView.setText(index != 0 ? index != 1 ? index != 2 ? StringRes.tab_committed_type_four : StringRes.tab_committed_type_three : StringRes.tab_committed_type_six : StringRes.tab_wait_commit);
                scaleTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        NBSActionInstrumentation.onClickEventEnter(view, this);
                        // A tap on a title moves the pager, and the bind call below keeps the
                        // indicator in step with it.
                        AlbumCommitActivity.this.viewPager.setCurrentItem(index);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                return scaleTitleView;
            }
        });
        MagicIndicator magicIndicator = this.magicIndicator;
        if (magicIndicator == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mIndicator");
            throw null;
        }
        magicIndicator.setNavigator(navigator);
        ViewPager viewPager = this.viewPager;
        if (viewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
            throw null;
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                NBSActionInstrumentation.onPageSelectedEnter(position, this);
                // The commit action is only offered on the first (waiting) tab.
                AlbumCommitActivity.this.showRightText(position == 0, AppUtils.getString(StringRes.commit_action), ColorRes.right_text_color);
                NBSActionInstrumentation.onPageSelectedExit();
            }
        });
        ViewPager viewPager2 = this.viewPager;
        if (viewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
            throw null;
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "supportFragmentManager");
        // The adapter reads the fragments list filled above, so it has to be set after the four
        // add calls.
        viewPager2.setAdapter(new FragmentAdapter(supportFragmentManager));
        ViewPager viewPager3 = this.viewPager;
        if (viewPager3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
            throw null;
        }
        // With four pages, a limit of 4 keeps the other three alive from any tab, so no page is
        // dropped while swiping.
        viewPager3.setOffscreenPageLimit(4);
        MagicIndicator magicIndicator2 = this.magicIndicator;
        if (magicIndicator2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mIndicator");
            throw null;
        }
        ViewPager viewPager4 = this.viewPager;
        if (viewPager4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
            throw null;
        }
        net.lucode.hackware.magicindicator.ViewPagerHelper.bind(magicIndicator2, viewPager4);
        ViewPager viewPager5 = this.viewPager;
        if (viewPager5 != null) {
            // Opens on the tab from the "index" extra; ViewPager clamps an index above 3 to the
            // last page.
            viewPager5.setCurrentItem(this.index);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
            throw null;
        }
    }

    @Override
    public void onH5Finish() {
        finish();
    }

    /**
     * Presenter callback with the order creator and paid state. It stores pay and reveals the
     * divider and the address link, and it reveals buy only for an unpaid order created by the
     * current user.
     */
    @Override
    public void onUniversityDetailReturn(String creator, boolean pay) {
        Intrinsics.checkNotNullParameter(creator, "creator");
        this.pay = pay;
        View view = this.bottomDivider;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mVLine");
            throw null;
        }
        view.setVisibility(View.VISIBLE);
        TextView textView = this.addressText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvAddress");
            throw null;
        }
        textView.setVisibility(View.VISIBLE);
        if (!pay) {
            DataCenter center = DataCenter.getInstance();
            Intrinsics.checkNotNullExpressionValue(center, "DataCenter.getInstance()");
            // creator is checked non-null above, so a null current uid never matches.
            if (Objects.equals(creator, center.getCurrentUid())) {
                TextView textView2 = this.buyText;
                if (textView2 != null) {
                    textView2.setVisibility(View.VISIBLE);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mTvBuy");
                    throw null;
                }
            }
        }
    }

    public final void setClassId(String classId) {
        Intrinsics.checkNotNullParameter(classId, "<set-?>");
        this.classId = classId;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setPay(boolean pay) {
        this.pay = pay;
    }

    public final void setType(int type) {
        this.type = type;
    }

    /**
     * Presenter callback with the albums and fonts to fetch; it replaces the loading dialog with a
     * download dialog.
     */
    @Override
    public void showPackageLoadingView(List<AlbumItem> albumItems, List<FontItem> fontItems) {
        Intrinsics.checkNotNullParameter(albumItems, "albumItems");
        Intrinsics.checkNotNullParameter(fontItems, "fontItems");
        dismissLoadingDialog();
        final DownloadProgressDialog downloadProgressDialog = new DownloadProgressDialog(this, albumItems, fontItems, 0);
        downloadProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                // If the dialog closes before the download finishes, the screen closes too.
                // Otherwise saving starts behind a new loading dialog.
                if (!downloadProgressDialog.isFinished()) {
                    AlbumCommitActivity.this.finish();
                } else {
                    AlbumCommitActivity.this.showLoadingDialog();
                    AlbumCommitActivity.this.presenter.saveAlbumDataAsync();
                }
            }
        });
        downloadProgressDialog.show();
    }

    /**
     * Right-text tap on the toolbar; it does nothing until loadDataFinish has created the
     * waiting-list fragment.
     */
    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        WaitCommitFragment waitCommitFragment = this.waitCommitFragment;
        if (waitCommitFragment != null) {
            if (waitCommitFragment == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mWaitCommitFragment");
                throw null;
            }
            final List<WaitCommitDataItem> dataItems = waitCommitFragment.getDataItems();
            // A null or empty waiting list shows a toast and commits nothing.
            if (dataItems == null || dataItems.isEmpty()) {
                ToastHelper.getInstance().showShortToast(this, StringRes.empty_commit_list);
                return;
            }
            // Type 5 orders go to the address confirmation page; others are committed after a confirm dialog.
            if (this.type == 5) {
                // Collects the order id of every waiting item into a JSON array. For example, ids
                // a and b give ["a","b"], which is sent as albumList together with the union order
                // id.
                ArrayList<String> orderIds = new ArrayList<>();
                for (WaitCommitDataItem waitCommitDataItem : dataItems) {
                    orderIds.add(waitCommitDataItem.getOrderId());
                }
                Gson gson = GsonUtils.getGson();
                String json = !(gson instanceof Gson) ? gson.toJson(orderIds) : NBSGsonInstrumentation.toJson(gson, orderIds);
                String url = UrlBuilder.buildFormattedUrl("/parent/index.html?pageType=addressConfirm&uniteId=%s&albumList=%s", this.presenter.getOrderResponse().getUnionOrderId(), json);
                ARouter.getInstance().build("/app/help").withString("url", url).navigation(this);
                return;
            }
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setTitle(StringRes.commit_confirm_title);
            builder.setMessage(StringRes.commit_confirm_message);
            builder.setPositiveButton(StringRes.commit_confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // The loading dialog stays up until the presenter calls commitSuccess.
                    AlbumCommitActivity.this.showLoadingDialog();
                    AlbumCommitActivity.this.presenter.commitWaitItems(dataItems, AlbumCommitActivity.this.getClassId());
                    dialogInterface.dismiss();
                }
            });
            // Cancel only closes the dialog.
            builder.setNegativeButton(StringRes.commit_confirm_cancel, DismissClickListener.INSTANCE);
            builder.create().show();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The extra keys here must match the ones read in onInitView; "classname" is all lower
         * case, while "classId" is camel case.
         */
        public final Intent newIntent(Context context, String classId, String className, String childId, String orderId, String schoolName, int index, int type) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, AlbumCommitActivity.class);
            intent.putExtra("classId", classId);
            intent.putExtra("classname", className);
            intent.putExtra("child_id", childId);
            intent.putExtra("order_id", orderId);
            intent.putExtra("schoolName", schoolName);
            intent.putExtra("index", index);
            intent.putExtra("type", type);
            return intent;
        }

        /**
         * Takes an ignored marker argument and delegates to the private constructor; the static
         * field passes null for it.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Pager adapter backed by the activity's fragments list, so its count and page order follow
     * that list.
     */
    private class FragmentAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            Intrinsics.checkNotNullParameter(fm, "fm");
        }

        @Override
        public int getCount() {
            return AlbumCommitActivity.this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) AlbumCommitActivity.this.fragments.get(position);
        }
    }

    /**
     * These lifecycle overrides wrap each super call in the monitoring agent's begin and end
     * hooks; the behaviour itself comes from the base class.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(AlbumCommitActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, AlbumCommitActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(AlbumCommitActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(AlbumCommitActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(AlbumCommitActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(AlbumCommitActivity.class.getName());
        super.onStop();
    }
}
