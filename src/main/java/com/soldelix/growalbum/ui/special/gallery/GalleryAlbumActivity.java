/*
 * Lets the user reorder photos handed in through StashHolder and pick some of them to delete.
 * onInitData inflates the layout and finds the views. onInitView then builds a four-column grid,
 * GalleryAlbumAdapter and the listeners, passes the stashed photos to GalleryAlbumPresenter and
 * starts loading, and the result returns through loadSuccess. Select mode and the selected items
 * live on the presenter. Switching select mode disables or re-enables dragging, swaps the toolbar
 * controls and refreshes all rows with payload 1; single selection changes use payload 2.
 */
package com.soldelix.growalbum.ui.special.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.growalbum.model.GalleryAlbumItem;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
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
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public final class GalleryAlbumActivity extends MvpActivity<GalleryAlbumPresenter> implements GalleryAlbumView {
    public static final String TAG = "GalleryAlbumActivity";
    public static final Companion Companion = new Companion();
    public NBSTraceUnit _nbs_trace;
    private GridLayoutManager layoutManager;
    private GalleryAlbumAdapter adapter;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private TextView cancelView;
    private TextView removeView;

    /**
     * Drag support comes from an ItemDragAndSwipeCallback attached to the RecyclerView. The helper
     * is kept in a field so updateEditMode can re-enable dragging when select mode ends.
     */
    private void initListeners() {
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.enableDragItem(itemTouchHelper);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Outside select mode taps do nothing. Inside it, the tapped item's membership in
                // the presenter's selection is flipped, which relies on GalleryAlbumItem equality.
                if (!presenter.isSelectMode()) {
                    return;
                }
                //选择选中或者取消
                GalleryAlbumItem item = adapter.getData().get(position);
                if (presenter.getSelectedItems().contains(item)) {
                    presenter.getSelectedItems().remove(item);
                } else {
                    presenter.getSelectedItems().add(item);
                }
                // Only this row is notified, with payload 2, the value used for single selection
                // changes; how that is drawn is up to GalleryAlbumAdapter.
                adapter.notifyItemChanged(position, 2);
            }
        });
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Only a click on the selectView child enters select mode; other child clicks are
                // ignored.
                if (view.getId() != IdRes.selectView) {
                    return;
                }
                //进入编辑模式
                presenter.setSelectMode(true);
                // Every row gets payload 1 whenever select mode switches, both here and in
                // exitEditMode.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
                updateEditMode();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                exitEditMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Deletion waits for confirmation. Confirm deletes and then closes the dialog,
                // while cancel uses the shared DismissClickListener, which only closes it.
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(GalleryAlbumActivity.this);
                builder.setTitle(ResourceIds.share_del_photo_tip);
                builder.setCloseIcon(true);
                builder.setPositiveButton(ResourceIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelected();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(ResourceIds.cancel, DismissClickListener.INSTANCE);
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Clears the flag and the selection on the presenter before rows are refreshed, so rebinding
     * rows read the cleared state.
     */
    private void exitEditMode() {
        presenter.setSelectMode(false);
        presenter.getSelectedItems().clear();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
        updateEditMode();
    }

    private void deleteSelected() {
        showLoadingDialog();
        // Walks from the end, so removing an item never shifts an index not yet visited. After
        // each removal the rows from i to the end are refreshed: with 5 items and index 3 removed,
        // 4 remain and the range is (3, 1).
        for (int i = adapter.getData().size() - 1; i >= 0; i--) {
            GalleryAlbumItem item = adapter.getData().get(i);
            if (presenter.getSelectedItems().contains(item)) {
                adapter.remove(i);
                adapter.notifyItemRangeChanged(i, adapter.getItemCount() - i);
            }
        }
        // The selection is emptied, but select mode stays on until the user cancels or presses
        // back.
        presenter.getSelectedItems().clear();
        dismissLoadingDialog();
    }

    /**
     * Matches the toolbar and drag state to presenter.isSelectMode() and is called after every
     * change of that flag. In select mode dragging is off, the back icon, title and confirm text
     * are hidden, and cancel and remove are shown. Otherwise each of these is reversed.
     */
    private void updateEditMode() {
         if (presenter.isSelectMode()) {
            setBackIconVisible(false);
            cancelView.setVisibility(View.VISIBLE);
            removeView.setVisibility(View.VISIBLE);
            setToolbarTitle("");
            setRightText(View.GONE, "");
            adapter.disableDragItem();
        } else {
             adapter.enableDragItem(itemTouchHelper);
             cancelView.setVisibility(View.GONE);
             removeView.setVisibility(View.GONE);
             setBackIconVisible(true);
             setToolbarTitle(AppUtils.getString2(ResourceIds.share_add_share_photo));
             setRightText(View.VISIBLE, AppUtils.getString2(ResourceIds.confirm));
        }
    }

    @Override
    protected GalleryAlbumPresenter onCreatePresenter() {
        return new GalleryAlbumPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        initToolbar();
        layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Photos (type 2) take one column, other items the whole row
                GalleryAlbumItem item = adapter.getData().get(position);
                if (item.getType() == 2) {
                    return 1;
                }
                return 4;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty; rows appear once loadSuccess replaces its data.
        ArrayList<GalleryAlbumItem> items = new ArrayList<>();
        adapter = new GalleryAlbumAdapter(items, presenter);
        recyclerView.setAdapter(adapter);
        initListeners();
        setToolbarTitle(AppUtils.getString2(ResourceIds.share_add_share_photo));
        addRightTextView(true, AppUtils.getString2(ResourceIds.confirm));
        // Photos arrive through StashHolder rather than intent extras, so they are present only if
        // createIntent ran before this activity started.
        presenter.setPhotos(StashHolder.takeItems());
        // The loading dialog opened here is closed in loadSuccess.
        showLoadingDialog();
        presenter.loadData();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // onInitView and initListeners use the layout and these three views, so this setup must
        // run before them.
        setContentView(LayoutRes.activity_gallery_album);
        recyclerView = findViewById(IdRes.recycler_view);
        cancelView = findViewById(IdRes.tv_cancel);
        removeView = findViewById(IdRes.tv_remove);
    }

    @Override
    public void loadSuccess(ArrayList<GalleryAlbumItem> items) {
        dismissLoadingDialog();
        adapter.setNewData(items);
    }

    @Override
    public void onBackPressed() {
        // In select mode back only leaves select mode; a second press closes the activity.
        if (presenter.isSelectMode()) {
            exitEditMode();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(com.soldelix.growalbum.ui.special.gallery.GalleryAlbumActivity.class.getName());
        super.onCreate(savedInstanceState);
        // Without an initialized AlbumDatabaseManager the activity closes at once; the
        // instrumentation end call runs on both paths.
        if (!AlbumDatabaseManager.INSTANCE.isInitialized()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onRightTextAction(View rightView) {
        super.onRightTextAction(rightView);
        // Shows the loading dialog after the base class has handled the confirm text.
        showLoadingDialog();
    }

    /**
     * Static entry point that delegates to Companion.createIntent.
     */
    public static Intent newIntent(final Context context, final List<? extends PhotoInfo> list) {
        return GalleryAlbumActivity.Companion.createIntent(context, list);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Stashes the list in StashHolder for onInitView to take, then returns an Intent with no
         * extras. The stash must happen before the activity starts.
         */
        public final Intent createIntent(Context context, List<? extends PhotoInfo> list) {
            StashHolder.stashItems(list);
            return new Intent(context, GalleryAlbumActivity.class);
        }
    }

    /**
     * This and the lifecycle overrides below only wrap the base calls with tracing hooks.
     */
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(i, this.getClass().getName());
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
