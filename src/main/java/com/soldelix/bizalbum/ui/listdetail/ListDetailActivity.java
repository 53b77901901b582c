/*
 * Shows one album sheet's pages as a list and routes the user to preview, edit, update-record and
 * commit screens. Launch extras ("theme", "title", "is_common", "classId", "edit_or_save") are
 * copied into ListDetailPresenter in onInitView, and the presenter loads the rows and calls back
 * through loadSuccess, updateSuccess, onProgressChanged and the commit callbacks. The presenter's
 * selected index is the shared cursor. Row taps, scrolling and data loads all move it, and the
 * editor launches and the preview result all read it. Selected rows and the list of items are
 * handed to the next screen through StashHolder instead of intent extras.
 */
package com.soldelix.bizalbum.ui.listdetail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import app.util.AppUtils;
import com.soldelix.memory.R;
import album.theme.dialog.ListDetailDialog;
import com.soldelix.bizalbum.model.ListDetailItem;
import com.soldelix.bizalbum.model.ListDetailTitleItem;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import album.storage.AlbumDatabaseManager;
import com.soldelix.bizalbum.ui.edittext.EditTextActivity;
import com.soldelix.bizalbum.ui.listdetail.adapter.ListDetailAdapter;
import com.soldelix.bizalbum.ui.listdetail.adapter.ListDetailTitleDelegate;
import com.soldelix.bizalbum.ui.preview.PreViewActivity;
import com.soldelix.bizalbum.ui.singleedit.SingleEditActivity;
import com.soldelix.bizalbum.ui.speedyedit.SpeedyEditActivity;
import com.soldelix.bizalbum.ui.updaterecord.UpdateRecordActivity;
import app.album.label.TypeMappersKt;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Route(path = "/album/listDetail")
@NBSInstrumented
public final class ListDetailActivity extends MvpActivity<ListDetailPresenter> implements ListDetailView, ListDetailAdapter.ItemActionListener {
    public static final String TAG = "ListDetailActivity";
    /**
     * Holds the intent factory, so callers can write
     * ListDetailActivity.Companion.createIntent(...) as well as the static newIntent.
     */
    public static final Companion Companion = new Companion();
    public NBSTraceUnit _nbs_trace;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Multi-type adapter holding ListDetailItem and ListDetailTitleItem rows. Positions in its
     * item list are the same as RecyclerView positions, which the index-based code below relies
     * on.
     */
    private TypedItemList mAdapter;
    private TextView mTvLocation;
    private TextView mTvSelectPhoto;
    private TextView mTvEditText;

    /**
     * Forwards the arguments in order, so sheetId is stored as "theme", baseDir as "classId" and
     * totalCount as "edit_or_save".
     */
    public static final Intent newIntent(Context context, String sheetId, String sheetTitle, boolean isCommon, String baseDir, int totalCount) {
        return Companion.createIntent(context, sheetId, sheetTitle, isCommon, baseDir, totalCount);
    }

    @Override
    protected ListDetailPresenter onCreatePresenter() {
        return new ListDetailPresenter(this);
    }

    @Override
    public void commitError() {
        ToastHelper.getInstance().showShortToast(this, R.string.commit_failed);
        this.dismissLoadingDialog();
    }

