/*
 * Robolectric test of the art-matching flow from start to finish. The setup is a class with one
 * child, Ivy, linked to face group 8, a painting photo carrying a face from that group, and two
 * art photos a second old. ArtMatcherSelectorActivity opens with an ArtGalleryData that holds the
 * arts; a target is then selected, matched and confirmed. The ArtMatcherGalleryActivity it starts
 * is built from the captured intent. The test then checks that the painting sits under Ivy next to
 * an add-art cell, that the two arts land in the unknown section, and that the add-art cell leads
 * back to ArtGalleryActivity.
 */
package com.soldelix.bizteacher.ui.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.resource.IdRes;

/** Matching artworks: the made arts show in the strip, the class's grouped photos are the targets to match. */
@RunWith(RobolectricTestRunner.class)
public class ArtMatcherSelectorActivityTest {

    @Test
    public void artsAndTheClassPhotosToMatchThemAreListedAndAMatchListsThePaintingUnderItsChild() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Tulip").get(0);
        String ivy = TeacherFixture.addChildren(classId, "Ivy").get(0);
        TeacherFixture.group(8, ivy, classId);
        long now = System.currentTimeMillis();
        PhotoInfo painting = GroupedGalleryActivityTest.cameraPhoto("painting", now - 60000L);
        // The face puts the painting in group 8, the same group Ivy was linked to above.
        TeacherFixture.face(painting, 8, 0);
        // Each art becomes a GalleryPhotoItem that carries the path and time of its stored photo.
        List<GalleryPhotoItem> arts = new ArrayList<>();
        for (String name : new String[]{"art-a", "art-b"}) {
            PhotoInfo art = TeacherFixture.photo(name, now - 1000L);
            GalleryPhotoItem item = new GalleryPhotoItem();
            item.path = art.getPath();
            item.timeMillis = art.getTime();
            arts.add(item);
        }
        // The gallery is loaded with the painting so that it can appear among the target photos.
        GroupedGalleryActivityTest.loadGallery(painting);
        ArtGalleryData data = new ArtGalleryData();
        data.setArts(arts);

        ArtMatcherSelectorActivity activity = Robolectric.buildActivity(ArtMatcherSelectorActivity.class,
                ArtMatcherSelectorActivity.newIntent(TeacherFixture.context(), data)).setup().get();
        RecyclerView artStrip = activity.findViewById(IdRes.rv_art);
        RecyclerView targets = activity.findViewById(IdRes.rv_target);
        // The strip and the target list both fill asynchronously, so the test waits for both arts
        // and at least one target.
        TeacherFixture.await(() -> artStrip.getAdapter().getItemCount() == 2 && targets.getAdapter().getItemCount() > 0);

        assertEquals(2, artStrip.getAdapter().getItemCount());
        assertTrue(targets.getAdapter().getItemCount() > 0);

        // the painting is chosen as a target and matched: the gallery lists it under its child, with a
        // cell to add its art, and the two arts no child's face was found in as unknown
        int at = -1;
        // The loop scans the target rows for the first one that has a selection icon and stops as
        // soon as at is set.
        for (int i = 0; i < targets.getAdapter().getItemCount() && at < 0; i++) {
            at = TeacherFixture.row(targets, i).findViewById(IdRes.ivSelect) != null ? i : -1;
        }
        TeacherFixture.row(targets, at).findViewById(IdRes.ivSelect).performClick();
        // Matching asks for confirmation, and clicking the positive button of the latest dialog
        // confirms it.
        activity.findViewById(IdRes.btn_match).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        // Robolectric does not launch started activities itself, so the intent recorded by the
        // shadow is used to build the gallery screen.
        ArtMatcherGalleryActivity gallery = Robolectric.buildActivity(ArtMatcherGalleryActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView children = gallery.findViewById(IdRes.recycler_view);
        RecyclerView unknown = gallery.findViewById(IdRes.unknown_recycler_view);
        // Both lists of the gallery load asynchronously; the wait ends when there is exactly one
        // child row and one unknown row.
        TeacherFixture.await(() -> children.getAdapter().getItemCount() == 1 && unknown.getAdapter().getItemCount() == 1);
        // The single unknown row holds its own nested recycler of arts.
        RecyclerView unknownArts = TeacherFixture.row(unknown, 0).findViewById(IdRes.recyclerView);
        assertEquals(2, unknownArts.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, TeacherFixture.row(unknownArts, 1).findViewById(IdRes.ivImage).getVisibility());
        View child = TeacherFixture.row(children, 0);
        // The title is formatted from artChildTitle with the child's name and a count of 1.
        assertEquals(gallery.getString(R.string.artChildTitle, "Ivy", 1), ((TextView) child.findViewById(IdRes.tvTitle)).getText().toString());
        RecyclerView strip = child.findViewById(IdRes.recyclerView);
        assertEquals(View.VISIBLE, TeacherFixture.row(strip, 0).findViewById(IdRes.ivImage).getVisibility());
        // In the child's strip, row 0 shows the painting's art image and row 1 is the add-art
        // cell.
        View addArt = TeacherFixture.row(strip, 1).findViewById(IdRes.layoutAddArt);
        assertEquals(View.VISIBLE, addArt.getVisibility());
        addArt.performClick();
        // Tapping add-art is expected to start ArtGalleryActivity, which is checked through the
        // class name of the next started intent.
        assertEquals(ArtGalleryActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }
}
