/*
 * Runs a three-step flow for copying album pages: pick a source album, pick pages from it, then
 * pick target albums and apply the copy. The current step lives in `step`, and it decides what the
 * toolbar text action and the back key do. Each step change shows or hides the three lists, the
 * page container, the description and select texts, and swaps the progress image. The presenter
 * loads data and runs the copy, then reports back through the CopyView callbacks, while the
 * adapters report taps and selection changes through the listener interfaces. onInitView uses the
 * view fields bound in onInitData, so onInitData must run first.
 */
package com.soldelix.growalbum.ui.copy;

import com.soldelix.memory.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.growalbum.ui.copy.adapter.CopyProgressAdapter;
import com.soldelix.growalbum.ui.copy.adapter.QuickSelectAdapter;
import com.soldelix.growalbum.ui.copy.adapter.SelectableAlbumAdapter;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import app.modules.common.base.event.RefreshAlbumEvent;
import app.statistics.EventTracker;
import app.util.AppUtils;
import app.resource2.DrawableRes;
import app.resource2.IdRes;
import app.resource2.LayoutRes;
import app.resource2.ResourceIds;
import app.album.db.AlbumDatabaseManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

import java.util.Collection;
import java.util.List;

/**
 * 快速复制页面
 */
@NBSInstrumented
public final class GrowQuickCopyActivity extends MvpActivity<GrowQuickCopyPresenter> implements CopyView, CopyProgressAdapter.ItemClickListener, SelectableAlbumAdapter.SelectListener {

    public static final String TAG = "GrowQuickCopyActivity";

    /**
     * ALBUM, PAGE and APPLY are the only values `step` takes: ALBUM at start, PAGE after a source
     * album is tapped, APPLY after pages are confirmed.
     */
    public static final int ALBUM = 0x1;

    public static final int PAGE = 0x2;

    public static final int APPLY = 0x3;

    public static final int SEMAPHORE_MAX = 3;

    /**
     * Static factory that newIntent delegates to; the null argument only selects the marker
     * constructor.
     */
    public static final IntentFactory Companion = new IntentFactory(null);

    public NBSTraceUnit _nbs_trace;


    @Override
    protected GrowQuickCopyPresenter onCreatePresenter() {
        // The presenter gets this activity as its CopyView, so its results arrive through the
        // callback methods below.
        return new GrowQuickCopyPresenter(this);
    }

    /**
     * These view fields are assigned in onInitData, where each lookup is null-checked before the
     * cast.
     */
    private EmptyRecyclerView rvAlbum;

    private EmptyRecyclerView rvPage;

    private EmptyRecyclerView rvApply;

    private FrameLayout svContainer;

    private ImageView ivProgress;

    private TextView tvDesc;

    private TextView tvAlbum;

    private TextView tvSelect;

    /**
     * Grid of source albums; a tap on an item reaches onItemClick, and progress updates redraw
     * single items by position.
     */
    private CopyProgressAdapter albumAdapter;

    /**
     * Recreated on every onItemClick, so it stays null until the first album is tapped; its
     * selected pages feed loadApplyData and copyPages.
     */
    private QuickSelectAdapter pageAdapter;

    /**
     * Grid of target albums; selection changes call onSelect to refresh the select-all label.
     */
    private SelectableAlbumAdapter applyAdapter;

    /**
     * Starts at ALBUM; only onItemClick, onRightTextAction and onBackPressed change it.
     */
    private int step = ALBUM;

    public final static Intent newIntent(Context context) {
        return Companion.createIntent(context);
    }

