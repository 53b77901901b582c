/*
 * Drives the grouped-gallery screen under Robolectric with one class, one child and three camera
 * photos, where only one photo carries the child's face. It checks that the list shows just the
 * two photos of no child, newer first, after a leading state item. The fixture helpers seed the
 * account, the group and the face, and tearDown clears the account so nothing carries into the
 * next test.
 */
package com.soldelix.bizteacher.ui.gallery;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.EliteGalleryStateItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The grouped gallery's page of unknown faces: photos of no child, newest first under a day row. */
@RunWith(RobolectricTestRunner.class)
public class GroupedUnknownFragmentTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void photosOfNoChildAreShownAndTheChildsAreNot() throws Exception {
        String classId = teacherWithClasses("Sun").get(0);
        String amyId = addChildren(classId, "Amy").get(0);
        // start is a minute back, so all three photo times (start plus 1, 2 and 3 seconds) fall
        // after it and before now; the same value goes into the route as the long extra start.
        long start = System.currentTimeMillis() - 60_000;
        PhotoInfo amy = GroupedGalleryActivityTest.cameraPhoto("gu-amy", start + 1000);
        PhotoInfo first = GroupedGalleryActivityTest.cameraPhoto("gu-first", start + 2000);
        PhotoInfo second = GroupedGalleryActivityTest.cameraPhoto("gu-second", start + 3000);
        // Group 41 is tied to Amy and her class, and only Amy's photo gets a face in it, which
        // leaves first and second as the photos of no child.
        group(41, amyId, classId);
        face(amy, 41, 0);
        GroupedGalleryActivityTest.loadGallery(second);

        Activity host = Robolectric.buildActivity(NewGroupedGalleryActivity.class,
                route("/biz/newGalleryGrouped", p -> p.withLong("start", start))).setup().get();
        RecyclerView list = host.findViewById(R.id.recyclerView);
        // The wait ends once two photo items are listed; the assert then fixes their order, with
        // second (start + 3000) ahead of first (start + 2000).
        await(() -> md5s(list).size() == 2);

        assertEquals(List.of(second.getMd5(), first.getMd5()), md5s(list));
        List items = ((com.soldelix.tonot.uibase.TypedItemList) list.getAdapter()).getItems();
        assertTrue(items.get(0) instanceof EliteGalleryStateItem);
        row(list, 0);
        row(list, 1);
    }

    /**
     * Collects the md5 of each GroupedGalleryPhotoItem in adapter order and skips other item
     * types, such as the state item at the top, so the result lines up with the expected
     * newest-first list.
     */
    private static List<String> md5s(RecyclerView list) {
        List<String> result = new ArrayList<>();
        for (Object item : ((com.soldelix.tonot.uibase.TypedItemList) list.getAdapter())
                .filterInstances(GroupedGalleryPhotoItem.class)) {
            result.add(((GroupedGalleryPhotoItem) item).galleryPhoto.photoInfo.getMd5());
        }
        return result;
    }
}
