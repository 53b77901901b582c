/*
 * Lists HistoryItem records and lets the user preview one or restore one. Intent extras are copied
 * into the presenter before loadHistory runs, and the presenter answers through the
 * UpdateRecordView callbacks. Tapping a row stores its position as the presenter's pageCount and
 * rebinds every row with payload 1. The right-hand action confirms first and then restores the
 * item at that stored position. Lifecycle overrides wrap the base calls with tracing
 * instrumentation, and creation ends the screen at once if the album database is not initialized.
 */
package com.soldelix.growalbum.ui.updaterecord;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.soldelix.bizalbum.model.HistoryItem;
import com.soldelix.growalbum.ui.preview.GrowPreViewActivity;
import com.soldelix.growalbum.ui.updaterecord.adapter.UpdateRecordAdapter;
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

import app.resource2.IdRes;
import app.resource2.LayoutRes;
import app.resource2.ResourceIds;
import app.album.db.AlbumDatabaseManager;
import app.modules.common.base.event.RefreshAlbumEvent;
import app.util.AppUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

@NBSInstrumented
public final class UpdateRecordActivity extends MvpActivity<UpdateRecordPresenter> implements UpdateRecordView, UpdateRecordAdapter.RecordClickListener {
    /**
     * Filled by the static block; newIntent goes through it.
     */
    public static final IntentFactory Companion;
    public static final String TAG = "UpdateRecordActivity";
    private TypedItemList adapter;
    private LinearLayoutManager layoutManager;
    private LinearLayout noDataLayout;
    private EmptyRecyclerView recyclerView;
    public NBSTraceUnit _nbs_trace;

    @Override
    protected UpdateRecordPresenter onCreatePresenter() {
        return new UpdateRecordPresenter(this);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The layout must be set before the findViewById calls, or both lookups would find
        // nothing.
        setContentView(LayoutRes.ACTIVITY_UPDATE_RECORD);
        View recyclerViewView = findViewById(IdRes.recyclerView);
        this.recyclerView = (EmptyRecyclerView) recyclerViewView;
        View noDataView = findViewById(IdRes.llNoData);
        this.noDataLayout = (LinearLayout) noDataView;
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        initToolbar();
        setTitle(ResourceIds.updateRecordTitle);
        this.adapter = new TypedItemList();
        Class itemClass = HistoryItem.class;
        BasePresenter presenter = this.presenter;
        // The HistoryItem binder gets this activity as its click listener, which is how onLook and
        // onClick are reached.
        this.adapter.register(itemClass, new UpdateRecordAdapter(this, (UpdateRecordPresenter) presenter));
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        // Extra keys don't match the presenter setters by name. album_id feeds setChildId,
        // child_id feeds setClassId, sheet_id feeds setBookId and order_id feeds setAlbumId.
        // Missing strings become "".
        String albumExtra = getIntent().getStringExtra("album_id");
        this.presenter.setChildId(albumExtra == null ? "" : albumExtra);
        String childId = getIntent().getStringExtra("child_id");
        this.presenter.setClassId(childId == null ? "" : childId);
        String sheetId = getIntent().getStringExtra("sheet_id");
        this.presenter.setBookId(sheetId == null ? "" : sheetId);
        String pageId = getIntent().getStringExtra("page_id");
        this.presenter.setPageKey(pageId == null ? "" : pageId);
        String orderId = getIntent().getStringExtra("order_id");
        this.presenter.setAlbumId(orderId == null ? "" : orderId);
        // Defaults when absent: mode 0 and not selectable.
        this.presenter.setMode(getIntent().getIntExtra("edit_or_save", 0));
        this.presenter.setSelectable(getIntent().getBooleanExtra("is_common", false));
        // Called last so the load sees every id and flag set above.
        this.presenter.loadHistory();
    }

    @Override
    public void loadFail() {
        ToastHelper.getInstance().showShortToast(this, ResourceIds.loadFailed);
    }

