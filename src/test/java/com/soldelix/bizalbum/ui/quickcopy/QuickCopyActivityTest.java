/*
 * Robolectric test of QuickCopyActivity, run over an album.db seeded for class31. Album a1 has a
 * cover and an inner sheet, and three orders each get a cover page p0, an inner page p1 and one
 * element on p1. Only order o1's inner page carries a diff and an edited element with an md5. The
 * test picks o1 as source, picks its one offered page, picks o2 as target and commits. It then
 * checks that o2 received the page and element data and that o3 kept its own empty values.
 */
package com.soldelix.bizalbum.ui.quickcopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import album.storage.AlbumDatabaseManager;
import album.storage.AlbumInfo;
import album.storage.AlbumRelationRecord;
import album.storage.ElementRelationInfo;
import album.storage.OrderRecord;
import album.storage.PageRelationInfo;
import app.data.local.AccountInfo;
import app.util.AppProperties;

/**
 * Quick copy (from choosing a mode): one child's edited page is copied, with its element, onto the
 * album chosen as target in album.db; an album not chosen keeps its own page.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickCopyActivityTest {

    /**
     * Signs in a test account and initialises the database for class31; the DAO inserts in the
     * test depend on that init.
     */
    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("u31");
        TestBackend.signIn(account);
        AlbumDatabaseManager.INSTANCE.init("class31", false);
    }

    /**
     * The constructor fixes album a1 and takes the sheet, page id, index and page id again as
     * name. Order, child and diff are set afterwards, and every page is sized 800 by 1200.
     */
    private static PageRelationInfo page(String orderId, String child, String sheetId, String pageId, int index, String diff) {
        PageRelationInfo info = new PageRelationInfo("a1", sheetId, pageId, 0, index, pageId, "", 0, 0);
        info.setOrderId(orderId);
        info.setUserId(child);
        info.setDiff(diff);
        info.setWidth(800f);
        info.setHeight(1200f);
        return info;
    }

    /**
     * Every element sits on the inner sheet's page p1 as element e1; only its owner, md5 and
     * edited flag differ.
     */
    private static ElementRelationInfo element(String orderId, String child, String md5, int edited) {
        ElementRelationInfo info = new ElementRelationInfo("a1", "inner", "p1", "e1", "photo1", 0, 1);
        info.setOrderId(orderId);
        info.setUserId(child);
        info.setMd5(md5);
        info.setEdited(edited);
        return info;
    }

    /**
     * Polls up to 1500 times, 10 ms apart (about 15 s), until the adapter is set and holds at
     * least count items. The null check covers the adapter being attached only after loading; the
     * final idle flushes any pending posts.
     */
    private static void waitFor(RecyclerView list, int count) throws InterruptedException {
        for (int i = 0; i < 1500 && (list.getAdapter() == null || list.getAdapter().getItemCount() < count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds a row by order id so the test does not rely on the adapter's order. It throws
     * AssertionError with the order id when the row is absent.
     */
    private static int indexOf(RecyclerView list, String orderId) {
        List<?> items = ((ItemListAdapter<?, ?>) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (((StudentAlbumItem) items.get(i)).getOrderId().equals(orderId)) {
                return i;
            }
        }
        throw new AssertionError("no album of " + orderId);
    }

    /**
     * Measuring and laying out at 1080 by 1920 makes the RecyclerView create view holders; without
     * a layout, findViewHolderForAdapterPosition returns null and the click would fail.
     */
    private static void click(RecyclerView list, int position) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void anEditedPageIsCopiedOntoTheChosenAlbumOnly() throws Exception {
        AlbumDatabaseManager db = AlbumDatabaseManager.INSTANCE;
        db.getAlbumDao().insert(new AlbumInfo("a1", "Graduation", 1, 1f));
        db.getAlbumRelationDao().insert(new AlbumRelationRecord("a1", "cover", "Cover", 1, 0));
        db.getAlbumRelationDao().insert(new AlbumRelationRecord("a1", "inner", "Inner", 2, 1));
        db.getAlbumOrderDao().insert(new OrderRecord("o1", "Amy", 2));
        db.getAlbumOrderDao().insert(new OrderRecord("o2", "Ben", 2));
        db.getAlbumOrderDao().insert(new OrderRecord("o3", "Cat", 2));
        List<PageRelationInfo> pages = new ArrayList<>();
        List<ElementRelationInfo> elements = new ArrayList<>();
        String[][] orders = {{"o1", "amy"}, {"o2", "ben"}, {"o3", "cat"}};
        for (String[] o : orders) {
            // Only o1 is the source; the other two orders get an empty diff, an empty md5 and an
            // unedited element.
            boolean source = o[0].equals("o1");
            pages.add(page(o[0], o[1], "cover", "p0", 0, ""));
            pages.add(page(o[0], o[1], "inner", "p1", 1, source ? "diff-of-amy" : ""));
            elements.add(element(o[0], o[1], source ? "md5-amy" : "", source ? 1 : 0));
        }
        db.getPageRelationDao().insertAll(pages, -1);
        db.getElementRelationDao().insertAll(elements, -1);

        QuickCopyActivity activity = Robolectric.buildActivity(QuickCopyActivity.class,
                QuickCopyActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        RecyclerView albums = activity.findViewById(R.id.rv_album);
        waitFor(albums, 3);
        // One album row per order: three.
        assertEquals(3, albums.getAdapter().getItemCount());

        // step 1: Amy's album is the source; only her edited page is offered
        click(albums, indexOf(albums, "o1"));
        RecyclerView pageList = activity.findViewById(R.id.rv_page);
        waitFor(pageList, 1);
        // Only o1's edited inner page is offered; its cover page has no edited element.
        assertEquals(1, pageList.getAdapter().getItemCount());
        click(pageList, 0);

        // step 2 -> 3: the other albums are offered as targets; Ben's is chosen
        activity.onRightTextAction(null);
        RecyclerView targets = activity.findViewById(R.id.rv_apply);
        waitFor(targets, 2);
        // Two targets: the other two orders, with the source o1 left out.
        assertEquals(2, targets.getAdapter().getItemCount());
        click(targets, indexOf(targets, "o2"));
        // The second right action applies the copy and finishes the activity when done, so the
        // loop waits up to about 15 s for that.
        activity.onRightTextAction(null);
        for (int i = 0; i < 1500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());

        PageRelationInfo copied = db.getPageRelationDao().findByKeys("o2", "ben", "a1", "inner", "p1");
        assertEquals("diff-of-amy", copied.getDiff());
        // The copied page on o2 ends in state 1, along with o1's diff and element md5.
        assertEquals(1, copied.getState());
        assertEquals("md5-amy", db.getElementRelationDao().findOrderedByPage("o2", "ben", "a1", "inner", "p1").get(0).getMd5());
        // o3 was not chosen, so its page diff and element md5 stay empty.
        assertEquals("", db.getPageRelationDao().findByKeys("o3", "cat", "a1", "inner", "p1").getDiff());
        assertEquals("", db.getElementRelationDao().findOrderedByPage("o3", "cat", "a1", "inner", "p1").get(0).getMd5());
    }
}
