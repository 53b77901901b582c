/*
 * Tests the quick-copy screen, using albums and pages seeded straight into the local album
 * database and, for the copy itself, album packages written to the cache directory. Each test
 * opens the activity and waits for its lists to load in the background. It then drives the screen
 * through its own callbacks: onItemClick picks the source album, the first onRightTextAction moves
 * from page choice to target choice, and the second confirms. The tests check the listed albums
 * and page counts, how the select-all toggle behaves, that copied elements get new rows in each
 * target, and that an empty reload of the targets empties the list.
 */
package com.soldelix.growalbum.ui.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.growalbum.ui.copy.adapter.QuickSelectAdapter;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import album.batch.AlbumUtils;
import album.storage.AlbumChildInfo;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.album.db.AlbumDatabaseManager;
import app.data.local.AccountInfo;
import app.util.AppProperties;

/**
 * Quick copy of a growth album: the screen lists the local albums (one per order, from album.db)
 * with the child's name and the count of its pages, and tapping an album lists its pages to copy.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowQuickCopyActivityTest {

    /**
     * Runs before each test, so every test works with a signed-in account and an album database
     * opened under the same class key.
     */
    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("u15");
        TestBackend.signIn(account);
        AlbumDatabaseManager.INSTANCE.initialize("class15", false);
    }

    /**
     * Builds a page row that always belongs to order o1, child1 and album a1; callers may retag
     * it. The sheet id comes from the position, so position 2 gives sheet "s2". In these tests
     * type 2 marks a cover side and type 0 an ordinary page.
     */
    private static PageRelationInfo page(String pageId, int position, int type) {
        PageRelationInfo info = new PageRelationInfo();
        info.setOrderId("o1");
        info.setUserId("child1");
        info.setAlbumId("a1");
        info.setSheetId("s" + position);
        info.setPageId(pageId);
        info.setPosition(position);
        info.setType(type);
        info.setWidth(800f);
        info.setHeight(1200f);
        return info;
    }

    /**
     * Polls until the list has an adapter holding at least count items. It gives up silently after
     * 1500 rounds of 10 ms, about 15 s, and leaves the following assertion to report the failure.
     */
    private static void waitFor(RecyclerView list, int count) throws InterruptedException {
        for (int i = 0; i < 1500 && (list.getAdapter() == null || list.getAdapter().getItemCount() < count); i++) {
            Thread.sleep(10);
            // Idling the main looper runs the tasks posted by the background load, which is how
            // the results reach the adapter; sleeping alone would never deliver them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void localAlbumsAreListedWithTheirPagesAndAnAlbumTapListsItsPages() throws Exception {
        AlbumChildInfo order = new AlbumChildInfo();
        order.setOrderId("o1");
        order.setAlbumId("a1");
        order.setChildId("child1");
        order.setAlbumName("Grow 2024");
        order.setChildName("Lily");
        AlbumDatabaseManager.INSTANCE.getAlbumDao().insert(order);
        // the cover (type 2) opens the album; its second side is not a page of its own
        AlbumDatabaseManager.INSTANCE.getPageDao().saveAll(Arrays.asList(
                page("cover", 0, 2), page("cover2", 1, 2), page("p1", 2, 0), page("p2", 3, 0)));

        GrowQuickCopyActivity activity = Robolectric.buildActivity(GrowQuickCopyActivity.class,
                GrowQuickCopyActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        RecyclerView albums = activity.findViewById(R.id.rvAlbum);
        waitFor(albums, 1);

        assertEquals(1, albums.getAdapter().getItemCount());
        // The adapter is read through ItemListAdapter to reach the bound StudentAlbumItem model
        // rather than the views.
        StudentAlbumItem album = (StudentAlbumItem) ((ItemListAdapter<?, ?>) albums.getAdapter()).getItem(0);
        assertEquals("o1", album.getOrderId());
        assertEquals("Lily", album.getChildName());
        assertEquals("Grow 2024", album.getAlbumName());
        // cover sides are not counted
        assertEquals(2, album.getPageCount());

        // Tapping album 0 loads its pages into the second list. Of the four saved rows, three are
        // expected there: the first cover side, p1 and p2. Only p1 and p2 count toward the page
        // count asserted above.
        activity.onItemClick(0);
        RecyclerView pages = activity.findViewById(R.id.rvPage);
        waitFor(pages, 3);
        // the cover's second side is left out of the pages offered for copying
        assertEquals(3, pages.getAdapter().getItemCount());
    }

    /**
     * With the cover and p1 saved, the page list has two rows. Once both are tapped every page is
     * selected, so the select-all toggle has to clear the selection instead of selecting again.
     */
    @Test
    public void afterEveryPageIsTappedTheSelectAllToggleClearsTheSelection() throws Exception {
        AlbumChildInfo order = new AlbumChildInfo();
        order.setOrderId("o1");
        order.setAlbumId("a1");
        order.setChildId("child1");
        AlbumDatabaseManager.INSTANCE.getAlbumDao().insert(order);
        AlbumDatabaseManager.INSTANCE.getPageDao().saveAll(Arrays.asList(page("cover", 0, 2), page("p1", 2, 0)));
        GrowQuickCopyActivity activity = Robolectric.buildActivity(GrowQuickCopyActivity.class,
                GrowQuickCopyActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        waitFor(activity.findViewById(R.id.rvAlbum), 1);
        activity.onItemClick(0);
        RecyclerView pages = activity.findViewById(R.id.rvPage);
        waitFor(pages, 2);

        pages.findViewHolderForAdapterPosition(0).itemView.performClick();
        pages.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs the work posted by the two taps before the toggle is used, so the toggle acts on a
        // selection that is already complete.
        shadowOf(Looper.getMainLooper()).idle();
        // The toggle is looked up inside row 0's item view, not in the activity layout.
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_select).performClick();
        assertEquals(0, ((QuickSelectAdapter) pages.getAdapter()).getSelectedItems().size());
    }

    /**
     * Seeds one complete album for an order: its album row, a cover page and page p1, all tagged
     * with this order and child, plus an album.json package. The package goes into a directory
     * whose path is the album cache directory string with the order id appended.
     */
    private static void order(String orderId, String childId) throws Exception {
        AlbumChildInfo order = new AlbumChildInfo();
        order.setOrderId(orderId);
        order.setAlbumId("a1");
        order.setChildId(childId);
        AlbumDatabaseManager.INSTANCE.getAlbumDao().insert(order);
        // The page helper tags every page with o1 and child1, so each page is retagged here.
        // Without this, all orders would share the same rows.
        List<PageRelationInfo> pages = Arrays.asList(page("cover", 0, 2), page("p1", 2, 0));
        for (PageRelationInfo page : pages) {
            page.setOrderId(orderId);
            page.setUserId(childId);
        }
        AlbumDatabaseManager.INSTANCE.getPageDao().saveAll(pages);
        File dir = new File(AlbumUtils.getAlbumCacheDir() + orderId);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "album.json"))) {
            w.write(GrowPagesFixture.albumJson("a1"));
        }
    }

    /**
     * Copies page p1 of o1, which holds one element with md5 "Hello", to the other two orders. A
     * copy must insert new rows, and the existing "kept" row of o2 must keep its md5.
     */
    @Test
    public void copiedElementsTakeNewRowsAndLeaveOtherPagesRowsAlone() throws Exception {
        // Puts layout L1 on the device before the albums are opened.
        GrowPagesFixture.layoutOnDevice("L1", 1);
        order("o1", "child1");
        order("o2", "child2");
        order("o3", "child3");
        // rows 1 to 3; row 2 is deleted, so 2 rows remain while row 3 is the highest
        List<ElementRelationInfo> rows = new ArrayList<>();
        for (String[] r : new String[][]{{"o1", "child1", "s2", "p1", "Hello"}, {"o2", "child2", "s0", "cover", "gone"},
                {"o2", "child2", "s0", "cover", "kept"}}) {
            ElementRelationInfo row = new ElementRelationInfo(r[0], r[1], "a1", r[2], r[3], "e1", "t1", 0, 100);
            row.setMd5(r[4]);
            rows.add(row);
        }
        // The rows are inserted through the DAO, and their row ids are read back from these same
        // objects after the copy.
        AlbumDatabaseManager.INSTANCE.getElementDao().insertAll(rows, -1);
        AlbumDatabaseManager.INSTANCE.getElementDao().deleteAll(rows.subList(1, 2));

        GrowQuickCopyActivity activity = Robolectric.buildActivity(GrowQuickCopyActivity.class,
                GrowQuickCopyActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        RecyclerView albums = activity.findViewById(R.id.rvAlbum);
        waitFor(albums, 3);
        // The albums can be listed in any order, so the index of o1's album is found by scanning
        // the adapter items.
        int source = 0;
        while (!"o1".equals(((StudentAlbumItem) ((ItemListAdapter<?, ?>) albums.getAdapter()).getItem(source)).getOrderId())) {
            source++;
        }
        activity.onItemClick(source);
        RecyclerView pages = activity.findViewById(R.id.rvPage);
        waitFor(pages, 2);
        // Row 0 is the cover and row 1 is p1 (sheet "s2"), the page that carries the "Hello"
        // element.
        pages.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.onRightTextAction(null);
        RecyclerView targets = activity.findViewById(R.id.rvApply);
        // Two targets are expected, o2 and o3, beside the source album o1.
        waitFor(targets, 2);
        // tvSelect selects every target at once, so the confirm that follows copies to both.
        activity.findViewById(R.id.tvSelect).performClick();
        activity.onRightTextAction(null);
        // The copy runs in the background, so the loop idles the main looper until the activity
        // finishes, again for at most about 15 s.
        for (int i = 0; i < 1500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Row 3 is read back by its own id; if a copied element had been written with that id, its
        // md5 would no longer be "kept".
        assertEquals("kept", AlbumDatabaseManager.INSTANCE.getElementDao().findByRowId(rows.get(2).getRowId()).getMd5());
        // each of the two targets gets a whole copy of its own
        for (String target : new String[]{"o2", "o3"}) {
            // target.replace("o", "child") turns o2 into child2 and o3 into child3, the child ids
            // that the order helper gave those albums.
            List<ElementRelationInfo> copied = AlbumDatabaseManager.INSTANCE.getElementDao().findOrderedByPage(
                    target, target.replace("o", "child"), "a1", "s2", "p1");
            assertEquals(1, copied.size());
            assertEquals("Hello", copied.get(0).getMd5());
        }
    }

    @Test
    public void anEmptyReloadOfTheTargetsTellsTheListItsRowsAreGone() throws Exception {
        order("o1", "child1");
        order("o2", "child2");
        GrowQuickCopyActivity activity = Robolectric.buildActivity(GrowQuickCopyActivity.class,
                GrowQuickCopyActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        waitFor(activity.findViewById(R.id.rvAlbum), 2);
        activity.onItemClick(0);
        RecyclerView pages = activity.findViewById(R.id.rvPage);
        waitFor(pages, 2);
        pages.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.onRightTextAction(null);
        RecyclerView targets = activity.findViewById(R.id.rvApply);
        waitFor(targets, 1);
        // A one-element array lets the anonymous observer record the call while the captured
        // variable stays effectively final.
        boolean[] told = {false};
        // The observer is registered only after the first load, so onChanged can come only from
        // the empty reload below.
        targets.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });

        activity.loadApplyDataFinish(new ArrayList<>());
        assertEquals(0, targets.getAdapter().getItemCount());
        assertTrue(told[0]);
    }
}
