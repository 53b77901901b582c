package com.soldelix.bizteacher.ui.gallery;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;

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

import java.util.ArrayList;
import java.util.List;

/** The home screen's Gallery sub-tab: the stored photos, one section a day, newest day first. */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void homeGalleryListsStoredPhotosByDay() throws Exception {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        teacherWithClasses("Maple");
        long now = System.currentTimeMillis();
        PhotoInfo older = GroupedGalleryActivityTest.cameraPhoto("gf-old", now - 3 * 24 * 3600_000L);
        PhotoInfo newer = GroupedGalleryActivityTest.cameraPhoto("gf-new", now - 1000);

        FragmentActivity home = Robolectric.buildActivity(TeacherActivity.class).setup().get();
        RecyclerView list = galleryList(home);
        await(() -> days(list).size() == 2);

        List<PagedEntries> days = days(list);
        assertEquals(2, days.size());
        assertEquals(List.of(newer.getMd5()), md5s(days.get(0)));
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
            md5s.add(item.photoInfo == null ? item.path : item.photoInfo.getMd5());
        }
        return md5s;
    }
}
