/*
 * Builds a class with two children, gives each child a face group that holds one camera photo, and
 * leaves a third photo in no child's group. It then taps a view on the home screen's Gallery tab
 * that starts NewGroupedGalleryActivity, and builds that screen from the intent. The screen holds
 * two lists: children, with a GalleryEntry header per child followed by its photos, and unknown,
 * with a GroupedGalleryPhotoItem row for each photo of no child. The checks pair each child's
 * title with the md5 of its first photo, in list order, and bind the header and photo rows so that
 * they must lay out.
 */
package com.soldelix.bizteacher.ui.gallery;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.gallery.item.GalleryEntry;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The gallery's report button opens the grouped pages: each named child of the class with its own photos, and the photos of no child. */
@RunWith(RobolectricTestRunner.class)
public class GroupedChildrenFragmentTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void reportButtonOpensEachChildsPhotosAndThePhotosOfNoChild() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        String classId = teacherWithClasses("Sun").get(0);
        List<String> kids = addChildren(classId, "Amy", "Ben");
        // Starting a minute back, with the photos one second apart, keeps all three inside the
        // last minute and gives them a fixed order.
        long start = System.currentTimeMillis() - 60_000;
        PhotoInfo amy = GroupedGalleryActivityTest.cameraPhoto("gc-amy", start + 1000);
        PhotoInfo ben = GroupedGalleryActivityTest.cameraPhoto("gc-ben", start + 2000);
        PhotoInfo stranger = GroupedGalleryActivityTest.cameraPhoto("gc-stranger", start + 3000);
        // group and face tie a photo to a face group owned by a child of the class: 31 belongs to
        // Amy and 32 to Ben. stranger gets no face, so it belongs to no child.
        group(31, kids.get(0), classId);
        face(amy, 31, 0);
        group(32, kids.get(1), classId);
        face(ben, 32, 0);

        FragmentActivity home = Robolectric.buildActivity(TeacherActivity.class).setup().get();
        // Waits for stranger, the last photo taken, to be indexed before the tap, so the grouped
        // screen opens on a full index.
        await(() -> GalleryPhotoManager.getInstance().getPhotoByMd5(stranger.getMd5()) != null);
        homeTabPage(home, GalleryFragment.class).findViewById(R.id.S5).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(NewGroupedGalleryActivity.class.getName(), opened.getComponent().getClassName());
        Activity grouped = Robolectric.buildActivity(NewGroupedGalleryActivity.class, opened).setup().get();

        RecyclerView children = grouped.findViewById(R.id.recycler_view);
        RecyclerView unknown = grouped.findViewById(R.id.recyclerView);
        await(() -> items(children, GalleryEntry.class).size() == 2 && items(unknown, GroupedGalleryPhotoItem.class).size() == 1);
        List<String> shown = new ArrayList<>();
        for (GalleryEntry entry : items(children, GalleryEntry.class)) {
            int header = ((TypedItemList) children.getAdapter()).getItems().indexOf(entry);
            row(children, header);
            // header + 1 relies on a child's photos following its header directly in the item
            // list.
            row(children, header + 1); // the child's first photo
            shown.add(entry.item.getTitle() + ":" + entry.item.photoEntries.get(0).galleryPhoto.photoInfo.getMd5());
        }
        // The titles are the child ids returned by addChildren, expected in the order the children
        // were added: Amy first, then Ben.
        assertEquals(List.of(kids.get(0) + ":" + amy.getMd5(), kids.get(1) + ":" + ben.getMd5()), shown);
        GroupedGalleryPhotoItem other = items(unknown, GroupedGalleryPhotoItem.class).get(0);
        assertEquals(stranger.getMd5(), other.galleryPhoto.photoInfo.getMd5());
        row(unknown, ((TypedItemList) unknown.getAdapter()).getItems().indexOf(other));
    }

    /**
     * Filters the adapter's TypedItemList down to rows of one class, kept in list order.
     */
    private static <T> List<T> items(RecyclerView list, Class<T> kind) {
        return ((TypedItemList) list.getAdapter()).filterInstances(kind);
    }
}
