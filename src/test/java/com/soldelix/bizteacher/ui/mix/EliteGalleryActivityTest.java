/*
 * Tests EliteGalleryActivity, where a child's photos are picked for mixing. Seven photos are built
 * with the photo helper: six on one day and one on another. The screen is opened for a child
 * created on the backend. The test checks the day-grouped grid, then the pick limit reached
 * through select-all and single clicks. Last it checks what confirm hands back: the child id in
 * the result intent and the picked photos through StashHolder.
 */
package com.soldelix.bizteacher.ui.mix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.DateUtils;
import com.soldelix.tonot.uibase.tools.StashHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.util.AppProperties;
import memory.backend.MemoryBackend;

/** Picking a child's photos for mixing: photos by day, at most five, handed back on confirm. */
@RunWith(RobolectricTestRunner.class)
public class EliteGalleryActivityTest {

    /**
     * Each photo falls on the given day at hour 8 + i, and its md5 and path come from i so all are
     * distinct. For example, photo(6, 9) is at 14:00 on day 9, apart from the six day-5 photos.
     */
    private static PhotoInfo photo(int i, int day) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, day, 8 + i, 0, 0);
        PhotoInfo info = new PhotoInfo();
        info.setMd5("elite-" + i);
        info.setPath("/sdcard/DCIM/elite" + i + ".jpg");
        info.setTime(c.getTimeInMillis());
        return info;
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aDayIsPickedUpToTheLimitAndHandedBack() throws Exception {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        String schoolId = backend.createSchool("Bay Tree", "3 Tree Road", "555-0122");
        TestBackend.signInTeacher(schoolId, "Ms Kay");
        EntityService entities = RetrofitClient.instance().createApiService(EntityService.class);
        String classId = entities.createClass(new EntityService.CreateClassRequest("Owl", schoolId)).blockingFirst().data.id;
        // One name is added, so data.get(0) is that child's id.
        String childId = entities.addChild(new EntityService.AddChildRequest(classId, new String[]{"Kai"})).blockingFirst().data.get(0).id;
        // The refresh stores Kai locally, and the screen's name label is filled from there.
        DataCenter.getInstance().refreshRelations();
        List<PhotoInfo> photos = new ArrayList<>();
        // Six photos on one day, one more than the pick limit the toast asserts below report.
        for (int i = 0; i < 6; i++) {
            photos.add(photo(i, 5));
        }
        PhotoInfo otherDay = photo(6, 9);
        photos.add(otherDay);

        EliteGalleryActivity activity = Robolectric.buildActivity(EliteGalleryActivity.class,
                EliteGalleryActivity.newIntent(context, photos, childId, "o1")).setup().get();
        RecyclerView grid = activity.findViewById(R.id.photo_list);
        // The grid fills asynchronously; the loop idles the looper for up to 1000 rounds of 20 ms
        // until the adapter has items.
        for (int i = 0; i < 1000 && grid.getAdapter().getItemCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // a header for each of the two days and the seven photos
        assertEquals(9, grid.getAdapter().getItemCount());
        assertEquals("Kai", ((TextView) activity.findViewById(R.id.name)).getText().toString());

        // Select-all on day 5 meets six photos. The toast shows the limit, and the name label
        // shows five picked as Kai(5).
        activity.onSelectAll(DateUtils.getDayStart(photos.get(0).getTime()));
        assertEquals(activity.getString(R.string.photo_select_limit), ShadowToast.getTextOfLatestToast());
        assertEquals("Kai(5)", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        // Resetting the toasts makes the next check see only a toast raised by the following
        // click.
        ShadowToast.reset();
        // With five already picked, one more photo from the other day is refused with the same
        // toast.
        activity.onSelectClick(otherDay);
        assertEquals(activity.getString(R.string.photo_select_limit), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(childId, shadowOf(activity).getResultIntent().getStringExtra("child_id"));
        // The picked photos come back through StashHolder, not through the result intent, and
        // there are five of them.
        assertEquals(5, StashHolder.takeItems().size());
    }
}
