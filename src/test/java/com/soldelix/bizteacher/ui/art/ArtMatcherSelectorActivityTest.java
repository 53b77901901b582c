package com.soldelix.bizteacher.ui.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.resource.IdRes;

/** Matching artworks: the made arts show in the strip, the class's grouped photos are the targets to match. */
@RunWith(RobolectricTestRunner.class)
public class ArtMatcherSelectorActivityTest {

    @Test
    public void artsAndTheClassPhotosToMatchThemAreListed() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Tulip").get(0);
        String ivy = TeacherFixture.addChildren(classId, "Ivy").get(0);
        TeacherFixture.group(8, ivy, classId);
        long now = System.currentTimeMillis();
        PhotoInfo painting = GroupedGalleryActivityTest.cameraPhoto("painting", now - 60000L);
        TeacherFixture.face(painting, 8, 0);
        List<GalleryPhotoItem> arts = new ArrayList<>();
        for (String name : new String[]{"art-a", "art-b"}) {
            PhotoInfo art = TeacherFixture.photo(name, now - 1000L);
            GalleryPhotoItem item = new GalleryPhotoItem();
            item.path = art.getPath();
            item.timeMillis = art.getTime();
            arts.add(item);
        }
        GroupedGalleryActivityTest.loadGallery(painting);
        ArtGalleryData data = new ArtGalleryData();
        data.setArts(arts);

        ArtMatcherSelectorActivity activity = Robolectric.buildActivity(ArtMatcherSelectorActivity.class,
                ArtMatcherSelectorActivity.newIntent(TeacherFixture.context(), data)).setup().get();
        RecyclerView artStrip = activity.findViewById(IdRes.rv_art);
        RecyclerView targets = activity.findViewById(IdRes.rv_target);
        TeacherFixture.await(() -> artStrip.getAdapter().getItemCount() == 2 && targets.getAdapter().getItemCount() > 0);

        assertEquals(2, artStrip.getAdapter().getItemCount());
        assertTrue(targets.getAdapter().getItemCount() > 0);
    }
}
