/*
 * Shows a weekly per-class report for the current class: onInitData inflates the layout and binds
 * every view field, then onInitView wires listeners, reads the starting page index and class id
 * into DataReportPresenter and asks it to load. The presenter answers through loadDataSuccess,
 * loadDataFail and loadClassName, which fill the list, the date range and the summary rows.
 * Switching class goes from the toolbar's right text, through ClassPickerDialog, to onDone, which
 * reloads. The presenter holds the shared state: class id, page index, the running wait-upload
 * total and the no-parent flag.
 */
package com.soldelix.bizteacher.ui.datareport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.soldelix.bizteacher.adapter.DataReportAdapter;
import com.soldelix.bizteacher.model.DataReportItem;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.bizteacher.ui.publish.newpublish.NewPublishActivity;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.RefreshLayout;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.data.local.AccountInfo;
import app.core.common.base.event.ClassChangedEvent;
import app.util.AppUtils;
import app.config.UrlBuilder;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.person.dialog.ClassPickerDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;

@NBSInstrumented
public final class DataReportActivity extends MvpActivity<DataReportPresenter> implements DataReportView, ClassPickerDialog.ResultCallback {
    /**
     * Builds the invite page URL by appending query parameters after the base path, which already
     * carries a "?pageType=..." query, so each extra one starts with "&". A parameter is left out
     * when its value is empty; for example user id "u1" and an empty class id give
     * "...pageType=batchInviteParent&schoolId=u1". Note that the value sent as schoolId comes from
     * getUserId().
     */
    private void openInviteParentPage() {
        StringBuilder sb = new StringBuilder();
        sb.append(UrlBuilder.buildUrl("/teacher/index.html?pageType=batchInviteParent"));
        if (!TextUtils.isEmpty(this.presenter.getUserId())) {
            sb.append("&");
            sb.append("schoolId");
            sb.append("=");
            sb.append(this.presenter.getUserId());
        }
        if (!TextUtils.isEmpty(this.presenter.getClassId())) {
            sb.append("&");
            sb.append("classId");
            sb.append("=");
            sb.append(this.presenter.getClassId());
        }
        // Opens the "/app/help" route with the built URL and an empty title.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/help").withString("url", sb.toString()).withString("title", "").navigation(this);
    }

    public static final class IntentFactory {
        private IntentFactory() {
        }

        /**
         * The page index is stored under the extra key "type"; onInitView reads it back with a
         * default of 1.
         */
        public final Intent createIntent(Context context, int pageIndex) {
            Intent intent = new Intent(context, DataReportActivity.class);
            intent.putExtra(PARAM_PAGE_INDEX, pageIndex);
            return intent;
        }
    }

    public static final String TAG = "DataReportActivity";

    private static final String PARAM_PAGE_INDEX = "type";
    /**
     * Shared factory instance that newIntent delegates to.
     */
    public static final DataReportActivity.IntentFactory Companion = new DataReportActivity.IntentFactory();
    private RefreshLayout mRefreshLayout;
    private AppBarLayout mAppBarLayout;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    private DataReportAdapter mAdapter;
    private TextView mTvEmpty;
    private TextView mTvUpload;
    private BaseImageView mIvAvatar;
    private CoordinatorLayout mClData;
    private TextView mTvUploadTitle;
    private TextView mTvUploadDesc;
    private TextView mTvParentDesc;
    private TextView mTvParentTitle;
    private TextView mTvSuccessTitle;
    private TextView mTvSuccessDesc;
    private TextView mTvInvite;
    private View mViewLine;
    private TextView mTvDate;
    private ImageView mIvSuccess;
    private View mViewParent;
    private View mViewUpload;

    public static final Intent newIntent(Context context, int pageIndex) {
        return Companion.createIntent(context, pageIndex);
    }

