/*
 * One Robolectric test follows a path through three activities: SingleDetailActivity opened from
 * AlbumPagesFixture, its "all pages" button, PreviewAllActivity, and then MultiEditActivity opened
 * by picking the first page. Robolectric does not launch started activities, so each next screen
 * is built by hand from the intent captured with getNextStartedActivity. The account is cleared
 * after the test.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.soldelix.bizalbum.ui.singledetail.AlbumPagesFixture;
import com.soldelix.bizalbum.ui.singledetail.SingleDetailActivity;
import com.soldelix.bizalbum.ui.singledetail.previewall.PreviewAllActivity;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Editing album pages one at a time: a page picked in "all pages" opens with its text elements, and next moves on. */
@RunWith(RobolectricTestRunner.class)
public class MultiEditActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aPickedPageShowsItsTextElementAndNextShowsTheFollowingPage() {
        // create(true) marks the text element of both pages as edited; the page list is then
        // awaited so the "all pages" button has pages to hand on.
        SingleDetailActivity detail = AlbumPagesFixture.create(true).open(0);
        ViewPager2 pager = detail.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter().getItemCount() == 2);
        detail.findViewById(R.id.tv_all_look).performClick();
        PreviewAllActivity all = Robolectric.buildActivity(PreviewAllActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView list = all.findViewById(R.id.recycler_view);
        TeacherFixture.row(list, 0).performClick();
        // Picking row 0 starts the editor; the captured intent is checked for its target class and
        // then reused to build it.
        Intent next = shadowOf(all).getNextStartedActivity();
        assertEquals(MultiEditActivity.class.getName(), next.getComponent().getClassName());

        MultiEditActivity edit = Robolectric.buildActivity(MultiEditActivity.class, next).setup().get();
        TextView theme = edit.findViewById(R.id.tv_theme);
        LinearLayout rows = edit.findViewById(R.id.ll_desc);
        // The editor fills in its page asynchronously, so the test waits for the fixture's first
        // page name before asserting.
        TeacherFixture.await(() -> "Page 1".contentEquals(theme.getText()));
        assertEquals("Page 1", theme.getText().toString());
        // the text element's row and its divider
        assertEquals(2, rows.getChildCount());
        // The row shows the element's md5 field, which the fixture fills with "Hello " plus the
        // page number.
        assertEquals("Hello 1", ((TextView) rows.getChildAt(0)).getText().toString());

        // Next moves to the second page, and the same two views are re-read for its name and text.
        edit.findViewById(R.id.tv_next).performClick();
        TeacherFixture.await(() -> "Page 2".contentEquals(theme.getText()));
        assertEquals("Page 2", theme.getText().toString());
        assertEquals("Hello 2", ((TextView) rows.getChildAt(0)).getText().toString());
    }
}
