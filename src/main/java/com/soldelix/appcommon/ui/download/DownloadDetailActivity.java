/*
 * Shows one download task, found by the id in the "memory_id" extra, either as a three-column grid
 * of its resources or as one inline video. onInitData sets the layout and finds the views, and
 * onInitView then builds the grid and starts the presenter's load behind a loading dialog. The
 * presenter answers through loadDataComplete. Image tasks and video tasks with several resources
 * fill the grid, where tapping a video cell opens a preview screen. A video task with one resource
 * plays in the embedded player, and a playback error shows a toast and closes the screen. Several
 * overrides call NBS instrumentation around the superclass calls.
 */
package com.soldelix.appcommon.ui.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.activities.PlayListener;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.VideoPlayerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.cache.task.DownloadResource;
import app.cache.task.DownloadTask;
import app.util.AppUtils;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Calendar;

@NBSInstrumented
public class DownloadDetailActivity extends MvpActivity<DownloadDetailPresenter> implements PlayListener, LoadCompleteListener {

    public NBSTraceUnit _nbs_trace;
    private RecyclerView recyclerView;
    private VideoPlayerView videoPlayer;
    private DownloadDetailAdapter adapter;
    private TextView typeView;
    private TextView timeView;

    /**
     * Image tasks (type 0) ignore taps. Other rows open the video preview route with the
     * resource's local path, or with its URL when the path is empty. The item comes from the field
     * adapter, which the parameter of the same name shadows.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (presenter.getCurrentType() == 0) {
            return;
        }
        DownloadResource resource = this.adapter.getData().get(position);
        ARouter.getInstance().build("/appcommon/previewVideo")
                .withString("video_url", TextUtils.isEmpty(resource.getLocalPath()) ? resource.getUrl() : resource.getLocalPath())
                .navigation(this);
    }

    private void showErrorAndFinish() {
        ToastHelper.getInstance().showShortToast(this, StringRes.video_play_error);
        finish();
    }

    /**
     * MediaUtils fills the two-element array with width, then height. The player gets those
     * dimensions, this activity as its callback for errors and finish, and type 0, and then
     * restartPlayer starts playback.
     */
    private void playVideo(String pathName) {
        int size[] = new int[2];
        MediaUtils.getVideoSize(pathName, size);
        int pictureWidth = size[0];
        int pictureHeight = size[1];
        videoPlayer.setVideoPath(String.valueOf(pathName));
        videoPlayer.setWidth(pictureWidth);
        videoPlayer.setHeight(pictureHeight);
        videoPlayer.setmCallback(this);
        videoPlayer.setType(0);
        videoPlayer.restartPlayer();
    }

    public static Intent newIntent(Context context, long id) {
        Intent intent = new Intent(context, DownloadDetailActivity.class);
        // onInitView reads this extra and treats -1 as absent.
        intent.putExtra("memory_id", id);
        return intent;
    }

    @Override
    protected DownloadDetailPresenter onCreatePresenter() {
        return new DownloadDetailPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        long memoryId = getIntent().getLongExtra("memory_id", -1);
        // Without an id the grid is not set up and no load starts.
        if (memoryId == -1) {
            return;
        }
        // Three columns match DownloadDetailAdapter, which sizes each cell to a third of the
        // screen width less a margin.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new DownloadDetailAdapter(new ArrayList<>());
        adapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
        recyclerView.setAdapter(adapter);
        // start loading data
        showLoadingDialog();
        // The load runs asynchronously. loadDataComplete dismisses the dialog shown above, and the
        // presenter calls it only when a task is found.
        presenter.loadMemory(memoryId);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The layout and view lookups here must run before onInitView, which uses recyclerView.
        setContentView(LayoutRes.activity_download_detail);
        initToolbar();
        setToolbarTitle(getString(StringRes.download_detail_title));
        recyclerView = findViewById(ViewIds.recycler_view);
        videoPlayer = findViewById(ViewIds.video_player);
        typeView = findViewById(ViewIds.tv_type);
        timeView = findViewById(ViewIds.tv_time);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void loadDataComplete(DownloadTask task) {
        dismissLoadingDialog();
        // The presenter stores the task's type just before this callback, so the adapter's video
        // mode equals task.getType().
        adapter.setVideoMode(presenter.getCurrentType());
        // Type 0 lists images in the grid; any other type counts as video.
        if (task.getType() == 0) {
            videoPlayer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            typeView.setText(StringRes.download_image);
            adapter.setNewData(task.getResources());
        } else {
            typeView.setText(StringRes.download_video);
            if (!CollectionUtils.isEmpty(task.getResources())) {
                // More than one resource goes to the grid, and a single resource plays inline.
                if (task.getResources().size() > 1) {
                    // multi images
                    adapter.setNewData(task.getResources());
                    recyclerView.setVisibility(View.VISIBLE);
                    videoPlayer.setVisibility(View.GONE);
                } else {
                    // single video
                    recyclerView.setVisibility(View.GONE);
                    videoPlayer.setVisibility(View.VISIBLE);
                    DownloadResource resource = task.getResources().get(0);
                    // The local file is played only if it still exists; otherwise the URL is
                    // handed to the player.
                    playVideo(MediaUtils.fileExists(resource.getLocalPath()) ? resource.getLocalPath() : resource.getUrl());
                }
            } else {
                // A video task without resources hides both the grid and the player.
                recyclerView.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.GONE);
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(task.getCreateDate());
        // Produces the month-day followed by the weekday in parentheses, with the Calendar
        // supplying the weekday.
        timeView.setText(DateUtils.formatMonthDay(task.getCreateDate()) + " (" + AppUtils.getString(DateUtils.getWeekOfDay(calendar)) + ")");
    }

    @Override
    public void onPlayError() {
        // Posted to the main thread so the toast and finish run on the UI thread, whatever thread
        // reports the error.
        AndroidSchedulers.mainThread().scheduleDirect(() -> showErrorAndFinish());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the creation falls inside the trace.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPlayFinish(int playCount) {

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
