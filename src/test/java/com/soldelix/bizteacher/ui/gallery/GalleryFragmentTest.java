/*
 * Seeds photos from two sources: stored camera photos made with
 * GroupedGalleryActivityTest.cameraPhoto, and real JPEGs written to DCIM/Camera and registered
 * with devicePhoto. It then opens the teacher home screen and inspects the Gallery tab's list,
 * whose adapter is a TypedItemList. days filters that list down to its PagedEntries sections, and
 * md5s turns each section into keys that can be compared with the expected set. tearDown clears
 * the account so that the next test starts without one.
 */
package com.soldelix.bizteacher.ui.gallery;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.PagedEntries;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The home screen's Gallery sub-tab: the stored photos and the device's, one section a day, newest day first. */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void homeGalleryListsStoredAndDevicePhotosByDay() throws Exception {
        // The device photos are real files under external storage, so read and write permissions
        // are granted before anything touches DCIM.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        teacherWithClasses("Maple");
        long now = System.currentTimeMillis();
        // Three days back puts this photo in a separate day section. The newer photo is only a
        // second old, so it shares today's section with the device photos.
        PhotoInfo older = GroupedGalleryActivityTest.cameraPhoto("gf-old", now - 3 * 24 * 3600_000L);
        PhotoInfo newer = GroupedGalleryActivityTest.cameraPhoto("gf-new", now - 1000);
        // The expected first day mixes two kinds of key, as md5s does: the stored photo is matched
        // by its md5 and each device photo by its absolute path.
        Set<String> today = new HashSet<>(List.of(newer.getMd5()));
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        for (String name : new String[]{"slide", "sandpit"}) { // two photos the device's camera takes now
            File jpeg = new File(camera, name + ".jpg");
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Each bitmap is filled with a colour from its name's hash, so the two JPEGs differ in
            // content.
            picture.eraseColor(name.hashCode());
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            devicePhoto(jpeg);
            today.add(jpeg.getAbsolutePath());
        }

        FragmentActivity home = Robolectric.buildActivity(TeacherActivity.class).setup().get();
        RecyclerView list = galleryList(home);
        // Waits for exactly two days with three entries in the newest one: the stored newer photo
        // plus the two device photos.
        await(() -> days(list).size() == 2 && days(list).get(0).pages.size() == 3);

        List<PagedEntries> days = days(list);
        assertEquals(2, days.size());
        assertEquals(today, new HashSet<>(md5s(days.get(0))));
        // The returned row is not used; binding the first day's row only has to lay out without
        // throwing.
        row(list, ((TypedItemList) list.getAdapter()).getItems().indexOf(days.get(0))); // today's photos are laid out
        assertEquals(List.of(older.getMd5()), md5s(days.get(1)));
    }

    /** The Gallery tab's day list on the app's home screen, once the tab is shown. */
    static RecyclerView galleryList(FragmentActivity home) {
        return homeTabPage(home, GalleryFragment.class).findViewById(R.id.O3);
    }

    private static List<PagedEntries> days(RecyclerView list) {
        return ((TypedItemList) list.getAdapter()).filterInstances(PagedEntries.class);
    }

    private static List<String> md5s(PagedEntries day) {
        List<String> md5s = new ArrayList<>();
        for (GalleryPhotoItem item : day.pages) {
            // Entries with no photoInfo, such as the device-only photos, use their path as the
            // key.
            md5s.add(item.photoInfo == null ? item.path : item.photoInfo.getMd5());
        }
        return md5s;
    }
}
