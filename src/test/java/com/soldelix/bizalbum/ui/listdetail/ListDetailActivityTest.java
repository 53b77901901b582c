/*
 * Robolectric tests for ListDetailActivity, the screen for one theme sheet. setUp seeds album.db
 * for class1 with two orders and three pages: two on theme t1 and one on theme t2, each page with
 * a text and a photo element. open() launches the activity for theme t1, and waitForRows polls the
 * list adapter until the background load posts its rows. The tests check how rows are grouped and
 * ordered, that a commit writes back only to pages with state 1, and the edit counts in the page
 * dialog. The signed-in account lives in the DataCenter singleton, so tearDown clears it after
 * every test.
 */
package com.soldelix.bizalbum.ui.listdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.ListDetailItem;
import com.soldelix.bizalbum.model.ListDetailTitleItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import album.storage.AlbumDatabaseManager;
import album.theme.dialog.ListDetailDialog;
import album.storage.ElementRelationInfo;
import album.storage.OrderRecord;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.util.AppProperties;

/** Pages of one theme sheet: listed per child from album.db, and committed. */
@RunWith(RobolectricTestRunner.class)
public class ListDetailActivityTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        String schoolId = TestBackend.get().createSchool("Oak School", "1 Oak Road", "555-0140");
        // The signed-in teacher's name is what a commit stamps as the last modifier; the commit
        // test asserts it on page p1.
        TestBackend.signInTeacher(schoolId, "Ms Li");
        // The database must be initialised for class1 before any DAO call, and open() passes the
        // same class id so the activity reads these rows.
        AlbumDatabaseManager.INSTANCE.init("class1", false);
        // Order o1 is inserted first, yet the o2 order's name sorts first, so the row-order
        // assertions check name order, not insertion order.
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o1", "Lily", 0));
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o2", "Amy", 0));
        // theme t1 holds one page per child; theme t2 is another sheet
        addPage("o1", "c1", "p1", "t1", 1, 1);
        // State 0 with an unedited text element means the commit creates no task for p2 and the
        // dialog shows 0 of 1 for it.
        addPage("o2", "c2", "p2", "t1", 0, 0);
        // p3 belongs to theme t2, so a screen opened for t1 must leave it out, which keeps the row
        // count at four rather than five.
        addPage("o1", "c1", "p3", "t2", 0, 0);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Saves one page and its two elements. The sheet id is always "s-" plus the page id, which is
     * why the lookups use keys such as "s-p1". Only the text element's edited flag varies; the
     * photo element is left at its default.
     */
    static void addPage(String orderId, String userId, String pageId, String theme, int state, int textEdited) {
        PageRelationInfo page = new PageRelationInfo();
        page.setOrderId(orderId);
        page.setUserId(userId);
        page.setAlbumId("a1");
        page.setSheetId("s-" + pageId);
        page.setPageId(pageId);
        page.setTheme(theme);
        page.setName("Page " + pageId);
        page.setState(state);
        AlbumDatabaseManager.INSTANCE.getPageRelationDao().saveAll(Arrays.asList(page));
        ElementRelationInfo text = new ElementRelationInfo(orderId, userId, "a1", "s-" + pageId, pageId, "e-text", "ce-text-" + pageId, 0, 100);
        text.setEdited(textEdited);
        ElementRelationInfo photo = new ElementRelationInfo(orderId, userId, "a1", "s-" + pageId, pageId, "e-photo", "ce-photo-" + pageId, 1, 1);
        AlbumDatabaseManager.INSTANCE.getElementRelationDao().saveElements(Arrays.asList(text, photo));
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), while the adapter is empty, idling the main
     * looper so results posted from the background load are delivered. The last idle flushes
     * anything posted with the first rows. On timeout it returns the empty list, and the caller's
     * assertions then fail.
     */
    static List<Object> waitForRows(ListDetailActivity page) throws InterruptedException {
        RecyclerView list = page.findViewById(R.id.recycler_view);
        TypedItemList adapter = (TypedItemList) list.getAdapter();
        for (int i = 0; i < 500 && adapter.getItems().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return (List<Object>) adapter.getItems();
    }

    /**
     * setup() drives the activity through create, start and resume, so the load has begun by the
     * time it returns.
     */
    static ListDetailActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        // as the theme sheet cell of the choose-mode screen opens it
        return Robolectric.buildActivity(ListDetailActivity.class,
                ListDetailActivity.Companion.createIntent(context, "t1", "Spring", false, "class1", 0)).setup().get();
    }

    @Test
    public void theSheetsPagesAreListedUnderEachChildInNameOrder() throws InterruptedException {
        ListDetailActivity page = open();
        List<Object> rows = waitForRows(page);

        // Four rows is two children times one title row plus one t1 page each.
        assertEquals(4, rows.size());
        assertEquals("Amy", ((ListDetailTitleItem) rows.get(0)).getName());
        assertEquals("p2", ((ListDetailItem) rows.get(1)).getPageInfo().getPageId());
        // Both the text and the photo element of p2 are attached to its row.
        assertEquals(2, ((ListDetailItem) rows.get(1)).getElementRelationInfos().size());
        assertEquals("Lily", ((ListDetailTitleItem) rows.get(2)).getName());
        assertEquals("p1", ((ListDetailItem) rows.get(3)).getPageInfo().getPageId());
    }

    @Test
    public void committingMarksOnlyEditedPagesAsSent() throws InterruptedException {
        ListDetailActivity page = open();
        waitForRows(page);

        // The right title action starts the commit; the activity finishes only after it completes,
        // so the loop below waits for isFinishing for up to about 10 s.
        page.onRightTextAction(null);
        for (int i = 0; i < 500 && !page.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertTrue(page.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.commit_success), ShadowToast.getTextOfLatestToast());
        PageRelationDao dao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
        // p1 (state 1) was committed: back to 0, stamped with the teacher
        PageRelationInfo committed = dao.findByKeys("o1", "c1", "a1", "s-p1", "p1");
        // The committed page's state goes from 1 back to 0.
        assertEquals(0, committed.getState());
        assertEquals("Ms Li", committed.getLastModifiedUser());
        // p2 (state 0) made no task and is untouched
        assertEquals(0, dao.findByKeys("o2", "c2", "a1", "s-p2", "p2").getLastModifiedTime());
    }

    @Test
    public void thePageListShowsEachChildsPagesWithTheirEdits() throws InterruptedException {
        ListDetailActivity page = open();
        waitForRows(page);

        // The location view opens a ListDetailDialog, which is fetched as the latest dialog
        // Robolectric recorded.
        page.findViewById(R.id.tv_location).performClick();
        ListDetailDialog pages = (ListDetailDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = pages.findViewById(R.id.recycler_view);
        // The dialog loads its rows separately, so the test waits for the same four-row layout of
        // a title and a page per child.
        TeacherFixture.await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Amy", text(TeacherFixture.row(list, 0), R.id.tv_title));
        View lily = TeacherFixture.row(list, 3);
        assertEquals("Page p1", text(lily, R.id.tv_title));
        assertEquals(page.getString(R.string.theme_text_count, 1, 1), text(lily, R.id.tv_text)); // its text is edited
        // Row 1 is p2, whose text element was saved unedited, so it counts 0 of 1.
        assertEquals(page.getString(R.string.theme_text_count, 0, 1), text(TeacherFixture.row(list, 1), R.id.tv_text));

        // Picking a page row closes the dialog.
        lily.performClick();
        assertFalse(pages.isShowing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
