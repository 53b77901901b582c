/*
 * Follows the path from the grouped gallery into GroupSelectActivity and checks that removing one
 * photo drops its face relation from unknown group 12 while the other photo's relation stays. It
 * reuses the gallery test's helpers to seed camera photos and to find the album rows. It clicks
 * into the group, builds GroupSelectActivity from the intent the gallery started, picks the photo
 * first, confirms in the dialog, and reads GroupRelationDao.
 */
package com.soldelix.bizteacher.ui.group.select;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest.activityItems;
import static com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest.albums;
import static com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest.cameraPhoto;
import static com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest.loadGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.adapter.GroupSelectAdapter;
import com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivity;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;

/** An unknown face group's photos, opened from the grouped gallery: a picked photo is removed from the group. */
@RunWith(RobolectricTestRunner.class)
public class GroupSelectActivityTest {

    @Test
    public void removesThePickedPhotoFromTheGroup() throws Exception {
        teacherWithClasses("Sun");
        long start = System.currentTimeMillis() - 60_000;
        PhotoInfo first = cameraPhoto("first", start + 1000);
        PhotoInfo second = cameraPhoto("second", start + 2000);
        // Group 12 has no child or class, and both photos get a face in it at index 0.
        group(12, null, null);
        face(first, 12, 0);
        face(second, 12, 0);
        loadGallery(second);

        GroupedGalleryActivity gallery = Robolectric.buildActivity(GroupedGalleryActivity.class,
                route("/biz/galleryGrouped", p -> p.withLong("start", start))).setup().get();
        RecyclerView groups = gallery.findViewById(R.id.group_list);
        await(() -> !albums(groups).isEmpty());
        // The view i9 is taken from the row just above the first album in the list, hence the
        // index minus one; its click is what starts the next activity.
        row(groups, activityItems(groups).indexOf(albums(groups).get(0)) - 1).findViewById(R.id.i9).performClick();

        GroupSelectActivity activity = Robolectric.buildActivity(GroupSelectActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        RecyclerView photos = activity.findViewById(R.id.recycler_view);
        await(() -> photos.getAdapter().getItemCount() == 2);
        GroupSelectAdapter adapter = (GroupSelectAdapter) photos.getAdapter();
        // The adapter's order is not assumed: first's index is worked out from the data, 0 if it
        // leads and 1 otherwise.
        int picked = adapter.getData().get(0).getMd5().equals(first.getMd5()) ? 0 : 1;
        row(photos, picked).findViewById(R.id.check).performClick();
        activity.findViewById(R.id.only_self).performClick();
        // The dialog is looked up right after the only_self click, and its tvPositive view is
        // clicked to confirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();

        GroupRelationDao relations = GroupDataManager.getInstance().getTaskHelper();
        // The wait ends once the list drops to one row; then the relations of both photos in group
        // 12 are checked, and the remaining row must be second.
        await(() -> photos.getAdapter().getItemCount() == 1);
        assertTrue(relations.getByMd5AndGroup(first.getMd5(), 12).isEmpty());
        assertFalse(relations.getByMd5AndGroup(second.getMd5(), 12).isEmpty());
        assertEquals(second.getMd5(), adapter.getData().get(0).getMd5());
    }
}