    @Override
    public void applyFail() {
        // Clearing the copying flag lets the apply action run again; the screen stays on the APPLY
        // step so the user can retry.
        presenter.setCopying(false);
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, ResourceIds.copyFailed);
    }

    @Override
    public void applySuccess() {
        presenter.setCopying(false);
        dismissLoadingDialog();
        // Other RefreshAlbumEvent subscribers are told to reload before this screen closes.
        EventBus.getDefault().post(new RefreshAlbumEvent());
        ToastHelper.getInstance().showShortToast(this, ResourceIds.copySuccess);
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // With no intent, setup stops here, so the adapters stay null and no data is loaded.
        if (getIntent() == null) {
            return;
        }
        initToolbar();
        setTitle(ResourceIds.quickCopyTitle);
        albumAdapter = new CopyProgressAdapter(this);
        applyAdapter = new SelectableAlbumAdapter(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        rvAlbum.setLayoutManager(gridLayoutManager);
        rvAlbum.setAdapter(albumAdapter);

        rvApply.setLayoutManager(new GridLayoutManager(this, 3));
        rvApply.setAdapter(applyAdapter);
        // Adds the toolbar text action whose taps reach onRightTextAction.
        addRightTextView(false, AppUtils.getString2(ResourceIds.nextStep));
        tvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NBSActionInstrumentation.onClickEventEnter(it, this);
                // Toggle between selecting every target and clearing the selection
                if (TextUtils.equals(tvSelect.getText(), AppUtils.getString2(ResourceIds.deselectAll))) {
                    applyAdapter.getSelectedItems().clear();
                } else {
                    // Only missing items are added, so a partial selection never ends up holding
                    // duplicates.
                    for (StudentAlbumItem item : applyAdapter.getItems()) {
                        if (!applyAdapter.getSelectedItems().contains(item)) {
                            applyAdapter.getSelectedItems().add(item);
                        }
                    }
                }
                // onSelect updates the label to match the new selection, and the range notify with
                // payload 2 lets each row redraw its selection without a full rebind.
                GrowQuickCopyActivity.this.onSelect();
                applyAdapter.notifyItemRangeChanged(0, applyAdapter.getItemCount(), 2);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Results come back through loadDataFinish.
        presenter.loadAlbumData();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The layout is set here rather than in onInitView, so the lookups below find their views.
        setContentView(LayoutRes.activityQuickCopy);
        View findViewById2 = findViewById(IdRes.rvAlbum);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.rv_album)");
        rvAlbum = (EmptyRecyclerView) findViewById2;
        View findViewById3 = findViewById(IdRes.rvPage);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.rv_page)");
        rvPage = (EmptyRecyclerView) findViewById3;
        View findViewById4 = findViewById(IdRes.rvApply);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.rv_apply)");
        rvApply = (EmptyRecyclerView) findViewById4;
        View findViewById5 = findViewById(IdRes.sv);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.sv)");
        svContainer = (FrameLayout) findViewById5;
        View findViewById6 = findViewById(IdRes.ivProgress);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.iv_progress)");
        ivProgress = (ImageView) findViewById6;
        View findViewById7 = findViewById(IdRes.tvDesc);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(R.id.tv_desc)");
        tvDesc = (TextView) findViewById7;
        View findViewById8 = findViewById(IdRes.tvAlbum);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(R.id.tv_album)");
        tvAlbum = (TextView) findViewById8;
        View findViewById9 = findViewById(IdRes.tvSelect);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById(R.id.tv_select)");
        tvSelect = (TextView) findViewById9;
    }

    @Override
    public void loadApplyDataFinish(List<StudentAlbumItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        dismissLoadingDialog();
        // The target list is replaced, not appended, each time the APPLY step loads, so targets
        // from an earlier page choice do not remain.
        applyAdapter.getItems().clear();
        if (!list.isEmpty()) {
            applyAdapter.addAll2(list);
        }
        applyAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadDataFinish(List<StudentAlbumItem> list) {
        // A null result is ignored; a non-null one is appended to whatever the grid already holds.
        if (list == null) {
            return;
        }
        albumAdapter.addAll2(list);
        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadPageFail() {
        ToastHelper.getInstance().showShortToast(this, ResourceIds.loadPageFailed);
    }

    @Override
    public void loadPageSuccess(List<PageRelationInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        // Appends to the adapter that onItemClick just created, so this only ever shows pages of
        // the latest album tapped.
        pageAdapter.addAll2(list);
        pageAdapter.notifyDataSetChanged();
    }


    @Override
    public void onBackPressed() {
        // Moves back one step per press; only on the ALBUM step does it leave the activity.
        switch (step) {
            case ALBUM:
                super.onBackPressed();
                return;
            case PAGE:
                step = ALBUM;
                // The album step has no next action, so the toolbar text is hidden.
                setRightText(View.GONE, "");
                svContainer.setVisibility(View.GONE);
                rvAlbum.setVisibility(View.VISIBLE);
                rvApply.setVisibility(View.GONE);
                tvAlbum.setVisibility(View.GONE);
                tvSelect.setVisibility(View.GONE);
                tvDesc.setVisibility(View.GONE);
                ivProgress.setBackgroundResource(DrawableRes.progressAlbum);
                return;
            case APPLY:
                // pageAdapter is not recreated here, so the page selection made earlier is still
                // in place when the user returns to it.
                step = PAGE;
                setRightText(View.VISIBLE, AppUtils.getString2(ResourceIds.nextStep));
                svContainer.setVisibility(View.VISIBLE);
                rvAlbum.setVisibility(View.GONE);
                rvApply.setVisibility(View.GONE);
                tvAlbum.setVisibility(View.GONE);
                tvSelect.setVisibility(View.GONE);
                tvDesc.setVisibility(View.VISIBLE);
                tvDesc.setText(AppUtils.getString2(ResourceIds.selectPageDesc));
                ivProgress.setBackgroundResource(DrawableRes.progressPage);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(GrowQuickCopyActivity.class.getName());
        super.onCreate(savedInstanceState);
        // If the album database is not ready, the activity closes at once; the end-of-create trace
        // call is made on both paths so the trace is always closed.
        if (!AlbumDatabaseManager.INSTANCE.isInitialized()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onItemClick(int position) {
        EventTracker.reportUmengEvent("AlbumQuickSelectAlbum");
        setRightText(View.VISIBLE, getString(ResourceIds.nextStep));
        ivProgress.setBackgroundResource(DrawableRes.progressPage);
        rvAlbum.setVisibility(View.GONE);
        rvApply.setVisibility(View.GONE);
        svContainer.setVisibility(View.VISIBLE);
        tvAlbum.setVisibility(View.GONE);
        tvSelect.setVisibility(View.GONE);
        tvDesc.setVisibility(View.VISIBLE);
        tvDesc.setText(AppUtils.getString2(ResourceIds.selectPageDesc));
        step = PAGE;
        // A new adapter drops any pages and selections from a previously tapped album.
        pageAdapter = new QuickSelectAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvPage.setLayoutManager(linearLayoutManager);
        rvPage.setAdapter(pageAdapter);
        // The presenter answers with loadPageSuccess or loadPageFail.
        presenter.loadPages((StudentAlbumItem) albumAdapter.getItem(position));
    }

    @Override
    public void onPageStateChanged(String orderId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        // Finds the first album whose order id matches and redraws only that item with payload 1;
        // if none match, nothing happens.
        Collection collection = albumAdapter.getItems();
        Intrinsics.checkNotNullExpressionValue(collection, "mAlbumAdapter.all");
        int size = collection.size();
        for (int index = 0; index < size; index++) {
            if (Intrinsics.areEqual(((StudentAlbumItem) albumAdapter.getItems().get(index)).getOrderId(), orderId)) {
                albumAdapter.notifyItemChanged(index, 1);
                return;
            }
        }
    }

    @Override
    public void onProgressChanged(ElementRelationInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        Collection collection = albumAdapter.getItems();
        Intrinsics.checkNotNullExpressionValue(collection, "mAlbumAdapter.all");
        int size = collection.size();
        for (int index = 0; index < size; index++) {
            StudentAlbumItem item = (StudentAlbumItem) albumAdapter.getItems().get(index);
            // An item matches only when order id, album id, and child id against the info's user
            // id are all equal; its progress is set to -1 before the redraw, which passes info as
            // the payload.
            if (Intrinsics.areEqual(item.getOrderId(), info.getOrderId()) && Intrinsics.areEqual(item.getAlbumId(), info.getAlbumId()) && Intrinsics.areEqual(item.getChildId(), info.getUserId())) {
                item.setProgress(-1.0f);
                albumAdapter.notifyItemChanged(index, info);
                return;
            }
        }
    }

    @Override
    public void onSelect() {
        Drawable drawable;
        // Compares counts, not contents: with 0 targets and 0 selected the counts match, so the
        // label shows deselect-all.
        if (applyAdapter.getItemCount() == applyAdapter.getSelectedItems().size()) {
            tvSelect.setText(AppUtils.getString2(ResourceIds.deselectAll));
            drawable = AppUtils.getDrawable(DrawableRes.iconSelectAll);
        } else {
            TextView textView = tvSelect;
            String string2 = AppUtils.getString2(ResourceIds.selectAll);
            textView.setText(string2);
            drawable = AppUtils.getDrawable(DrawableRes.iconSelectNone);
        }
        // setCompoundDrawables draws with the drawable's existing bounds and does not set them
        // itself.
        tvSelect.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    protected void onRightTextAction(View textView) {
        super.onRightTextAction(textView);
        // On the ALBUM step the text action is hidden and this method does nothing.
        int i = step;
        if (i == PAGE) {
            EventTracker.reportUmengEvent("AlbumQuickGotoTarget");
            Collection collection = pageAdapter.getSelectedItems();
            // An empty page selection keeps the user on the PAGE step.
            if (collection == null || collection.isEmpty()) {
                ToastHelper.getInstance().showShortToast(this, ResourceIds.noPageSelected);
                return;
            }
            setRightText(View.VISIBLE, AppUtils.getString2(ResourceIds.applyAction));
            ivProgress.setBackgroundResource(DrawableRes.progressApply);
            svContainer.setVisibility(View.GONE);
            rvAlbum.setVisibility(View.GONE);
            rvApply.setVisibility(View.VISIBLE);
            tvAlbum.setVisibility(View.VISIBLE);
            tvSelect.setVisibility(View.VISIBLE);
            tvDesc.setVisibility(View.VISIBLE);
            tvDesc.setText(AppUtils.getString2(ResourceIds.selectTargetDesc));
            step = APPLY;
            // The loading dialog is dismissed in loadApplyDataFinish.
            showLoadingDialog();
            presenter.loadApplyData(pageAdapter.getSelectedItems());
        } else if (i == APPLY) {
            EventTracker.reportUmengEvent("AlbumQuickApply");

            // While a copy is running, further taps only show a toast, so the same pages are not
            // copied twice.
            if (presenter.getCopying()) {
                ToastHelper.getInstance().showShortToast(this, ResourceIds.copyInProgress);
                return;
            }
            Collection collection2 = applyAdapter.getSelectedItems();
            // With no target selected, the copy never starts and the copying flag stays false.
            if (collection2 == null || collection2.isEmpty()) {
                ToastHelper.getInstance().showShortToast(this, ResourceIds.noTargetSelected);
                return;
            }
            // The flag is set before the copy call and cleared only by applySuccess or applyFail.
            presenter.setCopying(true);
            showLoadingDialog();
            presenter.copyPages(pageAdapter.getSelectedItems(), applyAdapter.getSelectedItems());

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This key hook and the lifecycle hooks below add instrumentation calls around the super
        // call and change no behaviour.
        NBSActionInstrumentation.onKeyDownAction(keyCode, GrowQuickCopyActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(GrowQuickCopyActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(GrowQuickCopyActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(GrowQuickCopyActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(GrowQuickCopyActivity.class.getName());
        super.onStop();
    }

    /**
     * Builds the explicit intent that opens this activity; callers need only a context.
     */
    public static final class IntentFactory {
        private IntentFactory() {
        }

        public final Intent createIntent(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            return new Intent(context, GrowQuickCopyActivity.class);
        }

        /**
         * Marker constructor used by the static Companion field; it just runs the private
         * constructor.
         */
        public IntentFactory(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
