/*
 * Shows a vertical list of SingleDetailItem rows handed over through StashHolder and keeps them in
 * step with album database changes. onCreate finishes at once when the album database is not
 * initialized. onInitData inflates the layout and finds the list and no-data views, and it must
 * run before onInitView, which builds the adapter and layout manager, passes the intent's album
 * type and edit mode to the presenter, and calls loadData. The presenter delivers database changes
 * to updateAlbum and the two updateSuccess methods, which patch matching rows in place and refresh
 * them. Tapping a row outside edit mode 1 stashes the list again and opens MultiWorkEditActivity
 * at that row.
 */
package com.soldelix.growalbum.ui.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.growalbum.ui.multiworkedit.MultiWorkEditActivity;
import com.soldelix.growalbum.ui.preview.adapter.PreviewAdapter;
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

import com.soldelix.memory.R;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.album.db.AlbumDatabaseManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;

@NBSInstrumented
public final class GrowPreviewAllActivity extends MvpActivity<GrowPreviewAllPresenter> implements PreviewView, PreviewAdapter.OnItemClickListener {
    public static final String TAG = "GrowPreviewAllActivity";
    /**
     * Static factory instance; its only public constructor takes a DefaultConstructorMarker,
     * passed null here, and simply forwards to the private constructor.
     */
    public static final IntentFactory Companion = new IntentFactory(null);
    public NBSTraceUnit _nbs_trace;
    /**
     * The list objects and views below are null until onInitData and onInitView assign them; each
     * use checks for null and throws Kotlin's uninitialized-property exception, naming the
     * property by its m-prefixed name.
     */
    private TypedItemList adapter;
    private LinearLayoutManager layoutManager;
    private LinearLayout noDataLayout;
    private EmptyRecyclerView recyclerView;

    public static final class IntentFactory {
        private IntentFactory() {
        }

        public IntentFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Every extra written here is read back by this activity: index by loadData (default 0),
         * album_type and edit_or_save by onInitView (defaults 4 and 0), and nickname and classId
         * by onItemClick (default empty string). The name parameter is stored under the nickname
         * key.
         */
        public final Intent createIntent(Context context, int index, String name, String classId, int editOrSave, int albumType) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intent intent = new Intent(context, GrowPreviewAllActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("nickname", name);
            intent.putExtra("classId", classId);
            intent.putExtra("edit_or_save", editOrSave);
            intent.putExtra("album_type", albumType);
            return intent;
        }
    }

