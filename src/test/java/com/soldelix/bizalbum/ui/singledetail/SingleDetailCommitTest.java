/*
 * Checks that committing one child's album from its detail screen uploads that child's edited
 * pages and leaves a classmate's pages alone. The test builds an album fixture with its template
 * on the device, starts the publish queue service, opens the first album and waits for its two
 * pages. It then fires the commit action, waits for the screen to finish and serves the queue so
 * the queued uploads run. It polls the backend history until both pages have a saved version.
 * Finally it compares each local page row with its single backend version and checks that the
 * classmate's rows were neither uploaded nor reset.
 */
package com.soldelix.bizalbum.ui.singledetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldelix.bizalbum.model.HistoryItem;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.mgr.publish.PublishService;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import album.api.AlbumApi;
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
        // The signed-in account lives in the shared DataCenter singleton, so it is cleared here to
        // keep the next test from starting with this test's teacher.
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Reads the backend history records of one page of album "a1" in the given order.
     * blockingFirst waits for the first response, so callers get a plain list they can poll with
     * isEmpty.
     */
    private static List<HistoryItem> saved(String orderId, String pageId) {
        return RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryHistory(new AlbumApi.QueryHistoryItem(orderId, "a1", pageId)).blockingFirst().data;
    }

    @Test
    public void committingSendsTheChildsEditedPagesAndLeavesHerClassmatesAsTheyWere() throws Exception {
        AlbumPagesFixture album = AlbumPagesFixture.create(true, true);
        album.templateOnTheDevice();
        ServiceController<PublishService> queue = PublishQueueFixture.start();
        SingleDetailActivity detail = album.open(0);
        // Waits until the pager holds both pages of the album, so the commit acts on a fully
        // loaded album.
        TeacherFixture.await(() -> ((androidx.viewpager2.widget.ViewPager2) detail.findViewById(R.id.view_pager)).getAdapter().getItemCount() == 2);

        // The right toolbar action is the commit; it ends with a save-success toast and the screen
        // finishing.
        detail.onRightTextAction(null);
        TeacherFixture.await(detail::isFinishing);
        assertEquals(TeacherFixture.context().getString(R.string.album_save_success), ShadowToast.getTextOfLatestToast());
        // Serving the queue lets the publish service process what the commit queued; only after
        // this can the backend hold the page versions polled for below.
        PublishQueueFixture.serve(queue);

        AlbumDatabaseManager db = AlbumDatabaseManager.INSTANCE;
        TeacherFixture.await(() -> !saved(album.orderId, "p1").isEmpty() && !saved(album.orderId, "p2").isEmpty());
        for (PageRelationInfo page : db.getPageRelationDao().findByOrderUserAlbum(album.orderId, album.childId, "a1")) {
            // After upload each of the child's rows has state 0 and exactly one backend version,
            // whose content equals the row's stored diff.
            assertEquals(0, page.getState());
            List<HistoryItem> versions = saved(album.orderId, page.getPageId());
            assertEquals(1, versions.size());
            assertEquals(page.getDiff(), versions.get(0).getContent());
        }
        List<PageRelationInfo> classmates = db.getPageRelationDao().findByOrderUserAlbum(album.classmateOrderId, album.classmateId, "a1");
        assertEquals(2, classmates.size());
        for (PageRelationInfo page : classmates) {
            // The classmate's two rows keep state 1 and have no backend history, so the commit
            // touched only the opened child's pages.
            assertEquals(1, page.getState());
            assertTrue(saved(album.classmateOrderId, page.getPageId()).isEmpty());
        }
    }
}
