/*
 * Drives the customer service screen under Robolectric to check that a long press on the QR image,
 * confirmed in the dialog it raises, writes a non-empty PNG into DCIM and shows the success toast.
 * setUp signs a teacher into a newly created school on the test backend before each test, and
 * tearDown clears the account afterwards, so each test starts signed in and leaves no account
 * behind. The toast arrives only after work posted to the main looper, so the test pumps the
 * looper until it appears and only then looks at the file.
 */
package com.soldelix.appcommon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.memory.R;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Help page -> customer service: a long press saves the service QR code into DCIM. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceHelpActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Signs in against the shared test backend; the account stays in DataCenter until tearDown
        // clears it.
        TestBackend.signInTeacher(TestBackend.get().createSchool("Hill School", "Road 1", "555"), "Miss Wang");
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aLongPressSavesTheQrCodeIntoDcim() throws Exception {
        // Grants both storage permissions before the screen starts, so the save runs with write
        // access to public storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The help web page opens this screen with a plain intent.
        CustomerServiceHelpActivity screen = Robolectric.buildActivity(CustomerServiceHelpActivity.class,
                new Intent(app, CustomerServiceHelpActivity.class)).create().start().resume().get();

        // The long press raises an AlertDialog, and clicking its positive button confirms the
        // save.
        screen.findViewById(R.id.customerServiceImage).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String saved = app.getString(R.string.saveImageSuccess);
        // Polls at most 1000 times, idling the main looper and sleeping 10 ms each round, so about
        // 10 seconds at most; the loop stops as soon as the latest toast shows the success text.
        for (int i = 0; i < 1000 && !saved.equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails here if the loop ran out before the success toast appeared.
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        // File.length() returns 0 for a missing file, so this single check covers both that the
        // file exists and that it has content.
        File qr = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "little_memory_helper.png");
        assertTrue(qr.length() > 0);
    }
}
