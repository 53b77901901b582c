/*
 * Shows a three-column grid of committed album items and lets the user enter a select mode, pick
 * some or all of them, and revoke them after a confirm dialog. The presenter owns the selection
 * list and select-mode flag. The fragment copies launch arguments into the presenter in
 * onViewCreated, registers the item binder, and starts loading once markLoaded runs. Rows change
 * only through the CommittedView methods this class implements. Each of those methods, except
 * removeItem, re-derives which buttons show. Instances come from the static factory, so the
 * argument keys match what onViewCreated reads.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.growalbum.ui.albumcommit.adapter.WaitCommitAdapter;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import com.soldelix.memory.R;
import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public final class CommittedFragment extends MvpFragment<CommittedPresenter> implements CommittedView {
    /**
     * The only way to reach FragmentFactory, whose constructor is private.
     */
    public static final FragmentFactory factory = new FragmentFactory();
    private GridLayoutManager layoutManager;
    private EmptyRecyclerView recyclerView;
    /**
     * Rows shown by the grid; every select-all check compares against its full item count.
     */
    private TypedItemList adapter;
    private LinearLayout noDataLayout;
    private TextView editButton;
    private TextView selectAllButton;
    private TextView revokeButton;

    /**
     * The item fetch starts only after the superclass has marked the fragment loaded.
     */
    @Override
    protected void markLoaded() {
        super.markLoaded();
        presenter.loadItems();
    }

    /**
     * Inflates without attaching to the container, as a fragment view must. The session calls here
     * and in the other lifecycle overrides are monitoring hooks around the superclass call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(CommittedFragment.class.getName(), "com.soldelix.growalbum.ui.albumcommit.fragment.CommittedFragment", container);
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View fragmentView = inflater.inflate(R.layout.fragment_committed, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(CommittedFragment.class.getName(), "com.soldelix.growalbum.ui.albumcommit.fragment.CommittedFragment");
        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(CommittedFragment.class.getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(CommittedFragment.class.getName());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, CommittedFragment.class.getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(CommittedFragment.class.getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(CommittedFragment.class.getName(), "com.soldelix.growalbum.ui.albumcommit.fragment.CommittedFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(CommittedFragment.class.getName(), "com.soldelix.growalbum.ui.albumcommit.fragment.CommittedFragment");
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(CommittedFragment.class.getName(), "com.soldelix.growalbum.ui.albumcommit.fragment.CommittedFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(CommittedFragment.class.getName(), "com.soldelix.growalbum.ui.albumcommit.fragment.CommittedFragment");
    }

    /**
     * Static bridge that lets the edit button's listener reach the private updateEditMode.
     */
    public static final void refreshEditMode(CommittedFragment fragment) {
        fragment.updateEditMode();
    }

    @Override
    protected CommittedPresenter onCreatePresenter() {
        return new CommittedPresenter(this);
    }

    /**
     * Refreshes the select-all label from the presenter's selection. It shows deselect-all with
     * the checked icon only when every row is selected and at least one row exists. With 3 rows
     * and 3 selected it shows deselect-all. With 0 rows and 0 selected the counts also match, but
     * the size guard keeps select-all.
     */
    @Override
    public void onSelect() {
        Drawable drawable;
        int num_selected = presenter.getSelectedItems().size();
        if (num_selected == adapter.getItemCount() && adapter.getItemCount() > 0) {
            drawable = AppUtils.getDrawable(R.drawable.icon_checked);
            selectAllButton.setText(AppUtils.getString(R.string.deselect_all));
        }else {
            selectAllButton.setText(AppUtils.getString(R.string.select_all));
            drawable = AppUtils.getDrawable(R.drawable.icon_unchecked);
        }
        // Uses the drawable's current bounds, unlike setCompoundDrawablesWithIntrinsicBounds, so a
        // drawable without bounds draws nothing.
        selectAllButton.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        View viewById = view.findViewById(R.id.recycler_view);
        Intrinsics.checkNotNullExpressionValue(viewById, "view.findViewById(R.id.recycler_view)");
        recyclerView = (EmptyRecyclerView) viewById;
        View viewById2 = view.findViewById(R.id.ll_no_data);
        Intrinsics.checkNotNullExpressionValue(viewById2, "view.findViewById(R.id.ll_no_data)");
        noDataLayout = (LinearLayout)viewById2;
        View viewById3 = view.findViewById(R.id.tv_edit);
        Intrinsics.checkNotNullExpressionValue(viewById3, "view.findViewById(R.id.tv_edit)");
        editButton = (TextView)viewById3;
        View viewById4 = view.findViewById(R.id.tv_select_all);
        Intrinsics.checkNotNullExpressionValue(viewById4, "view.findViewById(R.id.tv_select_all)");
        selectAllButton = (TextView)viewById4;
        View viewById5 = view.findViewById(R.id.tv_revoke);
        Intrinsics.checkNotNullExpressionValue(viewById5, "view.findViewById(R.id.tv_revoke)");
        revokeButton = (TextView)viewById5;
        CommittedPresenter presenter = this.presenter;
        Bundle arguments = getArguments();
        // A missing bundle and a missing classId both become an empty string, so the presenter
        // never gets null here.
        String classId = arguments != null ? arguments.getString("classId") : null;
        presenter.setUserId(classId != null ? classId : "");
        Bundle typeArguments = getArguments();
        // The default 3 applies only when there is no arguments bundle. A bundle without the key
        // yields getInt's default of 0, which matches none of the type branches below.
        int init_type = typeArguments != null ? typeArguments.getInt("type") : 3;
        CommittedPresenter presenter2 = this.presenter;
        Bundle albumTypeArguments = getArguments();
        // Same rule: 4 with no bundle, 0 when the bundle lacks album_type.
        presenter2.setPageSize(albumTypeArguments != null ? albumTypeArguments.getInt("album_type") : 4);
        presenter.setState(init_type);
        LinearLayout noDataLayout = this.noDataLayout;
        // throwUninitializedPropertyAccessException always throws, so the throw null after it only
        // closes the branch for flow analysis.
        if (noDataLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLlNoData");
            throw null;
        }
        TextView textViewND = (TextView)noDataLayout.findViewById(R.id.tv_empty_tip);
        TextView textView = (TextView)view.findViewById(R.id.tv_header_tip);
        // Type 3 sets header and empty texts. Type 4 hides the header and sets only the empty
        // text. Type 6 sets both. Any other type keeps the layout's own texts.
        if (init_type != 3) {
            if (init_type != 4) {
                if (init_type == 6) {
                    textView.setText(R.string.header_tip_type_six);
                    textViewND.setText(R.string.empty_tip_type_six);
                }
            } else {
                textView.setVisibility(View.GONE);
                textViewND.setText(R.string.empty_tip_type_four);
            }
        } else {
            textView.setText(R.string.header_tip_type_three);
            textViewND.setText(R.string.empty_tip_type_three);
        }
        adapter = new TypedItemList();
        // Three columns, matching the full-width span of 3 returned below.
        layoutManager = new GridLayoutManager(getContext(), 3);
        // Data items take one column, any other row spans the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return adapter.getItems().get(i) instanceof WaitCommitDataItem ? 1 : 3;
            }
        });
        RecyclerView recyclerView = this.recyclerView;

        recyclerView.setLayoutManager(this.layoutManager);
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Toggles select mode and redraws the buttons. It then rebinds every row with
                // payload 100, which RecyclerView passes through to the binder's payload-aware
                // bind.
                presenter.setSelectMode(!presenter.isSelectMode());
                CommittedFragment.refreshEditMode(CommittedFragment.this);
                CommittedFragment.getAdapter(CommittedFragment.this).notifyItemRangeChanged(0, CommittedFragment.getAdapter(CommittedFragment.this).getItemCount(), 100);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        this.selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Drawable drawable;
                // If the selection count equals the row count, the selection is cleared. Otherwise
                // each WaitCommitDataItem not already selected is added, so repeated taps add no
                // duplicates. Example: with 4 rows and 1 selected, the else branch adds the other
                // 3.
                if (presenter.getSelectedItems().size() == adapter.getItemCount()) {
                    presenter.getSelectedItems().clear();
                    CommittedFragment.this.getSelectAllButton(CommittedFragment.this).setText(AppUtils.getString(R.string.select_all));
                    drawable = AppUtils.getDrawable(R.drawable.icon_unchecked);
                } else {
                    drawable = AppUtils.getDrawable(R.drawable.icon_checked);
                    CommittedFragment.this.getSelectAllButton(CommittedFragment.this).setText(AppUtils.getString(R.string.deselect_all));
                    Iterable iterable = CommittedFragment.this.getAdapter(CommittedFragment.this).getItems();
                    Intrinsics.checkNotNullExpressionValue(iterable, "mAdapter.items");
                    for (Object item : iterable) {
                        // The cast requires the presenter's list to be an ArrayList at runtime;
                        // any other list type throws ClassCastException.
                        if (item instanceof WaitCommitDataItem && !presenter.getSelectedItems().contains(item)) {
                            ((ArrayList) presenter.getSelectedItems()).add(item);
                        }
                    }
                }
                CommittedFragment.this.getSelectAllButton(CommittedFragment.this).setCompoundDrawables(drawable, null, null, null);
                // Payload 101 is the same one updateEditMode sends after clearing the selection.
                CommittedFragment.this.getAdapter(CommittedFragment.this).notifyItemRangeChanged(0, CommittedFragment.this.getAdapter(CommittedFragment.this).getItemCount(), 101);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        this.revokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // With nothing selected only a toast shows. The exit hook runs before the early
                // return so enter and exit stay paired.
                if (presenter.getSelectedItems() == null || presenter.getSelectedItems().isEmpty()) {
                    ToastHelper.getInstance().showShortToast(CommittedFragment.this.getActivity(), R.string.nothing_selected);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(CommittedFragment.this.getActivity());
                builder.setTitle(R.string.revoke_dialog_title);
                builder.setMessage(R.string.revoke_dialog_message);
                builder.setCloseIcon(true);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                        // The loading indicator shown here is closed by dismissLoading in
                        // onRevokeSuccess or onCommitFailed.
                        CommittedFragment.this.showLoading();
                        presenter.revokeSelected();
                    }
                });
                // Cancel uses the shared stateless listener, which only dismisses.
                builder.setNegativeButton(R.string.cancel, DismissClickListener.instance);
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        MultiTypeAdapter adapter = this.adapter;
        Class itemClass = WaitCommitDataItem.class;
        String presenterClassId = presenter.getUserId();
        int albumType = presenter.getPageSize();
        Intrinsics.checkNotNullExpressionValue(presenter, "mPresenter");
        // The binder receives the user id and page size already copied from the arguments, the
        // resolved type, and the presenter.
        adapter.register(itemClass, new WaitCommitAdapter(presenterClassId, init_type, albumType, presenter));
        EmptyRecyclerView emptyRecyclerView = this.recyclerView;
        TypedItemList typedItemList = this.adapter;
        // The adapter is attached only after its binder is registered; rows arrive later through
        // loadSuccess or updateItem.
        emptyRecyclerView.setAdapter(typedItemList);
    }

    /**
     * In select mode it shows cancel, revoke and select-all. Leaving select mode clears the
     * selection and rebinds every row with payload 101. It hides revoke fully but keeps
     * select-all's space with INVISIBLE. Finally onSelect runs, which with an empty selection
     * always resets select-all to its unchecked form.
     */
    private void updateEditMode() {
        if (presenter.isSelectMode()) {
            editButton.setText(AppUtils.getString(R.string.cancel));
            revokeButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);
        } else {
            presenter.getSelectedItems().clear();
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 101);
            editButton.setText(AppUtils.getString(R.string.edit));
            selectAllButton.setVisibility(View.INVISIBLE);
            revokeButton.setVisibility(View.GONE);
            onSelect();
        }
    }

    /**
     * States 3 and 4 hide edit and select-all no matter how many rows exist. Other states hide all
     * three buttons when empty; otherwise they show edit and reserve select-all's space. Revoke is
     * left untouched when rows exist, so updateEditMode keeps control of it.
     */
    private void updateButtonVisibility() {
        int state = presenter.getState();
        if (state != 3) {
            if (state != 4) {
                if (adapter.getItemCount() == 0) {
                    selectAllButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                    revokeButton.setVisibility(View.GONE);
                } else {
                    editButton.setVisibility(View.VISIBLE);
                    selectAllButton.setVisibility(View.INVISIBLE);
                }
            } else {
                editButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.GONE);
            }
        } else {
            editButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadSuccess(List<WaitCommitDataItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        // The empty view is attached only here, so it cannot show before the first full load.
        recyclerView.setEmptyView(noDataLayout);
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
        updateButtonVisibility();
    }

    /**
     * Matches rows by order id. The first WaitCommitDataItem with an equal id is replaced in place
     * and redrawn; if none matches, the item is appended. Example: with ids A, B, C, an update for
     * B replaces index 1, and an update for D inserts at index 3. areEqual also treats two null
     * ids as equal.
     */
    @Override
    public void updateItem(WaitCommitDataItem waitCommitDataItem) {
        Intrinsics.checkNotNullParameter(waitCommitDataItem, "waitCommitDataItem");
        boolean found = false;
        List iteratorItems = adapter.getItems();
        Intrinsics.checkNotNullExpressionValue(iteratorItems, "(mAdapter.items)");
        int i = 0;
        int size = iteratorItems.size();
        while (i < size) {
            Object item = iteratorItems.get(i);
            if (item instanceof WaitCommitDataItem && Intrinsics.areEqual(((WaitCommitDataItem)item).getOrderId(), waitCommitDataItem.getOrderId())) {
                found = true;
                adapter.setItem(i, waitCommitDataItem);
                adapter.notifyItemChanged(i);
                break;
            }
            i++;
        }
        if (!found) {
            adapter.appendItem(waitCommitDataItem);
            adapter.notifyItemInserted(adapter.getItems().size() - 1);
        }
        updateButtonVisibility();
    }

    /**
     * Removes only the first row whose order id matches and does nothing if none does. Unlike
     * updateItem, it leaves button visibility unchanged.
     */
    @Override
    public void removeItem(WaitCommitDataItem waitCommitDataItem) {
        Intrinsics.checkNotNullParameter(waitCommitDataItem, "waitCommitDataItem");
        List iteratorItems = adapter.getItems();
        Intrinsics.checkNotNullExpressionValue(iteratorItems, "(mAdapter.items)");
        int i = 0;
        int j = iteratorItems.size();
        while (i < j) {
            Object item = iteratorItems.get(i);
            if (item instanceof WaitCommitDataItem && Intrinsics.areEqual(((WaitCommitDataItem)item).getOrderId(), waitCommitDataItem.getOrderId())) {
                adapter.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
            i++;
        }
    }

    /**
     * Clears the selection, and when no rows remain, turns select mode off and hides the buttons.
     * updateEditMode then runs. With rows left, select mode stays on and its buttons stay. With
     * none left, its exit branch sets select-all back to INVISIBLE and relabels edit, while edit
     * stays GONE.
     */
    @Override
    public void onRevokeSuccess(ArrayList<String> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        dismissLoading();
        presenter.getSelectedItems().clear();
        ToastHelper.getInstance().showShortToast(getActivity(), R.string.revoke_success);
        if (adapter.getItemCount() == 0) {
            presenter.setSelectMode(false);
            selectAllButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            revokeButton.setVisibility(View.GONE);
        }
        updateEditMode();
    }

    /**
     * Only closes the loading indicator and reports failure; the selection and select mode stay as
     * they were.
     */
    @Override
    public void onCommitFailed() {
        dismissLoading();
        ToastHelper.getInstance().showShortToast(getActivity(), R.string.commit_failed);
    }

    /**
     * Accessors that fail fast with an uninitialized-property exception while the field is still
     * null, for example before onViewCreated.
     */
    public static final TextView getSelectAllButton(CommittedFragment fragment) {
        TextView selectAllButton = fragment.selectAllButton;
        if (selectAllButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvSelectAll");
            throw null;
        }
        return selectAllButton;
    }

    public static final CommittedPresenter getPresenter(CommittedFragment fragment) {
        return fragment.presenter;
    }

    public static final TypedItemList getAdapter(CommittedFragment fragment) {
        TypedItemList adapter = fragment.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
        return adapter;
    }

    /**
     * The keys newInstance writes are the ones onViewCreated reads, and it rejects a null classId.
     */
    public static final class FragmentFactory {
        private FragmentFactory(){
        }

        public CommittedFragment newInstance(String classId, int type, int albumType) {
            Intrinsics.checkNotNullParameter(classId, "classId");
            CommittedFragment fragment = new CommittedFragment();
            Bundle bundle = new Bundle();
            bundle.putString("classId", classId);
            bundle.putInt("type", type);
            bundle.putInt("album_type", albumType);
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