    @Override
    public void loadSuccess(List<HistoryItem> list) {
        // The restore action is added when there is no local history, or when mode is 0 or 3. For
        // example, with local history present and mode 1 it is not added.
        if (!this.presenter.getHasLocalHistory() || this.presenter.getMode() == 0 || this.presenter.getMode() == 3) {
            addRightTextView(true, AppUtils.getString2(ResourceIds.restoreAction));
        }
        // The empty view is attached only once a result arrives, so the no-data layout is shown
        // for an empty list only after loading.
        this.recyclerView.setEmptyView(this.noDataLayout);
        this.adapter.setItems(list);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void applySuccess() {
        ToastHelper.getInstance().showShortToast(this, ResourceIds.applySucceeded);
        // The refresh event is posted before finish, so subscribers on the album side reload while
        // this screen closes.
        EventBus.getDefault().post(new RefreshAlbumEvent());
        finish();
    }

    @Override
    public void applyFail() {
        ToastHelper.getInstance().showShortToast(this, ResourceIds.applyFailed);
    }

    @Override
    protected void onRightTextAction(View rightText) {
        super.onRightTextAction(rightText);
        // A stored position of 0 passes only when the screen is selectable. For example, with
        // pageCount 0 and is_common false, the user gets the select hint instead of the dialog.
        if (this.presenter.getPageCount() != 0 || this.presenter.getSelectable()) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setCloseIcon(true);
            builder.setTitle(ResourceIds.restoreConfirmTitle);
            builder.setPositiveButton(ResourceIds.confirm, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The position is read when confirm is pressed, not when the dialog opens, so
                    // it uses whatever row was stored last.
                    Object obj = UpdateRecordActivity.this.adapter.getItems().get(UpdateRecordActivity.this.presenter.getPageCount());
                    if (obj instanceof HistoryItem) {
                        UpdateRecordActivity.this.presenter.restoreHistory((HistoryItem) obj, false);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(ResourceIds.cancel, DismissListener.INSTANCE);
            builder.create().show();
            return;
        }
        ToastHelper.getInstance().showShortToast(this, ResourceIds.selectRecordHint);
    }

    @Override
    public void onLook(int position) {
        // The preview is built from the presenter's ids plus the tapped record's content;
        // non-HistoryItem entries are ignored.
        Object obj = this.adapter.getItems().get(position);
        if (obj instanceof HistoryItem) {
            startActivity(GrowPreViewActivity.newIntent(this, this.presenter.getAlbumId(), this.presenter.getBookId(),
                    this.presenter.getChildId(), this.presenter.getClassId(), this.presenter.getPageKey(),
                    ((HistoryItem) obj).getContent()));
        }
    }

    @Override
    public void onClick(int position) {
        // The position is stored before the rows are notified, so each rebind with payload 1 reads
        // the new value. Every row is notified because the previously chosen row is not tracked
        // here.
        this.presenter.setPageCount(position);
        List items = this.adapter.getItems();
        int count = items.size();
        for (int index = 0; index < count; index++) {
            this.adapter.notifyItemChanged(index, 1);
        }
    }

    /**
     * The private constructor leaves the static block as the only place an instance is made.
     */
    public static final class IntentFactory {
        private IntentFactory() {
        }

        /**
         * Each argument goes to the extra of the matching name. onInitView then feeds those extras
         * to differently named presenter setters, as noted there.
         */
        public final Intent createIntent(Context context, String orderId, String albumId, String childId, String bookId, String pageId, Boolean isCommon, int mode) {
            Intent intent = new Intent(context, UpdateRecordActivity.class);
            intent.putExtra("child_id", childId);
            intent.putExtra("album_id", albumId);
            intent.putExtra("sheet_id", bookId);
            intent.putExtra("page_id", pageId);
            intent.putExtra("order_id", orderId);
            intent.putExtra("is_common", isCommon);
            intent.putExtra("edit_or_save", mode);
            return intent;
        }
    }

    static {
        IntentFactory intentFactory = new IntentFactory();
        Companion = intentFactory;
    }

    /**
     * Convenience entry point that delegates to Companion, so it takes the same argument order.
     */
    public static final Intent newIntent(Context context, String orderId, String albumId, String childId, String bookId, String pageId, Boolean isCommon, int mode) {
        return Companion.createIntent(context, orderId, albumId, childId, bookId, pageId, isCommon, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before the base onCreate so that the base setup is included in the trace.
        NBSTraceEngine.startTracing(UpdateRecordActivity.class.getName());
        super.onCreate(savedInstanceState);
        // finish is called after the base onCreate has already run. Both exits end the create
        // trace before returning.
        if (!AlbumDatabaseManager.INSTANCE.isInitialized()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key press is recorded before the base handling decides the result.
        NBSActionInstrumentation.onKeyDownAction(keyCode, UpdateRecordActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // The restart, resume and start overrides bracket the base call with begin and end
        // instrumentation; stop reports the state change before the base onStop.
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
}
