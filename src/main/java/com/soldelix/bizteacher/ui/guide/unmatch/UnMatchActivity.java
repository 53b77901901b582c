/*
 * Shows the members of one class as a four-column grid with checkboxes, and removes the ticked
 * ones on request. The presenter loads the rows off the main thread and hands them to
 * onLoadDataSuccess. The toolbar's right text action sends the adapter's selection to the
 * presenter, which deletes it and then calls onSuccess. onSuccess works out the list that remains,
 * diffs it against the shown list on an IO thread, and applies the result on the main thread. The
 * adapter's selection list is the state shared between these steps, and it is emptied once a
 * removal has been applied.
 */
package com.soldelix.bizteacher.ui.guide.unmatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class UnMatchActivity extends MvpActivity<UnMatchPresenter> implements UnMatchView {

    private UnMatchAdapter adapter;

    private RecyclerView recyclerView;

    private TextView emptyView;

    /**
     * The class id travels as the "classId" extra, and onInitView reads it back under the same
     * key.
     */
    public static Intent newIntent(Context context, String classId) {
        Intent intent = new Intent(context, UnMatchActivity.class);
        intent.putExtra("classId", classId);
        return intent;
    }

    @Override
    protected UnMatchPresenter onCreatePresenter() {
        return new UnMatchPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // With no intent, the adapter is never created and nothing is loaded.
        if (null == getIntent()) {
            return;
        }
        String classId = getIntent().getStringExtra("classId");
        adapter = new UnMatchAdapter();
        // The presenter falls back to the account uid when the class id is null or empty.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        // recyclerView is assigned in onInitData, so this needs onInitData to have run first.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        presenter.loadItems(classId);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The content view must be set before the findViewById calls below, or they find nothing.
        setContentView(ResourceIds.activity_un_match);
        initToolbar();
        setToolbarTitle(getString(StringIds.un_match_title));
        addRightTextView(true, getString(StringIds.remove));
        recyclerView = findViewById(IdRes.recycler_view);
        emptyView = findViewById(IdRes.tv_empty);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onLoadDataSuccess(List<CombineItem> items) {
        // A null or empty result shows the empty text instead of the grid.
        if (CollectionUtils.isEmpty(items)) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.refreshItems(items);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSuccess() {
        dismissLoadingDialog();
        // The copy leaves the adapter's list untouched, so the diff below can still read the old
        // rows.
        final List<CombineItem> newList = new ArrayList<>(adapter.getItems());
        // removeAll matches by equals, so with shown rows A, B, C, D and B and D selected, the new
        // list is A, C.
        newList.removeAll(adapter.getSelectedItems());
        io.reactivex.Observable.fromCallable(() -> createDiffResult(newList))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(diffResult -> applyDiffResult(newList, diffResult));
    }

    @Override
    protected void onRightTextAction(View view) {
        // Tapping remove with nothing ticked only shows a hint and does not call the presenter.
        if (CollectionUtils.isEmpty(adapter.getSelectedItems())) {
            ToastHelper.getInstance().showToast(this, StringIds.remove_empty_tip);
        } else {
            showLoadingDialog();
            presenter.removeSelected(adapter.getSelectedItems());
        }
    }

    /**
     * Runs on the IO scheduler and compares the adapter's current list with the list that remains
     * after removal.
     */
    private DiffUtil.DiffResult createDiffResult(final List<CombineItem> newItems) throws Exception {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return adapter.getItems().size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Rows are matched by CombineItem.equals, the same test removeAll used.
                return (adapter.getItems().get(oldItemPosition).equals(newItems.get(newItemPosition)));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // A row that survives removal counts as unchanged, so the diff reports only
                // removals and moves and never change events.
                return true;
            }
        });
    }

    /**
     * Runs on the main thread, after the diff has finished.
     */
    private void applyDiffResult(List<CombineItem> newList, DiffUtil.DiffResult diffResult) throws Exception {
        // When every row was removed, the empty text replaces the grid.
        if (CollectionUtils.isEmpty(newList)) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            adapter.refreshItems(newList);
            // For old A, B, C, D and new A, C, this dispatches two removals, for positions 1 and
            // 3.
            diffResult.dispatchUpdatesTo(adapter);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // The removed rows would otherwise stay in the selection, and the next remove would send
        // them again.
        adapter.getSelectedItems().clear();
        ToastHelper.getInstance().showToast(this, StringIds.remove_success);
    }
}
