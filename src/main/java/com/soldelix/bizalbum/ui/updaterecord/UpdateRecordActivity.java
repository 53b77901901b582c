/*
 * Shows the update-record history of one album page as a list and lets the user select, preview or
 * apply a record through the presenter. Ids and flags arrive as intent extras built by
 * IntentFactory. They are copied into the presenter during view setup, after which loadRecords is
 * started. The HistoryItem list is bound with TypedItemList and UpdateRecordAdapter, which call
 * back onLook and onClick. The selected row index is kept in the presenter's pageCount. The
 * toolbar's right-text action reads it, together with mode and hasMore, to choose between a
 * confirm dialog and a no-change toast. Views must be looked up in onInitData before onInitView
 * builds the list.
 */
package com.soldelix.bizalbum.ui.updaterecord;

import com.soldelix.memory.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.soldelix.bizalbum.model.HistoryItem;
import com.soldelix.bizalbum.ui.preview.PreViewActivity;
import com.soldelix.bizalbum.ui.updaterecord.adapter.UpdateRecordAdapter;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import album.storage.AlbumDatabaseManager;
import app.util.AppUtils;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

@NBSInstrumented
public final class UpdateRecordActivity extends MvpActivity<UpdateRecordPresenter> implements UpdateRecordView, UpdateRecordAdapter.OnRecordClickListener {
    /**
     * The constructor taking a marker argument just calls the private one. This instance is the
     * one newIntent delegates to.
     */
    public static final IntentFactory Companion = new IntentFactory(null);
    public static final String TAG = "UpdateRecordActivity";
    public NBSTraceUnit _nbs_trace;
    /**
     * The adapter, layout manager and views start null. Each use checks them and throws an
     * uninitialized-property exception, so they must be assigned before first use.
     */
    private TypedItemList adapter;
    private LinearLayoutManager linearLayoutManager;
    private LinearLayout noDataLayout;
    private EmptyRecyclerView recyclerView;

