/*
 * Drives the messages screen under Robolectric. A teacher fixture is set up and both storage
 * permissions are granted, then the test long-presses the QR view and confirms the dialog. It
 * waits for the success toast and looks the saved PNG up in the media store by its DCIM path.
 */
package com.soldelix.memory.teacher.ui.message;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Me -> messages: a long press on the service's QR code saves it to the device's gallery. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    @After
    public void tearDown() {
        // Clears the account after every test, even a failing one, so the next test in the same
        // JVM starts signed out.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theQrCodeIsSavedToTheGallery() {
        Application app = RuntimeEnvironment.getApplication();
        TeacherFixture.teacherWithClasses("Maple");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MineFragment opens the screen with a plain intent.
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, MessageActivity.newIntent(app)).setup().get();

        screen.findViewById(R.id.view_one).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String saved = app.getString(R.string.str_help_save_success);
        // The toast can appear after the click has returned, so it is awaited before it is
        // asserted.
        await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        File qrCode = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "little_memory_service.png");
        // Matches the DATA column against the file's full path and selects only MIME_TYPE, so
        // column 0 of the first row holds the saved file's type.
        try (Cursor listed = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.MIME_TYPE}, MediaStore.Images.Media.DATA + " = ?",
                new String[]{qrCode.getAbsolutePath()}, null)) {
            listed.moveToFirst();
            assertEquals("image/png", listed.getString(0));
        }
    }
}
