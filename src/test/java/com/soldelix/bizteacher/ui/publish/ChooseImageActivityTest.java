/*
 * Picks device media through ChooseImageActivity with a cap of two. Three small files are written
 * under the app's external files directory and registered as device photos, and read permission is
 * granted before the screen opens. The test waits until the grid lists all three, taps the
 * selection mark on each row in grid order while recording each row's path, and then presses
 * finish. The returned paths must be the first two rows tapped, in that order.
 */
package com.soldelix.bizteacher.ui.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.libphoto.ChooseImageAdapter;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.AppProperties;

/** Picking device media: the grid lists MediaStore's files, taps pick up to the cap, finish returns them. */
@RunWith(RobolectricTestRunner.class)
public class ChooseImageActivityTest {

    /**
     * Creates the directory, writes a five-byte file and registers it through
     * TeacherFixture.devicePhoto so the chooser can list it. The File is returned so its absolute
     * path can be compared with the listed paths.
     */
    private static File jpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        }
        TeacherFixture.devicePhoto(file);
        return file;
    }

    @Test
    public void pickedPhotosUpToTheCapComeBackOnFinish() throws Exception {
        // AppProperties is set up with the context and "test" before any screen is built.
        AppProperties.init(TeacherFixture.context(), "test");
        File root = TeacherFixture.context().getExternalFilesDir(null);
        File a = jpeg(new File(root, "DCIM/Camera"), "a.jpg");
        File b = jpeg(new File(root, "DCIM/Camera"), "b.jpg");
        File c = jpeg(new File(root, "Pictures/School"), "c.jpg");
        // Permission is granted on the application before the chooser is built, because the
        // chooser lists external media.
        shadowOf((android.app.Application) TeacherFixture.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // max 2 is the cap that the third tap goes over; "to" and "media" are passed as they
        // stand.
        ChooseImageActivity activity = Robolectric.buildActivity(ChooseImageActivity.class,
                TeacherFixture.route("/biz/chooseMedias", p -> p.withInt("max", 2).withInt("to", 2)
                        .withBoolean("media", true))).setup().get();
        RecyclerView grid = activity.findViewById(R.id.photoList);
        TeacherFixture.await(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(3, grid.getAdapter().getItemCount());

        List<String> listed = new ArrayList<>();
        for (int i = 0; i < 3; i++) { // the third is over the cap of 2
            TeacherFixture.row(grid, i).findViewById(R.id.selected).performClick();
            ShadowLooper.idleMainLooper();
            // The path is read from the row's adapter item after each tap, so listed follows grid
            // order and not the order in which the files were created.
            listed.add(((ChooseImageAdapter) grid.getAdapter()).getItem(i).getPath());
        }
        // Compared as a set because the grid may list the files in a different order from the one
        // in which they were written.
        assertEquals(Set.of(a.getAbsolutePath(), b.getAbsolutePath(), c.getAbsolutePath()), new HashSet<>(listed));
        activity.findViewById(R.id.finish).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> picked = ChooseImageActivity.obtainResult(shadowOf(activity).getResultIntent());
        // With a cap of 2, only rows 0 and 1 count, for example [a, b] if the grid lists a, b, c.
        // The row tapped third is not returned.
        assertEquals(listed.subList(0, 2), picked);
    }
}
