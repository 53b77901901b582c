/*
 * Starts GroupResultActivity with one class, one child Amy and two photos, of which only the older
 * one is in Amy's face group 11. It then reads the activity's two lists: the avatar list must hold
 * just Amy, and the photo list just her photo. shownPhotos pulls the md5 of each GalleryPhotoItem
 * out of the photo adapter and skips every other item type.
 */
package com.soldelix.bizteacher.ui.group.result;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.QuickPublishAvatarItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.quick.QuickPublishAvatarAdapter;
import com.soldelix.memory.R;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The group result: each named child is an avatar, and the chosen child's photos are listed by day. */
@RunWith(RobolectricTestRunner.class)
public class GroupResultActivityTest {

    @Test
    public void showsTheFirstChildsPhotos() throws Exception {
        String classId = teacherWithClasses("Sun").get(0);
        String childId = addChildren(classId, "Amy").get(0);
        long now = System.currentTimeMillis();
        PhotoInfo amy = photo("amy", now - 2000);
        // other is newer than amy but has no face in group 11, so it must stay off the list; the
        // one-photo assert catches it if it shows.
        PhotoInfo other = photo("other", now - 1000);
        group(11, childId, classId);
        face(amy, 11, 0);

        GroupResultActivity activity = Robolectric.buildActivity(GroupResultActivity.class,
                GroupResultActivity.newIntent(context(), null, false, false)).setup().get();
        RecyclerView avatars = activity.findViewById(R.id.avatar_recycler_view);
        RecyclerView photos = activity.findViewById(R.id.recycler_view);
        // The condition waits for any photo item; the size check below then rules out extra
        // photos.
        await(() -> !shownPhotos(photos).isEmpty());

        List<QuickPublishAvatarItem> groups = ((QuickPublishAvatarAdapter) avatars.getAdapter()).getData();
        // One avatar only, since Amy is the only child added and the only one with a group.
        assertEquals(1, groups.size());
        assertEquals("Amy", groups.get(0).getName());
        List<String> shown = shownPhotos(photos);
        assertEquals(1, shown.size());
        assertEquals(amy.getMd5(), shown.get(0));
    }

    private static List<String> shownPhotos(RecyclerView list) {
        List<String> md5s = new ArrayList<>();
        for (Object item : ((TypedItemList) list.getAdapter()).getItems()) {
            if (item instanceof GalleryPhotoItem) {
                md5s.add(((GalleryPhotoItem) item).photoInfo.getMd5());
            }
        }
        return md5s;
    }
}
