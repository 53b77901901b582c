/*
 * An album page browser that shows one page at a time in a ViewPager2 and keeps a seek bar,
 * per-page counters and an overall progress label in step with it. The presenter loads the page
 * list into the adapter. Pager swipes, the seek bar and the theme dialog all end in
 * updatePageInfo, and pendingPosition lets a reload return to the same page. Buttons hand the
 * current page, or the whole list through StashHolder, to the edit, preview and history screens.
 * Element and page updates from the presenter or the event bus are patched into the loaded items
 * in place. The edit_or_save mode decides which actions are shown and what the commit/submit
 * button does.
 */
package com.soldelix.growalbum.ui.singlework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewpager2.widget.ViewPager2;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.memory.R;
import com.soldelix.growalbum.ui.batchedit.BatchEditActivity;
import com.soldelix.growalbum.ui.multiworkedit.MultiWorkEditActivity;
import com.soldelix.growalbum.ui.preview.GrowPreViewActivity;
import com.soldelix.growalbum.ui.preview.GrowPreviewAllActivity;
import com.soldelix.growalbum.ui.updaterecord.UpdateRecordActivity;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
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

import album.theme.dialog.ThemeListDialog;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.album.label.TypeMappersKt;
import app.album.label.AlbumViewHelper;
import app.album.db.AlbumDatabaseManager;
import app.modules.common.base.event.RefreshAlbumEvent;
import app.util.AppUtils;
import app.statistics.StatisticsUploader;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

@NBSInstrumented
public final class SingleWorkActivity extends MvpActivity<SingleWorkPresenter> implements SingleWorkView {
    /**
     * Tag string, request code for the large-preview screen and the tracing field used by the
     * instrumentation hooks.
     */
    public static final String TAG = "SingleWorkActivity";
    public static final int PREVIEW_CODE = 100;
    public NBSTraceUnit _nbs_trace;
    private SingleWorkAdapter adapter;
    private TextView closeText;
    /**
     * Counts openings of the multi-page editor; onResume shows the batch-edit tip once it reaches
     * 3, and the tip's own buttons reset it.
     */
    private int clickCount;
    private TextView currentProgressText;
    private TextView editTextText;
    private TextView lastEditText;
    private TextView photoText;
    private TextView pageText;
    /**
     * Page to show after data loads; setCurrentPage keeps it current, so a reload triggered by
     * RefreshAlbumEvent lands back on the same page.
     */
    private int pendingPosition;
    private TextView progressText;
    private AppCompatSeekBar seekBar;
    private TextView selectPhotoText;
    private TextView singleEditText;
    private TextView textText;
    private TextView tipsText;
    private TextView totalProgressText;
    private TextView updateText;
    private ViewPager2 viewPager;
    private TextView allLookText;
    private TextView goNotDoneText;

    /**
     * 从当前页的下一页开始至末尾，查找未完成页并跳转，找不到则回到首页继续查找
     */
    private void scrollToUnfinishedPage() {
        // Search starts one past the current page. If that is past the end, it wraps to 0, and the
        // first loop then covers every page. Example with 5 pages: from page 2 it checks 3 and 4,
        // then 0 to 2; from page 4 it checks 0 to 4.
        int currentPosition;
        currentPosition = viewPager.getCurrentItem() + 1;
        // Only true when the pager index is beyond the data, for example before any data is set.
        if (currentPosition > adapter.getData().size()) {
            return;
        }
        if (currentPosition == adapter.getData().size()) {
            currentPosition = 0;
        }
        for (int i = currentPosition; i < adapter.getData().size(); i++) {
            SingleDetailItem singleDetailItem = adapter.getData().get(i);
            int edited = 0;
            for (ElementRelationInfo item : singleDetailItem.getElementRelationInfos()) {
                if (item.getEdited() == 1) {
                    edited++;
                }
            }
            // A page counts as unfinished only if it has elements and fewer of them have edited ==
            // 1 than its total; pages with no elements are skipped.
            if (singleDetailItem.getElementRelationInfos().size() > 0 && edited < singleDetailItem.getElementRelationInfos().size()) {
                setCurrentPage(i);
                return;
            }
        }
        // Wrap-around pass over pages before the search start; it includes the current page
        // itself, so the current page is chosen last.
        for (int i = 0; i < currentPosition; i++) {
            SingleDetailItem singleDetailItem = adapter.getData().get(i);
            int edited = 0;
            for (ElementRelationInfo item : singleDetailItem.getElementRelationInfos()) {
                if (item.getEdited() == 1) {
                    edited++;
                }
            }
            if (singleDetailItem.getElementRelationInfos().size() > 0 && edited < singleDetailItem.getElementRelationInfos().size()) {
                setCurrentPage(i);
                return;
            }
        }
    }

