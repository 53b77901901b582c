/*
 * Tests the all-pages screen of a child's growth album, seeded with two pages and one element
 * directly in the album database. The album screen opens first and loads both pages; then the
 * look-all button starts the all-pages list. An update to the element row in the database must
 * reach the list row that holds that element. A tap on a page must then start the multi-page
 * editor.
 */
package com.soldelix.growalbum.ui.preview;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.growalbum.ui.multiworkedit.MultiWorkEditActivity;
import com.soldelix.growalbum.ui.singlework.SingleWorkActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import album.storage.AlbumChildInfo;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.album.db.AlbumDatabaseManager;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/**
 * "Look at all pages" of a child's growth album: the pages open in one list, a page edited in the
 * album db is patched into its row, and tapping a page opens the multi-page editor there.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowPreviewAllActivityTest {

    /**
     * Builds a page row for order o1, child1 and album a1, with the sheet id taken from the
     * position; for example, position 1 gives sheet "s1". No type is set here.
     */
    private static PageRelationInfo page(String pageId, int position) {
        PageRelationInfo info = new PageRelationInfo();
        info.setOrderId("o1");
        info.setUserId("child1");
        info.setAlbumId("a1");
        info.setSheetId("s" + position);
        info.setPageId(pageId);
        info.setPosition(position);
        info.setWidth(800f);
        info.setHeight(1200f);
        return info;
    }

    /**
     * Clears the signed-in account after each test so later tests start without it.
     */
    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void allPagesAreListedPatchedFromTheDbAndOpenTheEditor() throws Exception {
        // The setup here is done inside the test itself: the properties are initialized, a teacher
        // is signed in, and the database is opened under the key "class-preview", the same key
        // passed to the album intent below.
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        TestBackend.signInTeacher(backend.createSchool("Gum School", "2 Gum Road", "555-0123"), "Ms Ivy");
        AlbumDatabaseManager.INSTANCE.initialize("class-preview", false);
        AlbumChildInfo order = new AlbumChildInfo();
        order.setOrderId("o1");
        order.setAlbumId("a1");
        order.setChildId("child1");
        order.setChildName("Lily");
        AlbumDatabaseManager.INSTANCE.getAlbumDao().insert(order);
        AlbumDatabaseManager.INSTANCE.getPageDao().saveAll(Arrays.asList(page("p1", 0), page("p2", 1)));
        // The single element belongs to sheet "s1" and page p2, which matches the page the helper
        // built for position 1. That is why it shows up in the second row.
        AlbumDatabaseManager.INSTANCE.getElementDao().insertAll(Collections.singletonList(
                new ElementRelationInfo("o1", "child1", "a1", "s1", "p2", "e1", "img1", 0, 1)), -1);

        // The order, child, album and class key passed in must match the seeded rows, or the pager
        // would have no pages to load.
        SingleWorkActivity single = Robolectric.buildActivity(SingleWorkActivity.class,
                SingleWorkActivity.newIntent(context, "a1", "child1", "class-preview", "o1", 0, 0, 4)).setup().get();
        ViewPager2 pager = single.findViewById(R.id.view_pager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 2);
        single.findViewById(R.id.tv_all_look).performClick();
        Intent all = shadowOf(single).getNextStartedActivity();
        assertEquals(GrowPreviewAllActivity.class.getName(), all.getComponent().getClassName());

        GrowPreviewAllActivity preview = Robolectric.buildActivity(GrowPreviewAllActivity.class, all).setup().get();
        RecyclerView list = preview.findViewById(R.id.recycler_view);
        // The list is asserted right after setup with no wait, so both rows must already be there
        // when the activity is created.
        assertEquals(2, list.getAdapter().getItemCount());

        // The image of page 2 is chosen elsewhere: the row takes the edited element from the db.
        SingleDetailItem second = (SingleDetailItem) ((TypedItemList) list.getAdapter()).getItems().get(1);
        // The row id of the stored element is the only link between the list row and the database
        // row being updated.
        ElementRelationInfo stored = second.getElementRelationInfos().get(0);
        // The update entity carries only the row id and the edited flag. The await then checks
        // that the list row's element picks up the edited value of 1.
        ElementRelationInfo edited = new ElementRelationInfo();
        edited.setRowId(stored.getRowId());
        edited.setEdited(1);
        AlbumDatabaseManager.INSTANCE.getElementDao().updateEntity(edited);
        await(() -> second.getElementRelationInfos().get(0).getEdited() == 1);
        assertEquals(1, second.getElementRelationInfos().get(0).getEdited());

        // Measuring and laying out the list at 1080 by 1920 makes it create view holders. Without
        // this, findViewHolderForAdapterPosition would find no holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent edit = shadowOf(preview).getNextStartedActivity();
        assertEquals(MultiWorkEditActivity.class.getName(), edit.getComponent().getClassName());
    }
}
