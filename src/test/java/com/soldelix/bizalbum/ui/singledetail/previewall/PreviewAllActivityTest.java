/*
 * Checks that the "all pages" button of album detail opens a preview listing every page. The test
 * opens the first album of a fixture and waits for its pager to hold two pages. It clicks the
 * button, checks that the recorded intent targets PreviewAllActivity, builds that activity from
 * the same intent and expects its list to hold the same two pages.
 */
package com.soldelix.bizalbum.ui.singledetail.previewall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.soldelix.bizalbum.ui.singledetail.AlbumPagesFixture;
import com.soldelix.bizalbum.ui.singledetail.SingleDetailActivity;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "All pages" of the album detail lists every page of the album. */
@RunWith(RobolectricTestRunner.class)
public class PreviewAllActivityTest {

    @After
    public void tearDown() {
        // Clears the shared signed-in account so it does not carry over into the next test.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void allPagesOfTheAlbumAreListed() {
        SingleDetailActivity detail = AlbumPagesFixture.create(true).open(0);
        ViewPager2 pager = detail.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter().getItemCount() == 2);

        detail.findViewById(R.id.tv_all_look).performClick();
        // Robolectric records started activities rather than launching them, so the intent is
        // taken from the shadow and the next screen is built by hand from it.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(PreviewAllActivity.class.getName(), next.getComponent().getClassName());
        PreviewAllActivity all = Robolectric.buildActivity(PreviewAllActivity.class, next).setup().get();
        RecyclerView list = all.findViewById(R.id.recycler_view);

        assertEquals(2, list.getAdapter().getItemCount());
    }
}
