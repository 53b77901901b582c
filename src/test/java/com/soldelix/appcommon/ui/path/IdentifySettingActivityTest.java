/*
 * Robolectric test of the identify-setting screen and its folder chooser. It writes camera photos
 * into DCIM/Camera, DCIM/Camera/Burst and Pictures/Outing, and registers each as a device photo.
 * Checking the toggle starts the chooser for a result. The test drives the chooser itself and then
 * feeds its result back to the settings screen. Helpers find a chooser row by its folder label and
 * the toolbar's confirm text. They also read the saved folder paths back from the config DAO, so
 * each step is checked in storage. A second chooser pass tests unticking rules, and switching off
 * checks that the stored folders are cleared.
 */
package com.soldelix.appcommon.ui.path;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.ChoosePathItem;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * /appcommon/identifySetting: switching recognition on opens the folder chooser, whose chosen folders
 * (a folder with its sub folders) are saved to t_config and switch recognition on.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentifySettingActivityTest {
    /** A photo the device's camera made in the folder. */
    private static void photo(File folder, String name) throws Exception {
        // Creates the folder and any parents first, so the file write cannot fail on a missing
        // directory.
        folder.mkdirs();
        File jpeg = new File(folder, name);
        Files.write(jpeg.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1});
        TeacherFixture.devicePhoto(jpeg);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Builds the chooser and waits for three rows, one for each folder that holds a photo: Camera,
     * Burst and Outing.
     */
    private static ChoosePathActivity openChooser(Intent intent) {
        ChoosePathActivity chooser = Robolectric.buildActivity(ChoosePathActivity.class, intent).setup().get();
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 3);
        return chooser;
    }

    /**
     * Returns the index of the row labelled with the folder name. An unknown name fails the test
     * with the name in the message.
     */
    private static int rowOf(ChoosePathActivity chooser, String name) {
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView label = TeacherFixture.row(list, i).findViewById(R.id.tv_album_name);
            if (name.contentEquals(label.getText())) {
                return i;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /**
     * Takes the last toolbar child that is a TextView with non-empty text and a click listener as
     * the confirm button, and clicks it.
     */
    private static void confirm(ChoosePathActivity chooser) {
        Toolbar toolbar = chooser.findViewById(R.id.appbar);
        View confirm = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView && ((TextView) toolbar.getChildAt(i)).getText().length() > 0
                    && toolbar.getChildAt(i).hasOnClickListeners()) {
                confirm = toolbar.getChildAt(i);
            }
        }
        confirm.performClick();
    }

    /**
     * Reads the path names of the saved chosen folders from the config DAO, in the DAO's order.
     */
    private static List<String> savedPaths() {
        List<String> paths = new ArrayList<>();
        for (ChoosePathItem item : StorageManager.getInstance().getConfigDao().getChoosePaths()) {
            paths.add(item.getPathName());
        }
        return paths;
    }

    @Test
    public void switchingOnSavesTheChosenFoldersWithTheirSubFolders() throws Exception {
        // A teacher account must exist before the config is written, since tearDown clears it.
        TeacherFixture.teacherWithClasses("Daisy");
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String outing = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Outing").getAbsolutePath();
        photo(new File(dcim, "Camera"), "a.jpg");
        photo(new File(dcim, "Camera/Burst"), "b.jpg");
        photo(new File(outing), "c.jpg");
        // Read and write storage permission are granted before the settings screen starts, after
        // the photos are written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        IdentifySettingActivity settings = Robolectric.buildActivity(IdentifySettingActivity.class,
                TeacherFixture.route("/appcommon/identifySetting", null)).setup().get();
        ToggleButton toggle = settings.findViewById(R.id.tb_identify);
        // The toggle must start off; only then does checking it start the chooser.
        assertTrue(!toggle.isChecked());
        toggle.setChecked(true);
        // The chooser is started for a result, so the intent is taken from the started-for-result
        // record.
        Intent next = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ChoosePathActivity.class.getName(), next.getComponent().getClassName());

        // DCIM folders come ticked by default; the teacher adds the outing folder
        ChoosePathActivity chooser = openChooser(next);
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        // Camera and its Burst sub folder are already ticked, so one click on Outing makes three
        // ticked folders.
        TeacherFixture.row(list, rowOf(chooser, "Outing")).performClick();
        confirm(chooser);

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        List<String> saved = savedPaths();
        // Three saved paths are Camera, Camera/Burst and Outing. The message prints the list if
        // the count differs.
        assertEquals(saved.toString(), 3, saved.size());
        assertTrue(saved.contains(outing) && saved.contains(dcim + "/Camera/Burst"));
        // Confirming also stores true under config key 4; false as the default means only a stored
        // true passes.
        assertTrue(StorageManager.getInstance().getConfigDao().getBoolean(4, false));

        // The chooser's result is handed to the settings screen by hand, since Robolectric does
        // not deliver it.
        shadowOf(settings).receiveResult(next, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertTrue(toggle.isChecked());
        assertEquals(settings.getString(R.string.identify_on),
                ((TextView) settings.findViewById(R.id.tv_status)).getText().toString());

        // opened again, unticking Camera unticks its sub folder; the last folder cannot be unticked
        ChoosePathActivity again = openChooser(ChoosePathActivity.newIntent(settings));
        RecyclerView againList = again.findViewById(R.id.recycler_view);
        // Unticking Camera also unticks Burst, leaving only Outing ticked.
        TeacherFixture.row(againList, rowOf(again, "Camera")).performClick();
        // A click on Outing would leave no folder ticked, so it is refused with a toast and Outing
        // stays ticked.
        TeacherFixture.row(againList, rowOf(again, "Outing")).performClick();
        assertEquals(settings.getString(R.string.choose_at_least_one_path), ShadowToast.getTextOfLatestToast());
        confirm(again);
        // After confirming, only the Outing path is saved.
        assertEquals(java.util.Collections.singletonList(outing), savedPaths());

        // switching off forgets the folders
        toggle.setChecked(false);
        // The defaults are the opposite of the expected values, so a stored empty string and a
        // stored false are needed to pass.
        assertEquals("", StorageManager.getInstance().getConfigDao().getString(1, null));
        assertTrue(!StorageManager.getInstance().getConfigDao().getBoolean(4, true));
    }
}
