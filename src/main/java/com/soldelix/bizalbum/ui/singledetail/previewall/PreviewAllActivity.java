/*
 * Screen that lists stashed SingleDetailItem pages in a vertical RecyclerView and keeps them in
 * step with the album database. The item list arrives through StashHolder, and the start index and
 * mode arrive as intent extras; loadData fills the adapter and scrolls to that index. The
 * presenter's database listeners call back into the two updateSuccess methods, which find the
 * matching item by album, child, order and page ids and swap in the fresh relation data. Clicking
 * an item stashes the current list again and opens MultiEditActivity at that position, unless the
 * mode is 1. The NBS calls wrap lifecycle methods with the monitoring agent's begin and end hooks.
 */
package com.soldelix.bizalbum.ui.singledetail.previewall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.soldelix.memory.R;
import com.soldelix.bizalbum.model.SingleDetailItem;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import com.soldelix.bizalbum.ui.multiEdit.MultiEditActivity;
import com.soldelix.bizalbum.ui.singledetail.previewall.adapter.PreviewAllAdapter;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;

@NBSInstrumented
public final class PreviewAllActivity extends MvpActivity<PreviewAllPresenter> implements PreviewAllView, PreviewAllAdapter.OnItemClickListener {

    public static final String TAG = "PreviewAllActivity";

    public static final Companion Companion = new Companion(null);

    public NBSTraceUnit _nbs_trace;

    /**
     * Assigned in onInitData from R.id.recycler_view; the accessors in onInitView check it for
     * null and throw an uninitialized-property error instead of a plain NullPointerException.
     */
    private EmptyRecyclerView mRecyclerView;

    private LinearLayout mLlNoData;

    private LinearLayoutManager mLayoutManager;

