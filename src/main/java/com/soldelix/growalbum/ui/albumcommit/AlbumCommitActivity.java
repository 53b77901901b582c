/*
 * Shows a class's album orders in four swipeable tabs, one of items waiting to be submitted and
 * three built by CommittedFragment, and lets the user submit the selected pending items.
 * onInitData inflates the layout and binds views, and onInitView then reads the intent extras,
 * gives the presenter an AlbumOpenHelper and starts loading; onInitView attaches listeners to
 * tvBuy and tvAddress, so it relies on onInitData having run first. The presenter reports back
 * through the AlbumCommitView callbacks, and loadDataFinish builds the pages and the tab strip.
 * Type 5 takes its own route: a package check, then an address-confirm web page instead of a
 * confirm dialog.
 */
package com.soldelix.growalbum.ui.albumcommit;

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

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.growalbum.ui.albumcommit.fragment.CommittedFragment;
import com.soldelix.growalbum.ui.albumcommit.fragment.WaitCommitFragment;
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

import app.album.label.AlbumViewHelper;
import app.util.AppUtils;
import app.config.UrlBuilder;
import app.resource2.DrawableRes;
import app.resource2.IdRes;
import app.resource2.LayoutRes;
import app.resource2.ResourceIds;
import app.album.download.ImportProgressDialog;
import app.album.render.AlbumOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * Registering this route path lets other screens open the activity through ARouter as well as
 * through newIntent.
 */
@Route(path = "/growAlbum/commit")
@NBSInstrumented
public final class AlbumCommitActivity extends MvpActivity<AlbumCommitPresenter> implements AlbumCommitView {
    public static final String TAG = "AlbumCommitActivity";
    public static final int WAIT = 0;
    public static final int COMMITTED = 1;

    public NBSTraceUnit _nbs_trace;
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    private View bottomDivider;
    private TextView tvBuy;
    private TextView tvAddress;
    private WaitCommitFragment waitCommitFragment;
    /**
     * Tab pages in display order, filled in loadDataFinish; both the pager adapter and the
     * indicator adapter read its size live, so it alone sets the tab count.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Tab to open first, from the "index" extra with 0 as the default; it also decides whether the
     * commit action is visible at start.
     */
    private int index;
    /**
     * Album type from the "type" extra, 4 when absent; a value of 5 sends loading to
     * checkAlbumPack and submission to the address-confirm page.
     */
    private int type;
    /**
     * Set by onUniversityDetailReturn and handed to WaitCommitFragment when the pages are built,
     * so the page gets whatever value the field holds at that moment.
     */
    private boolean pay;
    private String classId = "";
    /**
     * Single shared builder, so callers use it or the static newIntent rather than constructing
     * one.
     */
    public static final IntentBuilder Companion = new IntentBuilder();

    @Override
    protected AlbumCommitPresenter onCreatePresenter() {
        return new AlbumCommitPresenter(this);
    }

    public static final class IntentBuilder {
        private IntentBuilder() {
        }

        /**
         * The keys written here must match those read in onInitView; className goes under
         * "classname", childId under "child_id" and orderId under "order_id".
         */
        public final Intent createIntent(Context context, String classId, String className, String childId, String orderId, String schoolName, int index, int type) {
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
    }

    /**
     * Static shortcut that delegates to the shared IntentBuilder, producing the same extras.
     */
    public static final Intent newIntent(Context context, String classId, String className, String childId, String orderId, String schoolName, int index, int type) {
        return Companion.createIntent(context, classId, className, childId, orderId, schoolName, index, type);
    }

