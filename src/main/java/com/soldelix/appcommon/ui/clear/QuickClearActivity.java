/*
 * Lists stored photos grouped by day in a three-column grid and lets the user select and delete
 * them. The presenter loads rows off the main thread and calls onSuccess, which diffs them against
 * the current day and photo rows and rewrites the list. Selection lives in the presenter's
 * selected set: day rows, single photo taps and the toolbar select-all button update that set,
 * then send payload updates (1 for day rows, 2 for photo rows) so that rows redraw only their
 * selection state. The presenter's select-state LiveData adds or removes the header row at
 * position 0.
 */
package com.soldelix.appcommon.ui.clear;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.GridSpaceDecoration;

import app.util.AppUtils;
import app.ui.res.ColorRes;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Set;

public class QuickClearActivity extends MvpActivity<QuickClearPresenter>
        implements DeleteCallback, EditDateAdapter.SelectListener, QuickClearAdapter.SelectionListener {

    /**
     * Single multi-type list behind the RecyclerView: an Integer header row when not in select
     * mode, then EditDateItem day rows and PhotoInfo rows in display order.
     */
    private TypedItemList adapter;
    private RecyclerView recyclerView;
    private TextView deleteButton;
    private TextView selectAllView;
    private TextView emptyView;
    /**
     * State of the toolbar select-all toggle, kept apart from the presenter's select mode and
     * flipped on each tap of selectAllView.
     */
    private boolean allSelected;

    /**
     * Receives DiffUtil updates computed on the list without its header and shifts each position
     * by one, because the header occupies adapter position 0; for example, a diff removal at 0
     * becomes notifyItemRangeRemoved(1, n).
     */
    private ListUpdateCallback dataObserver = new ListUpdateCallback() {
        @Override
        public void onChanged(int positionStart, int itemCount, Object payload) {
            adapter.notifyItemRangeChanged(positionStart + 1, itemCount, payload);
        }

        @Override
        public void onInserted(int positionStart, int itemCount) {
            adapter.notifyItemRangeInserted(positionStart + 1, itemCount);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            adapter.notifyItemMoved(fromPosition + 1, toPosition + 1);
        }

        @Override
        public void onRemoved(int positionStart, int itemCount) {
            adapter.notifyItemRangeRemoved(positionStart + 1, itemCount);
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, QuickClearActivity.class);
    }

    @Override
    protected QuickClearPresenter onCreatePresenter() {
        return new QuickClearPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        deleteButton.setOnClickListener(v -> showDeleteConfirm(v));
        // The loading dialog stays up until onSuccess dismisses it after loadPhotos delivers rows.
        showLoadingDialog();
        presenter.loadPhotos();
        // Adds the Integer header row bound by HeaderAdapter right away; applyDiffResult later
        // removes only EditDateItem and PhotoInfo instances, so this header survives each reload.
        adapter.appendItem(0);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The layout has to be set before the view lookups below.
        setContentView(LayoutRes.activity_quick_clear);
        initToolbar();
        addSelectAllButton();
        recyclerView = findViewById(ViewIds.recycler_view);
        deleteButton = findViewById(ViewIds.btn_delete);
        emptyView = findViewById(ViewIds.empty_view);
        GridLayoutManager glm = new GridLayoutManager(this, 3);
        // Photo rows take one of three spans so they flow three per row, while header and day rows
        // take the full width; positions past getItemCount also get the full width instead of
        // indexing past the list.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position >= adapter.getItemCount()) {
                    return 3;
                }
                if (adapter.getItems().get(position) instanceof PhotoInfo) {
                    return 1;
                }
                return 3;
            }
        });
        recyclerView.setLayoutManager(glm);
        // Each row class maps to its binder; both the day and photo binders get the presenter and
        // this activity as listener.
        adapter = new TypedItemList();
        adapter.register(Integer.class, new HeaderAdapter());
        adapter.register(EditDateItem.class, new EditDateAdapter(presenter, this));
        adapter.register(PhotoInfo.class, new QuickClearAdapter(presenter, this));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpaceDecoration());
        // On each layout change, any running scroll is stopped once the current layout pass has
        // finished, through post.
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                QuickClearActivity.this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // The presenter's LiveData starts at false, so this observer first runs
        // updateSelection(false) once the activity is started and the header row stays in place.
        presenter.getSelectState().observe(this, this::updateSelection);
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        recyclerView.post(() -> resetScroll());
    }

    /**
     * Entering select mode removes the header at position 0; leaving it re-inserts an Integer
     * header unless one is already there. Then every photo row gets payload 2 and every day row
     * payload 1, and on leaving, the day flags are cleared first so that their labels read
     * unselected.
     */
    private void updateSelection(Boolean select) {
        if (select) {
            if (adapter.getItem(0) instanceof Integer) {
                adapter.remove(0);
                adapter.notifyItemRemoved(0);
            }
        } else {
            // The empty check comes first so that getItem(0) is never called on an empty list.
            if (adapter.getItemCount() == 0 || !(adapter.getItem(0) instanceof Integer)) {
                adapter.add(0, 0);
                adapter.notifyItemInserted(0);
            }
        }
        for (int pos = 0; pos < adapter.getItemCount(); ++pos) {
            if (adapter.getItem(pos) instanceof PhotoInfo) {
                adapter.notifyItemChanged(pos, 2);
            } else if (adapter.getItem(pos) instanceof EditDateItem) {
                if (!select) {
                    EditDateItem item = (EditDateItem) adapter.getItem(pos);
                    item.setSelected(false);
                }
                adapter.notifyItemChanged(pos, 1);
            }
        }
    }

    private void resetScroll() {
        recyclerView.stopScroll();
    }

    private DiffUtil.DiffResult buildDiffResult(List oldList, List newList) throws Exception {
        // oldList holds the current day and photo rows in adapter order, without the header, which
        // match the positions dataObserver expects.
        List finalNewList = newList;
        // Runs on an io thread from onSuccess. Day rows match by timestamp and photos by MD5; rows
        // of different types never match.
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return finalNewList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Object oldItem = oldList.get(oldItemPosition);
                Object newItem = finalNewList.get(newItemPosition);
                if (oldItem instanceof EditDateItem && newItem instanceof EditDateItem) {
                    return ((EditDateItem) oldItem).getTimeStamp() == ((EditDateItem) newItem).getTimeStamp();
                } else if (oldItem instanceof PhotoInfo && newItem instanceof PhotoInfo) {
                    return ((PhotoInfo) oldItem).getMd5().equals(((PhotoInfo) newItem).getMd5());
                } else {
                    return false;
                }
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Every matched pair counts as changed, so DiffUtil reports a change with a null
                // payload for each retained row and all of them get rebound.
                return false;
            }
        });
    }

    private void applyDiffResult(List newList, DiffUtil.DiffResult diffResult) throws Exception {
        // Replaces all day and photo rows with newList and keeps any header row, then does a full
        // refresh before dispatching the shifted diff notifications.
        adapter.removeInstances(EditDateItem.class);
        adapter.removeInstances(PhotoInfo.class);
        adapter.appendAll(newList);
        adapter.notifyDataSetChanged();
        diffResult.dispatchUpdatesTo(dataObserver);
    }

    @Override
    public void onClickAllSelect(long timeStamp) {
        // isSameDayAsTime takes an android.text.format.Time, so the day row's timestamp is wrapped
        // once and reused for every photo.
        Time time = new Time();
        time.set(timeStamp);
        for (int i = 0; i < adapter.getItems().size(); ++i) {
            if (adapter.getItems().get(i) instanceof PhotoInfo) {
                PhotoInfo info = (PhotoInfo) adapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(time, info.getTime())) {
                    // The set ignores photos that are already selected; each matching row is
                    // refreshed with payload 2.
                    presenter.getSelectedPhotos().add(info);
                    adapter.notifyItemChanged(i, 2);
                }
            }
        }
        // The delete button's visibility follows the new size of the selected set.
        updateEmptyView();
    }

    @Override
    public void onClickAllUnSelect(long timeStamp) {
        Time time = new Time();
        time.set(timeStamp);
        for (int i = 0; i < adapter.getItems().size(); ++i) {
            if (adapter.getItems().get(i) instanceof PhotoInfo) {
                PhotoInfo info = (PhotoInfo) adapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(time, info.getTime())) {
                    // Mirror of onClickAllSelect: every photo of the tapped day leaves the
                    // selected set and is redrawn.
                    presenter.getSelectedPhotos().remove(info);
                    adapter.notifyItemChanged(i, 2);
                }
            }
        }
        updateEmptyView();
    }

    @Override
    public void onClickSingleSelected(PhotoInfo info) {
        Time time = new Time();
        time.set(info.getTime());
        boolean allSelected = true;
        EditDateItem item = null;
        int itemPos = 0;
        for (int i = 0; i < adapter.getItems().size(); ++i) {
            Object obj = adapter.getItems().get(i);
            if (obj instanceof PhotoInfo) {
                PhotoInfo photo = (PhotoInfo) obj;
                if (DateUtils2.isSameDayAsTime(time, photo.getTime())) {
                    if (!presenter.getSelectedPhotos().contains(photo)) {
                        allSelected = false;
                    }
                    adapter.notifyItemChanged(i, 2);
                }
            } else if (obj instanceof EditDateItem) {
                EditDateItem dateItem = (EditDateItem) obj;
                if (DateUtils2.isSameDayAsTime(time, dateItem.getTimeStamp())) {
                    item = dateItem;
                    itemPos = i;
                }
            }
        }
        // item stays null if no day row shares the photo's day, and then no day row is touched.
        if (allSelected && null != item) {
            if (!item.isSelected()) {
                item.setSelected(true);
                adapter.notifyItemChanged(itemPos, 1);
            }
        }
        updateEmptyView();
    }

    @Override
    public void onClickSingleUnSelected(PhotoInfo info) {
        Time time = new Time();
        time.set(info.getTime());
        boolean allUnSelected = true;
        EditDateItem item = null;
        int itemPos = 0;
        for (int i = 0; i < adapter.getItems().size(); ++i) {
            Object obj = adapter.getItems().get(i);
            if (obj instanceof PhotoInfo) {
                PhotoInfo photo = (PhotoInfo) obj;
                if (DateUtils2.isSameDayAsTime(time, photo.getTime())) {
                    if (presenter.getSelectedPhotos().contains(info)) {
                        allUnSelected = false;
                    }
                    adapter.notifyItemChanged(i, 2);
                }
            } else if (obj instanceof EditDateItem) {
                EditDateItem dateItem = (EditDateItem) obj;
                if (DateUtils2.isSameDayAsTime(time, dateItem.getTimeStamp())) {
                    item = dateItem;
                    itemPos = i;
                }
            }
        }
        if (allUnSelected && null != item) {
            if (item.isSelected()) {
                item.setSelected(false);
                adapter.notifyItemChanged(itemPos, 1);
            }
        }
        updateEmptyView();
    }

    @Override
    public void onDeleteFail(int msgId) {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, msgId);
    }

    @Override
    public void onDeleteSuccess(int msgId) {
        ToastHelper.getInstance().showShortToast(this, msgId);
        updateEmptyView();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onSuccess(List<Object> items) {
        dismissLoadingDialog();
        // The empty view and the select-all button are swapped depending on whether any rows came
        // back.
        if (!CollectionUtils.isEmpty(items)) {
            emptyView.setVisibility(View.GONE);
            selectAllView.setVisibility(View.VISIBLE);
        } else {
            selectAllView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // The old rows are captured on the main thread before the diff runs on an io thread; the
        // result is applied back on the main thread.
        List oldList = adapter.filterAnyInstances(EditDateItem.class, PhotoInfo.class);
        Observable.fromCallable(() -> {
            return buildDiffResult(oldList, items);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(diffResult -> applyDiffResult(items, diffResult));
    }

    private void toggleSelectAll(View view) {
        // Selects or unselects every photo row at once and updates the toolbar text to match.
        // Select mode is turned on either way, so cancelling select-all leaves select mode active
        // with an empty set.
        allSelected = !allSelected;
        presenter.setSelectMode(true);
        selectAllView.setText(allSelected ? StringRes.strCancelSelectAll : StringRes.strSelectAll);
        for (int i = 0; i < adapter.getItems().size(); ++i) {
            if (adapter.getItems().get(i) instanceof PhotoInfo) {
                PhotoInfo info = (PhotoInfo) adapter.getItems().get(i);
                if (allSelected) {
                    presenter.getSelectedPhotos().add(info);
                } else {
                    presenter.getSelectedPhotos().remove(info);
                }
                adapter.notifyItemChanged(i, 2);
            }
        }
        updateEmptyView();
    }

    private void addSelectAllButton() {
        // The button is built only when the base activity provides a toolbar; it is placed at the
        // toolbar's end with a 15dp end margin.
        if (toolbar != null) {
            selectAllView = new TextView(this);
            selectAllView.setTextSize(14.0F);
            selectAllView.setGravity(Gravity.CENTER);
            selectAllView.setTextColor(AppUtils.getColor(ColorRes.toolbar_text));
            selectAllView.setText(getString(StringRes.strSelectAll));
            selectAllView.setOnClickListener(this::toggleSelectAll);
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.END;
            params.setMarginEnd(AppUtils.dpToPx(15.0F));
            selectAllView.setLayoutParams(params);
            toolbar.addView(selectAllView);
        }
    }

    private void updateEmptyView() {
        // Shows the delete button while the presenter's selected set holds any photo and hides it
        // otherwise; the empty view is handled in onSuccess.
        Set<PhotoInfo> infos = presenter.getSelectedPhotos();
        if (!CollectionUtils.isEmpty(infos)) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    private void showDeleteConfirm(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringRes.strDeleteConfirmMessage);
        // Deletion starts only from the positive button; the negative button just dismisses.
        builder.setPositiveButton(StringRes.strConfirm, (dialog, which) -> {
            QuickClearActivity.this.deleteSelected(dialog, which);
        });
        builder.setNegativeButton(StringRes.strCancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    private void deleteSelected(DialogInterface dialog, int which) {
        // The loading dialog stays up until onDeleteFail, or the reload that follows a successful
        // delete, dismisses it.
        showLoadingDialog();
        presenter.deletePhotos();
    }
}
