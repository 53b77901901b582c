/*
 * Drives the update offer from a backend release to the home screen's UpdateDialog. Each test
 * publishes a release with a higher version number, then launches TeacherActivity on the /app/home
 * route. It waits until the latest dialog is an UpdateDialog. The tests cover Later storing the
 * skipped version, a forced release hiding Later, and Update downloading the package and starting
 * an install intent. setUp signs in account u-update, and tearDown signs it out again.
 */
package app.update;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.data.local.AccountInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    /** Each test's release is newer than those published before it in this process. */
    private static int version = 100;

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("u-update");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        TeacherFixture.signOut();
    }

    /** A release published on the backend, which the home screen (opened by its route) offers. */
    private UpdateDialog offeredAtHome(boolean force) {
        // The package bytes are the text "apk " plus the version. The force flag decides whether
        // Later is offered.
        TestBackend.get().publishRelease(++version, "Faster albums", ("apk " + version).getBytes(), force);
        // setup() takes the routed home screen through its lifecycle, which is when the start
        // check runs.
        Robolectric.buildActivity(TeacherActivity.class, TeacherFixture.route("/app/home", null)).setup();
        // The dialog only appears after the asynchronous release check, so the test polls for it.
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void laterSkipsThatVersionSoTheStartCheckStopsAsking() {
        UpdateDialog dialog = offeredAtHome(false);
        assertEquals("Faster albums", ((TextView) dialog.findViewById(R.id.descTextId)).getText().toString());
        View later = dialog.findViewById(R.id.bt_close);
        assertEquals(View.VISIBLE, later.getVisibility());

        later.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        // The version stored as skipped is the one just published.
        assertEquals(version, DataCenter.getAccountStorage().getUserConfig().getSkippedVersion());
    }

    @Test
    public void aForcedUpdateOffersNoLater() {
        UpdateDialog dialog = offeredAtHome(true);
        assertEquals(View.GONE, dialog.findViewById(R.id.bt_close).getVisibility());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void updateDownloadsTheReleaseWhichPassesTheMd5CheckAndIsHandedToTheInstaller() {
        TeacherFixture.downloadsOnWifi();
        Application app = RuntimeEnvironment.getApplication();
        // the user has granted the storage the home screen asks for
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        UpdateDialog dialog = offeredAtHome(false);

        dialog.findViewById(R.id.updateButtonId).performClick();

        // peekNextStartedActivity waits without consuming the intent. getNextStartedActivity then
        // takes it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is passed as a content URI under the app's own provider authority, which is
        // the package name plus ".provider".
        assertEquals(app.getPackageName() + ".provider", install.getData().getAuthority());
    }
}
