package com.soldelix.bizteacher.ui.gallery;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.gallery.item.GalleryEntry;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The grouped children page (no host in the tree): each named child of a class shows its own photos. */
@RunWith(RobolectricTestRunner.class)
public class GroupedChildrenFragmentTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void eachNamedChildOfTheClassShowsItsOwnPhotos() throws Exception {
        String classId = teacherWithClasses("Sun").get(0);
        List<String> kids = addChildren(classId, "Amy", "Ben");
        long start = System.currentTimeMillis() - 60_000;
        PhotoInfo amy = GroupedGalleryActivityTest.cameraPhoto("gc-amy", start + 1000);
        PhotoInfo ben = GroupedGalleryActivityTest.cameraPhoto("gc-ben", start + 2000);
        group(31, kids.get(0), classId);
        face(amy, 31, 0);
        group(32, kids.get(1), classId);
        face(ben, 32, 0);
        GroupedGalleryActivityTest.loadGallery(ben);

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, GroupedChildrenFragment.newInstance(start, Long.MAX_VALUE)).commitNow();
        RecyclerView list = host.findViewById(R.id.recycler_view);
        await(() -> entries(list).size() == 2);

        List<String> shown = new ArrayList<>();
        for (GalleryEntry entry : entries(list)) {
            shown.add(entry.item.getTitle() + ":" + entry.item.photoEntries.get(0).galleryPhoto.photoInfo.getMd5());
        }
        assertEquals(List.of(kids.get(0) + ":" + amy.getMd5(), kids.get(1) + ":" + ben.getMd5()), shown);
    }

    private static List<GalleryEntry> entries(RecyclerView list) {
        return ((com.soldelix.tonot.uibase.TypedItemList) list.getAdapter()).filterInstances(GalleryEntry.class);
    }
}
