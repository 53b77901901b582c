/*
 * Runs a three-step copy wizard: the user picks a source album from a grid, then pages of that
 * album, then target albums, and the chosen pages are applied to those targets. The field step (1,
 * 2 or 3) is the shared state. onItemClick moves from 1 to 2, the right toolbar text moves from 2
 * to 3 and then starts the apply, and onBackPressed walks back; each of these switches which
 * lists, labels and progress icon are shown. The presenter does all loading and applying and calls
 * back loadDataFinish, loadPageSuccess, loadApplyDataFinish, applySuccess or applyFail, which fill
 * the adapters or end the flow. The views must be bound in onInitData before onInitView touches
 * them, and the presenter's enabled flag marks an apply in progress.
 */
package com.soldelix.bizalbum.ui.quickcopy;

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
import com.soldelix.bizalbum.ui.quickcopy.adapter.PageSelectAdapter;
import com.soldelix.bizalbum.ui.quickcopy.adapter.ProgressAlbumAdapter;
import com.soldelix.bizalbum.ui.quickcopy.adapter.SelectAlbumAdapter;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import app.util.AppUtils;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@NBSInstrumented
public final class QuickCopyActivity extends MvpActivity<QuickCopyPresenter> implements QuickCopyView, ProgressAlbumAdapter.OnItemClickListener, SelectAlbumAdapter.OnSelectListener {
    /**
     * ALBUM, PAGE and APPLY hold the same values as the wizard steps kept in step, although the
     * methods below compare step against the literals 1, 2 and 3.
     */
    public static final int ALBUM = 1;
    public static final int APPLY = 3;
    public static final int PAGE = 2;
    public static final String TAG = "QuickCopyActivity";
    /**
     * Holds the static factory newIntent, which the public static newIntent below forwards to.
     */
    public static final Companion Companion = new Companion(null);
    public NBSTraceUnit _nbs_trace;
    /**
     * The three lists are shown one at a time: rvAlbum at step 1, rvPage inside svFrame at step 2,
     * and rvApply at step 3.
     */
    private EmptyRecyclerView rvAlbum;
    private EmptyRecyclerView rvPage;
    private EmptyRecyclerView rvApply;
    private FrameLayout svFrame;
    /**
     * Its background marks the current step: iconAlbum for step 1, iconProgress for step 2 and
     * iconDone for step 3.
     */
    private ImageView ivProgress;
    private ProgressAlbumAdapter albumAdapter;
    private SelectAlbumAdapter applyAdapter;
    /**
     * Replaced by a new instance on every album click, so page selections never carry over from
     * one source album to another.
     */
    private PageSelectAdapter pageAdapter;
    private TextView tvDesc;
    private TextView tvAlbum;
    private TextView tvSelect;
    /**
     * Current wizard step, starting at 1 (the album grid). onItemClick, onRightTextAction and
     * onBackPressed are the only places that change it, and the right toolbar text and back key
     * act on its value.
     */
    private int step = 1;

    @Override
    protected QuickCopyPresenter onCreatePresenter() {
        // The presenter receives this activity as its view, which is how the load and apply
        // callbacks below reach this class.
        return new QuickCopyPresenter(this);
    }

