/*
 * Shows a four-column grid of photos grouped under date rows, lets the user select photos to
 * delete or mark as not uploaded, and reports upload progress for published items. It is the view
 * side of HandlePhotoPresenter: clicks call presenter methods, and the presenter answers through
 * the HandlePhotoView callbacks loadSuccess, deleteError, hasDeleteError and
 * onPublishProgressChanged. Selection state lives in the presenter's selected list and its
 * isInitialLoad flag, which this screen keeps true exactly when every photo is selected. Both are
 * read back to set the toolbar title and the select-all label. Views are bound in onInitData and
 * must exist before onInitView wires listeners and starts the first load.
 */
package com.soldelix.bizteacher.ui.publish.handle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.GroupResultDateItem;
import com.soldelix.bizteacher.ui.upload.UploadListActivity;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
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

import app.config2.UserConfig;
import app.shared.kit.core.event.PageExitEvent;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@NBSInstrumented
public final class HandlePhotoActivity extends MvpActivity<HandlePhotoPresenter> implements HandlePhotoView, PhotoSelectAdapter.PhotoClickListener {
    public static final String TAG = "HandlePhotoActivity";
    /**
     * Value of the type extra that selects the dialog-photo load path in onInitView; createIntent
     * writes the same number as a literal.
     */
    public static final int TYPE_DIALOG = 100;
    public NBSTraceUnit _nbs_trace;
    private RecyclerView recyclerView;
    private TypedItemList adapter;
    private TextView selectAllText;
    private TextView deleteText;
    private TextView notUploadText;
    private GridLayoutManager gridLayoutManager;
    private TextView publishCheckText;
    private View publishProgressLayout;
    private TextView publishProgressText;

    private View networkStatusLayout;
    private TextView networkStatusDesc;
    private ImageView networkStatusIcon;
    private View networkStatusClose;
    /**
     * Set when a progress callback reports an error and cleared only after a fully successful
     * upload; openUploadList treats it as a paused state.
     */
    private boolean hasPublishError;

    @Override
    public void onClick(PhotoInfo item) {
    }

    /**
     * The two builders are mutually exclusive. One marks type 100 for dialog photos. The other
     * hands photos over through StashHolder with no type extra, so onInitView reads the default 0
     * and takes them from the stash.
     */
    public static final class IntentFactory {
        private IntentFactory() {
        }

        public final Intent createIntent(Context context) {
            Intent intent = new Intent(context, HandlePhotoActivity.class);
            intent.putExtra("type", 100);
            return intent;
        }

        public final Intent createIntentWithPhotos(Context context, List<? extends PhotoInfo> photos) {
            // Photos travel through StashHolder rather than Intent extras, and onInitView reads
            // them back with takeItems.
            StashHolder.stashItems(photos);
            return new Intent(context, HandlePhotoActivity.class);
        }
    }

