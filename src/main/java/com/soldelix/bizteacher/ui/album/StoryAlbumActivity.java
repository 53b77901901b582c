/*
 * Lets the user pick a contiguous range of album entries on a four-column grid and passes their
 * paths to StoryAlbumModifyActivity. onInitData inflates the layout, reads the "type" extra and
 * finds the views; onInitView then builds the grid and adapters and requests storage read
 * permission, which on grant makes the presenter reload paths and call back onLoadPathSuccess with
 * the list to show. Taps arrive through onClickStartAndEnd, which keeps startPosition and
 * endPosition as an inclusive range of adapter positions; the presenter's path map, keyed by those
 * positions, supplies both the count and the selected paths. The remaining overrides wrap
 * lifecycle and key events with NBS tracing calls.
 */
package com.soldelix.bizteacher.ui.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.tonot.common.utils.StringUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.TypedItemList;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import com.soldelix.memory.R;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class StoryAlbumActivity extends MvpActivity<StoryAlbumPresenter> implements PathLoadListener, RangeSelectAdapter.OnRangeClickListener {
    public static final int TYPE_NORMAL = 0;
    public NBSTraceUnit _nbs_trace;

    private RecyclerView recyclerView;
    private TextView hintText;
    private TextView countText;
    private TextView confirmButton;
    private FrameLayout footerLayout;
    private GridLayoutManager gridLayoutManager;
    /**
     * Inclusive adapter positions of the chosen range; once an end is chosen, startPosition is the
     * smaller one because onClickStartAndEnd swaps them when needed.
     */
    private int startPosition;
    private int endPosition;
    /**
     * Set on the first tap and never cleared, so every later tap is handled either as an end or as
     * a restart of the range.
     */
    private boolean startSelected;
    /**
     * True while a full start-to-end range is shown; the next tap on a new position then restarts
     * the selection there.
     */
    private boolean rangeSelecting;
    /**
     * Read from the "type" extra; openModifyPage turns it into the mode handed to the modify page.
     */
    private int albumType;

    private TypedItemList adapter;
    private RangeSelectAdapter selectionAdapter;

    private void openModifyPage(View view) {
        // Maps the album type to the modify page's mode: 201 gives 0, 203 gives 1, 3 gives 3, and
        // every other value, TYPE_NORMAL included, gives 2.
        if (albumType == 201) {
            startActivity(StoryAlbumModifyActivity.newIntent(this, getSelectedPaths(), 0));
        } else if (albumType == 203) {
            startActivity(StoryAlbumModifyActivity.newIntent(this, getSelectedPaths(), 1));
        } else if (albumType == 3) {
            startActivity(StoryAlbumModifyActivity.newIntent(this, getSelectedPaths(), 3));
        } else {
            startActivity(StoryAlbumModifyActivity.newIntent(this, getSelectedPaths(), 2));
        }
    }

    private ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        // Walks the inclusive range in order and keeps only positions that have a map entry; for a
        // range 4..10 with entries at 5, 6 and 9, the list holds those three paths in that order.
        for (int i = startPosition; i <= endPosition; i++) {
            if (presenter.getPathMap().containsKey(i)) {
                paths.add(presenter.getPathMap().get(i));
            }
        }
        return paths;
    }

    private void onPermissionGranted(List<String> permissions) {
        // Paths are loaded only after permission is granted; onLoadPathSuccess dismisses this
        // dialog.
        showLoadingDialog();
        presenter.reloadPaths();
    }

    private void onPermissionDenied(List<String> permissions) {
        // Without read permission there is nothing to list, so the screen closes.
        finish();
    }

    /**
     * Pairs with onInitData, which reads the same "type" key and falls back to TYPE_NORMAL when it
     * is absent.
     */
    public static Intent newIntent(Context context, int type) {
        Intent intent = new Intent(context, StoryAlbumActivity.class);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected StoryAlbumPresenter onCreatePresenter() {
        return new StoryAlbumPresenter(this);
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Path strings take one of the four columns and any other item, such as an
                // EditDateItem, fills a whole row. adapter is assigned further down, which works
                // because the lookup is only queried once layout runs.
                Object o = adapter.getItems().get(position);
                if (o instanceof String) {
                    return 1;
                }
                return 4;
            }
        });
        // confirmButton and recyclerView are assigned only in onInitData, so this method relies on
        // onInitData having run first.
        confirmButton.setOnClickListener(this::openModifyPage);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new TypedItemList();
        adapter.register(EditDateItem.class, new EditDateAdapter());
        selectionAdapter = new RangeSelectAdapter(this);
        // Both item types share one list, and each item is bound by the adapter registered for its
        // class.
        adapter.register(String.class, selectionAdapter);
        recyclerView.setAdapter(adapter);

        // Runtime request: a grant leads to onPermissionGranted, a denial to onPermissionDenied.
        com.yanzhenjie.permission.AndPermission.with(this)
                .runtime()
                .permission("android.permission.READ_EXTERNAL_STORAGE")
                .onGranted(this::onPermissionGranted)
                .onDenied(this::onPermissionDenied).start();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.biz_teacher_activity_story_album);
        initToolbar();
        albumType = getIntent().getIntExtra("type", TYPE_NORMAL);
        recyclerView = findViewById(R.id.story_album_recycle);
        hintText = findViewById(R.id.basic_text);
        countText = findViewById(R.id.tv_select_count);
        confirmButton = findViewById(R.id.confirm);
        footerLayout = findViewById(R.id.rv_record_page_botoom);
        // The cast requires the footer's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
        countText.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);

        // The footer grows to 100 dp to hold the count text and confirm button made visible above.
        params.height = AppUtils.dpToPx(100.0F);
        footerLayout.setLayoutParams(params);

        StringUtils.setColorSpan(hintText, AppUtils.getString(R.string.biz_story_album_hint_default), "#24bbc6", 5, 8);
    }

    @Override
    public void onClickStartAndEnd(int position) {
        if (!startSelected) {
            //选择开始时间
            startPosition = position;
            startSelected = true;
            selectionAdapter.setStartPosition(startPosition);
            adapter.notifyItemChanged(startPosition, "select");
            StringUtils.setColorSpan(hintText, AppUtils.getString(R.string.biz_story_album_hint_start), "#24bbc6", 5, 8);
        } else {
            //点击的是开始或结束位置
            if ((position <= startPosition && position >= startPosition) || position == endPosition) {
                return;
            } else {
                if (rangeSelecting) {
                    //已经选择结束时间，以该位置重新开始选择
                    resetSelection(position);
                } else {
                    //选择结束时间
                    hintText.setText(R.string.biz_story_album_hint_selected);
                    rangeSelecting = true;
                    // A tap before the start swaps roles: with start 10 and a tap at 4, the range
                    // becomes 4..10 and the adapter's start marker moves to 4.
                    if (position > startPosition) {
                        endPosition = position;
                    } else {
                        endPosition = startPosition;
                        startPosition = position;
                        rangeSelecting = true;
                        selectionAdapter.setStartPosition(startPosition);
                    }
                    selectionAdapter.setEndPosition(endPosition);
                    // Redraws only the positions in the range with a "select" payload; for 4..10
                    // that is 7 items beginning at 4.
                    adapter.notifyItemRangeChanged(startPosition, endPosition - startPosition + 1, "select");
                    // Counts only positions with an entry in the path map, so the shown number
                    // matches the size of the list getSelectedPaths will build.
                    int count = 0;
                    for (int i = startPosition; i <= endPosition; i++) {
                        if (presenter.getPathMap().containsKey(i)) {
                            count++;
                        }
                    }
                    countText.setText(AppUtils.getFormattedString(R.string.biz_story_album_select_count, count));
                    confirmButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Starts a new range at position: the count is cleared, confirm is disabled and endPosition
     * returns to 0 before both ends go to the adapter. The whole list is redrawn because the old
     * range may cover any rows.
     */
    private void resetSelection(int position) {
        countText.setText("");
        StringUtils.setColorSpan(hintText, AppUtils.getString(R.string.biz_story_album_hint_start), "#24bbc6", 5, 8);
        hintText.setVisibility(View.VISIBLE);
        startPosition = position;
        rangeSelecting = false;
        confirmButton.setEnabled(false);
        endPosition = 0;
        selectionAdapter.setStartPosition(startPosition);
        selectionAdapter.setEndPosition(endPosition);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadPathSuccess(List<Object> list) {
        dismissLoadingDialog();
        // Items of both registered types are removed before appending, so a reload replaces the
        // list rather than adding to it.
        adapter.removeInstances(EditDateItem.class);
        adapter.removeInstances(String.class);
        adapter.appendAll(list);
        // Scrolls to the last item so the end of the list is in view after loading.
        gridLayoutManager.scrollToPosition(list.size() - 1);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so the creation work falls inside the trace.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