    /**
     * Maps SingleDetailItem to PreviewAllAdapter; its item list is the one that both updateSuccess
     * methods edit in place and that onItemClick stashes again.
     */
    private TypedItemList mAdapter;

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        setTitle(R.string.bizalbum_previewall_title);
        this.mAdapter = new TypedItemList();
        this.mAdapter.register(SingleDetailItem.class, new PreviewAllAdapter(this));
        this.mLayoutManager = new LinearLayoutManager(this);
        EmptyRecyclerView emptyRecyclerView = this.mRecyclerView;
        if (emptyRecyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            throw null;
        }
        LinearLayoutManager linearLayoutManager = this.mLayoutManager;
        if (linearLayoutManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLayoutManager");
            throw null;
        }
        emptyRecyclerView.setLayoutManager(linearLayoutManager);
        EmptyRecyclerView recyclerView = this.mRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            throw null;
        }
        recyclerView.setAdapter(this.mAdapter);
        // The mode is stored before loading so that onItemClick can read it back from the
        // presenter.
        this.presenter.setEditOrSave(getIntent().getIntExtra("edit_or_save", 0));
        loadData();
    }

    @Override
    protected PreviewAllPresenter onCreatePresenter() {
        // This activity is passed as the presenter's PreviewAllView, so database change callbacks
        // reach the updateSuccess methods here.
        return new PreviewAllPresenter(this);
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(R.layout.layout_preview_all);
        View recyclerView = findViewById(R.id.recycler_view);
        Intrinsics.checkNotNullExpressionValue(recyclerView, "findViewById(R.id.recycler_view)");
        this.mRecyclerView = (EmptyRecyclerView) recyclerView;
        View noDataView = findViewById(R.id.ll_no_data);
        Intrinsics.checkNotNullExpressionValue(noDataView, "findViewById(R.id.ll_no_data)");
        this.mLlNoData = (LinearLayout) noDataView;
    }

    public final void loadData() {
        // When no list was stashed or it is empty, the empty view is attached so ll_no_data is
        // shown, and the method returns.
        ArrayList items = StashHolder.takeItems();
        if (items == null || items.isEmpty()) {
            com.winom.olog.Log.info("PreviewAllActivity", "SingleDetailItem list is null");
            this.mRecyclerView.setEmptyView(this.mLlNoData);
            return;
        }
        // Defaults to 0, so a missing index shows the list from the top; with index 5, item 5 is
        // later scrolled to the top edge with offset 0.
        int index = getIntent().getIntExtra("index", 0);
        EmptyRecyclerView emptyRecyclerView = this.mRecyclerView;
        if (emptyRecyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            throw null;
        }
        LinearLayout linearLayout = this.mLlNoData;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLlNoData");
            throw null;
        }
        // The empty view is attached on this path too, so ll_no_data is linked to the list whether
        // or not items were found.
        emptyRecyclerView.setEmptyView(linearLayout);
        // The stashed list becomes the adapter's list and is refreshed as a whole; the scroll
        // follows so that the target position already exists.
        this.mAdapter.setItems(items);
        this.mAdapter.notifyDataSetChanged();
        LinearLayoutManager linearLayoutManager = this.mLayoutManager;
        if (linearLayoutManager != null) {
            linearLayoutManager.scrollToPositionWithOffset(index, 0);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mLayoutManager");
            throw null;
        }
    }

    @Override
    public void onItemClick(int position) {
        // When the mode is 1, item clicks do nothing.
        if (this.presenter.getEditOrSave() == 1) {
            return;
        }
        // Missing classId or nickname extras fall back to empty strings before they are forwarded
        // to MultiEditActivity.
        String classIdExtra = getIntent().getStringExtra("classId");
        if (classIdExtra == null) {
            classIdExtra = "";
        }
        String classId = classIdExtra;
        String nicknameExtra = getIntent().getStringExtra("nickname");
        if (nicknameExtra == null) {
            nicknameExtra = "";
        }
        String nickname = nicknameExtra;
        // The current list, including any relations already swapped in by updateSuccess, is handed
        // over through StashHolder, the same hand-off that loadData reads from.
        StashHolder.stashItems(this.mAdapter.getItems());
        startActivity(MultiEditActivity.newIntent(this, position, classId, nickname, this.presenter.getEditOrSave()));
    }

    @Override
    public void updateSuccess(final ElementRelationInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        Collection items = this.mAdapter.getItems();
        Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
        int size = items.size();
        for (int i = 0; i < size; i++) {
            final Object obj = this.mAdapter.getItems().get(i);
            if ((obj instanceof SingleDetailItem) && Intrinsics.areEqual(((SingleDetailItem) obj).getAlbumId(), info.getAlbumId()) && Intrinsics.areEqual(((SingleDetailItem) obj).getChildId(), info.getUserId()) && Intrinsics.areEqual(((SingleDetailItem) obj).getOrderId(), info.getOrderId()) && Intrinsics.areEqual(((SingleDetailItem) obj).getPageInfo().getPageId(), info.getPageId())) {
                Collection elementRelationInfos = ((SingleDetailItem) obj).getElementRelationInfos();
                Intrinsics.checkNotNullExpressionValue(elementRelationInfos, "item.elementRelationInfos");
                int elementCount = elementRelationInfos.size();
                for (int j = 0; j < elementCount; j++) {
                    if (Intrinsics.areEqual(((ElementRelationInfo) ((SingleDetailItem) obj).getElementRelationInfos().get(j)).getChildElementId(), info.getChildElementId())) {
                        // Copied into final locals so that the Runnable below can capture them.
                        final int elementIndex = j;
                        final int position = i;
                        // The list edit and notifyItemChanged are posted with runOnUiThread, so
                        // the adapter is changed on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                ((SingleDetailItem) obj).getElementRelationInfos().set(elementIndex, info);
                                PreviewAllActivity.this.mAdapter.notifyItemChanged(position);
                            }
                        });
                        return;
                    }
                }
                return;
            }
        }
    }

    @Override
    public void updateSuccess(PageRelationInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        int size = this.mAdapter.getItems().size();
        for (int i = 0; i < size; i++) {
            Object obj = this.mAdapter.getItems().get(i);
            if ((obj instanceof SingleDetailItem) && Intrinsics.areEqual(((SingleDetailItem) obj).getAlbumId(), info.getAlbumId()) && Intrinsics.areEqual(((SingleDetailItem) obj).getSheetId(), info.getSheetId()) && Intrinsics.areEqual(((SingleDetailItem) obj).getChildId(), info.getUserId()) && Intrinsics.areEqual(((SingleDetailItem) obj).getOrderId(), info.getOrderId()) && Intrinsics.areEqual(((SingleDetailItem) obj).getPageInfo().getPageId(), info.getPageId())) {
                ((SingleDetailItem) obj).setPageInfo(info);
                this.mAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the launch intent with the extras this activity reads: index for the scroll
         * target, nickname and classId forwarded to MultiEditActivity, and edit_or_save for the
         * mode. The name argument is stored under the nickname key.
         */
        public final Intent newIntent(Context context, int index, String name, String classId, int editOrSave) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intent intent = new Intent(context, PreviewAllActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("nickname", name);
            intent.putExtra("classId", classId);
            intent.putExtra("edit_or_save", editOrSave);
            return intent;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Static entry point that forwards to Companion.newIntent with the same argument order.
     */
    public static final Intent newIntent(Context context, int position, String nickname, String classId, int mode) {
        return Companion.newIntent(context, position, nickname, classId, mode);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(PreviewAllActivity.class.getName());
        super.onCreate(bundle);
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            finish();
            // The agent's create-end hook runs on both paths, so the tracing started above is
            // closed either way.
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, PreviewAllActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(PreviewAllActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(PreviewAllActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(PreviewAllActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(PreviewAllActivity.class.getName());
        super.onStop();
    }
}
