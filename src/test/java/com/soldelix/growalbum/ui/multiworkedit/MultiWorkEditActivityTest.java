/*
 * Tests the page editor of a growth album, opened by tapping the first page in the album fixture.
 * The editor's list holds a title row naming the page, element rows read from the album database,
 * and an add tile. The test waits on the title row to learn which page is loaded. It checks the
 * first element of p1, then presses next and checks that p2 and its element are loaded while the
 * activity stays open.
 */
package com.soldelix.growalbum.ui.multiworkedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.growalbum.ui.singlework.SingleWorkActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Editing a growth album's pages: a page tapped in the album opens the editor on that page with a
 * title row, a row per element from the album db and a tile that adds a widget, and next moves to the
 * following page.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiWorkEditActivityTest {

    /**
     * Clears the signed-in account after each test so later tests start without it.
     */
    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Returns the page id named by the first row, which is expected to be an EditTitleItem. An
     * empty list gives null, so await can poll before the rows load without failing.
     */
    private static String pageOfTitleRow(TypedItemList rows) {
        return rows.getItems().isEmpty() ? null : ((EditTitleItem) rows.getItems().get(0)).getPageInfo().getPageId();
    }

    @Test
    public void aTappedPageListsItsElementsAndNextShowsTheFollowingPage() {
        SingleWorkActivity album = GrowPagesFixture.create().open();
        ViewPager2 pager = album.findViewById(R.id.view_pager);
        TeacherFixture.row((RecyclerView) pager.getChildAt(0), 0).performClick();
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(MultiWorkEditActivity.class.getName(), next.getComponent().getClassName());

        MultiWorkEditActivity edit = Robolectric.buildActivity(MultiWorkEditActivity.class, next).setup().get();
        RecyclerView list = edit.findViewById(R.id.recycler_view);
        TypedItemList rows = (TypedItemList) list.getAdapter();
        TeacherFixture.await(() -> "p1".equals(pageOfTitleRow(rows)));
        assertEquals("p1", pageOfTitleRow(rows));
        // Row 1 is the first element row; the fixture gave p1's first element the md5 "Hello 1".
        assertEquals("Hello 1", ((EditTextItem) rows.getItems().get(1)).getElementRelationInfos().get(0).getMd5());
        // the element row holds its text; the add tile asks before adding a widget to the page
        assertTrue(((ViewGroup) TeacherFixture.row(list, 1).findViewById(R.id.ll_desc)).getChildCount() > 0);
        // Row 2 is the add tile. Its avatar opens a confirmation dialog, which is dismissed so
        // nothing is added before next is pressed.
        TeacherFixture.row(list, 2).findViewById(R.id.avatar).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        ShadowDialog.getLatestDialog().dismiss();

        edit.findViewById(R.id.tv_next).performClick();
        TeacherFixture.await(() -> "p2".equals(pageOfTitleRow(rows)));
        assertEquals("p2", pageOfTitleRow(rows));
        assertEquals("Hello 2", ((EditTextItem) rows.getItems().get(1)).getElementRelationInfos().get(0).getMd5());
        // Moving to the next page must reload the same list in place, not close the editor.
        assertFalse(edit.isFinishing());
    }
}