    @Override
    protected HandlePhotoPresenter onCreatePresenter() {
        return new HandlePhotoPresenter(this);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onInitView(Bundle savedInstance) {
        super.onInitView(savedInstance);
        initToolbar();
        setBackIconVisible(false);
        // Four columns: each photo takes one span, and every other item takes all four, so date
        // rows fill the full width.
        gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter is assigned a few lines below and is only read here when the grid
                // lays out items. With a date item at 0 and photos at 1 to 5, position 0 returns 4
                // and position 3 returns 1. Out-of-range positions get 1.
                if (position >= 0 && position < adapter.getItemCount() && !(adapter.getItems().get(position) instanceof PhotoInfo)) {
                   return 4;
                }else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        // Rows are dispatched by class: PhotoInfo rows go to PhotoSelectAdapter, which receives
        // the presenter and this screen as click listener, and GroupResultDateItem rows go to
        // GroupDateAdapter.
        adapter = new TypedItemList();
        adapter.register(PhotoInfo.class, new PhotoSelectAdapter(presenter, this));
        adapter.register(GroupResultDateItem.class, new GroupDateAdapter());
        recyclerView.setAdapter(adapter);
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // The selection is rebuilt from empty. When not all photos are selected, every
                // PhotoInfo in the list is added. When all are selected, it stays empty, which is
                // the unselect-all case.
                presenter.getSelectedPhotos().clear();
                if (!presenter.isInitialLoad()) {
                    StatisticsUploader.reportUmengEvent("HandlePhotoSelectAll");
                    List dataList = adapter.getItems();
                    for (int index = 0; index < dataList.size(); index++) {
                        Object item = adapter.getItems().get(index);
                        if (item instanceof PhotoInfo) {
                            ((ArrayList) presenter.getSelectedPhotos()).add(item);
                        }
                    }
                } else {
                    StatisticsUploader.reportUmengEvent("HandlePhotoUnSelectAll");
                }
                // Every row is rebound with a payload so each photo can refresh its check state.
                // The flag is flipped afterwards so the label and title show the new state.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 100);
                presenter.setInitialLoad(presenter.isInitialLoad() ^ true);
                updateSelectAllText();
                updateSelectedCount();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // The right-hand toolbar text leaves the page through onRightTextAction.
        addRightTextView(true, AppUtils.getString2(StringIds.done));
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Deleting needs at least one selected photo; a null or empty selection only shows
                // a toast.
                boolean hasSelection = true;
                if (presenter.getSelectedPhotos() == null || presenter.getSelectedPhotos().isEmpty()) {
                    hasSelection = false;
                }
                if (!hasSelection) {
                    ToastHelper.getInstance().showShortToast(HandlePhotoActivity.this, StringIds.select_photo_first);
                    // Exit is called before the early return so the enter and exit instrumentation
                    // calls stay paired.
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                SpannableString spannable = new SpannableString(AppUtils.getString2(StringIds.delete_photo_message));
                // The whole message is drawn in the warning color.
                spannable.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.delete_warning_text)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(HandlePhotoActivity.this);
                builder.setCloseIcon(true);
                builder.setTitle(StringIds.delete_photo_title);
                builder.setMessage(spannable);
                builder.setPositiveButton(StringIds.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        StatisticsUploader.reportUmengEvent("HandlePhotoDeleteConfirm");
                        dialog.dismiss();
                        // The loading dialog stays up until deleteError or loadSuccess dismisses
                        // it.
                        showLoadingDialog();
                        presenter.deletePhotos();
                    }
                });
                // Cancel uses a shared stateless listener that logs the cancel and dismisses the
                // dialog.
                builder.setNegativeButton(StringIds.cancel, HandlePhotoDeleteCancelListener.INSTANCE);
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        notUploadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                boolean hasSelection = true;
                if (presenter.getSelectedPhotos() == null || presenter.getSelectedPhotos().isEmpty()) {
                    hasSelection = false;
                }
                if (!hasSelection) {
                    ToastHelper.getInstance().showShortToast(HandlePhotoActivity.this, StringIds.select_photo_first);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // Uses the same selection guard as delete; confirming hands the current selection
                // to removeNotUploaded.
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(HandlePhotoActivity.this);
                builder.setTitle(StringIds.not_upload_title);
                builder.setPositiveButton(StringIds.not_upload, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        StatisticsUploader.reportUmengEvent("HandlePhotoNotUploadConfirm");
                        dialog.dismiss();
                        showLoadingDialog();
                        presenter.removeNotUploaded();
                    }
                });
                builder.setNegativeButton(StringIds.cancel, HandlePhotoNotUploadCancelListener.INSTANCE);
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        publishProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Opens the upload list by route path with no state argument, unlike
                // openUploadList.
                ARouter.getInstance().build("/biz/uploadList").navigation(HandlePhotoActivity.this);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // The loading dialog covers the first load, and loadSuccess dismisses it.
        showLoadingDialog();
        // A missing type extra reads as 0, so intents from createIntentWithPhotos take the stash
        // path.
        if (getIntent().getIntExtra("type", 0) == 100) {
            presenter.loadDialogPhotos();
        } else {
            // Stashed photos are added to the presenter's list before loadPhotos(false) is called.
            ArrayList items = StashHolder.takeItems();
            presenter.getPhotos().addAll(items);
            presenter.loadPhotos(false);
        }
    }

    @Override
    public void deleteError() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, StringIds.delete_failed);
    }

    @Override
    protected void onInitData(Bundle savedInstance) {
        super.onInitData(savedInstance);
        setContentView(ResourceIds.activity_handle_photo);
        this.recyclerView = (RecyclerView) findViewById(IdRes.recycler_view);
        this.selectAllText = (TextView) findViewById(IdRes.tv_select_all);
        this.deleteText = (TextView) findViewById(IdRes.tv_delete);
        this.publishProgressLayout = findViewById(IdRes.ll_progress);
        this.publishProgressText = (TextView) findViewById(IdRes.publish_progress);
        this.publishCheckText = (TextView) findViewById(IdRes.publish_check);
        this.notUploadText = (TextView) findViewById(IdRes.tv_not_upload);
        initStatusViews();
    }

    @Override
    public void hasDeleteError(boolean result) {
        if (result) {
            ToastHelper.getInstance().showShortToast(this, StringIds.some_delete_failed);
        }
    }

    @Override
    public void loadSuccess(ArrayList<Object> list, boolean isNotifyDelete) {
        if (isNotifyDelete) {
            ToastHelper.getInstance().showShortToast(this, StringIds.delete_done);
        }
        dismissLoadingDialog();
        adapter.removeInstances(PhotoInfo.class);
        adapter.removeInstances(GroupResultDateItem.class);
        adapter.appendAll(list);
        adapter.notifyDataSetChanged();
        updateSelectedCount();
        updateSelectAllText();
    }

    @Override
    public void onBackPressed() {
        if (EventBus.getDefault().hasSubscriberForEvent(PageExitEvent.class)) {
            EventBus.getDefault().post(new PageExitEvent());
        }
        AppUtils.closeEditPage();
    }

    @Override
    protected void onRightTextAction(View v) {
        onBackPressed();
    }

    private final void hidePublishProgress() {
        publishProgressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPublishProgressChanged(int uploadCount, int total, boolean isError, boolean isUploading) {
        if (NetworkUtils.isPauseAllTask()) { // 全部暂停了
            hidePublishProgress();
            refreshPublishStatus();
            return;
        }

        // Success needs a non-zero total, so an empty run never shows the success banner.
        if (!isError && !isUploading && total > 0 && uploadCount == total) { // 上传成功了
            presenter.clearPublishInfos();
            hidePublishProgress();
            hasPublishError = false;
            showPublishSuccess();
            return;
        }

        if (isError) { // 上传失败了
            hasPublishError = true;
            showPublishError();
        } else {
            refreshPublishStatus();
        }

        // This branch is also reached after an error. A failed run that is no longer uploading
        // clears its publish info and hides the bar, while the error banner stays visible.
        if (!isUploading && (total == 0 || uploadCount >= total)) { // 全部完成: 不再上传, 并且上传的数量已完成
            presenter.clearPublishInfos();
            hidePublishProgress();
            return;
        } else { // 显示上传进度
            publishProgressLayout.setVisibility(View.VISIBLE);
        }
        // The color distinguishes error from normal progress on both the count and the check text.
        int color;
        if (isError) {
            color = Color.parseColor("#FF827A");
        } else {
            color = Color.parseColor("#1fd3e0");
        }
        publishProgressText.setTextColor(color);
        publishCheckText.setTextColor(color);
        publishProgressText.setText(AppUtils.getFormattedString(StringIds.publish_progress_format, uploadCount, total));
    }

    private final void initStatusViews() {
        // These banner views are shared by the paused, error and success states.
        networkStatusLayout = findViewById(IdRes.fl_status);
        networkStatusDesc = (TextView) findViewById(IdRes.tv_desc);
        networkStatusClose = findViewById(IdRes.iv_close);
        networkStatusIcon = (ImageView) findViewById(IdRes.iv_status);
        networkStatusClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                hideNetworkStatus();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Tapping the banner opens the upload list, while the close icon only hides the banner.
        networkStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                openUploadList();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private final void hideNetworkStatus() {
        networkStatusLayout.setVisibility(View.GONE);
    }

    // 无失败、网络可用且(连着WiFi或允许移动网络上传)时才直接开始上传
    private final void openUploadList() {
        // Paused starts from the error flag and network availability. The Wi-Fi rule is checked
        // only when neither applies, and the result is passed as 1 when not paused and 0 when
        // paused.
        boolean paused = hasPublishError || !NetworkUtils.isNetWorkAvailable();
        if (!paused) {
            AccountStorage accountStorage = DataCenter.getAccStg();
            UserConfig metaStore = accountStorage.getMetaStore();
            // A null metaStore imposes no mobile-network restriction.
            if (metaStore != null && !metaStore.isMobileNetworkAllowed() && !NetworkUtils.isWifiConnected()) {
                paused = true;
            }
        }
        startActivity(UploadListActivity.newIntent(this, !paused ? 1 : 0));
    }

    // 判断全部暂停了
    private final void refreshPublishStatus() {
        // The pause check runs on a worker thread, and its result is applied on the main thread
        // because views may only be changed there.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                boolean allPaused = NetworkUtils.isPauseAllTaskAndCheckCount();
                ThreadManager.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        // When all tasks are paused, the progress bar is hidden and the paused
                        // banner is shown. Otherwise any banner is hidden, including an earlier
                        // error or success banner.
                        if (allPaused) {
                            hidePublishProgress();
                            showNetworkError();
                        } else {
                            hideNetworkStatus();
                        }
                    }
                });
            }
        });
    }

    private final void showNetworkError() {
        networkStatusLayout.setVisibility(View.VISIBLE);
        networkStatusLayout.setBackgroundColor(AppUtils.getColor(ColorIds.status_paused_bg));
        networkStatusDesc.setText(StringIds.publish_paused);
        // The paused banner has no close icon, unlike the error and success banners.
        networkStatusClose.setVisibility(View.GONE);
        networkStatusIcon.setImageResource(DrawableIds.ic_status_paused);
    }

    private final void showPublishError() {
        networkStatusLayout.setVisibility(View.VISIBLE);
        networkStatusLayout.setBackgroundColor(AppUtils.getColor(ColorIds.status_error_bg));
        networkStatusDesc.setText(StringIds.publish_failed);
        networkStatusClose.setVisibility(View.VISIBLE);
        networkStatusIcon.setImageResource(DrawableIds.ic_status_error);
    }

    private final void showPublishSuccess() {
        networkStatusLayout.setVisibility(View.VISIBLE);
        networkStatusLayout.setBackgroundColor(AppUtils.getColor(ColorIds.status_success_bg));
        networkStatusDesc.setText(StringIds.publish_succeeded);
        networkStatusClose.setVisibility(View.VISIBLE);
        networkStatusIcon.setImageResource(DrawableIds.ic_status_success);
    }

    // 更新header
    private final void updateSelectedCount() {
        // The title shows the current selection size. This class calls it after each selection
        // change and after each load.
        setToolbarTitle(AppUtils.getFormattedString(StringIds.selected_count_title, presenter.getSelectedPhotos().size()));
    }

    private final void updateSelectAllText() {
        // A true flag means all photos are selected, so the label offers to unselect.
        if (presenter.isInitialLoad()) {
            this.selectAllText.setText(AppUtils.getString2(StringIds.unselect_all));
        } else {
            this.selectAllText.setText(AppUtils.getString2(StringIds.select_all));
        }
    }

    @Override
    public void onSelect() {
        updateSelectedCount();
        presenter.setInitialLoad(true);
        Object collection = adapter.getItems();
        Iterator it = ((Iterable) collection).iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            if ((next instanceof PhotoInfo) && !presenter.getSelectedPhotos().contains(next)) {
                presenter.setInitialLoad(false);
                break;
            }
        }
        updateSelectAllText();
    }

    /**
     * Both static entry points delegate to Companion.
     */
    public static final Intent newIntent(Context context) {
        return Companion.createIntent(context);
    }

    public static final Intent newIntent(Context context, List<? extends PhotoInfo> list) {
        return Companion.createIntentWithPhotos(context, list);
    }

    /**
     * The lifecycle and key overrides only wrap the superclass calls with NBS trace and state
     * hooks.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(HandlePhotoActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, HandlePhotoActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(HandlePhotoActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(HandlePhotoActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(HandlePhotoActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(HandlePhotoActivity.class.getName());
        super.onStop();
    }

    /**
     * Although declared last, it is initialized when the class loads, before any static newIntent
     * call can run.
     */
    public static final IntentFactory Companion = new IntentFactory();
}
