/*
 * Robolectric tests of SingleDetailActivity on albums built by AlbumPagesFixture. The tests cover
 * publishing a fully edited album, which must update the order state on the backend and in the
 * local order table; refusing to publish while a text element is unedited; and the page list
 * dialog's edit counts and jump. Each test opens the album with edit_or_save 3 and first waits for
 * the pager to hold the fixture's two pages. The teacher is signed out after every test.
 */
package com.soldelix.bizalbum.ui.singledetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import album.api.AlbumApi;
import album.theme.dialog.ThemeListDialog;
import album.storage.AlbumDatabaseManager;

/** Viewing an album page by page and publishing it: the submit reaches the backend. */
@RunWith(RobolectricTestRunner.class)
public class SingleDetailActivityTest {

    @After
    public void tearDown() {
        TeacherFixture.signOut();
    }

    /**
     * Waits until the pager adapter holds two pages, p1 and p2 from the fixture, and returns the
     * pager.
     */
    private static ViewPager2 shownPages(SingleDetailActivity detail) {
        ViewPager2 pager = detail.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter().getItemCount() == 2);
        return pager;
    }

    @Test
    public void aFullyEditedAlbumIsPublishedToTheBackend() {
        AlbumPagesFixture album = AlbumPagesFixture.create(true);
        SingleDetailActivity detail = album.open(3);
        assertEquals(2, shownPages(detail).getAdapter().getItemCount());

        // Publishing first shows a confirm dialog; its positive button starts the submit, which
        // finishes the activity when done.
        detail.onRightTextAction(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        TeacherFixture.await(detail::isFinishing);

        assertTrue(detail.isFinishing());
        assertEquals(TeacherFixture.context().getString(R.string.album_submit_success), ShadowToast.getTextOfLatestToast());
        // submitted (3) on the backend and in the local order table
        assertEquals(3, RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryOrders(new AlbumApi.QueryOrderItem(album.classId, album.orderId, null, 0)).blockingFirst().data.get(0).getState());
        // getSecond of the pair returned for the order is its state in the local table.
        assertEquals(3, (int) AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().getUserNameAndState(album.orderId).getSecond());
    }

    @Test
    public void anAlbumWithAnUneditedElementIsNotPublished() {
        // create(false) leaves page 2's text unedited.
        AlbumPagesFixture album = AlbumPagesFixture.create(false);
        SingleDetailActivity detail = album.open(3);
        shownPages(detail);
        // Clearing recorded dialogs lets assertNull prove that the right action opened none.
        ShadowDialog.reset();

        detail.onRightTextAction(null);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(TeacherFixture.context().getString(R.string.album_not_all_edited), ShadowToast.getTextOfLatestToast());
        // The backend state stays at 2, the value it has before any submit.
        assertEquals(2, RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryOrders(new AlbumApi.QueryOrderItem(album.classId, album.orderId, null, 0)).blockingFirst().data.get(0).getState());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void thePageListCountsEachPagesEditsAndJumpsToTheChosenOne() {
        AlbumPagesFixture album = AlbumPagesFixture.create(false);
        SingleDetailActivity detail = album.open(3);
        ViewPager2 pager = shownPages(detail);

        // The page button opens a ThemeListDialog, taken as the latest recorded dialog.
        detail.findViewById(R.id.tv_page).performClick();
        ThemeListDialog pages = (ThemeListDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = pages.findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> list.getAdapter().getItemCount() == 2);
        View second = TeacherFixture.row(list, 1);
        // The second row is labelled with index 2.
        assertEquals(detail.getString(R.string.theme_index_format, 2), text(second, R.id.themeNameText));
        assertEquals(detail.getString(R.string.textCountFormat, 0, 1), text(second, R.id.textCountText)); // its text is not edited
        assertEquals(detail.getString(R.string.textCountFormat, 1, 1), text(TeacherFixture.row(list, 0), R.id.textCountText));

        // Picking the second row moves the pager to index 1 and closes the dialog.
        second.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(pages.isShowing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
