/*
 * Checks the save page's save-all path end to end. Mattings made by the fixture are passed in
 * through createIntent, the header action and its confirming dialog are clicked, and the test
 * waits until the page finishes. Each made picture must then be a decodable image in the public
 * DCIM "imgArts" folder, and both the group database and the gallery manager must know it by its
 * saved path.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.save.page.activity;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.MattingFixture;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import app.fentevia.GroupDataManager;
import app.resource3.ViewIds;

/** Saving made pictures: opened the way the matting screen opens it once its pictures are made. */
@RunWith(RobolectricTestRunner.class)
public class SavePageActivityTest {

    @Test
    public void saveAllCopiesTheMattingsToDcimAndAddsThemToTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TeacherFixture.teacherWithClasses("Sunflowers");
        // Write permission is granted before the page opens, so copying into the public DCIM
        // folder is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<GalleryPhotoItem> made = MattingFixture.mattingsMadeByHand();
        // Precondition for the save: every made item carries extra data with a name set.
        assertTrue(made.stream().allMatch(i -> i.extraData != null && i.extraData.name != null));

        // BatchImageMattingView.toSaveItems
        Activity page = Robolectric.buildActivity(SavePageActivity.class,
                SavePageActivity.Companion.createIntent(app, made, 1)).setup().get();
        // The header action may show up only after the page finishes loading, so the test polls
        // for it before clicking.
        await(() -> page.findViewById(ViewIds.headerRightOpt) != null);
        page.findViewById(ViewIds.headerRightOpt).performClick();
        // The header click opens a confirm dialog; only its positive button starts the save.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        await(page::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "imgArts");
        for (GalleryPhotoItem item : made) {
            // After saving, each item's extraData.summary holds the path of its copy.
            File saved = new File(item.extraData.summary);
            assertEquals(dcim, saved.getParentFile());
            // a picture, copied out of the cache the screen empties on leaving
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the bounds are decoded, with no pixels; a width and height above zero show the
            // file is a readable image.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(saved.getAbsolutePath(), bounds);
            assertTrue(bounds.outWidth > 0 && bounds.outHeight > 0);
            // The saved path must be known both to the group database and to the gallery manager.
            assertNotNull(GroupDataManager.getInstance().getGroupDao().findByPath(saved.getAbsolutePath()));
            assertNotNull(GalleryPhotoManager.getInstance().getPhotoByPath(saved.getAbsolutePath()));
        }
    }
}
