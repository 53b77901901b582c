/*
 * Stores two camera photos three days apart, loads the gallery index until the newer one is in it,
 * then opens GroupGalleryActivity through the /biz/galleryGroup route and inspects its list. The
 * adapter's items interleave day headers with GalleryPhotoItem rows. A photo's row position is
 * therefore taken from the full item list, not from the filtered photo list. Tapping that row is
 * expected to start EditDetailActivity. The wait uses peekNextStartedActivity, which leaves the
 * intent in place for getNextStartedActivity to take.
 */
package com.soldelix.bizteacher.ui.gallery;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.editdetail.EditDetailActivity;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** /biz/galleryGroup: the device's photos by day; a tap opens the photo's detail. */
@RunWith(RobolectricTestRunner.class)
public class GroupGalleryActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void listsStoredPhotosByDayAndOpensOnesDetail() throws Exception {
        teacherWithClasses("Maple");
        long now = System.currentTimeMillis();
        PhotoInfo older = GroupedGalleryActivityTest.cameraPhoto("gg-old", now - 3 * 24 * 3600_000L);
        PhotoInfo newer = GroupedGalleryActivityTest.cameraPhoto("gg-new", now - 1000);
        GroupedGalleryActivityTest.loadGallery(newer);

        GroupGalleryActivity activity = Robolectric.buildActivity(GroupGalleryActivity.class,
                route("/biz/galleryGroup", null)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List items = ((TypedItemList) list.getAdapter()).getItems();

        List<GalleryPhotoItem> photos = ((TypedItemList) list.getAdapter()).filterInstances(GalleryPhotoItem.class);
        assertEquals(2, photos.size());
        // Two photos on two different days give two headers, so there are four items in all.
        assertEquals(4, items.size()); // a day header before each photo
        // The index in the full item list, headers included, is the adapter position that row
        // expects.
        int at = items.indexOf(photos.get(0));
        row(list, at).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(EditDetailActivity.class.getName(), detail.getComponent().getClassName());
    }
}
