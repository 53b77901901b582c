/*
 * Shows one image or plays one video full screen, chosen by the "type" extra. Type 5 shows the
 * "imageurl" path directly when it is an existing local file, and otherwise fetches it on an io
 * thread through the image loader and shows the downloaded file. Any other type plays the video
 * URL of the parcelled PhotoInfo "item", falling back to the "video_url" extra. While open it
 * listens to the photo store, reloads the held photo when its record changes and replays its URL.
 * onDestroy removes that listener and disposes pending reloads.
 */
package com.soldelix.appcommon.ui.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.soldelix.bizgroup.share.PhotoOssHelper;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.libimage.OssGlideUrl;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.activities.PlayListener;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.VideoPlayerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.data.base.BaseDao;
import app.util.AppUtils;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;

@Route(path = "/appcommon/previewVideo")
@NBSInstrumented
public class PreViewVideoActivity extends AppActivity implements PlayListener {
    public NBSTraceUnit _nbs_trace;

    private VideoPlayerView videoPlayer;
    private SubsamplingScaleImageView imageView;
    private PhotoDao photoStore;
    @SuppressLint("CheckResult")
    private BaseDao.ChangeListener<String, PhotoInfo> photoListener = (type, item, optType) -> {
        onPhotoUpdated(type, item, optType);
    };
    /**
     * Null when the screen was opened without an "item" extra, as newIntent does; onPlayError
     * closes the screen only then, and onPhotoUpdated ignores every update.
     */
    private PhotoInfo photoInfo;
    /**
     * Holds the reload subscriptions so onDestroy can dispose them and no applyPhotoInfo runs
     * after the activity is gone.
     */
    private final CompositeDisposable photoUpdates = new CompositeDisposable();

    /**
     * Success callback of the type-5 download; it must close the loading dialog opened before the
     * load started.
     */
    private void showImage(String path) throws Exception {
        dismissLoadingDialog();
        imageView.setImage(ImageSource.uri(path));
    }

    private void onLoadError(Throwable e) throws Exception {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, StringRes.load_image_failed);
    }

    private void onPhotoUpdated(int type, String md5, int opt) {
        // Reload the current photo when its stored record is updated
        if (type == 2 && (0x20000 & opt) > 0) {
            final PhotoInfo item = photoInfo;
            // The second argument is compared with the held photo's md5, so updates for other
            // photos do nothing.
            if (item == null || !item.getMd5().equals(md5)) {
                return;
            }
            // The lookup runs on an io thread and its result is applied on the main thread. Errors
            // are swallowed, so a failed lookup, including a null result that RxJava 2
            // fromCallable turns into an error, keeps the old record and playback.
            photoUpdates.add(Observable.fromCallable(() -> loadPhotoInfo(md5))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::applyPhotoInfo, error -> { }));
        }
    }

    private PhotoInfo loadPhotoInfo(String md5) throws Exception {
        return photoStore.findByMd5(md5);
    }

    /**
     * Replaces the held record and restarts playback from its video URL, so a changed URL takes
     * effect without reopening the screen.
     */
    private void applyPhotoInfo(PhotoInfo info) throws Exception {
        photoInfo = info;
        if (videoPlayer != null) {
            videoPlayer.playVideo(photoInfo.getVideoUrl());
        }
    }

    private void finishIfMissing() {
        if (photoInfo == null) {
            ToastHelper.getInstance().showShortToast(this, StringRes.video_play_failed);
            finish();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Sets only "video_url" and the current screen width; with no "type" or "item" extra the
     * screen runs as type 1 and plays the given URL.
     */
    public static Intent newIntent(Context context, String videoUrl) {
        Intent intent = new Intent(context, PreViewVideoActivity.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("width", AppUtils.getScreenWidth());
        return intent;
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        AppActivity.hiddenStatusBar(this);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activity_preview_video);
        imageView = findViewById(ViewIds.scale_image);
        videoPlayer = findViewById(ViewIds.video_player);
        photoStore = StorageManager.getInstance().getPhotoDao();
        // Key 2 matches the check in onPhotoUpdated and the removal in onDestroy.
        photoStore.addListener(2, photoListener);
        photoInfo = getIntent().getParcelableExtra("item");
        // Defaults to 1 when absent; only 5 selects image mode, and every other value is handed to
        // the player through setType.
        int type = getIntent().getIntExtra("type", 1);
        findViewById(ViewIds.iv_back).setOnClickListener(view -> {
            onBackClicked(view);
        });
        // Image mode returns early, so no player path, width or callback is set and the player
        // stays hidden.
        if (type == 5) {
            //查看图片
            String imageUrl = getIntent().getStringExtra("imageurl");
            if (!TextUtils.isEmpty(imageUrl)) {
                File file = new File(imageUrl);
                // An existing local file is shown at once with no dialog; anything else is treated
                // as a remote address, wrapped in OssGlideUrl as the loader tag and fetched with
                // the blocking loadFile on an io thread, and the file path goes to showImage.
                if (file.exists()) {
                    imageView.setImage(ImageSource.uri(imageUrl));
                } else {
                    showLoadingDialog();
                    Observable.fromCallable(() -> {
                        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                        DisplayOptions.Builder builder = new DisplayOptions.Builder();
                        builder.setTag(new OssGlideUrl(imageUrl));
                        File localFile = imageLoader.loadFile(builder.build());
                        return localFile.getAbsolutePath();
                    })
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(this::showImage, this::onLoadError);
                }
            }
            videoPlayer.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            return;
        }

        String playUrl;
        if (null != photoInfo) {
            // Renew the photo's URL when it is missing or expired
            if (photoInfo.getState() == 1) {
                if (!TextUtils.isEmpty(photoInfo.getUrl())) {
                    if (AesUtils.isExpired(photoInfo.getUrlTime())) {
                        PhotoOssHelper.renewOssUrlRx(photoInfo);
                    }
                } else {
                    PhotoOssHelper.renewOssUrlRx(photoInfo);
                }
            }
            playUrl = photoInfo.getVideoUrl();
        } else {
            playUrl = getIntent().getStringExtra("video_url");
        }
        int screenWidth = getIntent().getIntExtra("width", 0);

        // The screen closes here only when both sources are empty; a held PhotoInfo with an empty
        // video URL still reaches the player.
        if (TextUtils.isEmpty(playUrl) && photoInfo == null) {
            ToastHelper.getInstance().showShortToast(this, StringRes.video_play_failed);
            finish();
            return;
        }
        videoPlayer.setVideoPath(playUrl);
        videoPlayer.setWidth(screenWidth);
        // Setting this activity as the callback is what routes playback errors to onPlayError;
        // every setting is applied before restartPlayer.
        videoPlayer.setmCallback(this);
        videoPlayer.setType(type);
        videoPlayer.restartPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoStore.removeListener(2, photoListener);
        photoUpdates.dispose();
    }

    @Override
    public void onPlayFinish(int totalDuration) {

    }

    @Override
    public void onPlayError() {
        // Posted to the UI thread because the toast and finish must run there, whichever thread
        // the player reports from.
        runOnUiThread(this::finishIfMissing);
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
     * Opens a trace named after the class before super.onCreate and marks the end of creation
     * after it; the other lifecycle and key overrides wrap their super calls in matching monitor
     * hooks.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }
}