    @Override
    protected DataReportPresenter onCreatePresenter() {
        return new DataReportPresenter(this);
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        setTitle(StringIds.data_report_title);
        addRightTextView(true, AppUtils.getString2(StringIds.switch_class));

        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new DataReportAdapter(new ArrayList<>());
        mRecyclerView.setAdapter(mAdapter);
        // The tap is refused with a toast while the presenter's wait-upload total is 0; that total
        // is only built up in loadDataSuccess, so before the first successful load it stays at
        // whatever the presenter starts with.
        mTvUpload.setOnClickListener(v -> {
            if (presenter.getWaitUploadCount() == 0) {
                ToastHelper.getInstance().showShortToast(DataReportActivity.this, StringIds.no_wait_upload);
                return;
            }
            startActivity(NewPublishActivity.Companion.createIntent(DataReportActivity.this, 0L, false));

        });
        mTvInvite.setOnClickListener(v -> openInviteParentPage());
        mRefreshLayout.setOnRefreshListener(() -> presenter.loadData());
        // Pull-to-refresh only works while the app bar is fully expanded
        mAppBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> mRefreshLayout.setEnabled(verticalOffset >= 0));
        // Page index 1 or 2 decides which kind of item loadDataSuccess scrolls to; any other value
        // means no scrolling.
        presenter.setPageIndex(getIntent().getIntExtra(PARAM_PAGE_INDEX, 1));
        // The loading dialog shown here is dismissed in both loadDataSuccess and loadDataFail.
        showLoadingDialog();
        // A missing current class id becomes an empty string, so the presenter never receives
        // null.
        String classId = DataCenter.getAccountStorage().getCurrentEntityLiveData().getValue();
        presenter.setClassId(classId != null ? classId : "");
        presenter.loadData();
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        // Inflates the layout and binds every view field; onInitView dereferences these fields, so
        // it relies on this method having run first.
        setContentView(ResourceIds.activity_data_report);
        View findViewById = findViewById(IdRes.recycler_view);
        mRecyclerView = (RecyclerView) findViewById;
        View findViewById2 = findViewById(IdRes.cl_data);
        mClData = (CoordinatorLayout) findViewById2;
        View findViewById3 = findViewById(IdRes.tv_empty);
        mTvEmpty = (TextView) findViewById3;
        View findViewById4 = findViewById(IdRes.tv_upload);
        mTvUpload = (TextView) findViewById4;
        View findViewById5 = findViewById(IdRes.iv_avatar);
        mIvAvatar = (BaseImageView) findViewById5;
        View findViewById6 = findViewById(IdRes.tv_upload_title);
        mTvUploadTitle = (TextView) findViewById6;
        View findViewById7 = findViewById(IdRes.tv_upload_desc);
        mTvUploadDesc = (TextView) findViewById7;
        View findViewById8 = findViewById(IdRes.tv_parent_title);
        mTvParentTitle = (TextView) findViewById8;
        View findViewById9 = findViewById(IdRes.tv_parent_desc);
        mTvParentDesc = (TextView) findViewById9;
        View findViewById10 = findViewById(IdRes.tv_success_title);
        mTvSuccessTitle = (TextView) findViewById10;
        View findViewById11 = findViewById(IdRes.tv_success_desc);
        mTvSuccessDesc = (TextView) findViewById11;
        View findViewById12 = findViewById(IdRes.iv_success);
        mIvSuccess = (ImageView) findViewById12;
        View findViewById13 = findViewById(IdRes.view_upload);
        mViewUpload = findViewById13;
        View findViewById14 = findViewById(IdRes.view_parent);
        mViewParent = findViewById14;
        View findViewById15 = findViewById(IdRes.srl_swipe_refresh_layout);
        mRefreshLayout = (RefreshLayout) findViewById15;
        View findViewById16 = findViewById(IdRes.app_bar_layout);
        mAppBarLayout = (AppBarLayout) findViewById16;
        View findViewById17 = findViewById(IdRes.tv_date);
        mTvDate = (TextView) findViewById17;
        View findViewById18 = findViewById(IdRes.tv_invite);
        mTvInvite = (TextView) findViewById18;
        View findViewById19 = findViewById(IdRes.view_bottom_line);
        mViewLine = findViewById19;
    }

    @Override
    public void loadClassName(String name) {
        setToolbarSubtitle(name);
    }

    @Override
    public void loadDataFail() {
        // Stops both the dialog and any pull-to-refresh spinner, then shows the empty text in
        // place of the list.
        dismissLoadingDialog();
        mRefreshLayout.setRefreshing(false);
        updateContentVisibility(false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void loadDataSuccess(ArrayList<DataReportItem> items) {
        dismissLoadingDialog();
        // Hands the items to the adapter before the loop below scrolls, so positions used for
        // scrolling match the displayed list.
        mAdapter.setNewData(items);
        mRefreshLayout.setRefreshing(false);
        updateContentVisibility(!items.isEmpty());
        TextView textView = mTvDate;
        Date weekStart = DateUtils2.getTimesWeekmorning();
        String startText = DateUtils2.formatDate(weekStart.getTime());
        Date weekEnd = DateUtils2.getTimesWeeknight();
        // The header shows the current week's start and end dates joined by " - ".
        textView.setText(startText + " - " + DateUtils2.formatDate(weekEnd.getTime()));
        int noParentCount = 0;
        int noUploadCount = 0;
        boolean goTo = false;
        // One pass counts classes with no parents and with no uploads, adds each item's
        // wait-upload count to the presenter's running total, and scrolls once to the first item
        // that needs attention.
        for (int i = 0, e = items.size(); i < e; i++) {
            DataReportItem dataReportItem = items.get(i);
            DataReportItem dataReportItem2 = dataReportItem;
            // A count of zero or below is treated as "none".
            if (dataReportItem2.getParentCount() <= 0) {
                noParentCount++;
            }
            if (dataReportItem2.getUploadCount() <= 0) {
                noUploadCount++;
            }
            presenter.setWaitUploadCount(presenter.getWaitUploadCount() + dataReportItem2.getWaitUploadCount());
            // Scroll once to the first item that still needs attention for the current page
            if (!goTo) {
                if (presenter.getPageIndex() == 1) {
                    // On page 1 the target is the first item with no parents; for parent counts 3,
                    // 0, 2 the list scrolls to position 1. The continue only skips this scroll
                    // check, because the counting above has already run for the item.
                    if (dataReportItem2.getParentCount() > 0) {
                        continue;
                    }
                    mLinearLayoutManager.scrollToPositionWithOffset(i, 0);
                    goTo = true;
                } else if (presenter.getPageIndex() == 2) {
                    // On page 2 the target is the first item with no uploads, found the same way.
                    if (dataReportItem2.getUploadCount() > 0) {
                        continue;
                    }
                    mLinearLayoutManager.scrollToPositionWithOffset(i, 0);
                    goTo = true;
                }
            }
        }
        // Each non-zero count shows its own row and hides the success block. For example, 2
        // classes without parents and 0 without uploads show the parent row with "2", hide the
        // upload row and keep the success block hidden.
        if (noParentCount > 0) {
            mTvParentTitle.setVisibility(View.VISIBLE);
            mTvParentDesc.setVisibility(View.VISIBLE);
            mViewParent.setVisibility(View.VISIBLE);
            mTvParentTitle.setText(String.valueOf(noParentCount));
            mTvSuccessTitle.setVisibility(View.GONE);
            mTvSuccessDesc.setVisibility(View.GONE);
            mIvSuccess.setVisibility(View.GONE);
        } else {
            mTvParentTitle.setVisibility(View.GONE);
            mTvParentDesc.setVisibility(View.GONE);
            mViewParent.setVisibility(View.GONE);
        }
        if (noUploadCount > 0) {
            mTvUploadTitle.setVisibility(View.VISIBLE);
            mTvUploadDesc.setVisibility(View.VISIBLE);
            mViewUpload.setVisibility(View.VISIBLE);
            mTvUploadTitle.setText(String.valueOf(noUploadCount));
            mTvSuccessTitle.setVisibility(View.GONE);
            mTvSuccessDesc.setVisibility(View.GONE);
            mIvSuccess.setVisibility(View.GONE);
        } else {
            mViewUpload.setVisibility(View.GONE);
            mTvUploadTitle.setVisibility(View.GONE);
            mTvUploadDesc.setVisibility(View.GONE);
        }
        // The success block only appears when neither count found anything, so it can never be
        // shown next to a warning row.
        if (noParentCount == 0 && noUploadCount == 0) {
            mTvSuccessTitle.setVisibility(View.VISIBLE);
            mTvSuccessDesc.setVisibility(View.VISIBLE);
            mIvSuccess.setVisibility(View.VISIBLE);
        }
        // The invite button follows the presenter's flag rather than the local noParentCount.
        if (presenter.getHasNoParent()) {
            mTvInvite.setVisibility(View.VISIBLE);
            mViewLine.setVisibility(View.VISIBLE);
        } else {
            mTvInvite.setVisibility(View.GONE);
            mViewLine.setVisibility(View.GONE);
        }

        // The upload button's colour marks whether any item reported content waiting to upload.
        int ids = presenter.getWaitUploadCount() > 0 ? ColorIds.upload_active : ColorIds.upload_inactive;
        mTvUpload.setTextColor(AppUtils.getColor(ids));
    }

    /**
     * Switches between the empty text and the report content. The account avatar is only requested
     * when content is shown, loaded as a circle with a default avatar on error.
     */
    private void updateContentVisibility(boolean visible) {
        if (visible) {
            AccountStorage accountStorage = DataCenter.getAccountStorage();
            AccountInfo accountInfo = accountStorage.getAccount();
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            // The avatar URL is passed as the builder's tag.
            builder.setTag(accountInfo.getAvatarUrl());
            builder.setErrorResId(DrawableIds.default_avatar);
            ImageDisplayOptions displayOptions = new ImageDisplayOptions();
            displayOptions.setCircle(true);
            builder.setTransformation(displayOptions);
            builder.setTarget(mIvAvatar);
            imageLoader.display(builder.build());
        }
        mTvEmpty.setVisibility(visible ? View.GONE : View.VISIBLE);
        mRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mClData.setVisibility(visible ? View.VISIBLE : View.GONE);
        mTvUpload.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly with finish().
        finish();
    }

    @Override
    public void onDone(QuickSwitchClassItem item) {
        if (item != null) {
            presenter.setClassId(item.getClassId());
            DataCenter.getAccountStorage().setCurrentEntityId(item.getClassId());
            showLoadingDialog();
            presenter.loadData();
            EventBus.getDefault().post(new ClassChangedEvent());
        }
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        // The picker is opened with the current class id, and this activity is registered as its
        // callback, so a choice comes back through onDone.
        ClassPickerDialog classPickerDialog = ClassPickerDialog.newInstance(presenter.getClassId());
        classPickerDialog.setCallback(this);
        classPickerDialog.show(getSupportFragmentManager(), "");
    }

}
