/*
 * Tests committing growth albums for audit and revoking the audit. twoAlbumsOnTheAlbumList sets
 * classId, unionId and progress, and waitingOnCommitScreen, rowOf and the state readers depend on
 * that, so it must run first. commit drives AlbumCommitPresenter and waits on a recorder, while
 * backendState and localState read the same order from the backend and the local album DB. The
 * paid test commits and then revokes one album; the unpaid test expects both to be refused with no
 * state change.
 */
package com.soldelix.growalbum.ui.albumcommit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldelix.bizalbum.model.AlbumProgressItem;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.bizalbum.ui.albumprogress.AlbumProgressActivity;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.growalbum.ui.albumcommit.fragment.CommittedPresenter;
import com.soldelix.growalbum.ui.albumcommit.fragment.CommittedView;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.album.db.AlbumDatabaseManager;
import memory.backend.MemoryBackend;

/**
 * Committing growth albums (audit) and revoking the audit: two children's albums made by the app are listed on
 * the commit screen's waiting tab; the backend orders and the local album rows change together, and only for a
 * paid order that is in the right state.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowAlbumCommitTest {

    /**
     * Only commitSuccess is recorded. committed stays null until the presenter answers, and it is
     * volatile so the polling thread sees a value written on another thread.
     */
    static class CommitRecorder implements AlbumCommitView {
        volatile Boolean committed;
        @Override public void commitSuccess(boolean success) { committed = success; }
        @Override public void loadDataFinish(boolean success, boolean isSignError) { }
        @Override public void downloadAlbumZipFail() { }
        @Override public void showPackageLoadingView(List<? extends QueryTemplatItem.LlOrBlItem> bgUrls, List<FontItem> fonts) { }
        @Override public void onH5Finish() { }
    }

    /**
     * The wait after a revoke ends on either callback: revoked on success, failed on
     * onCommitFailed.
     */
    static class RevokeRecorder implements CommittedView {
        volatile List<String> revoked;
        volatile boolean failed;
        @Override public void loadSuccess(List<WaitCommitDataItem> list) { }
        @Override public void onCommitFailed() { failed = true; }
        @Override public void onSelect() { }
        @Override public void onRevokeSuccess(ArrayList<String> list) { revoked = list; }
        @Override public void updateItem(WaitCommitDataItem item) { }
        @Override public void removeItem(WaitCommitDataItem item) { }
    }

    /**
     * This is static so it outlives the per-test instance JUnit creates, keeping the backend
     * shared within this process at one L1 layout.
     */
    private static boolean layoutServed;
    private String classId;
    private String unionId;
    private AlbumProgressActivity progress;
    private final IGrowAlbumService service = RetrofitClient.instance().createApiService(IGrowAlbumService.class);

    /**
     * Two children's grow albums made by the app, each saved through the app's save call (as the album grid
     * publishes an album); then the album list of the class.
     */
    private void twoAlbumsOnTheAlbumList() throws Exception {
        // The first class of the teacher just created is used.
        classId = TeacherFixture.teacherWithClasses("Birch").get(0);
        TeacherFixture.addChildren(classId, "Ben", "Amy");
        TeacherFixture.downloadsOnWifi();
        // The expiry is one day ahead (86,400,000 ms). The returned union id is what markPaid
        // later needs.
        unionId = TestBackend.get().createAlbumOrders(classId, "Grow 2025", 2, 2, "paper", System.currentTimeMillis() + 86_400_000L);
        if (!layoutServed) { // once for the backend of this process: a second L1 would stand beside the first
            TestBackend.get().addLayout(false, "L1", 2, "Sun", "Warm", "Sun", GrowPagesFixture.layoutZip("L1", 1), 1);
            layoutServed = true;
        }
        // The backend returns one order per child, so there are two orders.
        List<QueryOrderItem> orders = service.queryOrders(new IGrowAlbumService.QueryOrderRequest(classId, "", null, 0)).blockingFirst().getData();
        assertEquals(2, orders.size());
        for (QueryOrderItem order : orders) {
            // Each order's album is saved through the fixture's save call, which creates the local
            // album rows that localState reads.
            GrowPagesFixture saved = new GrowPagesFixture();
            saved.order = order;
            saved.albumSaved();
        }
        progress = Robolectric.buildActivity(AlbumProgressActivity.class,
                AlbumProgressActivity.newIntent(TeacherFixture.context(), 4)).setup().get();
        RecyclerView rows = progress.findViewById(R.id.recycler_view);
        // The album list loads asynchronously, so the test waits for both rows.
        TeacherFixture.await(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    /** The commit screen opened by "commit" on the album list's row lists the class's two albums, the row's among them, on its waiting tab; returns them. */
    private List<WaitCommitDataItem> waitingOnCommitScreen(int row) {
        // onCommitClick only starts the commit screen, so the screen is built from the intent the
        // shadow recorded.
        progress.onCommitClick(row);
        AlbumCommitActivity screen = Robolectric.buildActivity(AlbumCommitActivity.class, shadowOf(progress).getNextStartedActivity()).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewPager);
        // The pager's adapter is set only after loading, so it is waited for before any tab is
        // reached.
        TeacherFixture.await(() -> pager.getAdapter() != null);
        pager.setCurrentItem(0);
        RecyclerView waiting = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> waiting.getAdapter() != null && waiting.getAdapter().getItemCount() > 0);
        // Both albums of the class are listed, not just the clicked row's; rowsAlbum then checks
        // the row's album is among them by order id.
        List<WaitCommitDataItem> listed = TeacherFixture.items(waiting, WaitCommitDataItem.class);
        assertEquals(2, listed.size());
        WaitCommitDataItem album = rowsAlbum(listed, row);
        assertEquals(rowOf(row).getChildName(), album.getChildName());
        assertFalse(screen.isFinishing());
        return listed;
    }

    private WaitCommitDataItem rowsAlbum(List<WaitCommitDataItem> listed, int row) {
        for (WaitCommitDataItem album : listed) {
            if (album.getOrderId().equals(rowOf(row).getOrderId())) {
                return album;
            }
        }
        throw new AssertionError("the row's album is not listed");
    }

    private AlbumProgressItem rowOf(int row) {
        // The list's adapter is a TypedItemList whose items are in row order.
        return (AlbumProgressItem) ((TypedItemList) ((RecyclerView) progress.findViewById(R.id.recycler_view)).getAdapter()).getItems().get(row);
    }

    /** Commits the albums as the commit screen's confirmed commit does; returns whether the backend took them. */
    private boolean commit(List<WaitCommitDataItem> albums) {
        CommitRecorder view = new CommitRecorder();
        new AlbumCommitPresenter(view).commitAlbums(albums, classId);
        TeacherFixture.await(() -> view.committed != null);
        return view.committed;
    }

    private int backendState(String orderId) {
        // The backend is queried afresh on each call, so the value reflects the latest commit or
        // revoke, and a missing order fails the test.
        for (QueryOrderItem o : service.queryOrders(new IGrowAlbumService.QueryOrderRequest(classId, "", null, 0)).blockingFirst().getData()) {
            if (o.getOrderId().equals(orderId)) {
                return o.getState();
            }
        }
        throw new AssertionError("no order " + orderId);
    }

    private int localState(String orderId) {
        return AlbumDatabaseManager.INSTANCE.getAlbumDao().findByOrderId(orderId).getState();
    }

    @After
    public void tearDown() {
        TeacherFixture.signOut();
    }

    @Test
    public void paidAlbumsAreCommittedForAuditAndTheAuditRevoked() throws Exception {
        twoAlbumsOnTheAlbumList();
        // Marking the union paid before the commit is the only setup step that differs from the
        // unpaid test.
        TestBackend.get().markPaid(unionId);
        List<WaitCommitDataItem> albums = waitingOnCommitScreen(1);
        assertTrue(commit(albums));
        for (WaitCommitDataItem album : albums) {
            assertEquals(MemoryBackend.ORDER_AUDITED, backendState(album.getOrderId()));
            // Local state 6 goes with the backend's audited state here, and 2 goes with editing,
            // as asserted later.
            assertEquals(6, localState(album.getOrderId()));
        }

        // the commit screen opened again from the album list shows its committed tab first, carrying its tips,
        // and lists the row's album there by its cover page
        progress.onCommitClick(0);
        AlbumCommitActivity again = Robolectric.buildActivity(AlbumCommitActivity.class, shadowOf(progress).getNextStartedActivity()).setup().get();
        ViewPager pager = again.findViewById(R.id.viewPager);
        TeacherFixture.await(() -> pager.getAdapter() != null);
        // Once albums are committed, the reopened screen starts on the committed tab, at index 1.
        assertEquals(1, pager.getCurrentItem());
        View committed = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        assertEquals(again.getString(R.string.header_tip_type_six), ((TextView) committed.findViewById(R.id.tv_header_tip)).getText().toString());
        assertEquals(again.getString(R.string.empty_tip_type_six), ((TextView) committed.findViewById(R.id.tv_empty_tip)).getText().toString());
        RecyclerView rows = committed.findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> rows.getAdapter().getItemCount() == 2);
        WaitCommitDataItem listed = rowsAlbum(TeacherFixture.items(rows, WaitCommitDataItem.class), 0);
        assertEquals(rowOf(0).getChildName(), listed.getChildName());
        assertFalse(again.isFinishing());

        // The revoke runs through the committed tab's presenter directly, with the class id as its
        // user id and the listed album selected.
        RevokeRecorder revoke = new RevokeRecorder();
        CommittedPresenter presenter = new CommittedPresenter(revoke);
        presenter.setUserId(classId);
        presenter.getSelectedItems().add(listed);
        presenter.revokeSelected();
        TeacherFixture.await(() -> revoke.revoked != null || revoke.failed);

        // Only the selected order is revoked, and its backend and local states return to editing
        // and 2.
        assertEquals(Collections.singletonList(listed.getOrderId()), revoke.revoked);
        assertEquals(MemoryBackend.ORDER_EDITING, backendState(listed.getOrderId()));
        assertEquals(2, localState(listed.getOrderId()));
    }

    @Test
    public void unpaidAlbumsAreNotCommittedAndAnUncommittedOneNotRevoked() throws Exception {
        twoAlbumsOnTheAlbumList();
        List<WaitCommitDataItem> albums = waitingOnCommitScreen(0);
        // Without payment the commit is refused, and every album keeps the editing state on both
        // sides.
        assertFalse(commit(albums));
        for (WaitCommitDataItem album : albums) {
            assertEquals(MemoryBackend.ORDER_EDITING, backendState(album.getOrderId()));
            assertEquals(2, localState(album.getOrderId()));
        }

        RevokeRecorder committed = new RevokeRecorder();
        CommittedPresenter presenter = new CommittedPresenter(committed);
        presenter.setUserId(classId);
        // Selecting albums that were never committed makes the revoke fail, and the backend state
        // stays editing.
        presenter.getSelectedItems().addAll(albums);
        presenter.revokeSelected();
        TeacherFixture.await(() -> committed.revoked != null || committed.failed);
        assertTrue(committed.failed);
        assertEquals(MemoryBackend.ORDER_EDITING, backendState(albums.get(0).getOrderId()));
    }
}
