/*
 * Displays the album pages that SingleDetailPresenter loads in a ViewPager2, keeps a seek bar and
 * the per-page labels in step with the selected page, and recomputes the overall edited rate off
 * the main thread. Setup runs in two steps: onInitData inflates the layout and binds every view,
 * then onInitView wires the listeners, hands the intent extras to the presenter and calls
 * presenter.load(), whose outcome returns through loadSuccess or loadError. The integer from the
 * "edit_or_save" extra, stored via setPageCount, decides which buttons appear, whether page taps
 * open the multi-page editor, and whether the toolbar's right action commits or publishes. Element
 * and page updates arrive through onProgressChanged and updateSuccess and are written into the
 * adapter's list in place. Several screens are opened only after the adapter data has been stashed
 * in StashHolder.
 */
package com.soldelix.bizalbum.ui.singledetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.ui.edittext.EditTextActivity;
import com.soldelix.bizalbum.ui.multiEdit.MultiEditActivity;
import com.soldelix.bizalbum.ui.preview.PreViewActivity;
import com.soldelix.bizalbum.ui.singledetail.previewall.PreviewAllActivity;
import com.soldelix.bizalbum.ui.updaterecord.UpdateRecordActivity;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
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

import com.soldelix.memory.R;
import album.theme.dialog.ThemeListDialog;
import app.album.label.AlbumViewHelper;
import app.album.label.TypeMappersKt;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.util.AppUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.FloatRef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the pages of an album one at a time, with the editing progress and the actions for the current page.
 */
@Route(path = "/album/singleDetail")
@NBSInstrumented
public final class SingleDetailActivity extends MvpActivity<SingleDetailPresenter> implements SingleDetailView {
    public static final String TAG = "SingleDetailActivity";

    /**
     * Request code for the preview screen; onActivityResult only chains into the multi-page editor
     * when a RESULT_OK reply carries this code.
     */
    public static final int PREVIEW_CODE = 100;

    /**
     * Builds launch intents; newIntent delegates to it, so the extra keys it writes must stay
     * matched with the keys onInitView reads.
     */
    public static final IntentFactory Companion = new IntentFactory(null);

    private AppCompatSeekBar mSeekbar;

    /**
     * Counts multi-page editor opens since the tips were last dismissed; onResume shows the tips
     * and close views once it reaches 3, and tapping either of those views resets it to 0.
     */
    private int mEditCount;

    public NBSTraceUnit _nbs_trace;

    private ViewPager2 mViewPager;
    private SingleDetailAdapter mAdapter;
    private TextView mTvPage;
    private TextView mTvAllLook;
    private TextView mTvGoNotDone;
    private TextView mTvTips;
    private TextView mTvClose;

    private TextView mTvProgress;
    private TextView mTvPhoto;
    private TextView mTvText;
    private TextView mTvTotalProgress;
    private TextView mTvSingleEdit;
    private TextView mTvUpdate;
    private TextView mTvLastEdit;
    private TextView mTvCurrentProgress;

    private TextView mTvSelectPhoto;
    private TextView mTvEditText;

    // Jumps to the next page (wrapping around) that still has unedited elements.
    private void goToNextUnfinished() {
        // Example with 5 pages: on page 2 the search runs 3, 4, then 0, 1, 2, so the current page
        // is checked last; on page 4 nextPos equals the size and wraps to 0, the first loop covers
        // 0..4 and the second loop is empty. With no data the current item is 0, so nextPos 1
        // exceeds size 0 and the method returns before any get().
        int nextPos = mViewPager.getCurrentItem() + 1;
        if (nextPos > mAdapter.getData().size()) {
            return;
        }
        if (nextPos == mAdapter.getData().size()) {
            nextPos = 0;
        }
        for (int i = nextPos; i < mAdapter.getData().size(); i++) {
            SingleDetailItem item = mAdapter.getData().get(i);
            int count = 0;
            for (ElementRelationInfo relationInfo : item.getElementRelationInfos()) {
                if (relationInfo.getEdited() == 1) {
                    count++;
                }
            }
            // A page qualifies only if it has at least one element and fewer edited ones than
            // elements; pages with no elements are skipped, and if no page qualifies the pager
            // stays where it is.
            if (item.getElementRelationInfos().size() > 0 && count < item.getElementRelationInfos().size()) {
                mViewPager.setCurrentItem(i, false);
                return;
            }
        }
        // Second pass covers the pages before nextPos, which is what makes the search wrap around.
        for (int i = 0; i < nextPos; i++) {
            SingleDetailItem item = mAdapter.getData().get(i);
            int count = 0;
            for (ElementRelationInfo relationInfo : item.getElementRelationInfos()) {
                if (relationInfo.getEdited() == 1) {
                    count++;
                }
            }
            if (item.getElementRelationInfos().size() > 0 && count < item.getElementRelationInfos().size()) {
                mViewPager.setCurrentItem(i, false);
                return;
            }
        }
    }