    /**
     * Serves pages straight from the shared fragments list, so the pages must be added before the
     * adapter is set on the pager, which loadDataFinish does.
     */
    private class CommitPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public CommitPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return AlbumCommitActivity.this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return AlbumCommitActivity.this.fragments.size();
        }
    }

    @Override // com.soldelix.growalbum.ui.albumcommit.AlbumCommitView
    public void commitSuccess(boolean success) {
        // Picks the success or failure toast, then closes the spinner opened when the user
        // confirmed the submit dialog.
        ToastHelper.getInstance().showShortToast(this, success ? ResourceIds.commitSuccessTip : ResourceIds.commitFailTip);
        dismissLoadingDialog();
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        String schoolName = getIntent().getStringExtra("schoolName");
        if (schoolName == null) {
            schoolName = "";
        }
        String classNameExtra = getIntent().getStringExtra("classname");
        String className = classNameExtra != null ? classNameExtra : "";
        // The subtitle needs both parts: with school "A" and class "B" it is formatted from both,
        // and if either extra is missing or empty no subtitle is set.
        if (!TextUtils.isEmpty(schoolName) && !TextUtils.isEmpty(className)) {
            setToolbarSubtitle(getString(ResourceIds.schoolClassFormat, new Object[]{schoolName, className}));
        }
        // The commit action is only offered on the first tab
        this.index = getIntent().getIntExtra("index", 0);
        showRightText(this.index == 0, AppUtils.getString2(ResourceIds.commitText), DrawableRes.defaultIcon);
        String classIdExtra = getIntent().getStringExtra("classId");
        if (classIdExtra == null) {
            classIdExtra = "";
        }
        this.classId = classIdExtra;
        // The helper is built from the current user id and this class id, and it is handed over
        // before either load call below.
        AlbumCommitPresenter presenter = this.presenter;
        DataCenter dataCenter = DataCenter.getInstance();
        presenter.setAlbumOpenHelper(new AlbumOpenHelper(this, dataCenter.getCurrentUid(), this.classId));
        getIntent().getStringExtra("child_id");
        String orderIdExtra = getIntent().getStringExtra("order_id");
        String orderId = orderIdExtra != null ? orderIdExtra : "";
        // With no "type" extra the screen behaves as type 4, using loadOrderList.
        this.type = getIntent().getIntExtra("type", 4);
        setToolbarTitle(AlbumViewHelper.INSTANCE.getTitleForType(this.type));
        // This spinner is closed in loadDataFinish or, when the import dialog is dismissed before
        // finishing, in its dismiss listener.
        showLoadingDialog();
        if (this.type == 5) {
            this.presenter.checkAlbumPack(orderId);
        } else {
            this.presenter.loadOrderList(this.classId, orderId, this.type);
        }
        this.tvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Builds the goods detail URL from the presenter's order response; goodsNum is the
                // size of its data list, so a response with three entries gives goodsNum=3. It
                // relies on that response already being loaded.
                String url = UrlBuilder.buildFormattedUrl("/parent/index.html?pageType=goodsDetail&id=%s&uniteId=%s&specId=%s&goodsNum=%d", String.valueOf(AlbumCommitActivity.this.presenter.getQueryOrderResponse().getGoodsId()), AlbumCommitActivity.this.presenter.getQueryOrderResponse().getUnionOrderId(), String.valueOf(AlbumCommitActivity.this.presenter.getQueryOrderResponse().getSpecId()), Integer.valueOf(AlbumCommitActivity.this.presenter.getQueryOrderResponse().getData().size()));
                ARouter.getInstance().build("/app/help").withString("url", url).navigation(AlbumCommitActivity.this);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        this.tvAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Opens the address list page for the same union order id through the shared web
                // route.
                String url = UrlBuilder.buildFormattedUrl("/parent/index.html?pageType=addressList&uniteId=%s", AlbumCommitActivity.this.presenter.getQueryOrderResponse().getUnionOrderId());
                ARouter.getInstance().build("/app/help").withString("url", url).navigation(AlbumCommitActivity.this);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override // com.soldelix.growalbum.ui.albumcommit.AlbumCommitView
    public void downloadAlbumZipFail() {
        // Nothing useful can be shown without the package, so the screen closes.
        finish();
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        // Inflates the layout and caches every view used later; onInitView's click listeners
        // depend on these fields being set.
        setContentView(LayoutRes.albumCommitLayout);
        this.magicIndicator = (MagicIndicator) findViewById(IdRes.tabLayout);
        this.viewPager = (ViewPager) findViewById(IdRes.viewPager);
        this.bottomDivider = findViewById(IdRes.bottomDivider);
        this.tvBuy = (TextView) findViewById(IdRes.tvBuy);
        this.tvAddress = (TextView) findViewById(IdRes.tvAddress);
    }

    @Override // com.soldelix.growalbum.ui.albumcommit.AlbumCommitView
    public void loadDataFinish(boolean success, boolean known) {
        // Always closes the spinner; known selects the specific failure message over the generic
        // one before the screen finishes.
        dismissLoadingDialog();
        if (!success) {
            ToastHelper.getInstance().showShortToast(this, known ? ResourceIds.loadFailKnownTip : ResourceIds.loadFailTip);
            finish();
        }
        // The pending page is kept in a field because onRightTextAction reads its selection.
        this.waitCommitFragment = WaitCommitFragment.Factory.newInstance(this.classId, this.pay, this.type);
        this.fragments.add(this.waitCommitFragment);
        CommittedFragment.FragmentFactory committedFactory = CommittedFragment.factory;
        // The three submitted pages differ only in their second argument, 6, 3 and 4, in that tab
        // order.
        this.fragments.add(committedFactory.newInstance(this.classId, 6, this.type));
        this.fragments.add(committedFactory.newInstance(this.classId, 3, this.type));
        this.fragments.add(committedFactory.newInstance(this.classId, 4, this.type));
        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return AlbumCommitActivity.this.fragments.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                return new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                ScaleTitleView scaleTitleView = new ScaleTitleView(context);
                // Position 0 gets the pending title, 1 the second title, 2 the third title, and
                // any later position the fourth title.
                scaleTitleView.setText(position == 0 ? ResourceIds.tabTitleWait : position == 1 ? ResourceIds.tabTitleSecond : position != 2 ? ResourceIds.tabTitleFourth : ResourceIds.tabTitleThird);
                scaleTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        NBSActionInstrumentation.onClickEventEnter(view, this);
                        // Tapping a title jumps the pager, and the page-change listener below then
                        // updates the commit action.
                        AlbumCommitActivity.this.viewPager.setCurrentItem(position);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                return scaleTitleView;
            }
        });
        this.magicIndicator.setNavigator(navigator);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                NBSActionInstrumentation.onPageSelectedEnter(position, this);
                // As the user swipes, the commit action stays visible only on the pending tab at
                // position 0.
                AlbumCommitActivity.this.showRightText(position == 0, AppUtils.getString2(ResourceIds.commitText), DrawableRes.defaultIcon);
                NBSActionInstrumentation.onPageSelectedExit();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        this.viewPager.setAdapter(new CommitPagerAdapter(supportFragmentManager));
        // With the four pages added above, a limit of 4 keeps every page alive instead of letting
        // the pager drop off-screen ones.
        this.viewPager.setOffscreenPageLimit(4);
        // Lets the indicator follow pager scrolling and selection.
        ViewPagerHelper.bind(this.magicIndicator, this.viewPager);
        // Opens the tab requested by the "index" extra once the adapter is in place.
        this.viewPager.setCurrentItem(this.index);
    }

    @Override // com.soldelix.growalbum.ui.albumcommit.AlbumCommitView
    public void onH5Finish() {
        finish();
    }

    /**
     * Reveals the address entry and its divider in every case; the buy entry appears only when pay
     * is false and creator equals the current user id, so an unpaid order created by someone else
     * shows no buy entry.
     */
    public void onUniversityDetailReturn(String creator, boolean pay) {
        this.pay = pay;
        this.bottomDivider.setVisibility(View.VISIBLE);
        this.tvAddress.setVisibility(View.VISIBLE);
        if (!pay) {
            DataCenter dataCenter = DataCenter.getInstance();
            if (Objects.equals(creator, dataCenter.getCurrentUid())) {
                this.tvBuy.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override // com.soldelix.growalbum.ui.albumcommit.AlbumCommitView
    public void showPackageLoadingView(List<? extends QueryTemplatItem.LlOrBlItem> items, List<FontItem> fonts) {
        // If the dialog is dismissed before it reports finished, the spinner is closed and the
        // screen exits; otherwise the presenter continues with startProcessing.
        final ImportProgressDialog importProgressDialog = new ImportProgressDialog(this, items, fonts);
        importProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (!importProgressDialog.getFinished()) {
                    AlbumCommitActivity.this.dismissLoadingDialog();
                    AlbumCommitActivity.this.finish();
                    return;
                }
                AlbumCommitActivity.this.presenter.startProcessing();
            }
        });
        importProgressDialog.show();
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        // Before loadDataFinish has built the pages there is no selection to read, so the action
        // does nothing.
        if (this.waitCommitFragment == null) {
            return;
        }
        final List selectedItems = this.waitCommitFragment.getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            ToastHelper.getInstance().showShortToast(this, ResourceIds.noSelectionTip);
            return;
        }
        if (this.type == 5) {
            // Hand the selected orders to the address confirmation page
            ArrayList orderIds = new ArrayList();
            // Each selected entry is cast to WaitCommitDataItem and contributes its order id, in
            // selection order.
            Iterator it = selectedItems.iterator();
            while (it.hasNext()) {
                orderIds.add(((WaitCommitDataItem) it.next()).getOrderId());
            }
            Gson gson = GsonUtils.getGson();
            // The id list is serialized to a JSON array, for example ["a","b"], and passed as the
            // albumList parameter next to the union order id.
            String albumList = !(gson instanceof Gson) ? gson.toJson(orderIds) : NBSGsonInstrumentation.toJson(gson, orderIds);
            String url = UrlBuilder.buildFormattedUrl("/parent/index.html?pageType=addressConfirm&uniteId=%s&albumList=%s", this.presenter.getQueryOrderResponse().getUnionOrderId(), albumList);
            ARouter.getInstance().build("/app/help").withString("url", url).navigation(this);
        } else {
            // Other types ask for confirmation first; confirming shows the spinner and submits the
            // selection with the class id, and the result arrives in commitSuccess.
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setTitle(ResourceIds.commitDialogTitle);
            builder.setMessage(ResourceIds.commitDialogMessage);
            builder.setPositiveButton(ResourceIds.commitDialogConfirm, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    AlbumCommitActivity.this.showLoadingDialog();
                    AlbumCommitActivity.this.presenter.commitAlbums(selectedItems, AlbumCommitActivity.this.getClassId());
                    dialog.dismiss();
                }
            });
            // Cancel only closes the dialog and submits nothing.
            builder.setNegativeButton(ResourceIds.commitDialogCancel, DismissDialogListener.INSTANCE);
            builder.create().show();
        }
    }

    @Override // android.app.Activity
    public void onStop() {
        // Each lifecycle override reports the event to the instrumentation library around the
        // framework call, keeping the activity's own behaviour unchanged.
        NBSApplicationStateMonitor.getInstance().activityStopped(AlbumCommitActivity.class.getName());
        super.onStop();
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
     * Changes only later reads; the pages and helper already built from the old class id are not
     * rebuilt.
     */
    public final void setClassId(String classId) {
        this.classId = classId;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setPay(boolean pay) {
        this.pay = pay;
    }

    /**
     * Like the other setters, this does not reload data; loading already chose its path from the
     * type read in onInitView.
     */
    public final void setType(int type) {
        this.type = type;
    }

    @Override // android.app.Activity
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(AlbumCommitActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so that the base class's setup falls inside the
        // trace.
        NBSTraceEngine.startTracing(AlbumCommitActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, AlbumCommitActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override // android.app.Activity
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(AlbumCommitActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override // android.app.Activity
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(AlbumCommitActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
}