    /**
     * type is 1 from the photo button and the tip, and 0 from the text button; it opens batch edit
     * for the current page only when the pager index is inside the data.
     */
    private void openBatchEdit(int type) {
        if (viewPager.getCurrentItem() >= adapter.getItemCount()) {
            return;
        }
        SingleDetailItem it = adapter.getData().get(viewPager.getCurrentItem());
        if (it != null) {
            startActivity(BatchEditActivity.Companion.createIntent(SingleWorkActivity.this,
                    it.getOrderId(), it.getAlbumId(), it.getChildId(), type, String.valueOf(presenter.getUserId()),
                    it.getPageInfo().getPageId(), presenter.getTitle(), presenter.getSpanCount()));
        }
    }

    /**
     * Records the target first so that a later data load can restore it. Jumps without animation.
     */
    private void setCurrentPage(int page) {
        pendingPosition = page;
        viewPager.setCurrentItem(page, false);
    }

    private void refreshProgress() {
        // The counting runs on a ThreadManager worker, and only the view updates are posted back
        // to the UI thread.
        ThreadManager.getInstance().execute(() -> {
            float total = 0f;
            float done = 0f;
            for (SingleDetailItem item : adapter.getData()) {
                for (ElementRelationInfo ele : item.getElementRelationInfos()) {
                    // Only elements with progress other than 1 that report isHidden() count toward
                    // the total, and of those only edited == 1 counts as done. Example: 4 counted,
                    // 3 edited gives 0.75.
                    if (ele.getProgress() != 1 && ele.isHidden()) {
                        total += 1;
                        if (ele.getEdited() == 1) {
                            done += 1;
                        }
                    }
                }
            }
            final float totalCount = total;
            final float doneCount = done;
            runOnUiThread(() -> {
                Drawable drawable;
                // Guards against division by zero: with nothing counted, done is also 0, so
                // progress is 0 and the page label shows the to-do look.
                float progress = (doneCount + totalCount) > 0 ? doneCount / totalCount : 0;
                // Any value of 1 or more switches the icon and both labels to the done colour;
                // otherwise they get the undone colour.
                if (progress >= 1) {
                    drawable = AppUtils.getDrawable(R.drawable.ic_done);
                    totalProgressText.setTextColor(AppUtils.getColor(R.color.colorDone));
                    pageText.setTextColor(AppUtils.getColor(R.color.colorDone));
                } else {
                    drawable = AppUtils.getDrawable(R.drawable.ic_todo);
                    pageText.setTextColor(AppUtils.getColor(R.color.colorUndone));
                    totalProgressText.setTextColor(AppUtils.getColor(R.color.colorUndone));
                }
                pageText.setCompoundDrawables(null, null, drawable, null);
                totalProgressText.setText(AppUtils.getFormattedString(R.string.total_progress_format, TypeMappersKt.formatPercent(progress)));
            });
        });
    }

