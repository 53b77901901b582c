/*
 * Robolectric tests for BatchVideoPresenter with a recording view. Media rows are inserted into
 * Robolectric's content resolver, loadVideos runs, and the Recorder is polled until it receives a
 * list or a failure. The tests pin down several behaviours: ordering by date with seconds turned
 * into milliseconds, dropping of repeated or empty paths, the video type and duration, and keeping
 * an earlier selection in modify mode. They also cover the immediate empty answer in data mode,
 * the failure on an empty store, and that loading classes after onDestroy reports no error to
 * RxJava.
 */
package com.soldelix.bizteacher.ui.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.model.BatchVideoItem;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.local.AccountInfo;
import app.util.AppProperties;

/** Batch video picking: the device's photos and videos come back newest first, marked by kind and selection. */
@RunWith(RobolectricTestRunner.class)
public class BatchVideoPresenterTest {

    /** A photo or video in the device's media store: path, mime type, date added (seconds or ms), duration. */
    private static void onDevice(String path, String mimeType, long dateAdded, long duration) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, path);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        row.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        row.put(MediaStore.MediaColumns.SIZE, 10);
        row.put(MediaStore.Video.Media.DURATION, duration);
        // Rows are routed by mime type: a video/ type goes to the video content URI and everything
        // else to the images URI.
        RuntimeEnvironment.getApplication().getContentResolver().insert(mimeType.startsWith("video/")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /**
     * Stores whichever result arrives. The fields are volatile so that writes from a background
     * thread are seen by the polling test thread.
     */
    static class Recorder implements BatchVideoView {
        volatile List<BatchVideoItem> loaded;
        volatile boolean failed;
        @Override public void getPersonFail(String classId) { }
        @Override public void getPersonSuccess(List<BatchNameItem> list, String classId) { }
        @Override public void onLoadClassError() { }
        @Override public void onLoadFail() { failed = true; }
        @Override public void onLoadSuccess(List<BatchVideoItem> list) { loaded = list; }
    }

    /**
     * Signs in through the backend's WeChat login call, blocking for the response, and stores the
     * resulting account in DataCenter.
     */
    private static void login() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-batch-video";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
    }

    /**
     * Polls every 20 ms for up to 1500 rounds, about 30 s, and returns quietly on timeout. The
     * assertions that follow then fail on a null list or an unset failure flag.
     */
    private static void await(Recorder view) throws InterruptedException {
        for (int i = 0; i < 1500 && view.loaded == null && !view.failed; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void mediaComesNewestFirstWithVideosMarkedAndTheSelectionKept() throws Exception {
        login();
        onDevice("/sdcard/DCIM/a.jpg", "image/jpeg", 1700000000L, 0L);       // seconds
        onDevice("/sdcard/DCIM/b.mp4", "video/mp4", 1700000500000L, 4000L);  // milliseconds
        onDevice("/sdcard/DCIM/a.jpg", "image/jpeg", 1700000900L, 0L);       // repeated path, dropped
        onDevice("", "image/jpeg", 1700000950L, 0L);                         // no path, dropped
        onDevice("/sdcard/DCIM/c.jpg", "image/jpeg", 1700000100L, 0L);

        Recorder view = new Recorder();
        BatchVideoPresenter presenter = new BatchVideoPresenter(view);
        presenter.setMode("modify");
        BatchVideoItem chosen = new BatchVideoItem();
        PhotoInfo chosenInfo = new PhotoInfo();
        chosenInfo.setPath("/sdcard/DCIM/c.jpg");
        chosen.setPhotoInfo(chosenInfo);
        // In modify mode, c.jpg was chosen before and carries only a path, so it must come back
        // marked as selected.
        presenter.setSelectedVideos(new ArrayList<>(Collections.singletonList(chosen)));

        presenter.loadVideos();
        await(view);

        assertNotNull(view.loaded);
        // Five rows, minus the repeated a.jpg and the empty path, leave three.
        assertEquals(3, view.loaded.size());
        // b at 1700000500000 ms is the newest; c at 1700000100 s = 1700000100000 ms comes next,
        // then a at 1700000000 s.
        BatchVideoItem video = view.loaded.get(0);
        assertEquals("/sdcard/DCIM/b.mp4", video.getPhotoInfo().getPath());
        // The video comes back with type 1 and keeps the 4000 duration stored in its row.
        assertEquals(1, video.getPhotoInfo().getType());
        assertEquals(4000L, video.getPhotoInfo().getDuration());
        // the seconds value became milliseconds, so c (100 s later) sorts before a
        assertEquals("/sdcard/DCIM/c.jpg", view.loaded.get(1).getPhotoInfo().getPath());
        assertEquals(1700000100000L, view.loaded.get(1).getPhotoInfo().getTime());
        assertTrue(view.loaded.get(1).isSelected());
        // a sorts after c, so the a.jpg that was kept is the first row, at 1700000000 s. The later
        // duplicate at 1700000900 s would have sorted first.
        assertEquals("/sdcard/DCIM/a.jpg", view.loaded.get(2).getPhotoInfo().getPath());
        assertEquals(0, view.loaded.get(2).getPhotoInfo().getType());
        assertFalse(view.loaded.get(2).isSelected());
    }

    @Test
    public void dataModeAndAnEmptyStoreAskNothingOrFail() throws Exception {
        login();
        Recorder given = new Recorder();
        BatchVideoPresenter withData = new BatchVideoPresenter(given);
        withData.setMode("data");
        withData.loadVideos();
        // In data mode loadVideos answers synchronously with an empty list, so no wait is needed;
        // a null list here would throw instead.
        assertTrue(given.loaded.isEmpty());

        Recorder empty = new Recorder();
        BatchVideoPresenter presenter = new BatchVideoPresenter(empty);
        presenter.setMode("add");
        // Add mode queries the media store, which holds no rows in this test, so the view is
        // expected to receive onLoadFail.
        presenter.loadVideos();
        await(empty);
        assertTrue(empty.failed);
    }

    @Test
    public void noClassesAfterTheScreenIsLeftRaisesNoError() throws Exception {
        login();
        List<Throwable> errors = new ArrayList<>();
        // The io scheduler is swapped for trampoline so the work runs on this thread before
        // loadClasses returns. Any error RxJava cannot deliver then goes to the list.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            BatchVideoPresenter presenter = new BatchVideoPresenter(new Recorder());
            // onDestroy runs before loadClasses, so the result arrives for a screen that has
            // already been left.
            presenter.onDestroy();
            presenter.loadClasses();
        } finally {
            // Resetting in finally keeps the replaced handlers from leaking into other tests even
            // when a call throws.
            RxJavaPlugins.reset();
        }
        assertTrue(errors.isEmpty());
    }
}
