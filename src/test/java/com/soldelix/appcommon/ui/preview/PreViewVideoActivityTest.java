/*
 * Robolectric test of the video preview for a cloud video stored without an address. uploadedVideo
 * asks the backend's timeline API for an upload slot and puts four bytes at the slot's bucket and
 * object key. It returns that URL. The test stores a video record with the same md5 and no video
 * URL. It swaps in a media-info provider that records every data source the player opens, then
 * starts the preview through its route. It waits until a source is opened, then checks that the
 * record now holds the uploaded URL and that the player opened it.
 */
package com.soldelix.appcommon.ui.preview;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** /appcommon/previewVideo: a cloud video without a valid address gets a fresh one from the server and plays it. */
@RunWith(RobolectricTestRunner.class)
public class PreViewVideoActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /** A video another device uploaded: its upload slot is asked for and the bytes put into the bucket. */
    private static String uploadedVideo(String md5) throws Exception {
        // The md5 value is passed twice in the request, and the same value later keys the stored
        // video, so the preview finds this upload.
        TimelineService.UploadInfoResponse slot = (TimelineService.UploadInfoResponse) RetrofitClient.instance()
                .createApiService(TimelineService.class)
                .requestUploadInfo(new TimelineService.UploadInfoRequest(2, md5, md5, 1000L, 640, 480, 1, ".mp4"))
                .blockingFirst();
        // The download address is built the same way the bytes are stored: base URL, then bucket,
        // then object key.
        String url = TestBackend.get().baseUrl() + slot.bucket + "/" + slot.objectKey;
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        // A refused upload fails the test here rather than as a missing video later.
        assertEquals(200, put.getResponseCode());
        return url;
    }

    @Test
    public void aCloudVideoIsPlayedFromItsRenewedAddress() throws Exception {
        TeacherFixture.teacherWithClasses("Poppy");
        // The same value serves as the upload's md5 and the stored record's md5; only equality
        // between them matters.
        String md5 = "5f0c9b3a1d2e4f60718293a4b5c6d7e8";
        String url = uploadedVideo(md5);
        // No video URL is set on the record, so the preview has to get one from the server.
        PhotoInfo video = new PhotoInfo();
        video.setMd5(md5);
        video.setType(1);
        video.setState(1);
        video.setTime(1000L);
        video.setCreateTime(1000L);
        StorageManager.getInstance().getPhotoDao().insert(video);
        // A concurrent list, because the provider may be called away from the test thread while
        // the wait reads the list.
        List<DataSource> opened = new CopyOnWriteArrayList<>();
        // Each source the player opens is recorded. The reply gives a duration of 1000 and no
        // preparation delay, so preparing succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });

        Robolectric.buildActivity(PreViewVideoActivity.class, TeacherFixture.route("/appcommon/previewVideo",
                p -> p.withParcelable("item", video).withInt("type", 2))).setup().visible().get();

        // Waiting for the first opened source means the address renewal and the player start have
        // both happened.
        await(() -> !opened.isEmpty());
        // The renewed address is written back to the stored record, found again by md5.
        assertEquals(url, StorageManager.getInstance().getPhotoDao().findByMd5(md5).getVideoUrl());
        assertTrue(opened.contains(DataSource.toDataSource(url)));
    }
}
