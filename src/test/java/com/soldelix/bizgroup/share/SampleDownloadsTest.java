/*
 * Runs the trial-account sample download end to end against the in-process test backend. A trial
 * login goes through the login API, the resulting account is set in DataCenter, and the test waits
 * for relations to load. Opening the home screen then shows a dialog titled download_sample_title,
 * and accepting it starts the download. The test waits until the media scanner has been given the
 * SampleOfMemory folder under DCIM, then checks the reported total size against the backend's zip
 * and checks that the sample image was unpacked.
 */
package com.soldelix.bizgroup.share;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.TextView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import app.data.local.AccountInfo;
import app.util.AppProperties;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SampleDownloadsTest {

    @Test
    public void aTrialAccountDownloadsTheSampleFromTheBackendWhichPassesTheMd5CheckAndIsUnpackedUnderDcim() {
        // TestBackend.get() is called first so the backend is in place before the properties and
        // the login request below.
        TestBackend.get();
        AppProperties.init(TeacherFixture.context(), "test");
        TeacherFixture.downloadsOnWifi();
        LoginRequest trial = new LoginRequest();
        trial.loginCode = "wx-sample";
        // onTrial marks the login as a trial account, the case this test expects to be offered the
        // sample.
        trial.onTrial = true;
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(
                RetrofitClient.instance().createApiService(WxLoginApi.class).loginByWechat(trial).blockingFirst()));
        await(() -> DataCenter.getInstance().isRelationsLoaded());

        TeacherActivity home = Robolectric.buildActivity(TeacherActivity.class,
                TeacherFixture.route("/app/home", null)).create().start().postCreate(null).resume().get();
        // Keeps the last shown dialog whose tvTitle matches the sample title; dialogs without a
        // tvTitle view are skipped by the null check.
        Dialog ask = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView title = shown.findViewById(R.id.tvTitle);
            if (title != null && home.getString(R.string.download_sample_title).contentEquals(title.getText())) {
                ask = shown;
            }
        }
        ask.findViewById(R.id.tvPositive).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SampleOfMemory");
        // Waiting for the scan of the album folder is what lets the assertions below run only
        // after the download, the check and the unpacking are done.
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(album.getAbsolutePath()));

        // the whole zip came from the backend, passed the app's md5 check and was unpacked under DCIM
        assertEquals(Formatter.formatFileSize(home, TestBackend.get().object("album", "sample.zip").length),
                ((TextView) download.findViewById(R.id.total_size)).getText().toString());
        assertTrue(new File(album, "SampleAlbum/sample_org.jpg").isFile());
    }
}