    /**
     * Opens the text/photo editor with the whole adapter list; from is 1 from the photo button and
     * the tips view and 0 from the edit-text button. pageId stays empty when the current item is
     * outside the list or null, and the order id is passed in its string form.
     */
    private void openEditText(int from) {
        String pageId = "";
        if (mViewPager.getCurrentItem() < mAdapter.getData().size()) {
            SingleDetailItem item = mAdapter.getData().get(mViewPager.getCurrentItem());
            if (item != null) {
                pageId = item.getPageInfo().getPageId() + "";
            }
        }
        startActivity(EditTextActivity.Companion.createIntent(this, mAdapter.getData(), from, pageId, presenter.getOrderId() + ""));
    }

    // Counts edited elements over all pages off the main thread, then shows the overall rate.
    private void updateProgress() {
        // The counting loop reads mAdapter.getData() on the ThreadManager worker, while the views
        // are touched only inside the runOnUiThread block below. The FloatRef holders let the
        // inner Runnable read the two counts.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                FloatRef done = new FloatRef();
                done.element = 0;
                FloatRef total = new FloatRef();
                total.element = 0;
                for (SingleDetailItem item : mAdapter.getData()) {
                    for (ElementRelationInfo elementRelationInfo : item.getElementRelationInfos()) {
                        total.element++;
                        if (elementRelationInfo.getEdited() == 1) {
                            done.element++;
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        float rate = 0;
                        // Both counts are non-negative, so this equals total > 0 and keeps a set
                        // of pages with no elements from dividing by zero; that case gets rate 0
                        // and the pending style. Example: 3 of 4 elements edited gives 0.75,
                        // pending; 4 of 4 gives 1.0, done.
                        if (done.element + total.element > 0) {
                            rate = done.element / total.element;
                        }
                        Drawable drawable;
                        if (rate >= 1) {
                            drawable = AppUtils.getDrawable(R.drawable.drawableDone);
                            mTvTotalProgress.setTextColor(AppUtils.getColor(R.color.colorDone));
                            mTvPage.setTextColor(AppUtils.getColor(R.color.colorDone));
                        } else {
                            drawable = AppUtils.getDrawable(R.drawable.drawablePending);
                            mTvPage.setTextColor(AppUtils.getColor(R.color.colorPending));
                            mTvTotalProgress.setTextColor(AppUtils.getColor(R.color.colorPending));
                        }
                        mTvPage.setCompoundDrawables(null, null, drawable, null);
                        // The rate is passed to formatPercent as a 0..1 fraction, and its result
                        // fills the album_total_progress string.
                        mTvTotalProgress.setText(AppUtils.getFormattedString(R.string.album_total_progress, TypeMappersKt.formatPercent(rate)));
                    }
                });
            }
        });
    }

    /**
     * Refreshes the seek bar and the labels for the page at position; positions past the end of
     * the list are ignored. Called from the pager's page-selected callback, and the seek bar's
     * listener then moves the pager to the same index, which keeps the two in step.
     */
    private void showPage(int position) {
        if (position < mAdapter.getData().size()) {
            SingleDetailItem item = mAdapter.getData().get(position);
            mSeekbar.setProgress(position);
            PageRelationInfo pageInfo = item.getPageInfo();
            if (pageInfo != null) {
                // A last-modified time of 0 is treated as never edited; with null page info the
                // last-edit and progress texts are left as they were.
                if (pageInfo.getLastModifiedTime() == 0) {
                    mTvLastEdit.setText(AppUtils.getStringCommon(R.string.album_not_edited_yet));
                } else {
                    mTvLastEdit.setText(AppUtils.getFormattedString(R.string.album_last_edit, pageInfo.getLastModifiedUser(), DateUtils2.formatChineseDateTime(pageInfo.getLastModifiedTime())));
                }
                AlbumViewHelper.INSTANCE.updateProgressText(mTvProgress, mTvPhoto, mTvText, item.getElementRelationInfos(), false);
            }
            // The denominator is the presenter's loaded count, not the list size. Example: the
            // third page of 12 loaded pages shows 3 and 12.
            mTvCurrentProgress.setText(AppUtils.getFormattedString(R.string.album_current_progress, position + 1, presenter.getLoadedCount()));
        }
    }

    @Override
    protected SingleDetailPresenter onCreatePresenter() {
        return new SingleDetailPresenter(this);
    }

    @Override
    public void commitError() {
        ToastHelper.getInstance().showShortToast(this, R.string.album_commit_fail);
        dismissLoadingDialog();
    }

    @Override
    public void commitSuccess(ArrayList<PublishTask> publishInfos) {
        dismissLoadingDialog();
        // An empty task list means nothing was committed: the presenter's committing flag is
        // cleared so the right-hand action can try again, and the screen stays open; any task
        // closes the screen.
        if (publishInfos.isEmpty()) {
            presenter.setCommitting(false);
            ToastHelper.getInstance().showShortToast(this, R.string.album_nothing_to_commit);
        } else {
            ToastHelper.getInstance().showShortToast(this, R.string.album_save_success);
            finish();
        }
    }

    /**
     * Relies on onInitData having run first, since every view used here is bound there. All
     * listeners are wired before presenter.load() at the end, so the data that reaches loadSuccess
     * finds them in place.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        initToolbar();

        mAdapter = new SingleDetailAdapter(new ArrayList<>());
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // In modes 1 and 3 tapping a page does nothing; in other modes the adapter list is
                // stashed for MultiEditActivity, which opens at the current page, and the open
                // counts toward the tips threshold in mEditCount.
                if (presenter.getPageCount() == 1 || presenter.getPageCount() == 3) {
                    return;
                }
                StashHolder.stashItems(mAdapter.getData());
                startActivity(MultiEditActivity.Companion.createIntent(SingleDetailActivity.this, mViewPager.getCurrentItem(), presenter.getOrderId() + "", presenter.getAlbumName(), presenter.getPageCount()));
                mEditCount++;
            }
        });
        // Keeps two pages built on each side of the current one.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setNestedScrollingEnabled(true);
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                NBSActionInstrumentation.onPageSelectedEnter(position, this);
                super.onPageSelected(position);
                showPage(position);
                NBSActionInstrumentation.onPageSelectedExit();
            }
        });

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for the setProgress calls in showPage alike, since
                // fromUser is not checked; in the latter case it targets the page already
                // selected.
                mViewPager.setCurrentItem(progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mTvSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                openEditText(1);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                openEditText(0);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvSingleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The loop only picks the current page, which also keeps the get() inside the list
                // bounds; PreViewActivity is opened for a result so that a RESULT_OK reply
                // continues into the multi-page editor in onActivityResult.
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    if (i == mViewPager.getCurrentItem()) {
                        SingleDetailItem item = mAdapter.getData().get(i);
                        FragmentActivity activity = SingleDetailActivity.this;
                        startActivityForResult(PreViewActivity.Companion.createIntent(activity, item.getOrderId(), item.getSheetId(), item.getAlbumId(), item.getChildId(), item.getPageInfo().getPageId(), item.getPageInfo().getDiff()), PREVIEW_CODE);
                        break;
                    }
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Guarded so an empty or shorter list never reaches get(); the page's tag is
                // passed as a flag that is true when greater than 0.
                if (mViewPager.getCurrentItem() < mAdapter.getItemCount()) {
                    PageRelationInfo pageInfo = mAdapter.getData().get(mViewPager.getCurrentItem()).getPageInfo();
                    SingleDetailActivity activity = SingleDetailActivity.this;
                    startActivity(UpdateRecordActivity.Companion.createIntent(activity, pageInfo.getOrderId(), pageInfo.getAlbumId(), presenter.getChildId(), pageInfo.getSheetId(), pageInfo.getPageId(), pageInfo.getTag() > 0, presenter.getPageCount()));
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Dismissing the tips by either view resets the counter, so they return only after
                // three more multi-page editor opens; this view also opens the editor with from
                // set to 1.
                mEditCount = 0;
                mTvClose.setVisibility(View.GONE);
                mTvTips.setVisibility(View.GONE);
                openEditText(1);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                mEditCount = 0;
                mTvClose.setVisibility(View.GONE);
                mTvTips.setVisibility(View.GONE);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvAllLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (mViewPager.getCurrentItem() < mAdapter.getItemCount()) {
                    // The adapter list is stashed before PreviewAllActivity starts at the current
                    // page.
                    StashHolder.stashItems(mAdapter.getData());
                    startActivity(PreviewAllActivity.Companion.newIntent(SingleDetailActivity.this, mViewPager.getCurrentItem(), presenter.getAlbumName(), presenter.getOrderId() + "", presenter.getPageCount()));
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvGoNotDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                goToNextUnfinished();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // The loading dialog shown here is dismissed by loadSuccess or loadError.
        showLoadingDialog();

        presenter.setSheetId(getIntent().getStringExtra("album_id"));
        presenter.setChildId(getIntent().getStringExtra("child_id"));
        presenter.setOrderId(getIntent().getStringExtra("classId"));
        presenter.setAlbumId(getIntent().getStringExtra("order_id"));
        // A missing extra defaults to 0, the mode that shows all three editing buttons and, after
        // loading, the commit action.
        presenter.setPageCount(getIntent().getIntExtra("edit_or_save", 0));

        // Modes 0 and 2 make the edit-text, select-photo and update buttons visible, mode 3 makes
        // only update visible, and any other value leaves them as laid out and shows the view-only
        // toast.
        if (presenter.getPageCount() == 0 || presenter.getPageCount() == 2) {
            mTvEditText.setVisibility(View.VISIBLE);
            mTvSelectPhoto.setVisibility(View.VISIBLE);
            mTvUpdate.setVisibility(View.VISIBLE);
        } else if (presenter.getPageCount() == 3) {
            mTvUpdate.setVisibility(View.VISIBLE);
        } else {
            ToastHelper.getInstance().showShortToast(this, R.string.album_view_only_tip);
        }
        mTvPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                StashHolder.stashItems(mAdapter.getData());
                // The dialog is built with argument 1 and reports a page id string; the first page
                // whose info is non-null and whose page id equals it through TextUtils.equals
                // becomes current, and no match leaves the pager where it is.
                ThemeListDialog dialog = new ThemeListDialog(SingleDetailActivity.this, 1);
                dialog.setListener(new ThemeListDialog.OnThemeSelectListener() {
                    @Override
                    public final void onSelect(String theme) {
                        for (int i = 0; i < mAdapter.getData().size(); i++) {
                            SingleDetailItem item = mAdapter.getData().get(i);
                            if (item.getPageInfo() != null && TextUtils.equals(theme, item.getPageInfo().getPageId())) {
                                mViewPager.setCurrentItem(i, false);
                                break;
                            }
                        }
                    }
                });
                dialog.show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Called last, once the presenter holds every extra read above.
        presenter.load();
    }

    /**
     * Inflates activity_single_detail and binds each view field; each checkNotNullExpressionValue
     * throws if the layout lacks that id, so a renamed id fails here rather than later in
     * onInitView.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.activity_single_detail);
        View findViewById = findViewById(R.id.tv_progress);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.tv_progress)");
        mTvProgress = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.tv_total);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.tv_total)");
        mTvTotalProgress = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.tv_photo);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.tv_photo)");
        mTvPhoto = (TextView) findViewById3;
        View findViewById4 = findViewById(R.id.tv_text);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.tv_text)");
        mTvText = (TextView) findViewById4;
        View findViewById5 = findViewById(R.id.tv_single_edit);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.tv_single_edit)");
        mTvSingleEdit = (TextView) findViewById5;
        View findViewById6 = findViewById(R.id.tv_update);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.tv_update)");
        mTvUpdate = (TextView) findViewById6;
        View findViewById7 = findViewById(R.id.tv_last_edit);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(R.id.tv_last_edit)");
        mTvLastEdit = (TextView) findViewById7;
        View findViewById8 = findViewById(R.id.tv_current_progress);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(R.id.tv_current_progress)");
        mTvCurrentProgress = (TextView) findViewById8;
        View findViewById9 = findViewById(R.id.tv_select_photo);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById(R.id.tv_select_photo)");
        mTvSelectPhoto = (TextView) findViewById9;
        View findViewById10 = findViewById(R.id.tv_edit_text);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "findViewById(R.id.tv_edit_text)");
        mTvEditText = (TextView) findViewById10;
        View findViewById11 = findViewById(R.id.seekbar);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "findViewById(R.id.seekbar)");
        mSeekbar = (AppCompatSeekBar) findViewById11;
        View findViewById12 = findViewById(R.id.view_pager);
        Intrinsics.checkNotNullExpressionValue(findViewById12, "findViewById(R.id.view_pager)");
        mViewPager = (ViewPager2) findViewById12;
        View findViewById13 = findViewById(R.id.tv_page);
        Intrinsics.checkNotNullExpressionValue(findViewById13, "findViewById(R.id.tv_page)");
        mTvPage = (TextView) findViewById13;
        View findViewById14 = findViewById(R.id.tv_tips);
        Intrinsics.checkNotNullExpressionValue(findViewById14, "findViewById(R.id.tv_tips)");
        mTvTips = (TextView) findViewById14;
        View findViewById15 = findViewById(R.id.tv_close);
        Intrinsics.checkNotNullExpressionValue(findViewById15, "findViewById(R.id.tv_close)");
        mTvClose = (TextView) findViewById15;
        View findViewById16 = findViewById(R.id.tv_all_look);
        Intrinsics.checkNotNullExpressionValue(findViewById16, "findViewById(R.id.tv_all_look)");
        mTvAllLook = (TextView) findViewById16;
        View findViewById17 = findViewById(R.id.tv_go_not_done);
        Intrinsics.checkNotNullExpressionValue(findViewById17, "findViewById(R.id.tv_go_not_done)");
        mTvGoNotDone = (TextView) findViewById17;
    }

    @Override
    public void loadError() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.justui_btn_sync_fail_please_try_again_l);
    }

    @Override
    public void loadSuccess(List<SingleDetailItem> list) {
        dismissLoadingDialog();
        mAdapter.setNewData(list);
        setToolbarTitle(presenter.getAlbumName());
        // The right-hand action, seek bar range and first page are set up only when pages arrived,
        // while updateProgress below runs either way and shows 0 for an empty list.
        if (!list.isEmpty()) {
            // Mode 0 offers commit and mode 3 offers publish; onRightTextAction branches on the
            // same value.
            if (presenter.getPageCount() == 0) {
                showRightTextSized(true, AppUtils.getStringCommon(R.string.album_commit), R.drawable.drawableRightText, 12);
            } else if (presenter.getPageCount() == 3) {
                showRightTextSized(true, AppUtils.getStringCommon(R.string.album_publish), R.drawable.drawableRightText, 12);
            }
            // Seek bar progress maps one-to-one to page indices, so the max is the loaded count
            // minus 1, clamped at 0. Example: 12 loaded pages give a range of 0..11.
            mSeekbar.setMax(presenter.getLoadedCount() > 0 ? presenter.getLoadedCount() - 1 : 0);
            mViewPager.setCurrentItem(0, false);
        }
        updateProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This chains the preview into the multi-page editor for the same page.
        if (resultCode == Activity.RESULT_OK && requestCode == PREVIEW_CODE) {
            // Guarded so an empty list is not opened; as with a page tap, the list is stashed and
            // the open counts in mEditCount.
            if (mViewPager.getCurrentItem() < mAdapter.getItemCount()) {
                StashHolder.stashItems(mAdapter.getData());
                startActivity(MultiEditActivity.Companion.createIntent(this, mViewPager.getCurrentItem(), presenter.getOrderId() + "", presenter.getAlbumName(), presenter.getPageCount()));
                mEditCount++;
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(SingleDetailActivity.class.getName());
        super.onCreate(bundle);
        // finish() does not end onCreate, so the remaining lines still run; the screen closes once
        // the framework processes the finish.
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            finish();
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Finds the page by album id, child id against the element's user id, order id and page id,
     * then the element by element id, and stops at the first matching page even if no element in
     * it matches. The element swap, the total progress refresh and the current-page labels all run
     * on the UI thread through runOnUiThread.
     */
    @Override
    public void onProgressChanged(final ElementRelationInfo info) {
        for (int i = 0; i < mAdapter.getData().size(); i++) {
            final SingleDetailItem item = mAdapter.getData().get(i);
            if (Intrinsics.areEqual(item.getAlbumId(), info.getAlbumId()) && Intrinsics.areEqual(item.getChildId(), info.getUserId()) && Intrinsics.areEqual(item.getOrderId(), info.getOrderId()) && Intrinsics.areEqual(item.getPageInfo().getPageId(), info.getPageId())) {
                for (int j = 0; j < item.getElementRelationInfos().size(); j++) {
                    if (Intrinsics.areEqual(item.getElementRelationInfos().get(j).getElementId(), info.getElementId())) {
                        final int elementIndex = j;
                        final int pageIndex = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                Intrinsics.checkNotNullExpressionValue(item, "item");
                                // The incoming element replaces the stored one at the same index,
                                // so the following updateProgress and updateProgressText see its
                                // edited value.
                                item.getElementRelationInfos().set(elementIndex, info);
                                updateProgress();
                                // Labels are redrawn only when the changed page is the one on
                                // screen; other pages pick up the change when showPage runs on
                                // selection.
                                if (mViewPager.getCurrentItem() == pageIndex) {
                                    Intrinsics.checkNotNullExpressionValue(item, "item");
                                    if (item.getPageInfo().getLastModifiedTime() == 0) {
                                        mTvLastEdit.setText(AppUtils.getStringCommon(R.string.album_not_edited_yet));
                                    } else {
                                        TextView textView = mTvLastEdit;
                                        int i = R.string.album_last_edit;
                                        Object[] objArr = new Object[2];
                                        Intrinsics.checkNotNullExpressionValue(item, "item");
                                        objArr[0] = item.getPageInfo().getLastModifiedUser();
                                        Intrinsics.checkNotNullExpressionValue(item, "item");
                                        objArr[1] = DateUtils2.formatChineseDateTime(item.getPageInfo().getLastModifiedTime());
                                        textView.setText(AppUtils.getFormattedString(i, objArr));
                                    }
                                    AlbumViewHelper albumViewHelper = AlbumViewHelper.INSTANCE;
                                    TextView mTvProgress2 = mTvProgress;
                                    TextView mTvPhoto2 = mTvPhoto;
                                    TextView mTvText2 = mTvText;
                                    Intrinsics.checkNotNullExpressionValue(item, "item");
                                    albumViewHelper.updateProgressText(mTvProgress2, mTvPhoto2, mTvText2, item.getElementRelationInfos(), false);
                                }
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
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(SingleDetailActivity.class.getName());
        super.onResume();
        // Example: after three page taps or preview confirmations the count is 3, so returning
        // here shows the tips and close views until one of them resets it.
        if (mEditCount >= 3) {
            mTvTips.setVisibility(View.VISIBLE);
            mTvClose.setVisibility(View.VISIBLE);
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void submitFinish(boolean success) {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, success ? R.string.album_submit_success : R.string.album_submit_fail);
        // Success closes the screen; failure leaves it open for another attempt.
        if (success) {
            finish();
        }
    }

    /**
     * Replaces the page info of the first page matching on album, sheet, child (against user id),
     * order and page ids, then rebinds that item with payload 0; a null page info or no match
     * changes nothing. Progress labels are not refreshed here.
     */
    @Override
    public void updateSuccess(PageRelationInfo pageInfo) {
        if (pageInfo != null) {
            for (int i = 0; i < mAdapter.getData().size(); i++) {
                SingleDetailItem item = mAdapter.getData().get(i);
                Intrinsics.checkNotNullExpressionValue(item, "item");
                if (Intrinsics.areEqual(item.getAlbumId(), pageInfo.getAlbumId()) && Intrinsics.areEqual(item.getSheetId(), pageInfo.getSheetId()) && Intrinsics.areEqual(item.getChildId(), pageInfo.getUserId()) && Intrinsics.areEqual(item.getOrderId(), pageInfo.getOrderId()) && Intrinsics.areEqual(item.getPageInfo().getPageId(), pageInfo.getPageId())) {
                    item.setPageInfo(pageInfo);
                    mAdapter.notifyItemChanged(i, 0);
                    return;
                }
            }
        }
    }

    /**
     * In mode 3 the action publishes after a completeness check and a confirmation dialog; in
     * every other mode it commits the adapter list unless a commit is already under way.
     */
    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        if (presenter.getPageCount() == 3) {
            // Publishing needs every element of every page to be edited.
            boolean isFull = true;
            Iterator<SingleDetailItem> it = mAdapter.getData().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                SingleDetailItem item = it.next();
                Intrinsics.checkNotNullExpressionValue(item, "item");
                Iterator<ElementRelationInfo> it2 = item.getElementRelationInfos().iterator();
                while (true) {
                    if (it2.hasNext()) {
                        // An edited value of 0 marks an unfinished element, and the first one
                        // found ends both loops. Example: one unedited element on the last page
                        // blocks publishing with the not-all-edited toast.
                        if (it2.next().getEdited() == 0) {
                            isFull = false;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (!isFull) {
                    break;
                }
            }
            if (!isFull) {
                ToastHelper.getInstance().showShortToast(this, R.string.album_not_all_edited);
                return;
            }
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setTitle(R.string.album_publish_title);
            builder.setMessage(R.string.album_publish_message);
            builder.setPositiveButton(R.string.album_publish_confirm, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The loading dialog is dismissed in submitFinish, which also reports the
                    // outcome.
                    showLoadingDialog();
                    presenter.submit();
                    dialog.dismiss();
                }
            });
            // The shared listener only dismisses the dialog, so cancelling submits nothing.
            builder.setNegativeButton(R.string.common_btn_cancel, DismissClickListener.INSTANCE);
            builder.create().show();
            return;
        }
        // Blocks a second commit while one is under way; the flag lives in the presenter, and
        // commitSuccess clears it when there was nothing to commit.
        if (presenter.isCommitting()) {
            ToastHelper.getInstance().showShortToast(this, R.string.album_committing);
            return;
        }
        showLoadingDialog();
        SingleDetailPresenter presenter = this.presenter;
        List<SingleDetailItem> data = mAdapter.getData();
        Intrinsics.checkNotNullExpressionValue(data, "mAdapter.data");
        presenter.commit(data);
    }

    /**
     * Static entry point that passes its arguments unchanged to Companion.createIntent.
     */
    public static final Intent newIntent(Context context, String albumId, String childId, String classId, String orderId, int editOrSave) {
        return Companion.createIntent(context, albumId, childId, classId, orderId, editOrSave);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(i, SingleDetailActivity.class.getName());
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(SingleDetailActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(SingleDetailActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(SingleDetailActivity.class.getName());
        super.onStop();
    }

    /**
     * Holds the launch intent builder; the public constructor taking a DefaultConstructorMarker is
     * what lets the Companion field be created with null.
     */
    public static final class IntentFactory {
        private IntentFactory() {
        }

        public IntentFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * The context and every string argument are checked and a null throws; the extras go under
         * child_id, album_id, classId, order_id and edit_or_save, the keys onInitView reads back,
         * and editOrSave becomes the mode stored by setPageCount.
         */
        public final Intent createIntent(Context context, String albumId, String childId, String classId, String orderId, int editOrSave) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(albumId, "albumId");
            Intrinsics.checkNotNullParameter(childId, "childId");
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intrinsics.checkNotNullParameter(orderId, "orderId");
            Intent intent = new Intent(context, SingleDetailActivity.class);
            intent.putExtra("child_id", childId);
            intent.putExtra("album_id", albumId);
            intent.putExtra("classId", classId);
            intent.putExtra("order_id", orderId);
            intent.putExtra("edit_or_save", editOrSave);
            return intent;
        }
    }

}