    /**
     * Called when applying pages fails. It clears the in-progress flag so that a later tap on the
     * apply text is accepted again, and the screen stays at step 3 so the user can retry.
     */
    @Override
    public void applyFail() {
        QuickCopyPresenter quickCopyPresenter = (QuickCopyPresenter) this.presenter;
        // Without this reset, onRightTextAction would keep answering every tap at step 3 with the
        // applying toast.
        quickCopyPresenter.setEnabled(false);
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.apply_fail);
    }

    /**
     * Called when the apply completes. It clears the in-progress flag, closes the loading dialog
     * opened in onRightTextAction, shows a toast and closes the screen.
     */
    @Override
    public void applySuccess() {
        QuickCopyPresenter quickCopyPresenter = (QuickCopyPresenter) this.presenter;
        quickCopyPresenter.setEnabled(false);
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.apply_success);
        finish();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        // With no launching intent nothing is set up and no albums are requested, so the screen
        // stays empty.
        if (getIntent() != null) {
            initToolbar();
            setTitle(ResourceIdsSecondary.quick_copy_title);
            this.albumAdapter = new ProgressAlbumAdapter(this);
            this.applyAdapter = new SelectAlbumAdapter(this);
            // The source albums and the target albums are both laid out in grids three columns
            // wide.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            EmptyRecyclerView emptyRecyclerView = this.rvAlbum;
            if (emptyRecyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvAlbum");
            }
            emptyRecyclerView.setLayoutManager(gridLayoutManager);
            EmptyRecyclerView emptyRecyclerView2 = this.rvAlbum;
            if (emptyRecyclerView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvAlbum");
            }
            ProgressAlbumAdapter progressAlbumAdapter = this.albumAdapter;
            if (progressAlbumAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
            }
            emptyRecyclerView2.setAdapter(progressAlbumAdapter);
            EmptyRecyclerView emptyRecyclerView3 = this.rvApply;
            if (emptyRecyclerView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvApply");
            }
            emptyRecyclerView3.setLayoutManager(new GridLayoutManager(this, 3));
            EmptyRecyclerView emptyRecyclerView4 = this.rvApply;
            if (emptyRecyclerView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvApply");
            }
            SelectAlbumAdapter selectAlbumAdapter = this.applyAdapter;
            if (selectAlbumAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplyAdapter");
            }
            emptyRecyclerView4.setAdapter(selectAlbumAdapter);
            // Creates the right toolbar text with the "next step" label but passes false, so it
            // starts out not shown; onItemClick makes it visible once an album is picked.
            addRightTextView(false, AppUtils.getString(ResourceIdsSecondary.next_step));
            TextView textView = this.tvSelect;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
            }
            // Select-all toggle for the target list at step 3. Its current label decides the
            // action: if the label reads "cancel select all", every selection is dropped,
            // otherwise each unselected item is added.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // Clears the selection when everything is selected, otherwise selects every album
                    if (TextUtils.equals(tvSelect.getText(), AppUtils.getString(ResourceIdsSecondary.cancel_select_all))) {
                        applyAdapter.getSelected().clear();
                    } else {
                        // The contains check keeps the selection free of duplicates. For example,
                        // with 3 items and 2 already selected, only the third is added, giving 3
                        // of 3.
                        for (StudentAlbumItem item : applyAdapter.getItems()) {
                            if (!applyAdapter.getSelected().contains(item)) {
                                applyAdapter.getSelected().add(item);
                            }
                        }
                    }
                    // Recomputes the toggle label and icon from the new counts; in the example
                    // above 3 equals 3, so the label turns to "cancel select all".
                    QuickCopyActivity.this.onSelect();
                    // Rebinds every row with a payload instead of a full data reset, so each row
                    // can refresh its selected state.
                    applyAdapter.notifyItemRangeChanged(0, applyAdapter.getItemCount(), Integer.valueOf(2));
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            ((QuickCopyPresenter) this.presenter).loadAlbumData();
        }
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(LayoutRes.activity_quick_copy);
        View findViewById = findViewById(ResourceIdsPrimary.rv_album);
        // Fails fast if the layout lacks a view with this id, instead of storing null.
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "findViewById(R.id.rv_album)");
        this.rvAlbum = (EmptyRecyclerView) findViewById;
        View findViewById2 = findViewById(ResourceIdsPrimary.rv_page);
        Intrinsics.checkExpressionValueIsNotNull(findViewById2, "findViewById(R.id.rv_page)");
        this.rvPage = (EmptyRecyclerView) findViewById2;
        View findViewById3 = findViewById(ResourceIdsPrimary.rv_apply);
        Intrinsics.checkExpressionValueIsNotNull(findViewById3, "findViewById(R.id.rv_apply)");
        this.rvApply = (EmptyRecyclerView) findViewById3;
        View findViewById4 = findViewById(ResourceIdsPrimary.sv);
        Intrinsics.checkExpressionValueIsNotNull(findViewById4, "findViewById(R.id.sv)");
        this.svFrame = (FrameLayout) findViewById4;
        View findViewById5 = findViewById(ResourceIdsPrimary.iv_progress);
        Intrinsics.checkExpressionValueIsNotNull(findViewById5, "findViewById(R.id.iv_progress)");
        this.ivProgress = (ImageView) findViewById5;
        View findViewById6 = findViewById(ResourceIdsPrimary.tv_desc);
        Intrinsics.checkExpressionValueIsNotNull(findViewById6, "findViewById(R.id.tv_desc)");
        this.tvDesc = (TextView) findViewById6;
        View findViewById7 = findViewById(ResourceIdsPrimary.tv_album);
        Intrinsics.checkExpressionValueIsNotNull(findViewById7, "findViewById(R.id.tv_album)");
        this.tvAlbum = (TextView) findViewById7;
        View findViewById8 = findViewById(ResourceIdsPrimary.tv_select);
        Intrinsics.checkExpressionValueIsNotNull(findViewById8, "findViewById(R.id.tv_select)");
        this.tvSelect = (TextView) findViewById8;
    }

    @Override
    public void loadApplyDataFinish(List<StudentAlbumItem> list) {
        Intrinsics.checkParameterIsNotNull(list, "list");
        dismissLoadingDialog();
        SelectAlbumAdapter selectAlbumAdapter = this.applyAdapter;
        if (selectAlbumAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mApplyAdapter");
        }
        // Clearing the items first means moving back to step 2 and forward again replaces the
        // targets instead of appending a second copy. An empty result still refreshes the grid,
        // which then shows no items.
        selectAlbumAdapter.getItems().clear();
        if (!list.isEmpty()) {
            SelectAlbumAdapter selectAlbumAdapter2 = this.applyAdapter;
            if (selectAlbumAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplyAdapter");
            }
            selectAlbumAdapter2.addAll2(list);
            SelectAlbumAdapter selectAlbumAdapter3 = this.applyAdapter;
            if (selectAlbumAdapter3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplyAdapter");
            }
            selectAlbumAdapter3.notifyDataSetChanged();
        } else {
            selectAlbumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void loadDataFinish(List<StudentAlbumItem> list) {
        if (list != null) {
            ProgressAlbumAdapter progressAlbumAdapter = this.albumAdapter;
            if (progressAlbumAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
            }
            progressAlbumAdapter.addAll2(list);
            ProgressAlbumAdapter progressAlbumAdapter2 = this.albumAdapter;
            if (progressAlbumAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
            }
            progressAlbumAdapter2.notifyDataSetChanged();
        }
    }

    @Override
    public void loadPageFail() {
        ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.load_page_fail);
    }

    @Override
    public void loadPageSuccess(List<PageRelationInfo> list) {
        Intrinsics.checkParameterIsNotNull(list, "list");
        PageSelectAdapter pageSelectAdapter = this.pageAdapter;
        if (pageSelectAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPageAdapter");
        }
        pageSelectAdapter.addAll2(list);
        PageSelectAdapter pageSelectAdapter2 = this.pageAdapter;
        if (pageSelectAdapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPageAdapter");
        }
        pageSelectAdapter2.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back walks the steps in reverse: 1 leaves the screen, 2 returns to the album grid, 3
        // returns to page selection.
        int currentStep = this.step;
        // At step 1 the default back behavior closes the screen.
        if (currentStep == 1) {
            super.onBackPressed();
        } else if (currentStep == 2) {
            this.step = 1;
            // Hides the right toolbar text again, because nothing can advance from the album grid
            // until another album is clicked.
            setRightText(View.GONE, "");
            FrameLayout frameLayout = this.svFrame;
            if (frameLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSv");
            }
            frameLayout.setVisibility(View.GONE);
            EmptyRecyclerView emptyRecyclerView = this.rvAlbum;
            if (emptyRecyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvAlbum");
            }
            emptyRecyclerView.setVisibility(View.VISIBLE);
            EmptyRecyclerView emptyRecyclerView2 = this.rvApply;
            if (emptyRecyclerView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvApply");
            }
            emptyRecyclerView2.setVisibility(View.GONE);
            TextView textView = this.tvAlbum;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvAlbum");
            }
            textView.setVisibility(View.GONE);
            TextView textView2 = this.tvSelect;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
            }
            textView2.setVisibility(View.GONE);
            TextView textView3 = this.tvDesc;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvDesc");
            }
            textView3.setVisibility(View.GONE);
            ImageView imageView = this.ivProgress;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mIvProgress");
            }
            // The page adapter and its selections are kept, so they are still there if the same
            // album flow resumes. A new click on an album replaces them.
            imageView.setBackgroundResource(ColorRes.iconAlbum);
        } else if (currentStep == 3) {
            this.step = 2;
            // Restores the "next step" label, which step 3 had replaced with the apply label.
            setRightText(View.VISIBLE, AppUtils.getString(ResourceIdsSecondary.next_step));
            FrameLayout frameLayout2 = this.svFrame;
            if (frameLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSv");
            }
            frameLayout2.setVisibility(View.VISIBLE);
            EmptyRecyclerView emptyRecyclerView3 = this.rvAlbum;
            if (emptyRecyclerView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvAlbum");
            }
            emptyRecyclerView3.setVisibility(View.GONE);
            EmptyRecyclerView emptyRecyclerView4 = this.rvApply;
            if (emptyRecyclerView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvApply");
            }
            // The target list is hidden but not cleared; loadApplyDataFinish clears it on the next
            // forward move.
            emptyRecyclerView4.setVisibility(View.GONE);
            TextView textView4 = this.tvAlbum;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvAlbum");
            }
            textView4.setVisibility(View.GONE);
            TextView textView5 = this.tvSelect;
            if (textView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
            }
            textView5.setVisibility(View.GONE);
            TextView textView6 = this.tvDesc;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvDesc");
            }
            textView6.setVisibility(View.VISIBLE);
            TextView textView7 = this.tvDesc;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvDesc");
            }
            textView7.setText(AppUtils.getString(ResourceIdsSecondary.select_page_desc));
            ImageView imageView2 = this.ivProgress;
            if (imageView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mIvProgress");
            }
            // Back from step 3 leaves any apply already started by the presenter running; its
            // callback can still arrive later.
            imageView2.setBackgroundResource(ColorRes.iconProgress);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(QuickCopyActivity.class.getName());
        super.onCreate(bundle);
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            finish();
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onItemClick(int position) {
        setRightText(View.VISIBLE, getString(ResourceIdsSecondary.next_step));
        ImageView imageView = this.ivProgress;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mIvProgress");
        }
        imageView.setBackgroundResource(ColorRes.iconProgress);
        EmptyRecyclerView emptyRecyclerView = this.rvAlbum;
        if (emptyRecyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvAlbum");
        }
        emptyRecyclerView.setVisibility(View.GONE);
        EmptyRecyclerView emptyRecyclerView2 = this.rvApply;
        if (emptyRecyclerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvApply");
        }
        emptyRecyclerView2.setVisibility(View.GONE);
        FrameLayout frameLayout = this.svFrame;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSv");
        }
        frameLayout.setVisibility(View.VISIBLE);
        TextView textView = this.tvAlbum;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvAlbum");
        }
        textView.setVisibility(View.GONE);
        TextView textView2 = this.tvSelect;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
        }
        textView2.setVisibility(View.GONE);
        TextView textView3 = this.tvDesc;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvDesc");
        }
        textView3.setVisibility(View.VISIBLE);
        TextView textView4 = this.tvDesc;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvDesc");
        }
        textView4.setText(AppUtils.getString(ResourceIdsSecondary.select_page_desc));
        // The step must become 2 here so that the toolbar action and back key act on the page
        // selection.
        this.step = 2;
        // A fresh adapter for each click discards pages loaded for an earlier album, so
        // loadPageSuccess only ever appends to an empty list.
        this.pageAdapter = new PageSelectAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        EmptyRecyclerView emptyRecyclerView3 = this.rvPage;
        if (emptyRecyclerView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvPage");
        }
        emptyRecyclerView3.setLayoutManager(linearLayoutManager);
        EmptyRecyclerView emptyRecyclerView4 = this.rvPage;
        if (emptyRecyclerView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvPage");
        }
        PageSelectAdapter pageSelectAdapter = this.pageAdapter;
        if (pageSelectAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPageAdapter");
        }
        emptyRecyclerView4.setAdapter(pageSelectAdapter);
        QuickCopyPresenter quickCopyPresenter = (QuickCopyPresenter) this.presenter;
        ProgressAlbumAdapter progressAlbumAdapter = this.albumAdapter;
        if (progressAlbumAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
        }
        // The clicked item is taken from the adapter by position and handed to the presenter,
        // whose reply arrives through loadPageSuccess or loadPageFail.
        Object obj = progressAlbumAdapter.getItem(position);
        Intrinsics.checkExpressionValueIsNotNull(obj, "mAlbumAdapter.getItem(position)");
        quickCopyPresenter.loadPages((StudentAlbumItem) obj);
    }

    @Override
    public void onPageStateChanged(String orderId) {
        Intrinsics.checkParameterIsNotNull(orderId, "orderId");
        ProgressAlbumAdapter progressAlbumAdapter = this.albumAdapter;
        if (progressAlbumAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
        }
        int size = progressAlbumAdapter.getItems().size();
        int i = 0;
        while (true) {
            if (i >= size) {
                break;
            }
            ProgressAlbumAdapter progressAlbumAdapter2 = this.albumAdapter;
            if (progressAlbumAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
            }
            if (Intrinsics.areEqual(progressAlbumAdapter2.getItems().get(i).getOrderId(), orderId)) {
                ProgressAlbumAdapter progressAlbumAdapter3 = this.albumAdapter;
                if (progressAlbumAdapter3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
                }
                progressAlbumAdapter3.notifyItemChanged(i, 1);
                break;
            } else {
                i++;
            }
        }
    }

    @Override
    public void onProgressChanged(ElementRelationInfo info) {
        Intrinsics.checkParameterIsNotNull(info, "info");
        ProgressAlbumAdapter progressAlbumAdapter = this.albumAdapter;
        if (progressAlbumAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
        }
        int size = progressAlbumAdapter.getItems().size();
        int i = 0;
        while (true) {
            if (i >= size) {
                break;
            }
            ProgressAlbumAdapter progressAlbumAdapter2 = this.albumAdapter;
            if (progressAlbumAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
            }
            StudentAlbumItem studentAlbumItem = progressAlbumAdapter2.getItems().get(i);
            if (Intrinsics.areEqual(studentAlbumItem.getOrderId(), info.getOrderId()) && Intrinsics.areEqual(studentAlbumItem.getAlbumId(), info.getAlbumId()) && Intrinsics.areEqual(studentAlbumItem.getChildId(), info.getUserId())) {
                // The progress is set before notifyItemChanged so that the rebind reads the new
                // value.
                studentAlbumItem.setProgress(-1.0f);
                ProgressAlbumAdapter progressAlbumAdapter3 = this.albumAdapter;
                if (progressAlbumAdapter3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAlbumAdapter");
                }
                progressAlbumAdapter3.notifyItemChanged(i, info);
                break;
            } else {
                i++;
            }
        }
    }

    @Override
    public void onSelect() {
        SelectAlbumAdapter selectAlbumAdapter = this.applyAdapter;
        if (selectAlbumAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mApplyAdapter");
        }
        int itemCount = selectAlbumAdapter.getItemCount();
        SelectAlbumAdapter selectAlbumAdapter2 = this.applyAdapter;
        if (selectAlbumAdapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mApplyAdapter");
        }
        Drawable drawable = null;
        if (itemCount == selectAlbumAdapter2.getSelected().size()) {
            TextView textView = this.tvSelect;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
            }
            textView.setText(AppUtils.getString(ResourceIdsSecondary.cancel_select_all));
            drawable = AppUtils.getDrawable(ColorRes.iconSelectAll);
        } else {
            TextView textView2 = this.tvSelect;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
            }
            textView2.setText(AppUtils.getString(ResourceIdsSecondary.select_all));
            drawable = AppUtils.getDrawable(ColorRes.iconSelect);
        }
        TextView textView3 = this.tvSelect;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
        }
        // Only the left drawable is set, and the other sides are cleared.
        textView3.setCompoundDrawables(drawable, (Drawable) null, (Drawable) null, (Drawable) null);
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        int currentStep = this.step;
        if (currentStep == 2) {
            PageSelectAdapter pageSelectAdapter = this.pageAdapter;
            if (pageSelectAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPageAdapter");
            }
            Collection selected = pageSelectAdapter.getSelected();
            // With no page selected a toast is shown and the wizard stays at step 2.
            if (selected == null || selected.isEmpty()) {
                ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.no_page_selected);
                return;
            }
            setRightText(View.VISIBLE, AppUtils.getString(ResourceIdsSecondary.apply));
            ImageView imageView = this.ivProgress;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mIvProgress");
            }
            imageView.setBackgroundResource(ColorRes.iconDone);
            FrameLayout frameLayout = this.svFrame;
            if (frameLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSv");
            }
            frameLayout.setVisibility(View.GONE);
            EmptyRecyclerView emptyRecyclerView = this.rvAlbum;
            if (emptyRecyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvAlbum");
            }
            emptyRecyclerView.setVisibility(View.GONE);
            EmptyRecyclerView emptyRecyclerView2 = this.rvApply;
            if (emptyRecyclerView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvApply");
            }
            emptyRecyclerView2.setVisibility(View.VISIBLE);
            TextView textView = this.tvAlbum;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvAlbum");
            }
            textView.setVisibility(View.VISIBLE);
            TextView textView2 = this.tvSelect;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
            }
            textView2.setVisibility(View.VISIBLE);
            TextView textView3 = this.tvDesc;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvDesc");
            }
            textView3.setVisibility(View.VISIBLE);
            TextView textView4 = this.tvDesc;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvDesc");
            }
            textView4.setText(AppUtils.getString(ResourceIdsSecondary.select_album_desc));
            // The step changes before the load finishes, so back at this point returns to step 2
            // while the loading dialog is still showing.
            this.step = 3;
            showLoadingDialog();
            QuickCopyPresenter quickCopyPresenter = (QuickCopyPresenter) this.presenter;
            PageSelectAdapter pageSelectAdapter2 = this.pageAdapter;
            if (pageSelectAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPageAdapter");
            }
            // The selected pages decide which target albums come back through loadApplyDataFinish.
            quickCopyPresenter.loadApplyData(pageSelectAdapter2.getSelected());
        } else if (currentStep == 3) {
            QuickCopyPresenter quickCopyPresenter2 = (QuickCopyPresenter) this.presenter;
            // The enabled flag set below marks an apply in flight. A second tap before
            // applySuccess or applyFail only shows the applying toast, so the apply is never sent
            // twice.
            if (quickCopyPresenter2.getEnabled()) {
                ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.applying);
                return;
            }
            SelectAlbumAdapter selectAlbumAdapter2 = this.applyAdapter;
            if (selectAlbumAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplyAdapter");
            }
            Collection selected3 = selectAlbumAdapter2.getSelected();
            // An empty target selection is rejected before the flag is set, so the user can pick
            // albums and tap again.
            if (selected3 == null || selected3.isEmpty()) {
                ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.no_album_selected);
                return;
            }
            QuickCopyPresenter quickCopyPresenter3 = (QuickCopyPresenter) this.presenter;
            // The flag is set before the request and cleared only in applySuccess and applyFail.
            quickCopyPresenter3.setEnabled(true);
            showLoadingDialog();
            QuickCopyPresenter quickCopyPresenter4 = (QuickCopyPresenter) this.presenter;
            PageSelectAdapter pageSelectAdapter3 = this.pageAdapter;
            if (pageSelectAdapter3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPageAdapter");
            }
            ArrayList<PageRelationInfo> selected4 = pageSelectAdapter3.getSelected();
            SelectAlbumAdapter selectAlbumAdapter3 = this.applyAdapter;
            if (selectAlbumAdapter3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplyAdapter");
            }
            // Both selections go to the presenter: the pages from step 2 and the target albums
            // from step 3.
            quickCopyPresenter4.applyPageRelations(selected4, selectAlbumAdapter3.getSelected());
        }
    }

    /**
     * Static entry point that delegates to the companion's factory, for callers that do not go
     * through Companion.
     */
    public static final Intent newIntent(Context context) {
        return Companion.newIntent(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, QuickCopyActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(QuickCopyActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(QuickCopyActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(QuickCopyActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(QuickCopyActivity.class.getName());
        super.onStop();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds a plain explicit intent with no extras. The activity reads nothing from it apart
         * from the null check in onInitView.
         */
        public final Intent newIntent(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            return new Intent(context, QuickCopyActivity.class);
        }

        /**
         * Extra constructor taking an unused marker argument; it only delegates to the private
         * constructor, and the static Companion field is built through it.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
