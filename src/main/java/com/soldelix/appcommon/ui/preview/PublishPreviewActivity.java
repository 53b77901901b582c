/*
 * Pages horizontally through a list of media paths before publishing and, when the "type" extra is
 * 1, lets the user build a selection with a check button in the toolbar. Paths and the earlier
 * selection arrive through StashHolder rather than the intent: newIntent stashes the paths and
 * onInitView takes both lists. onInitData creates the content view, toolbar button and list that
 * onInitView uses, so the code relies on onInitData running first. Pressing back stashes the
 * selection and returns RESULT_OK.
 */
package com.soldelix.appcommon.ui.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.util.AppUtils;
import app.ui.res.DrawableRes;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布前预览
 */
@Route(path = "/appcommon/preview")
@NBSInstrumented
public class PublishPreviewActivity extends AppActivity {
    public NBSTraceUnit _nbs_trace;

    /**
     * Built in code by initSelectButton and added to the toolbar, not inflated from the layout.
     */
    private ImageView selectButton;
    /**
     * Position of the page on screen; set from the "index" extra, then updated whenever a scroll
     * comes to rest on another page.
     */
    private int currentIndex;
    /**
     * 1 shows the select button; the default 0 hides it, and newIntent does not set this extra.
     */
    private int previewType;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Paths the user has checked, in the order checked; taken from StashHolder records and stashed
     * back on back press.
     */
    private List<String> selectedItems;
    private PublishPreviewAdapter adapter;

    /**
     * Image taps do nothing; any other path opens the video preview with the same "video_url" and
     * "width" extras its own newIntent sets, so it plays as type 1 there.
     */
    private void onItemClicked(BaseQuickAdapter quickAdapter, View view, int pos) {
        if (pos < adapter.getData().size() && !MediaUtils.isImageFile((String) adapter.getItem(pos))) {
            com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/appcommon/previewVideo")
                    .withString("video_url", String.valueOf(adapter.getItem(pos)))
                    .withInt("width", AppUtils.getScreenWidth())
                    .navigation(PublishPreviewActivity.this);
        }
    }

    /**
     * Images and videos cannot be mixed, and the kind of the first selected path decides. For
     * example with [a.jpg] selected, checking b.mp4 shows a toast and changes nothing, while
     * checking c.jpg adds it; once the list is empty again either kind is accepted.
     */
    private void toggleSelection(View butView) {
        if (adapter == null) {
            return;
        }
        String currentItem = adapter.getItem(currentIndex);
        if (selectedItems.size() > 0 && MediaUtils.isImageFile(selectedItems.get(0)) != MediaUtils.isImageFile(currentItem)) {
            ToastHelper.getInstance().showShortToast(this, StringRes.select_image_or_video_only);
            return;
        }
        // A second tap on a checked page unchecks it, and the icon is switched to match the list.
        if (selectedItems.contains(currentItem)) {
            selectedItems.remove(currentItem);
            selectButton.setImageResource(DrawableRes.ic_unchecked);
        } else {
            selectedItems.add(currentItem);
            selectButton.setImageResource(DrawableRes.ic_checked);
        }
    }

    /**
     * Needs the toolbar set up by initToolbar, so it must run after it; the button sits at the end
     * of the toolbar, vertically centred, 15 dp from the edge.
     */
    private void initSelectButton() {
        if (toolbar != null) {
            selectButton = new ImageView(this);
            selectButton.setImageResource(DrawableRes.ic_unchecked);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.setMarginEnd(AppUtils.dpToPx(15.0F));
            selectButton.setPadding(5, 5, 5, 5);
            toolbar.addView(selectButton, layoutParams);
            selectButton.setOnClickListener(v -> toggleSelection(v));
        }
    }

    /**
     * Only the start index travels in the intent; the paths are parked in StashHolder for
     * onInitView to take. The selected list is read through StashHolder.takeRecords, which this
     * method does not stash.
     */
    public static Intent newIntent(Context context, int initPos, ArrayList<String> items) {
        Intent intent = new Intent(context, PublishPreviewActivity.class);
        intent.putExtra("index", initPos);
        StashHolder.stashItems(items);
        return intent;
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        selectedItems = StashHolder.takeRecords();
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Snapping leaves one page centred at rest, so the first visible position is taken as the
        // current page.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only once scrolling stops and only when the page changed, refreshing the
                // check icon for the new page; a position of -1, meaning nothing visible, is
                // skipped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int current = layoutManager.findFirstVisibleItemPosition();
                    if (current >= 0 && currentIndex != current) {
                        currentIndex = current;
                        String curItem = adapter.getItem(currentIndex);
                        if (selectedItems.contains(curItem)) {
                            selectButton.setImageResource(DrawableRes.ic_checked);
                        } else {
                            selectButton.setImageResource(DrawableRes.ic_unchecked);
                        }
                    }
                }
            }
        });
        currentIndex = getIntent().getIntExtra("index", 0);
        previewType = getIntent().getIntExtra("type", 0);
        ArrayList<String> items = StashHolder.takeItems();
        // With no items the adapter stays null, curItem below becomes null and toggleSelection
        // returns early.
        if (!CollectionUtils.isEmpty(items)) {
            adapter = new PublishPreviewAdapter(items);
            recyclerView.setAdapter(adapter);
            // Jumping to the start page fires no idle scroll event, so the icon for that page is
            // set directly below.
            layoutManager.scrollToPosition(currentIndex);
            adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> onItemClicked(baseQuickAdapter, view, position));
        }
        String curItem = adapter != null ? adapter.getItem(currentIndex) : null;
        if (selectedItems.contains(curItem)) {
            selectButton.setImageResource(DrawableRes.ic_checked);
        } else {
            selectButton.setImageResource(DrawableRes.ic_unchecked);
        }
        selectButton.setVisibility(previewType == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activity_publish_preview);
        // setContentView comes first so the views looked up here exist, and initSelectButton
        // follows initToolbar because it adds to that toolbar.
        initToolbar();
        initSelectButton();
        recyclerView = findViewById(ViewIds.recycler_view);
    }

    @Override
    public void onBackPressed() {
        // The result intent carries no extras; the selection goes back through StashHolder as a
        // copy, so later edits to selectedItems do not change it.
        Intent data = new Intent();
        StashHolder.stashItems(new ArrayList<>(selectedItems));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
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
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Starts a trace named after the class before super.onCreate and closes the create measurement
     * after it; the other lifecycle and key overrides wrap their super calls in the same
     * monitoring hooks.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }
}
