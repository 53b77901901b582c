/*
 * Shows a three-column grid of order items for one class, in a mode picked by the integer type
 * argument. The factory packs classId and type into the fragment arguments, and onViewCreated
 * reads them back, sets the title and empty-state texts, builds the adapter and passes type to the
 * presenter. When the base fragment marks the page loaded, the presenter fetches items and
 * replaces the list through loadSuccess. removeItem and upsertItem change single rows, found by
 * order id. The other lifecycle overrides wrap the base calls with tracing session hooks.
 */
package com.soldelix.bizalbum.ui.albumcommit.fragment;

import java.util.Objects;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.soldelix.memory.R;
import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.bizalbum.ui.albumcommit.adapter.WaitCommitAdapter;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.util.List;

/**
 * 页面：已提交
 */
@NBSInstrumented
public final class CommittedFragment extends MvpFragment<CommittedPresenter> implements CommittedView {

    /**
     * Single shared factory. Its constructor is private, so this is the way to build a fragment
     * with its arguments.
     */
    public static final CommittedFragmentFactory FACTORY = new CommittedFragmentFactory();

    private EmptyRecyclerView recyclerView;
    private LinearLayout noDataLayout;
    private GridLayoutManager layoutManager;
    /**
     * Created in onViewCreated, so removeItem, upsertItem and loadSuccess must not run before the
     * view exists or they hit a null adapter.
     */
    private TypedItemList adapter;

    @Override
    public final void removeItem(WaitCommitDataItem waitCommitDataItem) {
        // Linear scan comparing order ids with Objects.equals, so two null ids also match, and
        // rows of other types are skipped. Only the first match is removed. Size is read once, and
        // the loop returns right after the removal, so the shorter list is never indexed.
        List<?> items = adapter.getItems();
        int size = items.size();
        int i = 0;
        while (i < size) {
            Object row = items.get(i);
            if (!(row instanceof WaitCommitDataItem) || !Objects.equals(((WaitCommitDataItem) row).getOrderId(), waitCommitDataItem.getOrderId())) {
                i++;
            } else {
                adapter.remove(i);
                adapter.notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public final void upsertItem(WaitCommitDataItem waitCommitDataItem) {
        // Replaces the first row with the same order id in place, or appends the item when none
        // matches. Example: with five rows and no match, the item goes to index 5 and
        // notifyItemInserted(5) is sent.
        List<?> items = adapter.getItems();
        int size = items.size();
        boolean refresh = false;
        int i = 0;
        while (i < size) {
            Object row = items.get(i);
            if (!(row instanceof WaitCommitDataItem) || !Objects.equals(((WaitCommitDataItem) row).getOrderId(), waitCommitDataItem.getOrderId())) {
                i++;
            } else {
                adapter.setItem(i, waitCommitDataItem);
                adapter.notifyItemChanged(i);
                refresh = true;
                break;
            }
        }
        if (!refresh) {
            adapter.appendItem(waitCommitDataItem);
            TypedItemList typedItemList = adapter;
            typedItemList.notifyItemInserted(typedItemList.getItems().size() - 1);
        }
    }

    @Override
    public void loadSuccess(List<WaitCommitDataItem> list) {
        // The empty view is attached only here, so the no-data layout is not linked until the
        // first result arrives. A full notifyDataSetChanged follows because the whole list is
        // swapped.
        recyclerView.setEmptyView(noDataLayout);
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.soldelix.bizalbum.ui.albumcommit.fragment.CommittedFragment", container);

        View it = inflater.inflate(R.layout.fragment_committed, container, false);

        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.soldelix.bizalbum.ui.albumcommit.fragment.CommittedFragment");
        return it;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View recyclerViewView = view.findViewById(R.id.recycler_view);
        recyclerView = (EmptyRecyclerView) recyclerViewView;
        View lLNoData = view.findViewById(R.id.ll_no_data);
        noDataLayout = (LinearLayout) lLNoData;

        // Missing arguments or a missing key leave classId as the empty string, which is still
        // handed to the item adapter.
        String classId = "";
        Bundle bundle =getArguments();
        if (bundle!=null){
            String string =bundle.getString("classId");
            if (string!=null){
                classId= string;
            }
        }

        // The default 3 applies only when there are no arguments at all. Bundle.getInt returns 0
        // for a missing key, and 0 matches no case below, which leaves the title and hint texts as
        // inflated.
        int type = 3;
        Bundle bundle1 =getArguments();
        if (bundle1!=null){
            type =bundle1.getInt("type");
        }
        // The presenter gets the same type value that selects the texts below and the adapter's
        // row mode.
        presenter.setTargetState(type);
        TextView tvNoDataHint = noDataLayout.findViewById(R.id.tv_no_data_hint);
        TextView tvTitle = view.findViewById(R.id.text_view);
        switch (type) {
            case 3:
            {
                tvTitle.setText(R.string.text_album_wait_commit);
                tvNoDataHint.setText(R.string.text_album_wait_commit_hint);
                break;
            }
            case 4:
            {
                tvTitle.setVisibility(View.GONE);
                tvNoDataHint.setText(R.string.text_album_commit_fail_hint);
                break;
            }
            case 6:
            {
                tvTitle.setText(R.string.text_pre_commited);
                tvNoDataHint.setText(R.string.text_pre_commited_hint);
                break;
            }
        }
        adapter = new TypedItemList();
        layoutManager = new GridLayoutManager(getContext(), 3);
        // Item rows take one of the three spans, and any other row object spans the full width.
        // For example, a non-item row at position 0 returns 3 and fills its own row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItems().get(position) instanceof WaitCommitDataItem ? 1 : 3;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Rows of type WaitCommitDataItem are bound by WaitCommitAdapter, which is built with this
        // page's classId and type.
        adapter.register(WaitCommitDataItem.class, new WaitCommitAdapter(classId, type));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void markLoaded() {
        // The base call runs first, then the presenter fetches the items.
        super.markLoaded();
        presenter.loadItems();
    }

    @Override
    protected CommittedPresenter onCreatePresenter() {
        return new CommittedPresenter(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(),isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.soldelix.bizalbum.ui.albumcommit.fragment.CommittedFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.soldelix.bizalbum.ui.albumcommit.fragment.CommittedFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),"com.soldelix.bizalbum.ui.albumcommit.fragment.CommittedFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.soldelix.bizalbum.ui.albumcommit.fragment.CommittedFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

    public static final class CommittedFragmentFactory {

        private CommittedFragmentFactory() {
        }

        /**
         * classId may be null; onViewCreated then falls back to the empty string.
         */
        public final CommittedFragment newInstance(String classId, int type) {
            CommittedFragment fragment = new CommittedFragment();
            Bundle args = new Bundle();
            args.putString("classId", classId);
            args.putInt("type", type);
            fragment.setArguments(args);
            return fragment;
        }

    }

}