    @Override
    protected UpdateRecordPresenter onCreatePresenter() {
        return new UpdateRecordPresenter(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate. Both exit paths close the create measurement
        // before returning.
        NBSTraceEngine.startTracing(UpdateRecordActivity.class.getName());
        super.onCreate(bundle);
        // Without a ready album relation, the screen finishes immediately and the rest of onCreate
        // is skipped.
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        initToolbar();
        setTitle(ResourceIdsSecondary.update_record_title);
        // Each HistoryItem is drawn by an UpdateRecordAdapter. It gets this activity as its click
        // listener and the presenter for shared state.
        this.adapter = new TypedItemList();
        TypedItemList typedItemList = this.adapter;
        if (typedItemList != null) {
            BasePresenter basePresenter = this.presenter;
            Intrinsics.checkNotNullExpressionValue(basePresenter, "mPresenter");
            typedItemList.register(HistoryItem.class, new UpdateRecordAdapter(this, (UpdateRecordPresenter) basePresenter));
            this.linearLayoutManager = new LinearLayoutManager(this);
            EmptyRecyclerView emptyRecyclerView = this.recyclerView;
            // recyclerView is assigned only in onInitData. If it is still null here, onInitData
            // has not run yet, and the throw stops setup.
            if (emptyRecyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                throw null;
            } else if (this.linearLayoutManager != null) {
                emptyRecyclerView.setLayoutManager(this.linearLayoutManager);
                EmptyRecyclerView emptyRecyclerView2 = this.recyclerView;
                if (emptyRecyclerView2 != null) {
                    TypedItemList typedItemList2 = this.adapter;
                    if (typedItemList2 != null) {
                        emptyRecyclerView2.setAdapter(typedItemList2);
                        UpdateRecordPresenter updateRecordPresenter = (UpdateRecordPresenter) this.presenter;
                        // A missing string extra becomes an empty string. The keys follow
                        // IntentFactory: sheet_id feeds setPageId, page_id feeds setSubId,
                        // order_id feeds setUserId and child_id feeds setBookId.
                        String stringExtra = getIntent().getStringExtra("album_id");
                        if (stringExtra == null) {
                            stringExtra = "";
                        }
                        updateRecordPresenter.setAlbumId(stringExtra);
                        UpdateRecordPresenter updateRecordPresenter2 = (UpdateRecordPresenter) this.presenter;
                        String stringExtra2 = getIntent().getStringExtra("child_id");
                        if (stringExtra2 == null) {
                            stringExtra2 = "";
                        }
                        updateRecordPresenter2.setBookId(stringExtra2);
                        UpdateRecordPresenter updateRecordPresenter3 = (UpdateRecordPresenter) this.presenter;
                        String stringExtra3 = getIntent().getStringExtra("sheet_id");
                        if (stringExtra3 == null) {
                            stringExtra3 = "";
                        }
                        updateRecordPresenter3.setPageId(stringExtra3);
                        UpdateRecordPresenter updateRecordPresenter4 = (UpdateRecordPresenter) this.presenter;
                        String stringExtra4 = getIntent().getStringExtra("page_id");
                        if (stringExtra4 == null) {
                            stringExtra4 = "";
                        }
                        updateRecordPresenter4.setSubId(stringExtra4);
                        // This is the last id extra. After it, mode defaults to 0 and hasMore to
                        // false when their extras are absent, and loadRecords runs only once every
                        // field is set.
                        UpdateRecordPresenter updateRecordPresenter5 = (UpdateRecordPresenter) this.presenter;
                        String stringExtra5 = getIntent().getStringExtra("order_id");
                        if (stringExtra5 == null) {
                            stringExtra5 = "";
                        }
                        updateRecordPresenter5.setUserId(stringExtra5);
                        ((UpdateRecordPresenter) this.presenter).setMode(getIntent().getIntExtra("edit_or_save", 0));
                        ((UpdateRecordPresenter) this.presenter).setHasMore(getIntent().getBooleanExtra("is_common", false));
                        ((UpdateRecordPresenter) this.presenter).loadRecords();
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                throw null;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The layout is set and the list and no-data views are looked up here. onInitView depends
        // on these fields when it attaches the adapter.
        setContentView(LayoutRes.activity_update_record);
        View findViewById = findViewById(ResourceIdsPrimary.recycler_view);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.recycler_view)");
        this.recyclerView = (EmptyRecyclerView) findViewById;
        View findViewById2 = findViewById(ResourceIdsPrimary.ll_no_data);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.ll_no_data)");
        this.noDataLayout = (LinearLayout) findViewById2;
    }

    @Override
    public void applySuccess() {
        ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.apply_success);
        // A successful apply shows a toast and closes the screen. applyFail below only shows a
        // toast and leaves the screen open.
        finish();
    }

    @Override
    public void applyFail() {
        ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.apply_fail);
    }

    @Override
    public void loadSuccess(List<HistoryItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        // The apply action is added unless the user has permission and mode is neither 0 nor 3.
        // For example, with permission and mode 1 nothing is added, while without permission it is
        // added for any mode.
        if (!((UpdateRecordPresenter) this.presenter).getHasPermission() || ((UpdateRecordPresenter) this.presenter).getMode() == 0 || ((UpdateRecordPresenter) this.presenter).getMode() == 3) {
            addRightTextView(true, AppUtils.getString2(ResourceIdsSecondary.update_record_apply));
        }
        EmptyRecyclerView emptyRecyclerView = this.recyclerView;
        if (emptyRecyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            throw null;
        }
        LinearLayout linearLayout = this.noDataLayout;
        if (linearLayout != null) {
            // On each successful load, noDataLayout is registered as the list's empty view. The
            // whole item list is then replaced and redrawn with notifyDataSetChanged.
            emptyRecyclerView.setEmptyView(linearLayout);
            TypedItemList typedItemList = this.adapter;
            if (typedItemList != null) {
                typedItemList.setItems(list);
                TypedItemList typedItemList2 = this.adapter;
                if (typedItemList2 != null) {
                    typedItemList2.notifyDataSetChanged();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mLlNoData");
            throw null;
        }
    }

    @Override
    public void loadFail() {
        ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.load_fail);
    }

    @Override
    public void onLook(int position) {
        TypedItemList typedItemList = this.adapter;
        if (typedItemList != null) {
            // position indexes the adapter's current items, so it must be in range. An entry that
            // is not a HistoryItem opens nothing.
            Object obj = typedItemList.getItems().get(position);
            if (obj instanceof HistoryItem) {
                // The preview receives the presenter's user, page, album, book and sub ids, in
                // that order, plus the chosen record's content.
                startActivity(PreViewActivity.Companion.createIntent(this, ((UpdateRecordPresenter) this.presenter).getUserId(), ((UpdateRecordPresenter) this.presenter).getPageId(), ((UpdateRecordPresenter) this.presenter).getAlbumId(), ((UpdateRecordPresenter) this.presenter).getBookId(), ((UpdateRecordPresenter) this.presenter).getSubId(), ((HistoryItem) obj).getContent()));
                return;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
        throw null;
    }

    @Override
    public void onClick(int position) {
        ((UpdateRecordPresenter) this.presenter).setPageCount(position);
        // The clicked position was stored in pageCount just above. Every row is then notified with
        // payload 1, for example indices 0, 1 and 2 for three records, instead of a full data-set
        // change.
        TypedItemList typedItemList = this.adapter;
        if (typedItemList != null) {
            // Refresh every row with a payload so the selection state is redrawn
            Iterator<Integer> it = CollectionsKt.getIndices(typedItemList.getItems()).iterator();
            while (it.hasNext()) {
                int nextInt = ((IntIterator) it).nextInt();
                TypedItemList typedItemList2 = this.adapter;
                if (typedItemList2 != null) {
                    typedItemList2.notifyItemChanged(nextInt, 1);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
        throw null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Each lifecycle override wraps its super call with the monitoring hooks and otherwise
        // behaves like the base activity.
        NBSActionInstrumentation.onKeyDownAction(keyCode, UpdateRecordActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(UpdateRecordActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(UpdateRecordActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(UpdateRecordActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(UpdateRecordActivity.class.getName());
        super.onStop();
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        // Mode 3 always asks for confirmation, even when pageCount is 0. Its positive button
        // applies the selected record with false.
        if (((UpdateRecordPresenter) this.presenter).getMode() == 3) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setCloseIcon(true);
            builder.setTitle(ResourceIdsSecondary.update_record_dialog_title);
            builder.setPositiveButton(ResourceIdsSecondary.dialog_confirm, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // The selection is read when the button is pressed, not when the dialog was
                    // built, so it is the item at pageCount at that moment.
                    Object obj = UpdateRecordActivity.this.adapter.getItems().get(((UpdateRecordPresenter) UpdateRecordActivity.this.presenter).getPageCount());
                    if (obj instanceof HistoryItem) {
                        ((UpdateRecordPresenter) UpdateRecordActivity.this.presenter).applyHistory((HistoryItem) obj, false);
                    }
                    dialogInterface.dismiss();
                }
            });
            // Cancel only dismisses, through the shared DismissListener.
            builder.setNegativeButton(ResourceIdsSecondary.dialog_cancel, DismissListener.INSTANCE);
            builder.create().show();
        } else if (((UpdateRecordPresenter) this.presenter).getPageCount() != 0 || ((UpdateRecordPresenter) this.presenter).getHasMore()) {
            ConfirmDialog.Builder builder2 = new ConfirmDialog.Builder(this);
            builder2.setCloseIcon(true);
            // hasMore switches the title and both button texts to their common variants.
            builder2.setTitle(((UpdateRecordPresenter) this.presenter).getHasMore() ? ResourceIdsSecondary.update_record_common_dialog_title : ResourceIdsSecondary.update_record_dialog_title);
            builder2.setPositiveButton(((UpdateRecordPresenter) this.presenter).getHasMore() ? ResourceIdsSecondary.update_record_common_positive : ResourceIdsSecondary.dialog_confirm, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    Object obj = UpdateRecordActivity.this.adapter.getItems().get(((UpdateRecordPresenter) UpdateRecordActivity.this.presenter).getPageCount());
                    if (obj instanceof HistoryItem) {
                        ((UpdateRecordPresenter) UpdateRecordActivity.this.presenter).applyHistory((HistoryItem) obj, false);
                    }
                    dialogInterface.dismiss();
                }
            });
            // With hasMore, the negative button is a second apply that passes true instead of
            // false. Without hasMore, it only dismisses.
            builder2.setNegativeButton(((UpdateRecordPresenter) this.presenter).getHasMore() ? ResourceIdsSecondary.update_record_common_negative : ResourceIdsSecondary.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    Object obj;
                    // Short-circuiting means the list is indexed only when hasMore is true.
                    if (((UpdateRecordPresenter) UpdateRecordActivity.this.presenter).getHasMore() && (obj = UpdateRecordActivity.this.adapter.getItems().get(((UpdateRecordPresenter) UpdateRecordActivity.this.presenter).getPageCount())) != null && (obj instanceof HistoryItem)) {
                        ((UpdateRecordPresenter) UpdateRecordActivity.this.presenter).applyHistory((HistoryItem) obj, true);
                    }
                    dialogInterface.dismiss();
                }
            });
            builder2.create().show();
        } else {
            ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.update_record_no_change);
        }
    }

    /**
     * A static entry point for callers; every argument is forwarded unchanged to the factory.
     */
    public static final Intent newIntent(Context context, String orderId, String albumId, String childId, String pageId, String subId, Boolean isCommon, int editOrSave) {
        return Companion.createIntent(context, orderId, albumId, childId, pageId, subId, isCommon, editOrSave);
    }

    public static final class IntentFactory {
        private IntentFactory() {
        }

        public IntentFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * pageId is stored under sheet_id and subId under page_id, matching how onInitView reads
         * them back, so changing a key on one side requires changing the other. A null id is
         * stored as null and later read as an empty string. A null isCommon reads back as false.
         */
        public final Intent createIntent(Context context, String orderId, String albumId, String childId, String pageId, String subId, Boolean isCommon, int editOrSave) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, UpdateRecordActivity.class);
            intent.putExtra("child_id", childId);
            intent.putExtra("album_id", albumId);
            intent.putExtra("sheet_id", pageId);
            intent.putExtra("page_id", subId);
            intent.putExtra("order_id", orderId);
            intent.putExtra("is_common", isCommon);
            intent.putExtra("edit_or_save", editOrSave);
            return intent;
        }
    }
}
