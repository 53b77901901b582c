/*
 * Tests how MixEditActivity sorts the chosen photos and fills its album bar. Ivy is bound to face
 * group 7, and two of the three photos carry a face in that group. The activity is opened with all
 * three. It must put two photos in Ivy's slots and the third under "Unknown". It must also list
 * the class's two album orders, with the first selected, and a tap on the second row must move the
 * selection there.
 */
package com.soldelix.bizteacher.ui.mix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.MixEditPhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.mix.adapter.AlbumGroupAdapter;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Mix layouts: the chosen photos fill the slots of the child whose face group they show, the rest go to "Unknown";
 * the class's albums are offered in the album bar, and a tap selects another.
 */
@RunWith(RobolectricTestRunner.class)
public class MixEditActivityTest {

    @Test
    public void chosenPhotosFillTheChildsSlotsAndTheClassAlbumsAreOffered() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Sunflower").get(0);
        String ivy = TeacherFixture.addChildren(classId, "Ivy").get(0);
        // End time one day ahead: 86,400,000 ms is 24 hours.
        long end = System.currentTimeMillis() + 86_400_000L;
        // The two orders differ in their fourth argument, 2 and 10. The album names checked below
        // begin with 2P and 10P.
        TestBackend.get().createAlbumOrders(classId, "Grow 2025", 2, 2, "paper", end);
        TestBackend.get().createAlbumOrders(classId, "Grow 2026", 2, 10, "paper", end);
        TeacherFixture.group(7, ivy, classId);
        PhotoInfo swing = TeacherFixture.photo("swing", 2000L);
        PhotoInfo slide = TeacherFixture.photo("slide", 1000L);
        PhotoInfo sky = TeacherFixture.photo("sky", 3000L);
        // Only swing and slide get faces in group 7; sky has none, so it is expected under
        // "Unknown".
        TeacherFixture.face(swing, 7, 0);
        TeacherFixture.face(slide, 7, 0);

        MixEditActivity activity = Robolectric.buildActivity(MixEditActivity.class, MixEditActivity.newIntent(
                TeacherFixture.context(), Arrays.asList(slide, swing, sky), -1, null, classId, ivy)).setup().get();
        // The "Unknown" entry appearing is taken as the point when sorting into children is done.
        TeacherFixture.await(() -> activity.getPhotosOfChild("Unknown") != null);

        List<MixEditPhotoInfo> slots = activity.getPhotosOfChild(ivy);
        assertEquals(2, slots.size());
        assertEquals(1, activity.getPhotosOfChild("Unknown").size());
        assertEquals(sky.getMd5(), activity.getPhotosOfChild("Unknown").get(0).photoInfo.getMd5());

        RecyclerView albums = activity.findViewById(R.id.album_group_list);
        TeacherFixture.await(() -> albums.getVisibility() == View.VISIBLE);
        AlbumGroupAdapter adapter = (AlbumGroupAdapter) albums.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = TeacherFixture.row(albums, i);
            names.add(((TextView) row.findViewById(R.id.tv_album_name)).getText().toString());
            assertEquals("paper", ((TextView) row.findViewById(R.id.tv_album_material)).getText().toString());
        }
        // The bar's row order is not asserted, so the names are sorted before comparing.
        Collections.sort(names);
        assertEquals(Arrays.asList("10P" + activity.getString(R.string.album_name_default),
                "2P" + activity.getString(R.string.album_name_default)), names);
        // The first row starts out selected; clicking row 1 makes its id the selected one.
        assertEquals(adapter.getUniqueIdAt(0), adapter.getSelectedId());
        TeacherFixture.row(albums, 1).performClick();
        assertEquals(adapter.getUniqueIdAt(1), adapter.getSelectedId());
    }
}
