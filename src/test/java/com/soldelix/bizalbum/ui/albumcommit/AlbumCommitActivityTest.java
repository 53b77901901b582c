/*
 * Robolectric tests of the album commit screen against the test backend. Two tests open the screen
 * for an empty class and check its tabs, its starting tab and the refusal of an empty commit. The
 * main test creates two children's album orders and adds a zipped album package for each order. It
 * opens the album progress list and starts choose mode so the packages download and the pages
 * load. Only then does it open the commit screen from a row. waitingOnCommitScreen checks the two
 * albums on the waiting tab, commit selects them and confirms, and orderState reads an order's
 * state back from the API. An unpaid commit must fail and leave the order in editing, while a paid
 * one audits both orders.
 */
package com.soldelix.bizalbum.ui.albumcommit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldelix.bizalbum.model.AlbumProgressItem;
import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitFragment;
import com.soldelix.bizalbum.ui.albumprogress.AlbumProgressActivity;
import com.soldelix.bizalbum.ui.choosemode.ChooseModeActivity;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import album.api.AlbumApi;
import album.api.OrderItem;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/**
 * Album commit: a class with no waiting albums loads, and committing it commits nothing; the graduation albums of
 * two children, made by choose mode, are listed on the waiting tab of the commit screen opened from the album list
 * (no order or page rows written by the test); the commit screen refuses an unpaid commit and says so, and commits a paid one.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumCommitActivityTest {

    /**
     * Signs in a new teacher of a new school and creates the class "Tulip" through the API,
     * returning its id. AppProperties must be set up before the sign-in and API calls.
     */
    private static String loginTeacherWithClass() {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        String schoolId = backend.createSchool("Elm School", "3 Elm Road", "555-0103");
        TestBackend.signInTeacher(schoolId, "Ms Ho");
        return RetrofitClient.instance().createApiService(EntityService.class)
                .createClass(new EntityService.CreateClassRequest("Tulip", schoolId)).blockingFirst().data.id;
    }

    @After
    public void tearDown() {
        // Signs out so no account carries over between tests.
        TeacherFixture.signOut();
    }

    @Test
    public void anEmptyWaitingListCommitsNothing() throws InterruptedException {
        String classId = loginTeacherWithClass();
        Context context = RuntimeEnvironment.getApplication();
        // The argument after the school name is the starting tab index (0 here, the waiting tab).
        AlbumCommitActivity page = Robolectric.buildActivity(AlbumCommitActivity.class,
                AlbumCommitActivity.newIntent(context, classId, "Tulip", "", "", "Elm School", 0, 4)).setup().get();
        ViewPager pager = page.findViewById(R.id.view_pager);
        // Polls up to 1500 times with 20 ms sleeps, about 30 seconds, idling the main looper each
        // pass until the pager has pages. The extra idle after the loop lets queued main-thread
        // work finish.
        for (int i = 0; i < 1500 && (pager.getAdapter() == null || pager.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();

        // The waiting tab and the three committed tabs (types 6, 3 and 4).
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(page.isFinishing());

        // With no albums on the waiting tab, the commit action only shows the empty_commit_list
        // toast.
        page.onRightTextAction(null);
        assertEquals(context.getString(R.string.empty_commit_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEndedAlbumOpensOnItsCommittedTab() throws InterruptedException {
        // Passing 1 as the starting index must leave the pager on its second page once the pages
        // exist.
        String classId = loginTeacherWithClass();
        // as the album progress opens an ended album: index 1
        AlbumCommitActivity page = Robolectric.buildActivity(AlbumCommitActivity.class,
                AlbumCommitActivity.newIntent(RuntimeEnvironment.getApplication(), classId, "Tulip", "", "", "Elm School", 1, 4)).setup().get();
        ViewPager pager = page.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

        assertEquals(1, pager.getCurrentItem());
    }

    /** A graduation album package as the backend serves it: album.json, a cover sheet of two pages with a photo each, their layout. */
    private static byte[] albumPackage(String albumId) throws Exception {
        // Page template whose "#" marks are replaced per page: with "p0" the ids become "p0",
        // "ep0" and "ip0".
        String page = "{\"id\":\"#\",\"layout\":\"L1\",\"name\":\"#\",\"theme\":\"Cover\",\"elements\":[{\"id\":\"e#\",\"images\":[{\"id\":\"i#\"}]}]}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream via try-with-resources writes the zip's end records, so the
        // bytes are read only after the block.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // album.json names sheet "0", sheets/0.json holds the two pages, and both pages name
            // layout "L1", which the third entry supplies.
            String[][] files = {
                    {"album.json", "{\"id\":\"" + albumId + "\",\"version\":1,\"name\":\"Class of 2026\",\"sheets\":[\"0\"],\"fonts\":[],\"mainScale\":1.0}"},
                    {"sheets/0.json", "{\"id\":\"0\",\"type\":\"Cover\",\"name\":\"Cover\",\"pages\":[" + page.replace("#", "p0") + "," + page.replace("#", "p1") + "]}"},
                    {"layouts/L1", "{}"}};
            for (String[] file : files) {
                out.putNextEntry(new ZipEntry(file[0]));
                out.write(file[1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The commit screen opened by "commit" on the album list's row lists the class's two albums, the row's among them, on its waiting tab; returns it. */
    private static AlbumCommitActivity waitingOnCommitScreen(AlbumProgressActivity progress, int row) {
        // The commit click on the progress row starts the commit screen; its intent is taken from
        // the progress activity and built here.
        progress.onCommitClick(row);
        AlbumCommitActivity page = Robolectric.buildActivity(AlbumCommitActivity.class, shadowOf(progress).getNextStartedActivity()).setup().get();
        ViewPager pager = page.findViewById(R.id.view_pager);
        // Waits for the pager's pages first, then for the waiting tab's list to be filled.
        TeacherFixture.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        RecyclerView waiting = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> waiting.getAdapter() != null && waiting.getAdapter().getItemCount() > 0);
        List<WaitCommitDataItem> listed = TeacherFixture.items(waiting, WaitCommitDataItem.class);
        // The album shown on the given progress row, read from the progress list's adapter.
        AlbumProgressItem album = (AlbumProgressItem) ((TypedItemList) ((RecyclerView) progress.findViewById(R.id.recycler_view)).getAdapter()).getItems().get(row);
        assertEquals(2, listed.size());
        // Picks the listed item with the row's order id, else the other one; the asserts then
        // check it really matches.
        WaitCommitDataItem rows = album.getOrderId().equals(listed.get(0).getOrderId()) ? listed.get(0) : listed.get(1);
        assertEquals(album.getOrderId(), rows.getOrderId());
        assertEquals(album.getChildName(), rows.getChildName());
        assertFalse(page.isFinishing());
        return page;
    }

    /**
     * Commits the waiting albums by the screen's action and its confirm dialog; returns the message the teacher reads. The
     * albums are chosen as a row's select button does: the screen offers it only for albums with every page edited, and
     * edits need the engine to render.
     */
    private static String commit(AlbumCommitActivity page) {
        ViewPager pager = page.findViewById(R.id.view_pager);
        // Tab 0 is the waiting tab; its fragment's data items are the albums that will be
        // committed.
        WaitCommitFragment waiting = (WaitCommitFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        // Adding every listed item stands in for pressing each row's select button, which the
        // screen shows only for fully edited albums.
        waiting.getDataItems().addAll(TeacherFixture.items(waiting.getView().findViewById(R.id.recycler_view), WaitCommitDataItem.class));
        // Clears old toasts so the wait below only ends on this commit's message.
        ShadowToast.reset();
        page.onRightTextAction(null);
        // Confirms the commit through the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        TeacherFixture.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void twoChildrensAlbumsAreListedAndOnlyAPaidOneCommitted() throws Exception {
        // The class id of the teacher's single class "Tulip".
        String classId = TeacherFixture.teacherWithClasses("Tulip").get(0);
        TeacherFixture.addChildren(classId, "Ann", "Bob");
        TeacherFixture.downloadsOnWifi();
        // The expiry is now plus 86,400,000 ms, one day ahead. The returned id is used later by
        // markPaid to pay for the orders.
        String union = TestBackend.get().createAlbumOrders(classId, "Class of 2026", 4, 2, "paper", System.currentTimeMillis() + 86_400_000L);
        // Two children give two orders of type 4 for the class.
        List<OrderItem> orders = RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryOrders(new AlbumApi.QueryOrderItem(classId, "", null, 4)).blockingFirst().getData();
        assertEquals(2, orders.size());
        for (OrderItem order : orders) {
            TestBackend.get().addAlbumTemplate(order.getAlbumId(), 1, "Class of 2026", albumPackage(order.getAlbumId()), 1, "");
        }
        // The progress list must show one row per order before choose mode is opened.
        AlbumProgressActivity progress = Robolectric.buildActivity(AlbumProgressActivity.class,
                AlbumProgressActivity.newIntent(TeacherFixture.context(), 4)).setup().get();
        RecyclerView rows = progress.findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(2, rows.getAdapter().getItemCount());
        // the children's albums made by choose mode, opened by "make" on a row: the packages download, the pages load
        progress.onMakeClick(0);
        // Opening choose mode downloads both packages and loads the pages; the waits below end
        // once its first page lists both children.
        ChooseModeActivity make = Robolectric.buildActivity(ChooseModeActivity.class, shadowOf(progress).getNextStartedActivity()).setup().get();
        ViewPager pager = make.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        RecyclerView students = pager.getChildAt(0).findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> students.getAdapter() != null && students.getAdapter().getItemCount() == 2);
        assertEquals(2, students.getAdapter().getItemCount());

        // Before payment, the commit started from row 1 fails, and the first order stays in the
        // editing state.
        assertEquals(TeacherFixture.context().getString(R.string.commit_failed), commit(waitingOnCommitScreen(progress, 1)));
        assertEquals(MemoryBackend.ORDER_EDITING, orderState(classId, orders.get(0).getOrderId()));

        TestBackend.get().markPaid(union);
        // After payment, committing from row 0 commits both listed albums, so every order becomes
        // audited.
        assertEquals(TeacherFixture.context().getString(R.string.commit_success), commit(waitingOnCommitScreen(progress, 0)));
        for (OrderItem order : orders) {
            assertEquals(MemoryBackend.ORDER_AUDITED, orderState(classId, order.getOrderId()));
        }
    }

    /**
     * Queries the class's type-4 orders filtered by order id and returns the state of the matching
     * one. If none matches, the test fails with the id.
     */
    private static int orderState(String classId, String orderId) {
        for (OrderItem order : RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryOrders(new AlbumApi.QueryOrderItem(classId, orderId, null, 4)).blockingFirst().getData()) {
            if (order.getOrderId().equals(orderId)) {
                return order.getState();
            }
        }
        throw new AssertionError("no order " + orderId);
    }
}