    @Override
    public void commitSuccess(ArrayList<PublishTask> publishInfos) {
        this.dismissLoadingDialog();
        // An empty result means nothing was published. The committing flag is cleared so the
        // commit action can be used again, and the screen stays open; otherwise the screen closes.
        if (publishInfos.isEmpty()) {
            this.presenter.setCommitting(false);
            ToastHelper.getInstance().showShortToast(this, R.string.commit_empty);
        } else {
            ToastHelper.getInstance().showShortToast(this, R.string.commit_success);
            this.finish();
        }

    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        if (this.getIntent() != null) {
            this.initToolbar();
            // The photo button and the text button open the same editor path, with type 1 and type
            // 0 respectively.
            this.mTvSelectPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    NBSActionInstrumentation.onClickEventEnter(it, this);
                    ListDetailActivity.this.startEditActivity(1);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.mTvEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    NBSActionInstrumentation.onClickEventEnter(it, this);
                    ListDetailActivity.this.startEditActivity(0);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.mAdapter = new TypedItemList();
            this.mAdapter.register(ListDetailItem.class, new ListDetailAdapter(this, this.presenter));
            this.mAdapter.register(ListDetailTitleItem.class, new ListDetailTitleDelegate());
            this.linearLayoutManager = new LinearLayoutManager(this);
            this.mRecyclerView.setLayoutManager(this.linearLayoutManager);
            this.mRecyclerView.setAdapter(this.mAdapter);
            // totalCount decides which actions are available: 0 and 2 reveal the edit buttons, 0
            // also adds the commit action in loadSuccess, and 1 disables onEdit.
            this.presenter.setTotalMode(this.getIntent().getBooleanExtra("is_common", false));
            this.presenter.setTotalCount(this.getIntent().getIntExtra("edit_or_save", 0));
            this.mTvLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    NBSActionInstrumentation.onClickEventEnter(it, this);
                    // The dialog receives the current rows through StashHolder and reports the
                    // chosen page back through onSelect.
                    StashHolder.stashItems(ListDetailActivity.this.mAdapter.getItems());
                    new ListDetailDialog(ListDetailActivity.this, ListDetailActivity.this.presenter.isTotalMode(), new ListDetailDialog.OnOrderSelectListener() {
                        @Override
                        public void onSelect(String pageId, String orderId) {
                            int size = ListDetailActivity.this.mAdapter.getItems().size();
                            // Scrolls to the first row whose page id and order id both match and
                            // puts it at the top; nothing happens when no row matches.
                            for (int index = 0; index < size; index++) {
                                Object item = ListDetailActivity.this.mAdapter.getItems().get(index);
                                if (item instanceof ListDetailItem) {
                                    ListDetailItem detailItem = (ListDetailItem) item;
                                    if (TextUtils.equals(pageId, detailItem.getPageInfo().getPageId())
                                            && TextUtils.equals(orderId, detailItem.getPageInfo().getOrderId())) {
                                        ListDetailActivity.this.linearLayoutManager.scrollToPositionWithOffset(index, 0);
                                        return;
                                    }
                                }
                            }
                        }
                    }, 1).show();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Keeps the old selection so that both the old and the new row can be re-bound
                    // after the change.
                    int scroll_to = ListDetailActivity.this.presenter.getSelectedIndex();
                    // While the list can still scroll down, the selection follows the first fully
                    // visible row. Once the bottom is reached, the last row is selected, because
                    // the last rows may never become first visible.
                    if (ListDetailActivity.this.mRecyclerView.canScrollVertically(1)) {
                        int firstVisibleItem = ListDetailActivity.this.linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                        // findFirstCompletelyVisibleItemPosition returns a negative value when no
                        // row is fully visible, and in that case the selection is left unchanged.
                        if (firstVisibleItem >= 0) {
                            // an even position is moved on to the following odd one
                            ListDetailActivity.this.presenter.setSelectedIndex(firstVisibleItem % 2 == 0 ? firstVisibleItem + 1 : firstVisibleItem);
                            ListDetailActivity.this.refreshItemAt(scroll_to);
                        }
                    } else {
                        ListDetailActivity.this.presenter.setSelectedIndex(ListDetailActivity.this.mAdapter.getItems().size() - 1);
                        ListDetailActivity.this.refreshItemAt(scroll_to);
                    }

                }
            });
            // The loading dialog stays up until loadSuccess or loadError dismisses it.
            this.showLoadingDialog();
            String classId = this.getIntent().getStringExtra("classId");
            this.presenter.setBaseDir(classId == null ? "" : classId);
            if (this.presenter.getTotalCount() == 0 || this.presenter.getTotalCount() == 2) {
                this.mTvEditText.setVisibility(View.VISIBLE);
                this.mTvSelectPhoto.setVisibility(View.VISIBLE);
            }

            String theme = this.getIntent().getStringExtra("theme");
            this.presenter.setSheetId(theme == null ? "" : theme);
            // Total mode loads every page with loadCommon and uses fixed titles. Otherwise the
            // caller's title is shown, and data is loaded only when a theme extra was supplied, so
            // without it the loading dialog is never dismissed by a load result.
            if (this.presenter.isTotalMode()) {
                this.setTitle(R.string.list_detail_common_title);
                this.mTvLocation.setText(R.string.list_detail_location_common);
                this.presenter.loadCommon();
            } else {
                this.mTvLocation.setText(R.string.list_detail_location);
                String title = this.getIntent().getStringExtra("title");
                this.setToolbarTitle(title == null ? "" : title);
                if (theme != null) {
                    this.presenter.loadData();
                }
            }
        }

    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        this.setContentView(R.layout.activity_list_detail);
        this.mRecyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        this.mTvLocation = (TextView) this.findViewById(R.id.tv_location);
        this.mTvSelectPhoto = (TextView) this.findViewById(R.id.tv_select_photo);
        this.mTvEditText = (TextView) this.findViewById(R.id.tv_edit_text);
    }

    @Override
    public void loadError() {
        this.dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.load_failed);
    }

    @Override
    public void loadSuccess(List<Object> list) {
        this.dismissLoadingDialog();
        int size = list.size();
        for (int index = 0; index < size; index++) {
            Object item = list.get(index);
            if (item instanceof ListDetailItem) {
                if (!this.presenter.isTotalMode()) {
                    this.presenter.setSelectedIndex(index);
                    this.presenter.refreshProgress(((ListDetailItem) item).getPageInfo().getTheme());
                    break;
                }

                String sheetId = this.presenter.getSheetId();
                ListDetailItem detailItem = (ListDetailItem) item;
                if (Objects.equals(sheetId, detailItem.getPageInfo().getTheme())) {
                    this.presenter.setSelectedIndex(index);
                    this.linearLayoutManager.scrollToPositionWithOffset(index, 0);
                    this.presenter.refreshProgress(detailItem.getPageInfo().getTheme());
                    break;
                }
            }
        }

        // The commit action is shown only when totalCount is 0.
        if (this.presenter.getTotalCount() == 0) {
            this.showRightTextSized(true, AppUtils.getString2(R.string.list_detail_commit), R.color.commit_text, 12);
        }

        // Removes any previously loaded rows of both types before appending, so repeated loads
        // replace the list instead of duplicating it.
        this.mAdapter.removeInstances(ListDetailItem.class);
        this.mAdapter.removeInstances(ListDetailTitleItem.class);
        this.mAdapter.appendAll(list);
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the preview was confirmed: open the editor for the selected page
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // The branch below mirrors onEdit. A page with a non-zero type goes to the
            // "/album/singleEdit" route with only its page info stashed; type 0 goes to
            // SingleEditActivity with the whole row stashed.
            if (this.presenter.getSelectedIndex() < this.mAdapter.getItemCount()) {
                Object item = this.mAdapter.getItem(this.presenter.getSelectedIndex());
                ArrayList items = new ArrayList();
                ArrayList pageInfos = new ArrayList();
                int type = 0;
                if (item instanceof ListDetailItem) {
                    items.add(item);
                    pageInfos.add(((ListDetailItem) item).getPageInfo());
                    type = ((ListDetailItem) item).getPageInfo().getType();
                }

                if (type != 0) {
                    StashHolder.stashItems(pageInfos);
                    ARouter.getInstance().build("/album/singleEdit").withBoolean("is_common", this.presenter.isTotalMode()).withInt("type", 2).withString("classId", this.presenter.getBaseDir()).navigation();
                } else {
                    StashHolder.stashItems(items);
                    this.startActivity(SingleEditActivity.Companion.createIntent(this, 1, this.presenter.isTotalMode(), this.presenter.getBaseDir(), this.presenter.getTotalCount()));
                }
            }
        }

        // Runs for every result, including cancelled ones, so the selected row is re-bound with
        // payload 0 after returning from any child screen.
        if (this.presenter.getSelectedIndex() < this.mAdapter.getItemCount()) {
            this.mAdapter.notifyItemChanged(this.presenter.getSelectedIndex(), Integer.valueOf(0));
        }

    }

    /**
     * Opens the bulk editor for the whole list. The selected row supplies the order id and theme,
     * and both stay empty strings when the selection is out of range or not a detail row.
     */
    private final void startEditActivity(int type) {
        String orderId = "";
        String theme = "";
        if (this.presenter.getSelectedIndex() < this.mAdapter.getItems().size()) {
            Object item = this.mAdapter.getItems().get(this.presenter.getSelectedIndex());
            if (item instanceof ListDetailItem) {
                ListDetailItem detailItem = (ListDetailItem) item;
                orderId = detailItem.getOrderId();
                theme = String.valueOf(detailItem.getPageInfo().getTheme());
            }
        }

        // Total mode uses EditTextActivity keyed by theme; otherwise SpeedyEditActivity keyed by
        // order id. Both receive every adapter item, title rows included.
        if (this.presenter.isTotalMode()) {
            EditTextActivity.IntentBuilder builder = EditTextActivity.Companion;
            List items = this.mAdapter.getItems();
            this.startActivity(builder.createCommonIntent(this, items, type, this.presenter.isTotalMode(), theme, this.presenter.getBaseDir()));
        } else {
            SpeedyEditActivity.IntentFactory factory = SpeedyEditActivity.Companion;
            List items = this.mAdapter.getItems();
            this.startActivity(factory.createIntent(this, items, type, orderId, this.presenter.getBaseDir()));
        }

    }

    /**
     * Although named type, the argument is the tapped adapter position. It becomes the selection
     * before the range check and opens the preview for result so onActivityResult can continue to
     * the editor.
     */
    @Override
    public void onClick(int type) {
        this.presenter.setSelectedIndex(type);
        if (type >= 0) {
            if (type < this.mAdapter.getItems().size()) {
                Object item = this.mAdapter.getItem(type);
                if (item instanceof ListDetailItem) {
                    PreViewActivity.IntentFactory factory = PreViewActivity.Companion;
                    ListDetailItem detailItem = (ListDetailItem) item;
                    this.startActivityForResult(factory.createIntent(this, detailItem.getOrderId(), detailItem.getSheetId(), detailItem.getAlbumId(),
                            detailItem.getUserId(), detailItem.getPageInfo().getPageId(), detailItem.getPageInfo().getDiff()), 100);
                }
            }
        }

    }

    @Override
    public void onEdit(int type) {
        // Editing is blocked entirely when totalCount is 1; the selection is not changed in that
        // case.
        if (this.presenter.getTotalCount() != 1) {
            this.presenter.setSelectedIndex(type);
            if (type < this.mAdapter.getItemCount()) {
                int pageType = 0;
                Object item = this.mAdapter.getItem(this.presenter.getSelectedIndex());
                ArrayList items = new ArrayList();
                ArrayList pageInfos = new ArrayList();
                if (item instanceof ListDetailItem) {
                    items.add(item);
                    pageInfos.add(((ListDetailItem) item).getPageInfo());
                    pageType = ((ListDetailItem) item).getPageInfo().getType();
                }

                if (pageType != 0) {
                    StashHolder.stashItems(pageInfos);
                    ARouter.getInstance().build("/album/singleEdit").withBoolean("is_common", this.presenter.isTotalMode()).withInt("type", 2).withString("classId", this.presenter.getBaseDir()).navigation();
                } else {
                    StashHolder.stashItems(items);
                    this.startActivity(SingleEditActivity.Companion.createIntent(this, 1, this.presenter.isTotalMode(), this.presenter.getBaseDir(), this.presenter.getTotalCount()));
                }
            }
        }

    }

    @Override
    public void onUpdate(int type) {
        this.presenter.setSelectedIndex(type);
        if (type < this.mAdapter.getItemCount()) {
            Object item = this.mAdapter.getItem(this.presenter.getSelectedIndex());
            if (item instanceof ListDetailItem) {
                UpdateRecordActivity.IntentFactory factory = UpdateRecordActivity.Companion;
                ListDetailItem detailItem = (ListDetailItem) item;
                this.startActivity(factory.createIntent(this, detailItem.getOrderId(), detailItem.getAlbumId(), detailItem.getUserId(), detailItem.getSheetId(),
                        detailItem.getPageInfo().getPageId(), Boolean.valueOf(this.presenter.isTotalMode()), this.presenter.getTotalCount()));
            }
        }

    }

    @Override
    public void updateSuccess(PageRelationInfo pageInfo) {
        if (pageInfo != null) {
            int size = this.mAdapter.getItems().size();
            for (int index = 0; index < size; index++) {
                Object item = this.mAdapter.getItems().get(index);
                if (item instanceof ListDetailItem) {
                    ListDetailItem detailItem = (ListDetailItem) item;
                    if (Objects.equals(detailItem.getAlbumId(), pageInfo.getAlbumId())
                            && Objects.equals(detailItem.getSheetId(), pageInfo.getSheetId())
                            && Objects.equals(detailItem.getUserId(), pageInfo.getUserId())
                            && Objects.equals(detailItem.getOrderId(), pageInfo.getOrderId())
                            && Objects.equals(detailItem.getPageInfo().getPageId(), pageInfo.getPageId())) {
                        detailItem.setPageInfo(pageInfo);
                        this.presenter.refreshProgress(detailItem.getPageInfo().getTheme());
                        this.mAdapter.notifyItemChanged(index, Integer.valueOf(1));
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onProgressChanged(ElementRelationInfo info) {
        int index = 0;
        for (Object item : this.mAdapter.getItems()) {
            if (item instanceof ListDetailItem) {
                ListDetailItem detailItem = (ListDetailItem) item;
                if (Objects.equals(detailItem.getOrderId(), info.getOrderId()) && Objects.equals(detailItem.getPageInfo().getPageId(), info.getPageId())) {
                    for (ElementRelationInfo it : detailItem.getElementRelationInfos()) {
                        if (Objects.equals(info.getElementId(), it.getElementId()) && Objects.equals(info.getChildElementId(), it.getChildElementId())) {
                            it.setMd5(info.getMd5());
                            it.setPath(info.getPath());
                            it.setLocalWidth(info.getLocalWidth());
                            it.setLocalHeight(info.getLocalHeight());
                            it.setEdited(info.getEdited());
                            this.mAdapter.notifyItemChanged(index, Integer.valueOf(1));
                            // Leaves only the element loop after the first matching element, so
                            // later rows are still checked.
                            break;
                        }
                    }
                }
            }
            index++;
        }
    }

    @Override
    public void updateSubTitle(float progress) {
        // The presenter's progress value is formatted as a percentage into the toolbar subtitle.
        this.setToolbarSubtitle(AppUtils.getFormattedString(R.string.list_detail_progress, TypeMappersKt.formatPercent(progress)));
    }

    @Override
    protected void onRightTextAction(View root) {
        super.onRightTextAction(root);
        if (this.presenter.isCommitting()) {
            ToastHelper.getInstance().showShortToast(this, R.string.committing);
        } else {
            if (this.presenter.isTotalMode()) {
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
                builder.setTitle(R.string.commit_common_confirm);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface it, int which) {
                        ListDetailActivity.this.showLoadingDialog();
                        ListDetailPresenter presenter = ListDetailActivity.this.presenter;
                        List items = ListDetailActivity.this.mAdapter.getItems();
                        presenter.commitCommon(items);
                        it.dismiss();
                    }
                });
                // Cancel only closes the dialog, so nothing is committed and no loading dialog is
                // shown.
                builder.setNegativeButton(R.string.cancel, DismissClickListener.DISMISS_LISTENER);
                builder.create().show();
            } else {
                this.showLoadingDialog();
                ListDetailPresenter presenter = this.presenter;
                List items = this.mAdapter.getItems();
                presenter.commitPages(items);
            }

        }
    }

    /**
     * Posting defers the notifications until after the current scroll callback, because
     * RecyclerView rejects adapter change notifications while it is computing a layout or
     * scrolling.
     */
    private final void refreshItemAt(final int scroll_to) {
        this.mRecyclerView.post(new Runnable() {
            @Override
            public final void run() {
                // re-bind the previously and the newly selected rows
                Integer payload = 2;
                ListDetailActivity.this.mAdapter.notifyItemChanged(scroll_to, payload);
                ListDetailActivity.this.mAdapter.notifyItemChanged(ListDetailActivity.this.presenter.getSelectedIndex(), payload);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(ListDetailActivity.class.getName());
        super.onCreate(savedInstanceState);
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            this.finish();
            NBSAppInstrumentation.activityCreateEndIns();
        } else {
            NBSAppInstrumentation.activityCreateEndIns();
        }

    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(ListDetailActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(ListDetailActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(ListDetailActivity.class.getName());
        super.onStop();
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(ListDetailActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, ListDetailActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the launch intent; onInitView reads these same extra keys, so both places must be
         * changed together.
         */
        public final Intent createIntent(Context context, String theme, String title, boolean isCommon, String classId, int totalCount) {
            Intent intent = new Intent(context, ListDetailActivity.class);
            intent.putExtra("theme", theme);
            intent.putExtra("title", title);
            intent.putExtra("is_common", isCommon);
            intent.putExtra("classId", classId);
            intent.putExtra("edit_or_save", totalCount);
            return intent;
        }
    }
}