    /**
     * The presenter keeps this activity as its PreviewView, so database changes reach updateAlbum
     * and updateSuccess here.
     */
    @Override
    protected GrowPreviewAllPresenter onCreatePresenter() {
        return new GrowPreviewAllPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        initToolbar();
        setTitle(R.string.grow_preview_all_title);
        // The adapter and layout manager are created just before they are read back, so the null
        // checks that follow only fail when recyclerView has not been found, that is, when
        // onInitData has not run first.
        this.adapter = new TypedItemList();
        TypedItemList typedItemList = this.adapter;
        if (typedItemList != null) {
            // Only SingleDetailItem is registered with the multitype list, so the stashed list
            // must hold only that type for its rows to bind.
            typedItemList.register(SingleDetailItem.class, new PreviewAdapter(this));
            this.layoutManager = new LinearLayoutManager(this);
            EmptyRecyclerView emptyRecyclerView = this.recyclerView;
            if (emptyRecyclerView != null) {
                LinearLayoutManager linearLayoutManager = this.layoutManager;
                if (linearLayoutManager != null) {
                    emptyRecyclerView.setLayoutManager(linearLayoutManager);
                    EmptyRecyclerView emptyRecyclerView2 = this.recyclerView;
                    if (emptyRecyclerView2 != null) {
                        TypedItemList typedItemList2 = this.adapter;
                        if (typedItemList2 != null) {
                            emptyRecyclerView2.setAdapter(typedItemList2);
                            // Presenter state is set before loadData, so onItemClick later reads
                            // the intent's edit mode and album type; missing extras give 0 and 4.
                            presenter.setAlbumType(getIntent().getIntExtra("album_type", 4));
                            presenter.setEditMode(getIntent().getIntExtra("edit_or_save", 0));
                            loadData();
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mLayoutManager");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
        throw null;
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The content view must be set here because onInitView depends on the two views found
        // below.
        setContentView(R.layout.activity_grow_preview_all);
        View findViewById = findViewById(R.id.recycler_view);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.recycler_view)");
        this.recyclerView = (EmptyRecyclerView) findViewById;
        View findViewById2 = findViewById(R.id.ll_no_data);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.ll_no_data)");
        this.noDataLayout = (LinearLayout) findViewById2;
    }

    /**
     * Takes the stashed list once. A null or empty list is logged, the empty view is attached so
     * the no-data layout is shown, and the method returns.
     */
    public final void loadData() {
        ArrayList takeItems = StashHolder.takeItems();
        if (takeItems == null || takeItems.isEmpty()) {
            com.winom.olog.Log.info(TAG, "SingleDetailItem list is null");
            this.recyclerView.setEmptyView(this.noDataLayout);
            return;
        }
        // The list is scrolled so the row at index sits at the top edge with zero offset; index 5
        // puts the sixth row first, and a missing extra scrolls to the first row.
        int index = getIntent().getIntExtra("index", 0);
        EmptyRecyclerView emptyRecyclerView = this.recyclerView;
        if (emptyRecyclerView != null) {
            LinearLayout linearLayout = this.noDataLayout;
            if (linearLayout != null) {
                emptyRecyclerView.setEmptyView(linearLayout);
                TypedItemList typedItemList = this.adapter;
                if (typedItemList != null) {
                    // setItems replaces the whole list, so every row is redrawn with
                    // notifyDataSetChanged before the scroll.
                    typedItemList.setItems(takeItems);
                    TypedItemList typedItemList2 = this.adapter;
                    if (typedItemList2 != null) {
                        typedItemList2.notifyDataSetChanged();
                        LinearLayoutManager linearLayoutManager = this.layoutManager;
                        if (linearLayoutManager != null) {
                            linearLayoutManager.scrollToPositionWithOffset(index, 0);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mLayoutManager");
                            throw null;
                        }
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
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            throw null;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so the base activity's setup is measured; both exit
        // paths close the creation marker.
        NBSTraceEngine.startTracing(GrowPreviewAllActivity.class.getName());
        super.onCreate(bundle);
        // Without an initialized album database the activity closes at once; the presenter's
        // listener registration checks the same condition.
        if (!AlbumDatabaseManager.INSTANCE.isInitialized()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onItemClick(int index) {
        // Edit mode 1 ignores taps; any other value, including the default 0, opens the editor at
        // the tapped row.
        if (presenter.getEditMode() != 1) {
            String classId = getIntent().getStringExtra("classId");
            if (classId == null) {
                classId = "";
            }
            String nickname = getIntent().getStringExtra("nickname");
            if (nickname == null) {
                nickname = "";
            }
            TypedItemList typedItemList = this.adapter;
            if (typedItemList != null) {
                // The current rows, including any updates patched in since loading, are handed to
                // the next screen through the same StashHolder channel that loadData reads from.
                StashHolder.stashItems(typedItemList.getItems());
                startActivity(MultiWorkEditActivity.newIntent(this, index, classId, nickname, presenter.getEditMode(), 0L, 0, presenter.getAlbumType()));
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
    }

    /**
     * A changed album writes its albumId into every SingleDetailItem row of its order, and a null
     * id is ignored. The whole list is redrawn once after the loop rather than row by row.
     */
    @Override
    public void updateAlbum(String orderId, String albumId) {
        if (albumId != null) {
            TypedItemList typedItemList2 = this.adapter;
            if (typedItemList2 != null) {
                Collection items = typedItemList2.getItems();
                Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    TypedItemList typedItemList3 = this.adapter;
                    if (typedItemList3 != null) {
                        Object obj = typedItemList3.getItems().get(i);
                        // orderId is the receiver of equals, so it must be non-null whenever
                        // albumId is; rows of other types or other orders are left as they are.
                        if (obj instanceof SingleDetailItem && orderId.equals(((SingleDetailItem) obj).getOrderId())) {
                            ((SingleDetailItem) obj).setAlbumId(albumId);
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }
                }
                TypedItemList typedItemList4 = this.adapter;
                if (typedItemList4 != null) {
                    typedItemList4.notifyDataSetChanged();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
        }
    }

    /**
     * Finds the first SingleDetailItem whose album id, child id (compared with info's userId),
     * order id and page id all equal info's, then the first element in it with the same
     * childElementId, and replaces that element with info. Only the first row that matches on all
     * four ids is examined: if it holds no such element, the method returns without trying later
     * rows. Example: row 2 matches and its element 1 shares the id, so element 1 of row 2 is
     * replaced and row 2 is refreshed.
     */
    @Override
    public void updateSuccess(ElementRelationInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        TypedItemList typedItemList = this.adapter;
        if (typedItemList != null) {
            Collection items = typedItemList.getItems();
            Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
            int size = items.size();
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                TypedItemList typedItemList2 = this.adapter;
                if (typedItemList2 != null) {
                    Object obj = typedItemList2.getItems().get(rowIndex);
                    if (obj instanceof SingleDetailItem) {
                        SingleDetailItem item = (SingleDetailItem) obj;
                        // areEqual treats two nulls as equal, so a row and info that both lack an
                        // id still match on that id.
                        if (Intrinsics.areEqual(item.getAlbumId(), info.getAlbumId()) && Intrinsics.areEqual(item.getChildId(), info.getUserId()) && Intrinsics.areEqual(item.getOrderId(), info.getOrderId()) && Intrinsics.areEqual(item.getPageInfo().getPageId(), info.getPageId())) {
                            Collection elementRelationInfos = item.getElementRelationInfos();
                            Intrinsics.checkNotNullExpressionValue(elementRelationInfos, "item.elementRelationInfos");
                            int infoCount = elementRelationInfos.size();
                            for (int index = 0; index < infoCount; index++) {
                                if (Intrinsics.areEqual(((ElementRelationInfo) item.getElementRelationInfos().get(index)).getChildElementId(), info.getChildElementId())) {
                                    final int elementIndex = index;
                                    final int itemIndex = rowIndex;
                                    // The search runs on the calling thread, but the list write
                                    // and the row refresh are posted to the UI thread; the indices
                                    // are copied into final locals for the Runnable.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            item.getElementRelationInfos().set(elementIndex, info);
                                            TypedItemList typedItemList3 = GrowPreviewAllActivity.this.adapter;
                                            if (typedItemList3 == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                                throw null;
                                            }
                                            typedItemList3.notifyItemChanged(itemIndex);
                                        }
                                    });
                                    return;
                                }
                            }
                            return;
                        }
                    }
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

    /**
     * Works like the element update, but it also compares sheet ids, replaces the matched row's
     * whole pageInfo on the calling thread, and refreshes only that row, stopping at the first
     * match. The match reads the row's current pageInfo, so every SingleDetailItem in the list
     * must have one.
     */
    @Override
    public void updateSuccess(PageRelationInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        TypedItemList typedItemList = this.adapter;
        if (typedItemList != null) {
            Collection items = typedItemList.getItems();
            Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
            int size = items.size();
            for (int i = 0; i < size; i++) {
                TypedItemList typedItemList2 = this.adapter;
                if (typedItemList2 != null) {
                    Object obj = typedItemList2.getItems().get(i);
                    if (obj instanceof SingleDetailItem) {
                        SingleDetailItem singleDetailItem = (SingleDetailItem) obj;
                        if (Intrinsics.areEqual(singleDetailItem.getAlbumId(), info.getAlbumId()) && Intrinsics.areEqual(singleDetailItem.getSheetId(), info.getSheetId()) && Intrinsics.areEqual(singleDetailItem.getChildId(), info.getUserId()) && Intrinsics.areEqual(singleDetailItem.getOrderId(), info.getOrderId()) && Intrinsics.areEqual(singleDetailItem.getPageInfo().getPageId(), info.getPageId())) {
                            singleDetailItem.setPageInfo(info);
                            TypedItemList typedItemList3 = this.adapter;
                            if (typedItemList3 != null) {
                                typedItemList3.notifyItemChanged(i);
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                throw null;
                            }
                        }
                    }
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

    public static final Intent newIntent(Context context, int index, String name, String classId, int editOrSave, int albumType) {
        return Companion.createIntent(context, index, name, classId, editOrSave, albumType);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key press is reported to the monitoring agent before normal handling, and the base
        // result is returned unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, GrowPreviewAllActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Begin and end markers bracket super so the agent times the base restart; onResume below
        // follows the same pattern.
        NBSAppInstrumentation.activityRestartBeginIns(GrowPreviewAllActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(GrowPreviewAllActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // Start and stop are reported under the class's full name written as a string literal, so
        // renaming or moving the class leaves these reports under the old name.
        NBSApplicationStateMonitor.getInstance().activityStarted("com.soldelix.growalbum.ui.preview.GrowPreviewAllActivity");
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped("com.soldelix.growalbum.ui.preview.GrowPreviewAllActivity");
        super.onStop();
    }
}
