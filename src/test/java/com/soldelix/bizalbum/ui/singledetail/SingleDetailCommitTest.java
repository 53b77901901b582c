package com.soldelix.bizalbum.ui.singledetail;

import static org.junit.Assert.assertEquals;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationInfo;

/**
 * Committing the album from its detail screen (own class: the publish queue it starts keeps running
 * after the test).
 */
@RunWith(RobolectricTestRunner.class)
public class SingleDetailCommitTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void committingHandsTheEditedPagesOverAndMarksThemSent() {
        AlbumPagesFixture album = AlbumPagesFixture.create(true);
        SingleDetailActivity detail = album.open(0);
        TeacherFixture.await(() -> ((androidx.viewpager2.widget.ViewPager2) detail.findViewById(R.id.view_pager)).getAdapter().getItemCount() == 2);

        detail.onRightTextAction(null);
        TeacherFixture.await(detail::isFinishing);

        assertEquals(TeacherFixture.context().getString(R.string.album_save_success), ShadowToast.getTextOfLatestToast());
        java.util.List<PageRelationInfo> pages = AlbumDatabaseManager.INSTANCE.getPageRelationDao().findByOrderUserAlbum(album.orderId, album.childId, "a1");
        assertEquals(2, pages.size());
        for (PageRelationInfo page : pages) {
            assertEquals(0, page.getState());
        }
    }
}
