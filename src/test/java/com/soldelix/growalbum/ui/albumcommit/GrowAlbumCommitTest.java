package com.soldelix.growalbum.ui.albumcommit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.growalbum.ui.albumcommit.fragment.CommittedPresenter;
import com.soldelix.growalbum.ui.albumcommit.fragment.CommittedView;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.album.db.AlbumDatabaseManager;
import memory.backend.MemoryBackend;

/**
 * Committing growth albums (audit) and revoking the audit: the backend order and the local album row
 * change together, and only for a paid order that is in the right state.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowAlbumCommitTest {

    static class CommitRecorder implements AlbumCommitView {
        volatile Boolean committed;
        @Override public void commitSuccess(boolean success) { committed = success; }
        @Override public void loadDataFinish(boolean success, boolean isSignError) { }
        @Override public void downloadAlbumZipFail() { }
        @Override public void showPackageLoadingView(List<? extends QueryTemplatItem.LlOrBlItem> bgUrls, List<FontItem> fonts) { }
        @Override public void onH5Finish() { }
    }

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

    private GrowPagesFixture album;
    private String classId;
    private String unionId;
    private final IGrowAlbumService service = RetrofitClient.instance().createApiService(IGrowAlbumService.class);

    /** A signed-in teacher whose class has one child with a grow album order, kept in the local album db. */
    private QueryOrderItem setUpOrder() {
        album = GrowPagesFixture.create();
        classId = album.classId;
        unionId = album.union;
        return album.order;
    }

    private QueryOrderItem orderOnBackend() {
        return service.queryOrders(new IGrowAlbumService.QueryOrderRequest(classId, "", null, 0)).blockingFirst().getData().get(0);
    }

    private static List<WaitCommitDataItem> selection(QueryOrderItem order) {
        return new ArrayList<>(Collections.singletonList(new WaitCommitDataItem(order.getOrderId(), order.getAlbumId(),
                order.getUserId(), "", "", -1f, 0, null, null, 0, false, 800f, 1200f, 2)));
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private int localState(String orderId) {
        return AlbumDatabaseManager.INSTANCE.getAlbumDao().findByOrderId(orderId).getState();
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aPaidAlbumIsCommittedForAuditAndTheAuditRevoked() throws Exception {
        QueryOrderItem order = setUpOrder();
        album.albumSaved();
        TestBackend.get().markPaid(unionId);

        CommitRecorder view = new CommitRecorder();
        new AlbumCommitPresenter(view).commitAlbums(selection(order), classId);
        await(() -> view.committed != null);

        assertTrue(view.committed);
        assertEquals(MemoryBackend.ORDER_AUDITED, orderOnBackend().getState());
        assertEquals(6, localState(order.getOrderId()));

        // the commit screen, opened from the album list on its committed tab, fetches and processes the saved album, then
        // shows its tabs with the committed one first, carrying its tips
        GrowPagesFixture.layoutServedAndOnDevice("L1", 1);
        TeacherFixture.downloadsOnWifi();
        Intent intent = TeacherFixture.route("/growAlbum/commit", p -> p.withString("classId", classId)
                .withString("child_id", order.getUserId()).withString("classname", "Birch").withString("schoolName", "Oak School")
                .withString("order_id", order.getOrderId()).withInt("index", 1).withInt("type", 2));
        AlbumCommitActivity screen = Robolectric.buildActivity(AlbumCommitActivity.class, intent).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewPager);
        await(() -> pager.getAdapter() != null);
        assertEquals(1, pager.getCurrentItem());
        View committed = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        assertEquals(screen.getString(R.string.header_tip_type_six), ((TextView) committed.findViewById(R.id.tv_header_tip)).getText().toString());
        assertEquals(screen.getString(R.string.empty_tip_type_six), ((TextView) committed.findViewById(R.id.tv_empty_tip)).getText().toString());
        assertFalse(screen.isFinishing());
        // the committed tab lists the album by its cover page, which its query finds in the grow album db
        RecyclerView rows = committed.findViewById(R.id.recycler_view);
        await(() -> rows.getAdapter().getItemCount() == 1);
        WaitCommitDataItem listed = (WaitCommitDataItem) ((TypedItemList) rows.getAdapter()).getItems().get(0);
        assertEquals(order.getOrderId(), listed.getOrderId());
        assertEquals("Ben", listed.getChildName());

        RevokeRecorder revoke = new RevokeRecorder();
        CommittedPresenter presenter = new CommittedPresenter(revoke);
        presenter.setUserId(classId);
        presenter.getSelectedItems().addAll(selection(order));
        presenter.revokeSelected();
        await(() -> revoke.revoked != null || revoke.failed);

        assertEquals(Collections.singletonList(order.getOrderId()), revoke.revoked);
        assertEquals(MemoryBackend.ORDER_EDITING, orderOnBackend().getState());
        assertEquals(2, localState(order.getOrderId()));
    }

    @Test
    public void anUnpaidAlbumIsNotCommittedAndAnUncommittedOneNotRevoked() throws Exception {
        QueryOrderItem order = setUpOrder();

        CommitRecorder view = new CommitRecorder();
        new AlbumCommitPresenter(view).commitAlbums(selection(order), classId);
        await(() -> view.committed != null);
        assertFalse(view.committed);
        assertEquals(2, localState(order.getOrderId()));

        RevokeRecorder committed = new RevokeRecorder();
        CommittedPresenter presenter = new CommittedPresenter(committed);
        presenter.setUserId(classId);
        presenter.getSelectedItems().addAll(selection(order));
        presenter.revokeSelected();
        await(() -> committed.revoked != null || committed.failed);
        assertTrue(committed.failed);
        assertEquals(MemoryBackend.ORDER_EDITING, orderOnBackend().getState());
    }
}
