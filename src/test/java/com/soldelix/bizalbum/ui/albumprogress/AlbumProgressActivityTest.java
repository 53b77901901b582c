/*
 * Robolectric tests of the album progress screen opened for a teacher. Each test first seeds the
 * in-process backend through loginTeacherWithChild. It then builds the activity with
 * newIntent(..., 4) and drives the main looper until the backend's answers reach the UI. The first
 * test checks the rows of two album orders. The second checks that the school dialog picks up a
 * school joined after the screen opened, once it is refreshed. tearDown clears the account after
 * every test.
 */
package com.soldelix.bizalbum.ui.albumprogress;

import static org.junit.Assert.assertEquals;
import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static com.soldelix.bizteacher.ui.TeacherFixture.row;
import static com.soldelix.bizteacher.ui.TeacherFixture.toolbarButton;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.memory.R;
import com.soldelix.memory.teacher.type.InviteCodeService;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppProperties;
import memory.backend.MemoryBackend;

/** The album list (Tool tab): a teacher's class album orders load from the backend and show. */
@RunWith(RobolectricTestRunner.class)
public class AlbumProgressActivityTest {

    /** A teacher of a new school with one class of one child; returns the class id. */
    private static String loginTeacherWithChild() {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        String schoolId = backend.createSchool("Bay School", "1 Bay Road", "555-0102");
        TestBackend.signInTeacher(schoolId, "Mr Wu");
        EntityService entities = RetrofitClient.instance().createApiService(EntityService.class);
        // blockingFirst waits for each call, so the class exists before its id is passed on to
        // addChild, and the child exists before the id is returned.
        String classId = entities.createClass(new EntityService.CreateClassRequest("Daisy", schoolId)).blockingFirst().data.id;
        entities.addChild(new EntityService.AddChildRequest(classId, new String[]{"Tom"})).blockingFirst();
        return classId;
    }

    @After
    public void tearDown() {
        // Without this, the teacher signed in by one test would still be signed in when the next
        // test starts.
        DataCenter.getInstance().clearAccount();
    }

    /** The row of the album with this name, among the laid out rows. */
    private static View rowOf(RecyclerView list, String albumName) {
        // Only rows that are already laid out are searched, so callers must measure and lay out
        // the list first. A row matches when its name contains albumName, and the test fails if no
        // row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_album_name);
            if (name.getText().toString().contains(albumName)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + albumName);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Two orders: each row shows its page count, its made and committed counts and the time left. */
    @Test
    public void theClassAlbumOrdersAreListedWithTheirCountsAndTimeLeft() throws InterruptedException {
        String classId = loginTeacherWithChild();
        long now = System.currentTimeMillis();
        // The deadline is 2 days, 3 hours and 30 minutes from now. The extra half hour keeps the
        // hours at 03 while the test runs, so the row reads "02 03".
        TestBackend.get().createAlbumOrders(classId, "Graduation 2024", 1, 20, "paper",
                now + 2 * 86_400_000L + 3 * 3_600_000L + 1_800_000L);
        // 5 hours plus 1,830,000 ms, which is 30 minutes 30 seconds. The spare 30 seconds keep the
        // minutes at 30 after the time the test takes, giving "05 30".
        TestBackend.get().createAlbumOrders(classId, "Spring Trip", 1, 12, "paper",
                now + 5 * 3_600_000L + 1_830_000L);

        AlbumProgressActivity page = Robolectric.buildActivity(AlbumProgressActivity.class,
                AlbumProgressActivity.newIntent(RuntimeEnvironment.getApplication(), 4)).setup().get();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Polls for up to 1500 rounds of 20 ms, about 30 seconds, running the main looper each
        // round, until the adapter holds both orders.
        for (int i = 0; i < 1500 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertEquals(2, list.getAdapter().getItemCount());
        // A teacher gets the teacher bottom bar, and the parent bar stays hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_layout_teacher).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.bottom_layout_parent).getVisibility());
        // The RecyclerView binds no rows until it is measured and laid out. Here it is given an
        // exact 1080 by 1920 size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper(); // the countdowns' first ticks
        View graduation = rowOf(list, "Graduation 2024");
        // The 20 passed when the order was created shows here as the page count, and nothing has
        // been made or committed yet.
        assertEquals("Album progress count 20", text(graduation, R.id.tv_count));
        assertEquals("Album progress making count 0", text(graduation, R.id.tv_make_pro));
        assertEquals("Album progress count 0", text(graduation, R.id.tv_commit_pro));
        assertEquals("Album progress day hour 02 03", text(graduation, R.id.tv_make_time));
        View trip = rowOf(list, "Spring Trip");
        assertEquals("Album progress count 12", text(trip, R.id.tv_count));
        assertEquals("Album progress hour minute 05 30", text(trip, R.id.tv_make_time));
    }

    @Test
    public void theSchoolDialogListsASecondSchoolAfterItsInviteIsVerified() {
        loginTeacherWithChild();
        // The relations must be loaded before the invite is verified, so the second school arrives
        // only later, through the refresh.
        await(() -> DataCenter.getInstance().isRelationsLoaded());
        // the teacher verifies a second school's invite on another device
        InviteCodeService.InviteCodeRequest invite = new InviteCodeService.InviteCodeRequest();
        invite.inviteCode = TestBackend.get().issueTeacherInvite(TestBackend.get().createSchool("Elm School", "2 Elm Road", "555-0103"), "1");
        // Verifying the invite through the API joins the teacher to the second school. The screen
        // built below has not loaded it yet.
        RetrofitClient.instance().createApiService(InviteCodeService.class).verifyInviteCode(invite).blockingFirst();

        AlbumProgressActivity page = Robolectric.buildActivity(AlbumProgressActivity.class,
                AlbumProgressActivity.newIntent(RuntimeEnvironment.getApplication(), 4)).setup().get();
        toolbarButton(page, page.getString(R.string.album_progress_change_school)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // When it opens, the dialog lists only the first school. Refresh reloads the list, giving
        // two entries.
        await(() -> list.getAdapter().getItemCount() == 1);
        dialog.findViewById(R.id.tv_refresh).performClick();
        await(() -> list.getAdapter().getItemCount() == 2);

        // The first school comes before the one joined later.
        assertEquals("Bay School", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Elm School", ((TextView) row(list, 1).findViewById(R.id.tv_name)).getText().toString());
    }
}