    /**
     * Called from onPageSelected. Setting the seek bar here fires its listener, which goes through
     * setCurrentPage, so pendingPosition also follows swipes.
     */
    private void updatePageInfo(int position) {
        if (position >= adapter.getData().size()) {
            return;
        }
        SingleDetailItem item = adapter.getData().get(position);
        seekBar.setProgress(position);
        PageRelationInfo pageInfo = item.getPageInfo();
        if (pageInfo != null) {
            // A modified time of 0 means no edit was recorded, so a fixed text is shown instead of
            // a user and a date.
            if (pageInfo.getLastModifiedTime() == 0) {
                lastEditText.setText(AppUtils.getString(R.string.last_edit_none));
            } else {
                lastEditText.setText(AppUtils.getFormattedString(R.string.last_edit_format, pageInfo.getLastModifiedUser(),
                        DateUtils2.formatChineseDateTime(pageInfo.getLastModifiedTime())));
            }
            // Type 2 at position 1 is passed on as the tag-page flag for the photo/text counters.
            boolean isTagPage = pageInfo.getType() == 2 && pageInfo.getPosition() == 1;
            AlbumViewHelper.INSTANCE.updateProgressText(progressText, photoText, textText, item.getElementRelationInfos(), isTagPage);
        }
        // The label is one-based. Example: position 0 of 12 pages shows as 1 of 12.
        currentProgressText.setText(AppUtils.getFormattedString(R.string.current_page_format, position + 1, presenter.getPageCount()));
    }

    @Override
    protected SingleWorkPresenter onCreatePresenter() {
        return new SingleWorkPresenter(this);
    }

    @Override
    public void commitError() {
        ToastHelper.getInstance().showShortToast(this, R.string.commit_error);
        dismissLoadingDialog();
    }

