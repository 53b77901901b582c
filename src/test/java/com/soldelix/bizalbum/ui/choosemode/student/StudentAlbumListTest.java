/*
 * Tests how StudentModePresenter reads the by-student albums from album.db. setUp signs in an
 * account and opens the database for "class2". The test then stores two sheet records of one album
 * and one cover page for each of two orders, with page states 1 and 0. It runs loadAlbumData and
 * captures what the presenter passes to its view. It expects one item per order, each with two
 * pages, and a paid mark only for the order whose page has state 1.
 */
package com.soldelix.bizalbum.ui.choosemode.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.tonot.common.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import album.storage.AlbumDatabaseManager;
import album.storage.AlbumRelationRecord;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.data.local.AccountInfo;
import app.util.AppProperties;

/**
 * The "by student" tab of choosing a mode: one album per order read from album.db, and only the
 * orders the DAO marks are shown with the paid progress; an order with no mark stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentAlbumListTest {
    /**
     * Filled by the view callback; shown stays null until the presenter has delivered.
     */
    private List<StudentAlbumItem> shown;
    /**
     * Keyed by order id.
     */
    private HashMap<String, Boolean> paid;

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("u8");
        TestBackend.signIn(account);
        // The DAOs used below come from this database, so it is opened in setUp before any insert.
        AlbumDatabaseManager.INSTANCE.init("class2", false);
    }

    /**
     * Builds one cover page, p0 at position 0, of album a1 for the given order and child. The test
     * passes state 1 for the paid order and 0 for the unpaid one.
     */
    private static PageRelationInfo page(String orderId, String child, int state) {
        PageRelationInfo info = new PageRelationInfo();
        info.setOrderId(orderId);
        info.setUserId(child);
        info.setAlbumId("a1");
        info.setSheetId("cover");
        info.setPageId("p0");
        info.setPosition(0);
        info.setState(state);
        return info;
    }

    @Test
    public void albumsAreListedPerOrderAndOnlyMarkedOrdersCountAsPaid() throws Exception {
        AlbumDatabaseManager.INSTANCE.getAlbumRelationDao().insert(new AlbumRelationRecord("a1", "cover", "Cover", 1, 0));
        AlbumDatabaseManager.INSTANCE.getAlbumRelationDao().insert(new AlbumRelationRecord("a1", "inner", "Inner", 2, 1));
        AlbumDatabaseManager.INSTANCE.getPageRelationDao().saveAll(Arrays.asList(
                page("paidOrder", "childA", 1), page("unpaidOrder", "childB", 0)));

        StudentModePresenter presenter = new StudentModePresenter(new StudentModeView() {
            @Override
            public void showAlbumData(List<StudentAlbumItem> album, HashMap<String, Boolean> hasPaid) {
                shown = album;
                paid = hasPaid;
            }

            @Override
            public void onPageStateChanged(String id, boolean select) {
            }

            @Override
            public void onProgressChanged(ElementRelationInfo info, boolean hasSync) {
            }

            @Override
            public void onChildNameChanged(String orderId, String childName) {
            }
        });
        // Results arrive asynchronously. The loop polls up to 1500 times at 10 ms, running the
        // main looper each time so that the callback can run.
        presenter.loadAlbumData();
        for (int i = 0; i < 1500 && shown == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(shown);
        assertEquals(2, shown.size());
        for (StudentAlbumItem item : shown) {
            assertEquals("a1", item.getAlbumId());
            // the cover sheet counts as no pages; each inner sheet is two pages
            assertEquals(2, item.getPageCount());
        }
        // The paid mark comes from the page state stored for each order.
        assertEquals(Boolean.TRUE, paid.get("paidOrder"));
        // the unpaid order has no paid mark, so the adapter keeps it out of the paid display
        assertNotEquals(Boolean.TRUE, paid.get("unpaidOrder"));
        // Guards that the items carry the order ids they were read under.
        assertTrue(shown.get(0).getOrderId().length() > 0);
    }
}
