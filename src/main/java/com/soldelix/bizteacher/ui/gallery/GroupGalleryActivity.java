/*
 * Shows gallery photos under date headers in a four-column grid and tracks face-grouping progress.
 * The grid is filled from GalleryPhotoManager.copyGroups, flattened into header and photo rows.
 * Progress arrives as EventBus events on the main thread and updates the progress panel, the
 * lazily created DiscernDialog and the per-photo counts. A CancelEvent, or an event whose done
 * count reaches the total, hides the panel. Clicking the header asks the presenter for the
 * unpublished count, and getCountSuccess then opens the publish screen or offers naming or exit.
 * Views are looked up in onInitView, which relies on the layout set in onInitData.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.editdetail.EditDetailActivity;
import com.soldelix.bizteacher.ui.gallery.binder.DateHeaderBinder;
import com.soldelix.bizteacher.ui.gallery.binder.PhotoBinder;
import com.soldelix.bizteacher.ui.gallery.binder.PhotoListener;
import com.soldelix.bizteacher.ui.gallery.dialog.DiscernDialog;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;
import com.soldelix.bizteacher.ui.handle.HandleNameActivity;
import com.soldelix.bizteacher.ui.publish.newpublish.NewPublishActivity;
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
import com.winom.olog.Logger2;

import app.model2.FlagHolder;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.face.group.FaceGroupManager;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.events.EventPoster;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/biz/galleryGroup")
@NBSInstrumented
public class GroupGalleryActivity extends MvpActivity<GroupGalleryPresenter>
        implements PhotoListener, CountCallback {
    private TypedItemList adapter;
    private EmptyRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private GalleryPhotoManager selectionManager;
    private FaceGroupManager groupManager = FaceGroupManager.getInstance();
    private View headerView;
    private DiscernDialog progressDialog;
    private View progressPanel;
    private TextView totalText;
    private TextView doneText;
    private TextView countText;
    /**
     * Both stay -1 until the first PageRangeEvent; tapping the report button before that opens the
     * dialog with -1 values.
     */
    private int doneCount = -1;
    private int totalCount = -1;
    /**
     * Passed to the dialog through setSize; it is 0 whenever config flag 4 is true.
     */
    private long thresholdTs = 0L;
    private View reportButton;
    public GroupConfigDao mGroupConfigDao;

    private void initRecycler() {
        recyclerView = findViewById(IdRes.recycler_view);
        layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Photo items take one of the four columns; any other row, such as a date header,
                // spans the full width.
                return adapter.getItems().get(position) instanceof GalleryPhotoItem ? 1 : 4;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GalleryFragment.SpaceItemDecoration());
        adapter = new TypedItemList();
        adapter.register(GalleryState.class, new DateHeaderBinder());
        adapter.register(GalleryPhotoItem.class, new PhotoBinder(this));
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        initToolbar();
        setTitle(StringIds.group_gallery_title);
        progressPanel = findViewById(IdRes.progress_panel);
        progressPanel.setBackgroundColor(AppUtils.getColor(ColorIds.progress_panel_background));
        progressPanel.setMinimumHeight(0);
        progressPanel.setMinimumWidth(0);
        countText = progressPanel.findViewById(IdRes.count_text);
        doneText = progressPanel.findViewById(IdRes.done_text);
        totalText = progressPanel.findViewById(IdRes.total_text);
        progressPanel.setVisibility(View.INVISIBLE);
        reportButton = findViewById(IdRes.report_button);
        reportButton.setOnClickListener(this::onReportClick);
        // Stays hidden until a progress event with done < total arrives.
        reportButton.setVisibility(View.INVISIBLE);
    }

    private void onReportClick(View view) {
        StatisticsUploader.reportUmengEvent("GroupGalleryProgress");
        showProgress(doneCount, totalCount);
    }

    /**
     * The dialog is created once and reused. The threshold is set before the progress, and the
     * progress uses the counts saved from the last event.
     */
    private void showProgress(int doneCount, int totalCount) {
        if (progressDialog == null) {
            progressDialog = new DiscernDialog(this);
        }
        progressDialog.show();
        updateDialogThreshold();
        updateProgressDialog(doneCount, totalCount);
    }

    private void updateDialogThreshold() {
        if (progressDialog == null) return;
        progressDialog.setSize(thresholdTs);
    }

    /**
     * Only a dialog that is showing is updated; when it is reopened, showProgress supplies the
     * latest saved counts.
     */
    private void updateProgressDialog(int doneCount, int totalCount) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.updateProgress(doneCount, totalCount);
        }
    }

    /**
     * Reports total out of total, so an open dialog shows the run as complete.
     */
    private void refreshProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.updateProgress(totalCount, totalCount);
        }
    }

    private void initHeader() {
        headerView = findViewById(IdRes.header);
        headerView.setOnClickListener(this::onHeaderClick);
        updateHeaderBackground(false);
    }

    /**
     * While the grouping manager is started, a tap only shows a toast; otherwise the count request
     * goes to a background thread and the reply comes back through getCountSuccess.
     */
    private void onHeaderClick(View view) {
        if (groupManager.isStarted()) {
            ToastHelper.getInstance().showShortToast(this, StringIds.group_in_progress_tip);
            return;
        }
        presenter.requestCount();
    }

    private void updateHeaderBackground(boolean finished) {
        // Passing finished = true forces the idle background, whatever the manager reports.
        if (groupManager.isStarted() && !finished) {
            headerView.setBackgroundResource(DrawableIds.bg_group_busy);
        } else {
            headerView.setBackgroundResource(DrawableIds.bg_group_idle);
        }
    }

    private void onGroupFinished() {
        progressPanel.setVisibility(View.INVISIBLE);
        reportButton.setVisibility(View.INVISIBLE);
        refreshProgressDialog();
        updateHeaderBackground(true);
    }

    /**
     * Rows follow the map's iteration order, with each header followed by its photos. For example,
     * {h1:[a,b], h2:[c]} becomes [h1, a, b, h2, c].
     */
    private List collectGalleryItems() {
        Map<GalleryState, ArrayList<GalleryPhotoItem>> groups = selectionManager.copyGroups();
        List holders = new ArrayList();
        for (Map.Entry<GalleryState, ArrayList<GalleryPhotoItem>> group : groups.entrySet()) {
            holders.add(group.getKey());
            holders.addAll(group.getValue());
        }
        Logger2.debug("GroupGalleryActivity", "Gallery size: " + holders.size());
        return holders;
    }

    private void initData() {
        // Must be set before collectGalleryItems reads it, and the adapter comes from
        // initRecycler, which runs first.
        selectionManager = GalleryPhotoManager.getInstance();
        adapter.setItems(collectGalleryItems());
    }

    @Override
    protected GroupGalleryPresenter onCreatePresenter() {
        return new GroupGalleryPresenter(this);
    }

    @Override
    public boolean inEditMode() {
        return false;
    }

    @Override
    public void onSelectClick(GalleryPhotoItem item) {

    }

    @Override
    @SuppressLint("CheckResult")
    public void onPhotoClick(GalleryPhotoItem item, View view) {
        StatisticsUploader.reportUmengEvent("GroupGalleryPhoto");
        // The feature items are built on an io thread, and the resulting pair opens the detail
        // screen on the main thread with pair.second, pair.first and -1.
        io.reactivex.Observable.fromCallable(() -> GalleryPresenter.buildFeatureItems(item))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    startActivity(EditDetailActivity.newIntent(GroupGalleryActivity.this, pair.second, pair.first, -1));
                });
    }

    @Override
    public void onPhotoLongClick(View view, GalleryPhotoItem item, int index) {
    }

    @Override
    public boolean isPhotoInAlbumPreview(GalleryPhotoItem item
    ) {
        return false;
    }

    @Override
    protected void onInitView(Bundle saveInstance) {
        super.onInitView(saveInstance);
        mGroupConfigDao = StorageManager.getInstance().getConfigDao();
        // Needs mGroupConfigDao from the line above. EventBus registration comes last, after every
        // view the handlers use exists.
        updateAutoRecognitionTSThresh();
        initViews();
        initRecycler();
        initData();
        initHeader();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onInitData(Bundle saveInstance) {
        super.onInitData(saveInstance);
        setContentView(ResourceIds.activity_group_gallery);
    }

    @Override
    public void getCountSuccess() {
        // After a failed count the presenter sets unpublishCount to 0 and still calls this method,
        // so a failure also shows this dialog.
        if (presenter.unpublishCount == 0) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(GroupGalleryActivity.this);
            builder.setTitle(StringIds.no_unpublished_title);
            builder.setMessage(StringIds.no_unpublished_message);
            builder.setCloseIcon(true);
            builder.setPositiveButton(StringIds.go_handle_name, (dialog, which) -> {
                onHandleNameClick(dialog, which);
            });
            builder.setNegativeButton(StringIds.exit_gallery, (dialog, which) -> {
                onExitClick(dialog, which);
            });
            builder.create().show();
        } else {
            StatisticsUploader.reportUmengEvent("GalleryReportTotal");
            startActivity(NewPublishActivity.newIntent(GroupGalleryActivity.this, 0L, false));
        }
    }


    private void onHandleNameClick(DialogInterface dialog, int which) {
        startActivity(HandleNameActivity.newIntent(GroupGalleryActivity.this));
        dialog.dismiss();
    }

    private void onExitClick(DialogInterface dialog, int which) {
        finish();
        dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops further events from reaching views that are being torn down;
        // the dialog is dismissed so its window does not outlive the activity.
        EventBus.getDefault().unregister(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.PageRangeEvent pageRange) {
        // start is the done count and end the total. For example, start 3 and end 10 shows "3" and
        // "/10" and reveals the report button, while start 10 and end 10 takes the finished path.
        int cnt = pageRange.start;
        int total = pageRange.end;
        doneCount = cnt;
        totalCount = total;
        if (cnt < total) {
            updateProgressText(cnt, total);
            updateProgressDialog(cnt, total);
            if (reportButton.getVisibility() != View.VISIBLE) {
                reportButton.setVisibility(View.VISIBLE);
            }
        } else {
            onGroupFinished();
        }
        int topIdx = pageRange.min;
        // When both indices are valid, only those two positions are refreshed, one item each;
        // otherwise every item gets the count payload.
        if (topIdx >= 0 && pageRange.max >= 0) {
            adapter.notifyItemRangeChanged(topIdx, 1, PhotoBinder.PAYLOAD_COUNT);
            adapter.notifyItemRangeChanged(pageRange.max, 1, PhotoBinder.PAYLOAD_COUNT);
        } else {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), PhotoBinder.PAYLOAD_COUNT);
        }
    }

    private void updateProgressText(int cnt, int total) {
        totalText.setText(String.format(Locale.ENGLISH, "/%d", total));
        doneText.setText(String.valueOf(cnt));
        // A done count of 0 shows the waiting text instead of a time estimate.
        if (cnt != 0) {
            countText.setText(TextUtils.concat(AppUtils.getString2(StringIds.group_progress_prefix), DiscernDialog.formatDuration(cnt, total)));
        } else {
            countText.setText(StringIds.group_progress_waiting);
        }
        if (progressPanel.getVisibility() != View.VISIBLE) {
            progressPanel.setVisibility(View.VISIBLE);
        }
    }

    public void updateAutoRecognitionTSThresh() {
        // Config flag 4 set to true turns the threshold off (0); otherwise the stored long under
        // key 2 is used, defaulting to 0.
        if (mGroupConfigDao.getBoolean(4, false)) {
            thresholdTs = 0L;
        } else {
            thresholdTs = mGroupConfigDao.getLong(2, 0L);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.CancelEvent e) {
        onGroupFinished();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.LoadEvent e) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlagHolder fh) {
        // Re-reads the threshold and pushes it to the dialog, which is skipped if the dialog was
        // never created.
        updateAutoRecognitionTSThresh();
        updateDialogThreshold();
    }

    public NBSTraceUnit _nbs_trace;


    /**
     * The lifecycle overrides below only wrap the super calls with tracing markers from the
     * instrumentation library.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }


    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }


    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }


    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }


    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(key, this.getClass().getName());
        return super.onKeyDown(key, event);
    }
}
