/*
 * Exercises the settings screen and the screens it opens against the test backend: toggles written
 * to UserConfig, the class card, update checks, the sample album download for trial teachers, the
 * keep-alive screen and the log feedback screen. setUp initialises AppProperties and DataCenter,
 * then logs in through the WeChat login API and waits for the relations sync; tearDown clears the
 * account. Helpers build the activity, write entity rows straight into account storage, replace
 * the backend's sample zip over HTTP and click through the sample download dialogs. Asynchronous
 * results are waited for with TeacherFixture.await.
 */
package com.soldelix.appcommon.common;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.uibase.tools.StashHolder;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.config.ApiUrls;
import app.config2.UserConfig;
import app.update.UpdateDialog;
import app.ui.res.dialog.TaskProgressDialog;
import com.soldelix.appcommon.ui.reportlog.NewUploadLogActivity;
import app.data.local.AccountInfo;
import app.util.AppProperties;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // Obtains the test backend before the app is initialised and the login request below is
        // sent.
        TestBackend.get();
        app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        DataCenter.getInstance().init(app);
        login("wx-setting");
    }

    private static AccountInfo login(String code) {
        return login(code, false);
    }

    /**
     * Logs in with the given code through the Retrofit client, blocking until the response
     * arrives, then turns the response into an AccountInfo and installs it in DataCenter. trial
     * sets onTrial on the request; the sample album test uses it to get a trial teacher.
     */
    private static AccountInfo login(String code, boolean trial) {
        LoginRequest request = new LoginRequest();
        request.loginCode = code;
        request.onTrial = trial;
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        AccountInfo account = AccountInfo.fromLoginResponse(login);
        DataCenter.getInstance().setAccount(account);
        // The start-up relations sync rewrites the teacher's relations, so it finishes first.
        for (int i = 0; i < 1500 && !DataCenter.getInstance().isRelationsLoaded(); i++) {
            // Waits at most 1500 rounds of 20 ms, about 30 seconds, and then returns even if the
            // relations are still not loaded; an interrupt fails the test.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return account;
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Writes an entity row straight into the account's entity table, using the current time as its
     * update time.
     */
    private static void storeEntity(String uid, String name, int type) {
        EntityInfo info = new EntityInfo();
        info.setUid(uid);
        info.setNickname(name);
        info.setType(type);
        info.setUpdateTime(System.currentTimeMillis());
        DataCenter.getAccountStorage().getEntityDao().save(info);
    }

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).create().start().resume().get();
    }

    @Test
    public void theSwitchesStoreTheirSettings() {
        SettingActivity screen = open();
        UserConfig config = DataCenter.getAccountStorage().getUserConfig();

        // Each click flips the toggle and writes at once: config key 59 goes from 0 to 1 and back,
        // read with default 0 so a missing key counts as off.
        screen.findViewById(R.id.highQualityToggle).performClick();
        assertEquals(1, config.getInt(59, 0));
        screen.findViewById(R.id.highQualityToggle).performClick();
        assertEquals(0, config.getInt(59, 0));

        // On is 2 (the group screen then opens the camera by itself), off is 1.
        screen.findViewById(R.id.autoGotoCameraToggle).performClick();
        assertEquals(2, config.getMode());
        screen.findViewById(R.id.autoGotoCameraToggle).performClick();
        assertEquals(1, config.getMode());

        // The starting value is read first because the test only checks that one click inverts it,
        // whatever the default is.
        boolean cellular = config.isCellularSyncEnabled();
        screen.findViewById(R.id.cellularSyncToggle).performClick();
        assertEquals(!cellular, config.isCellularSyncEnabled());
    }

    @Test
    public void theClassCardShowsTheSchoolAndClassOfTheCurrentClass() {
        storeEntity("school-s", "Hill School", 5);
        storeEntity("class-s", "Sunflower", 4);
        // Links the school to the class with relation type 3 before the screen opens, so the card
        // can find the class's school.
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("school-s", 3, "class-s");
        SettingActivity screen = open();

        // The current class is set after the screen has opened, so the card has to react to the
        // change; await polls until its text is filled.
        DataCenter.getAccountStorage().setCurrentClassId("class-s");

        TextView name = screen.findViewById(R.id.classCardName);
        await(() -> name.getText().length() > 0);
        // The card joins the school name and the class name with two spaces.
        assertEquals("Hill School  Sunflower", name.getText().toString());
    }

    @Test
    public void checkingForUpdatesWithStorageGrantedAsksTheServerRecordsTheGrantAndOffersAPublishedRelease() {
        // Write access is granted before the click, and the guide choice starts at 1.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The user had declined the camera storage choice before.
        DataCenter.getAccountStorage().getUserConfig().setGuideChoice(1);
        SettingActivity screen = open();

        screen.findViewById(R.id.checkUpdateText).performClick();

        // With the permission held, the check moves the guide choice from 1 to 2.
        assertEquals(2, DataCenter.getAccountStorage().getUserConfig().getGuideChoice());
        String latest = app.getString(R.string.latestVersion);
        // No release has been published yet, so the toast shows R.string.latestVersion; await
        // waits because the answer comes asynchronously.
        await(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(latest, ShadowToast.getTextOfLatestToast());

        // a release published on the backend is offered
        TestBackend.get().publishRelease(2, "Faster albums", new byte[]{1}, false);
        // The second check finds the release published with version 2 and shows an UpdateDialog,
        // which await waits for.
        screen.findViewById(R.id.checkUpdateText).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTrialTeachersSampleEntryRefusesAZipOfOtherBytesAndUnpacksTheSampleAlbum() throws Exception {
        // Logs in again as a trial teacher, replacing the account from setUp, because the sample
        // entry is checked to be visible for this account.
        login("wx-setting-trial", true);
        TeacherFixture.downloadsOnWifi();
        SettingActivity screen = open();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SampleOfMemory");
        // Keeps the backend's own sample bytes so they can be put back after the bad zip.
        byte[] sample = TestBackend.get().object("album", "sample.zip");

        // First a zip with the expected entry name but other content: the download must be
        // refused, its dialog closed, the failure toast shown and no album folder left in DCIM.
        putSample(TeacherFixture.zip("SampleAlbum/sample_org.jpg", "other"));
        Dialog refused = downloadSample(screen);
        await(() -> !refused.isShowing());
        assertEquals(app.getString(R.string.loadFailedText), ShadowToast.getTextOfLatestToast());
        assertFalse(album.exists());

        // With the real bytes restored, the second download unpacks; the album path being handed
        // to the media scanner marks the end of the work.
        putSample(sample);
        downloadSample(screen);
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(album.getAbsolutePath()));
        assertTrue(new File(album, "SampleAlbum/sample_org.jpg").isFile());
    }

    /** The entry, shown to a trial teacher, asks first; the download runs under its own dialog. */
    private static Dialog downloadSample(SettingActivity screen) {
        // The visibility is asserted first, so an account without the entry fails here rather than
        // at the click.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sampleEntry).getVisibility());
        screen.findViewById(R.id.sampleEntry).performClick();
        // The latest dialog is the confirmation; clicking tvPositive replaces it with the download
        // dialog, which is returned to the caller.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The backend's sample album object now holds these bytes. */
    private static void putSample(byte[] zip) throws Exception {
        // Sends a blocking PUT to the sample zip URL and closes the response at once without
        // reading its body.
        new OkHttpClient().newCall(new Request.Builder().url(ApiUrls.SAMPLE_ZIP_URL)
                .put(RequestBody.create(MediaType.parse("application/zip"), zip)).build()).execute().close();
    }

    @Test
    public void theKeepAliveEntryOpensItsScreenWhoseSwitchesPersist() {
        SettingActivity screen = open();

        screen.findViewById(R.id.keepAliveEntry).performClick();

        // The click's intent must name KeepAliveActivity, and the screen built from it must not
        // finish on start.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(KeepAliveActivity.class.getName(), next.getComponent().getClassName());
        KeepAliveActivity keepAlive = Robolectric.buildActivity(KeepAliveActivity.class, next).create().start().resume().get();
        assertFalse(keepAlive.isFinishing());
        UserConfig config = DataCenter.getAccountStorage().getUserConfig();
        // Each toggle's value is read before its click, so the test only needs a flip, whatever
        // the stored default.
        boolean autoStart = config.isSetting36();
        keepAlive.findViewById(R.id.autoStartToggle).performClick();
        assertEquals(!autoStart, config.isSetting36());
        boolean lockScreen = config.isSetting37();
        keepAlive.findViewById(R.id.lockScreenToggle).performClick();
        assertEquals(!lockScreen, config.isSetting37());
        TextView status = keepAlive.findViewById(R.id.batteryStatusText);
        // Only checks that the battery status text is non-empty, not what it says.
        assertTrue(status.getText().length() > 0);
    }

    @Test
    public void theUploadLogEntryOpensTheFeedbackScreenWhereTextEnablesSendingAndTheLogsAreShared() throws Exception {
        SettingActivity screen = open();

        screen.findViewById(R.id.uploadLogText).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewUploadLogActivity.class.getName(), next.getComponent().getClassName());
        NewUploadLogActivity feedback = Robolectric.buildActivity(NewUploadLogActivity.class, next).create().start().resume().get();
        TextView send = feedback.findViewById(R.id.tvBtnAction);
        // Send starts disabled while the problem box is empty.
        assertFalse(send.isEnabled());
        ((TextView) feedback.findViewById(R.id.editProblems)).setText(" photos missing ");
        assertTrue(send.isEnabled());
        // The counter shows the trimmed length: " photos missing " has 16 characters, but 14 once
        // the outer spaces are dropped, against a limit of 500.
        assertEquals("14/500", ((TextView) feedback.findViewById(R.id.tvInputtedCase)).getText().toString());

        // the share button zips the logs and offers the zip through the app's file provider
        TextView share = feedback.findViewById(R.id.tvShareLoading);
        assertEquals(app.getString(R.string.app_common_feedback_share_log), share.getText().toString());
        share.performClick();
        // A one-element array lets the lambda store the started intent, because a lambda can only
        // capture effectively final locals.
        Intent[] chooser = new Intent[1];
        // getNextStartedActivity pops the queue, so the await keeps the first non-null intent,
        // which is a chooser wrapping the send intent in EXTRA_INTENT.
        await(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent shared = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        Uri zip = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is served under the authority of the package name plus ".provider"; opening it
        // through the content resolver and reading one entry shows it is a zip with at least one
        // entry.
        assertEquals(app.getPackageName() + ".provider", zip.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(zip)) {
            assertTrue(new ZipInputStream(in).getNextEntry() != null);
        }
    }

    @Test
    public void sendingUploadsTheLogsAndTwoPhotosUnderAProgressDialog() throws Exception {
        // Opens the feedback screen straight from the settings click, without the intent checks
        // done in the previous test.
        open().findViewById(R.id.uploadLogText).performClick();
        NewUploadLogActivity feedback = Robolectric.buildActivity(NewUploadLogActivity.class,
                shadowOf(app).getNextStartedActivity()).create().start().resume().get();
        ((TextView) feedback.findViewById(R.id.editProblems)).setText("photos missing");

        // two photos come back from the media picker that the add cell opens
        RecyclerView medias = feedback.findViewById(R.id.recyclerMedias);
        // Row 0 is the add cell, and its click starts the media picker for a result.
        TeacherFixture.row(medias, 0).findViewById(R.id.iv_item_media_img).performClick();
        Intent picker = shadowOf(feedback).getNextStartedActivityForResult().intent;
        List<String> paths = new ArrayList<>();
        for (String name : new String[]{"kite", "boat"}) {
            // Both photos get the same timestamp; only their paths are passed on.
            paths.add(TeacherFixture.photo(name, 1_700_000_000_000L).getPath());
        }
        // The chosen paths travel through StashHolder and not through the result intent, so they
        // are stashed before an empty RESULT_OK intent is delivered.
        StashHolder.stashItems(paths);
        shadowOf(feedback).receiveResult(picker, Activity.RESULT_OK, new Intent());
        // Two photos plus the add cell make three items, and row 1 is a photo that shows its close
        // button.
        await(() -> medias.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, TeacherFixture.row(medias, 1).findViewById(R.id.iv_item_close).getVisibility());

        // sending shows the upload's progress until the logs and photos are up, then closes
        feedback.findViewById(R.id.tvBtnAction).performClick();
        // Right after the click, the latest dialog must already be a showing TaskProgressDialog
        // with a non-empty title.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof TaskProgressDialog && progress.isShowing());
        assertTrue(((TextView) progress.findViewById(R.id.tv_task_title)).getText().length() > 0);
        // Waits for the screen to finish, then checks that the progress dialog closed along with
        // it.
        await(feedback::isFinishing);
        assertTrue(feedback.isFinishing());
        assertFalse(progress.isShowing());
    }
}
