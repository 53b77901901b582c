/*
 * Exercises the group photo picker in SMART_ALBUM mode for group 610, holding three photos taken
 * on two days. open() seeds the account, the photos and their faces, starts the activity with an
 * optional preselected list, and waits for the grid's five rows; it also fills the photo fields
 * used later to check the returned md5s. The tests either pick photos in the grid, use a day's
 * select-all and confirm through btn_confirm, reading the result with obtainResult, or delete from
 * the selected strip to check where its overflow hint sits.
 */
package com.soldelix.bizgroup.ui.select;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The group photo picker (smart album): photos of the group by day; picks come back oldest first. */
@RunWith(RobolectricTestRunner.class)
public class SelectGroupPhotoActivityTest {
    /**
     * Set by open() on each call, so they hold values only after open has run.
     */
    private PhotoInfo morning;
    private PhotoInfo noon;
    private PhotoInfo nextDay;

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Builds a local-time instant on the given day of the month fixed in the code, at the given
     * hour; seconds are zeroed but milliseconds keep the current clock's value.
     */
    private static long at(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, day, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    private SelectGroupPhotoActivity open(ArrayList<PhotoFeatureItem> picked) throws Exception {
        TeacherFixture.teacherWithClasses("Rose");
        // Two photos on day 2, at 9:00 and 12:00, and one on day 3 at 10:00, each given a face in
        // group 610.
        morning = TeacherFixture.photo("sel-1", at(2, 9));
        noon = TeacherFixture.photo("sel-2", at(2, 12));
        nextDay = TeacherFixture.photo("sel-3", at(3, 10));
        TeacherFixture.group(610, null, null);
        for (PhotoInfo photo : Arrays.asList(morning, noon, nextDay)) {
            TeacherFixture.face(photo, 610, 0);
        }
        // Arguments are group 610, the preselected list, SMART_ALBUM mode, then 0 and false as
        // they stand.
        SelectGroupPhotoActivity activity = Robolectric.buildActivity(SelectGroupPhotoActivity.class,
                SelectGroupPhotoActivity.newIntent(TeacherFixture.context(), 610, picked,
                        SelectGroupPhotoActivity.SMART_ALBUM, 0, false)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_photos);
        // two day headers and three photos, oldest first
        await(() -> grid.getAdapter().getItemCount() == 5);
        assertEquals(5, grid.getAdapter().getItemCount());
        return activity;
    }

    private static List<String> md5s(List<PhotoFeatureItem> items) {
        List<String> md5s = new ArrayList<>();
        for (PhotoFeatureItem item : items) {
            md5s.add(item.getPhotoInfo().getMd5());
        }
        return md5s;
    }

    @Test
    public void thePickedPhotosAreReturnedOldestFirst() throws Exception {
        SelectGroupPhotoActivity activity = open(new ArrayList<>());
        RecyclerView grid = activity.findViewById(R.id.rv_photos);
        // Grid rows are day-2 header, morning, noon, day-3 header, nextDay, so row 4 is nextDay
        // and row 1 is morning; picking the newer photo first shows that the result is reordered.
        TeacherFixture.row(grid, 4).performClick();
        TeacherFixture.row(grid, 1).performClick();
        RecyclerView strip = activity.findViewById(R.id.rv_selected);
        await(() -> strip.getAdapter().getItemCount() == 2);
        assertEquals(2, strip.getAdapter().getItemCount());

        activity.findViewById(R.id.btn_confirm).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(morning.getMd5(), nextDay.getMd5()),
                md5s(SelectGroupPhotoActivity.obtainResult(shadowOf(activity).getResultIntent())));
    }

    @Test
    public void aDaysSelectAllAddsOnlyItsMissingPhotosAndNothingPickedIsRefused() throws Exception {
        SelectGroupPhotoActivity activity = open(new ArrayList<>());
        // With nothing picked, confirm shows select_photo_none and the activity stays open.
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(activity.getString(R.string.select_photo_none), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());

        RecyclerView grid = activity.findViewById(R.id.rv_photos);
        // Row 2 is noon, picked first on its own; select-all on the day-2 header at row 0 then
        // adds only morning, so noon is not doubled and the result is morning, then noon.
        TeacherFixture.row(grid, 2).performClick();
        TeacherFixture.row(grid, 0).findViewById(R.id.tv_select_all).performClick();
        activity.findViewById(R.id.btn_confirm).performClick();

        assertEquals(Arrays.asList(morning.getMd5(), noon.getMd5()),
                md5s(SelectGroupPhotoActivity.obtainResult(shadowOf(activity).getResultIntent())));
    }

    @Test
    public void deletingAPickedPhotoMovesTheOverflowHintWithTheRows() throws Exception {
        ArrayList<PhotoFeatureItem> picked = new ArrayList<>();
        // 31 preselected items with only an md5 set; with one item past 30, the last row shows the
        // hint.
        for (int i = 0; i < 31; i++) {
            PhotoFeatureItem item = new PhotoFeatureItem();
            PhotoInfo photo = new PhotoInfo();
            photo.setMd5("pick-" + i);
            item.setPhotoInfo(photo);
            picked.add(item);
        }
        SelectGroupPhotoActivity activity = open(picked);
        RecyclerView strip = activity.findViewById(R.id.rv_selected);
        // Scrolls so that row 30, the 31st item, is laid out before its view is read.
        strip.scrollToPosition(30);
        assertEquals(View.VISIBLE, TeacherFixture.row(strip, 30).findViewById(R.id.v_hint).getVisibility());

        // Deleting row 29 leaves 30 items, so the item that was at row 30 moves to row 29 and must
        // no longer show the hint.
        TeacherFixture.row(strip, 29).findViewById(R.id.iv_delete).performClick();

        // 30 photos are left, none beyond the 30th
        assertEquals(30, strip.getAdapter().getItemCount());
        assertEquals(View.GONE, TeacherFixture.row(strip, 29).findViewById(R.id.v_hint).getVisibility());
    }
}