    @Override
    public void commitSuccess(boolean isAlbum) {
        dismissLoadingDialog();
        if (!isAlbum) {
            presenter.setSubmitting(false);
            ToastHelper.getInstance().showShortToast(this, R.string.commit_unfinished);
            return;
        }
        ToastHelper.getInstance().showShortToast(this, R.string.commit_success);
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Uses views bound in onInitData; those fields must already be set when this runs.
        super.onInitView(savedInstanceState);
        initToolbar();
        adapter = new SingleWorkAdapter(new ArrayList<>());
        adapter.setOnItemClickListener((adapter, view, position) -> {
            // Modes 1 and 3 do not open the multi-page editor on a page tap.
            if (SingleWorkActivity.this.presenter.getPosition() == 1 || SingleWorkActivity.this.presenter.getPosition() == 3) {
                return;
            }
            StatisticsUploader.reportUmengEvent("AlbumSingleBrowseSinglePageEdit");
            // The whole page list goes to the editor through StashHolder; the intent carries only
            // the current index and the ids.
            StashHolder.stashItems(SingleWorkActivity.this.adapter.getData());
            SingleWorkActivity singleWorkActivity = SingleWorkActivity.this;
            // 掩码 96：第 6、7 个参数使用默认值
            Intent intentBuildIntent = MultiWorkEditActivity.newIntent(
                    singleWorkActivity, singleWorkActivity.viewPager.getCurrentItem(),
                    String.valueOf(SingleWorkActivity.this.presenter.getUserId()),
                    SingleWorkActivity.this.presenter.getTitle(), SingleWorkActivity.this.presenter.getPosition(),
                    0L, 0, SingleWorkActivity.this.presenter.getSpanCount());
            singleWorkActivity.startActivity(intentBuildIntent);
            // Opening the editor counts toward the tip threshold checked in onResume.
            SingleWorkActivity.this.clickCount++;
        });
        // Keeps two pages on each side alive so that nearby swipes do not rebind.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.setNestedScrollingEnabled(true);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int currentPosition) {
                NBSActionInstrumentation.onPageSelectedEnter(currentPosition, this);
                super.onPageSelected(currentPosition);
                SingleWorkActivity.this.updatePageInfo(currentPosition);
                NBSActionInstrumentation.onPageSelectedExit();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                SingleWorkActivity.this.setCurrentPage(position);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        selectPhotoText.setOnClickListener(view -> {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            StatisticsUploader.reportUmengEvent("AlbumSingleBrowseBatchImage");
            openBatchEdit(1);
            NBSActionInstrumentation.onClickEventExit();
        });
        editTextText.setOnClickListener(view -> {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            StatisticsUploader.reportUmengEvent("AlbumSingleBrowseBatchText");
            openBatchEdit(0);
            NBSActionInstrumentation.onClickEventExit();
        });
        singleEditText.setOnClickListener(view -> {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            StatisticsUploader.reportUmengEvent("AlbumSingleBrowseLargePreview");
            // Only the index equal to the current pager item is used; with no such index, nothing
            // opens.
            for (int i = 0; i < adapter.getData().size(); i++) {
                if (i != SingleWorkActivity.this.viewPager.getCurrentItem()) {
                    continue;
                }
                SingleDetailItem item = adapter.getData().get(i);
                // Started for a result with PREVIEW_CODE; an OK result opens the multi-page editor
                // in onActivityResult.
                startActivityForResult(GrowPreViewActivity.newIntent(SingleWorkActivity.this, item.getOrderId(), item.getSheetId(),
                        item.getAlbumId(), item.getChildId(), item.getPageInfo().getPageId(), item.getPageInfo().getDiff()),
                        PREVIEW_CODE);
                break;
            }
            NBSActionInstrumentation.onClickEventExit();
        });
        updateText.setOnClickListener(view -> {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            StatisticsUploader.reportUmengEvent("AlbumSingleBrowseHistory");
            // Needs a non-null child id from the presenter; checkNotNull throws if it is missing.
            // A page tag greater than 0 is passed on as a boolean.
            if (viewPager.getCurrentItem() < adapter.getItemCount()) {
                PageRelationInfo pageRelationInfo = adapter.getData().get(viewPager.getCurrentItem()).getPageInfo();
                String childId = SingleWorkActivity.this.presenter.getChildId();
                Intrinsics.checkNotNull(childId);
                startActivity(UpdateRecordActivity.Companion.createIntent(SingleWorkActivity.this,
                        pageRelationInfo.getOrderId(),
                        pageRelationInfo.getAlbumId(),
                        childId,
                        pageRelationInfo.getSheetId(),
                        pageRelationInfo.getPageId(),
                        pageRelationInfo.getTag() > 0,
                        SingleWorkActivity.this.presenter.getPosition()));
            }
            NBSActionInstrumentation.onClickEventExit();
        });
        // Tapping the tip hides both tip views, resets the counter and opens photo batch edit. The
        // close button does the same without opening anything.
        tipsText.setOnClickListener(view -> {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            clickCount = 0;
            closeText.setVisibility(View.GONE);
            tipsText.setVisibility(View.GONE);
            openBatchEdit(1);
            NBSActionInstrumentation.onClickEventExit();
        });
        closeText.setOnClickListener(view -> {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            clickCount = 0;
            closeText.setVisibility(View.GONE);
            tipsText.setVisibility(View.GONE);
            NBSActionInstrumentation.onClickEventExit();
        });
        allLookText.setOnClickListener(view -> {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            StatisticsUploader.reportUmengEvent("AlbumSingleBrowseOverview");
            if (viewPager.getCurrentItem() < adapter.getItemCount()) {
                StashHolder.stashItems(adapter.getData());
                startActivity(GrowPreviewAllActivity.newIntent
                        (SingleWorkActivity.this, viewPager.getCurrentItem(),
                                SingleWorkActivity.this.presenter.getTitle(),
                                String.valueOf(SingleWorkActivity.this.presenter.getUserId()),
                                SingleWorkActivity.this.presenter.getPosition(), SingleWorkActivity.this.presenter.getSpanCount()));
            }
            NBSActionInstrumentation.onClickEventExit();
        });
        goNotDoneText.setOnClickListener(view -> {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            StatisticsUploader.reportUmengEvent("AlbumSingleBrowseUnfinishedPage");
            scrollToUnfinishedPage();
            NBSActionInstrumentation.onClickEventExit();
        });
        // The loading dialog stays up until loadSuccess or loadError closes it.
        showLoadingDialog();
        presenter.setAlbumId(getIntent().getStringExtra("album_id"));
        presenter.setChildId(getIntent().getStringExtra("child_id"));
        // The classId extra becomes the presenter's user id, album_type becomes the span count
        // (default 4) and edit_or_save becomes the mode (default 0).
        presenter.setUserId(getIntent().getStringExtra("classId"));
        presenter.setLocalAlbumId(getIntent().getStringExtra("order_id"));
        presenter.setSpanCount(getIntent().getIntExtra("album_type", 4));
        presenter.setPosition(getIntent().getIntExtra("edit_or_save", 0));
        // Modes 0 and 2 show both batch-edit buttons and the history button. Mode 3 shows only
        // history. Any other mode shows a read-only toast.
        if (presenter.getPosition() != 0 && presenter.getPosition() != 2) {
            if (presenter.getPosition() == 3) {
                updateText.setVisibility(View.VISIBLE);
            } else {
                ToastHelper.getInstance().showShortToast(this, R.string.read_only_tip);
            }
        } else {
            editTextText.setVisibility(View.VISIBLE);
            selectPhotoText.setVisibility(View.VISIBLE);
            updateText.setVisibility(View.VISIBLE);
        }
        pageText.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            StatisticsUploader.reportUmengEvent("AlbumSingleBrowsePageProgress");
            StashHolder.stashItems(adapter.getData());
            ThemeListDialog dialog = new ThemeListDialog(SingleWorkActivity.this, 1);
            // The dialog's selection is matched against page ids, and the pager jumps to the first
            // page with that id. No match leaves the page unchanged.
            dialog.setListener(themeId -> {
                for (int i = 0; i < adapter.getData().size(); i++) {
                    SingleDetailItem item = adapter.getData().get(i);
                    if (item.getPageInfo() != null && TextUtils.equals(themeId, item.getPageInfo().getPageId())) {
                        viewPager.setCurrentItem(i, false);
                        break;
                    }
                }
            });
            dialog.show();
            NBSActionInstrumentation.onClickEventExit();
        });
        // Runs after all listeners and presenter fields are set, since its results drive the
        // adapter and the views above.
        presenter.loadData();
    }

    @Override
    protected void onInitData(@Nullable Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Sets the layout and binds every view field; onInitView relies on these being set.
        setContentView(R.layout.activity_single_work);
        progressText = (TextView) findViewById(R.id.tv_progress);
        totalProgressText = (TextView) findViewById(R.id.tv_total);
        photoText = (TextView) findViewById(R.id.tv_photo);
        textText = (TextView) findViewById(R.id.tv_text);
        singleEditText = (TextView) findViewById(R.id.tv_single_edit);
        updateText = (TextView) findViewById(R.id.tv_update);
        lastEditText = (TextView) findViewById(R.id.tv_last_edit);
        currentProgressText = (TextView) findViewById(R.id.tv_current_progress);
        selectPhotoText = (TextView) findViewById(R.id.tv_select_photo);
        editTextText = (TextView) findViewById(R.id.tv_edit_text);
        seekBar = (AppCompatSeekBar) findViewById(R.id.seekbar);
        viewPager = (ViewPager2) findViewById(R.id.view_pager);
        pageText = (TextView) findViewById(R.id.tv_page);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        closeText = (TextView) findViewById(R.id.tv_close);
        allLookText = (TextView) findViewById(R.id.tv_all_look);
        goNotDoneText = (TextView) findViewById(R.id.tv_go_not_done);
    }

    @Override
    public void loadError() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.load_error);
    }

    @Override
    public void loadSuccess(@NonNull List<SingleDetailItem> items) {
        dismissLoadingDialog();
        adapter.setNewData(items);
        setToolbarTitle(presenter.getTitle());
        if (!items.isEmpty()) {
            // Mode 0 gets a commit action and mode 3 a submit action; other modes get no toolbar
            // action.
            if (presenter.getPosition() == 0) {
                showRightTextSized(true, AppUtils.getString(R.string.right_action_commit), R.drawable.ic_hint, 12);
            } else if (presenter.getPosition() == 3) {
                showRightTextSized(true, AppUtils.getString(R.string.right_action_submit), R.drawable.ic_hint, 12);
            }
            // The seek bar range is 0 to pageCount - 1. Example: 12 pages gives 0 to 11, and 0
            // pages gives 0.
            seekBar.setMax(presenter.getPageCount() > 0 ? presenter.getPageCount() - 1 : 0);
            // Restores the page the user was on before the reload; this step is skipped for an
            // empty list.
            setCurrentPage(pendingPosition);
        }
        // Runs even for an empty list, which gives 0 progress and the undone look.
        refreshProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the large preview reopens the multi-page editor at the current page,
        // the same way a page tap does, and counts toward the tip threshold.
        if (resultCode == RESULT_OK && requestCode == PREVIEW_CODE) {
            if (viewPager.getCurrentItem() >= adapter.getItemCount()) {
                return;
            }
            StashHolder.stashItems(adapter.getData());
            SingleWorkActivity actx = this;
            ViewPager2 mVp = this.viewPager;

            Intent intentBuildIntent = MultiWorkEditActivity.newIntent(actx,
                    mVp.getCurrentItem(), String.valueOf(presenter.getUserId()), presenter.getTitle(),
                    presenter.getPosition(), 0L, 0, presenter.getSpanCount());
            startActivity(intentBuildIntent);
            clickCount++;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        StatisticsUploader.reportUmengEvent("AlbumSingleBrowseBack");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate, and each exit path ends the create trace.
        NBSTraceEngine.startTracing(SingleWorkActivity.class.getName());
        super.onCreate(savedInstanceState);
        // Without an initialized album database the screen closes at once and never registers with
        // the event bus.
        if (!AlbumDatabaseManager.INSTANCE.isInitialized()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        EventBus.getDefault().register(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }




    /**
     * Holds the intent builder that newIntent delegates to.
     */
    public static final IntentFactory Companion = new IntentFactory();

    public static final class IntentFactory {
        private IntentFactory() {
        }

        /**
         * Extra keys must match the ones onInitView reads. classId carries the user id,
         * edit_or_save the mode and album_type the span count.
         */
        public final Intent createIntent(Context context, String albumId, String childId, String classId, String orderId,
                                         int saveMode, int position, int spanCount) {
            Intent intent = new Intent(context, SingleWorkActivity.class);
            intent.putExtra("album_id", albumId);
            intent.putExtra("child_id", childId);
            intent.putExtra("classId", classId);
            intent.putExtra("order_id", orderId);
            intent.putExtra("from", saveMode);
            intent.putExtra("edit_or_save", position);
            intent.putExtra("album_type", spanCount);
            return intent;
        }
    }


    /**
     * Any RefreshAlbumEvent reloads the full page list on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(@NotNull RefreshAlbumEvent event) {
        presenter.loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the event-bus registration made in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onProgressChanged(@NotNull ElementRelationInfo info) {
        // A page matches on album, child (compared with the element's user id), order and page id,
        // and the element then matches on its combined element id. Both indexes must be found, or
        // the update is dropped.
        int pos = -1, elementPos = -1;
        SingleDetailItem matchedItem = null;
        for (int i = 0; i < adapter.getData().size(); i++) {
            SingleDetailItem pageItem = adapter.getData().get(i);
            if (Intrinsics.areEqual(pageItem.getAlbumId(), info.getAlbumId()) &&
                    Intrinsics.areEqual(pageItem.getChildId(), info.getUserId()) &&
                    Intrinsics.areEqual(pageItem.getOrderId(), info.getOrderId()) &&
                    Intrinsics.areEqual(pageItem.getPageInfo().getPageId(), info.getPageId())) {
                pos = i;
                matchedItem = pageItem;
                for (int j = 0; j < pageItem.getElementRelationInfos().size(); j++) {
                    if ((Intrinsics.areEqual(pageItem.getElementRelationInfos().get(j).getCombinedElementId(), info.getCombinedElementId()))) {
                        elementPos = j;
                        break;
                    }
                }
                break;
            }
        }

        if (pos != -1 && elementPos != -1) {
            int p = pos;
            int p2 = elementPos;
            SingleDetailItem item = matchedItem;
            // The list change, the progress recount and the label updates run on the UI thread,
            // because this callback may arrive elsewhere.
            runOnUiThread(() -> {
                item.getElementRelationInfos().set(p2, info);
                refreshProgress();
                // Page labels are redrawn only when the changed page is the one on screen; other
                // pages only affect the total.
                if (viewPager.getCurrentItem() == p) {
                    if (item.getPageInfo().getLastModifiedTime() == 0) {
                        lastEditText.setText(AppUtils.getString(R.string.last_edit_none));
                    } else {
                        lastEditText.setText(AppUtils.getFormattedString(R.string.last_edit_format, item.getPageInfo().getLastModifiedUser(), DateUtils2.formatChineseDateTime(item.getPageInfo().getLastModifiedTime())));
                    }
                    // 掩码 16：最后一个参数使用默认值
                    AlbumViewHelper.updateProgressText$default(AlbumViewHelper.INSTANCE, progressText, photoText, textText, item.getElementRelationInfos(), false, 16, null);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(SingleWorkActivity.class.getName());
        super.onResume();
        // Three or more editor openings since the last reset show the batch-edit tip and its close
        // button on return.
        if (clickCount >= 3) {
            tipsText.setVisibility(View.VISIBLE);
            closeText.setVisibility(View.VISIBLE);
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void submitFinish(boolean isSuccess) {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, isSuccess ? R.string.submit_success : R.string.submit_error);
        if (isSuccess) {
            finish();
        }
    }

    @Override
    public void updateSuccess(@Nullable PageRelationInfo info) {
        // Also matches on sheet id. The page info of the first match is replaced, and the item is
        // refreshed with payload 0.
        if (info != null) {
            for (int i = 0; i < adapter.getData().size(); i++) {
                SingleDetailItem item = adapter.getData().get(i);
                if (Intrinsics.areEqual(item.getAlbumId(), info.getAlbumId()) && Intrinsics.areEqual(item.getSheetId(), info.getSheetId()) &&
                        Intrinsics.areEqual(item.getChildId(), info.getUserId()) && Intrinsics.areEqual(item.getOrderId(), info.getOrderId()) &&
                        Intrinsics.areEqual(item.getPageInfo().getPageId(), info.getPageId())) {
                    item.setPageInfo(info);
                    adapter.notifyItemChanged(i, 0);
                    break;
                }
            }
        }
    }

    @Override
    protected void onRightTextAction(View v) {
        super.onRightTextAction(v);
        StatisticsUploader.reportUmengEvent("AlbumSingleBrowseUpload");
        // In mode 3, submitting needs every element on every page to be edited; a single edited ==
        // 0 stops the scan and shows a toast.
        if (presenter.getPosition() == 3) {
            List<SingleDetailItem> items = adapter.getData();
            boolean isAllEdited = true;
            for (SingleDetailItem it : items) {
                for (ElementRelationInfo ele : it.getElementRelationInfos()) {
                    if (ele.getEdited() == 0) {
                        isAllEdited = false;
                        break;
                    }
                }
                if (!isAllEdited) {
                    break;
                }
            }
            if (!isAllEdited) {
                ToastHelper.getInstance().showShortToast(this, R.string.submit_unfinished);
                return;
            }
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setTitle(R.string.submit_dialog_title);
            builder.setMessage(R.string.submit_dialog_message);
            // Confirming shows the loading dialog and starts the submit; the result arrives in
            // submitFinish.
            builder.setPositiveButton(R.string.submit_dialog_confirm, (d, which) -> {
                showLoadingDialog();
                presenter.submitAlbum();
                d.dismiss();
            });
            builder.setNegativeButton(R.string.cancel, DismissClickListener.INSTANCE);
            builder.create().show();
        } else if (presenter.isSubmitting()) {
            ToastHelper.getInstance().showShortToast(this, R.string.committing);
        } else {
            presenter.setSubmitting(true);
            showLoadingDialog();
            SingleWorkPresenter singleWorkPresenter = presenter;
            List<SingleDetailItem> data = adapter.getData();
            // Commits the adapter's full page list; the result arrives in commitSuccess or
            // commitError.
            singleWorkPresenter.commitAlbum(data);
        }
    }

    /**
     * Static shortcut that builds the same intent as Companion.createIntent.
     */
    public static final Intent newIntent(Context context, String albumId, String childId, String classId, String orderId,
                                         int saveMode, int position, int spanCount) {
        return Companion.createIntent(context, albumId, childId, classId, orderId, saveMode, position, spanCount);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This and the restart, start and stop overrides only add tracing hooks around the default
        // behaviour.
        NBSActionInstrumentation.onKeyDownAction(keyCode, SingleWorkActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(SingleWorkActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(SingleWorkActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(SingleWorkActivity.class.getName());
        super.onStop();
    }
}
