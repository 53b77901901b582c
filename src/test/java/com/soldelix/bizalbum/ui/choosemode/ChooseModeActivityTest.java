package com.soldelix.bizalbum.ui.choosemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldelix.bizalbum.model.HistoryItem;
import com.soldelix.bizalbum.ui.albumprogress.AlbumProgressActivity;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.mgr.publish.PublishService;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import album.api.AlbumApi;
import album.api.OrderItem;
import album.storage.AlbumDatabaseManager;
import album.storage.AlbumInfo;
import album.storage.AlbumRelationRecord;
import album.storage.ElementRelationInfo;
import album.storage.OrderRecord;
import album.storage.PageRelationInfo;
import app.album.pack.AlbumPackManager;
import app.resource3.IdRes;
import com.soldelix.bizalbum.model.AlbumItem;

/**
 * Making a class album (type 5, one order per child) from the album list: the templates are on the
 * device and album.db still holds this album's pages, so the teacher picks the local data; both
 * tabs then show the children's albums and the themes. The album is unpaid, so inviting parents
 * is refused with the pay prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseModeActivityTest {
    private static final String EDITED_DIFF = Base64.encodeToString("{\"edited\":true}".getBytes(), Base64.NO_WRAP);
    private List<OrderItem> orders;

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    private static PageRelationInfo page(OrderItem order, String sheetId, String pageId, String theme, int index) {
        PageRelationInfo info = new PageRelationInfo(order.getAlbumId(), sheetId, pageId, 0, index, pageId, theme, 0, 0);
        info.setOrderId(order.getOrderId());
        info.setUserId(order.getUserId());
        info.setWidth(600f);
        info.setHeight(900f);
        return info;
    }

    private static ElementRelationInfo element(PageRelationInfo page) {
        ElementRelationInfo info = new ElementRelationInfo(page.getAlbumId(), page.getSheetId(), page.getPageId(), "e1", "photo-" + page.getPageId(), 0, 1);
        info.setOrderId(page.getOrderId());
        info.setUserId(page.getUserId());
        return info;
    }

    /** The union order's albums as already downloaded, and its pages as left in album.db (one edited here, or none). */
    private static void albumsOnTheDevice(String union, List<OrderItem> orders, boolean edited) throws Exception {
        Set<String> albumIds = new HashSet<>();
        for (OrderItem order : orders) {
            albumIds.add(order.getAlbumId());
        }
        for (String albumId : albumIds) {
            TestBackend.get().addAlbumTemplate(albumId, 1, "Class of 2026", albumId.getBytes("UTF-8"), 1, "");
        }
        for (AlbumItem item : AlbumPackManager.getInstance().getAlbums(albumIds)) {
            item.getZipFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(item.getZipFile())) {
                out.write(item.getId().getBytes("UTF-8"));
            }
            File unzipped = new File(item.getUnZipPath());
            unzipped.mkdirs();
            assertTrue(item.isSucceed());
        }
        AlbumDatabaseManager db = AlbumDatabaseManager.INSTANCE;
        db.init(union, true);
        List<PageRelationInfo> pages = new ArrayList<>();
        for (String albumId : albumIds) {
            db.getAlbumDao().insert(new AlbumInfo(albumId, "Class of 2026", 1, 1f));
            db.getAlbumRelationDao().insert(new AlbumRelationRecord(albumId, "cover", "Cover", 1, 0));
            db.getAlbumRelationDao().insert(new AlbumRelationRecord(albumId, "inner", "Inner", 2, 1));
        }
        for (OrderItem order : orders) {
            db.getAlbumOrderDao().insert(new OrderRecord(order.getOrderId(), order.getUserName(), 2));
            pages.add(page(order, "cover", "p0", "Cover", 0));
            pages.add(page(order, "inner", "p1", "Friends", 1));
        }
        // a page edited here and not yet published
        if (edited) {
            pages.get(1).setDiff(EDITED_DIFF);
            pages.get(1).setState(1);
            pages.get(1).setLastModifiedUser("Ms Wu");
            pages.get(1).setLastModifiedTime(System.currentTimeMillis());
        }
        db.getPageRelationDao().insertAll(pages, -1);
        List<ElementRelationInfo> elements = new ArrayList<>();
        for (PageRelationInfo p : pages) {
            elements.add(element(p));
        }
        db.getElementRelationDao().insertAll(elements, -1);
    }

    /**
     * A class album of two children whose pages are in album.db, opened from the album list as its "make"
     * button does, the teacher taking the local data; returns the screen once the children's albums show.
     */
    private ChooseModeActivity openWithLocalData(boolean edited) throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Rose").get(0);
        TeacherFixture.addChildren(classId, "Ann", "Bob");
        String union = TestBackend.get().createAlbumOrders(classId, "Class of 2026", 5, 2, "paper",
                System.currentTimeMillis() + 86_400_000L);
        orders = RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryMyAlbumDetail(new AlbumApi.QueryUniversityOrderDetailRequest(union, null)).blockingFirst().getData();
        assertEquals(2, orders.size());
        albumsOnTheDevice(union, orders, edited);

        AlbumProgressActivity progress = Robolectric.buildActivity(AlbumProgressActivity.class,
                AlbumProgressActivity.newIntent(TeacherFixture.context(), 4)).setup().get();
        RecyclerView list = progress.findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        progress.onMakeClick(0);
        Intent intent = shadowOf(progress).getNextStartedActivity();
        assertEquals(ChooseModeActivity.class.getName(), intent.getComponent().getClassName());

        ChooseModeActivity page = Robolectric.buildActivity(ChooseModeActivity.class, intent).setup().get();
        TeacherFixture.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        Dialog choose = ShadowDialog.getLatestDialog();
        // the local side names its last editor, and is left out when no one edited a page
        TextView message = choose.findViewById(IdRes.tvMessage);
        assertEquals(edited, message.getText().toString().contains(TeacherFixture.context().getString(R.string.local_data)));
        choose.findViewById(IdRes.tvNegative).performClick(); // the local data

        ViewPager pager = page.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        RecyclerView students = pager.getChildAt(0).findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> students.getAdapter() != null && students.getAdapter().getItemCount() == 2);
        assertEquals(2, students.getAdapter().getItemCount());
        return page;
    }

    @Test
    public void pagesThatNoOneEditedYetOpenWithTheLocalData() throws Exception {
        assertFalse(openWithLocalData(false).isFinishing());
    }

    private static List<HistoryItem> saved(OrderItem order, String pageId) {
        return RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryHistory(new AlbumApi.QueryHistoryItem(order.getOrderId(), order.getAlbumId(), pageId)).blockingFirst().data;
    }

    @Test
    public void publishingTheLocalPagesSavesTheEditedPageOnTheBackend() throws Exception {
        ChooseModeActivity page = openWithLocalData(true);
        ServiceController<PublishService> queue = PublishQueueFixture.start();
        Dialog before = ShadowDialog.getLatestDialog();
        page.onRightTextAction(null);
        TeacherFixture.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog() != before);
        ShadowDialog.getLatestDialog().findViewById(IdRes.tvPositive).performClick();
        PublishQueueFixture.serve(queue);

        TeacherFixture.await(() -> !saved(orders.get(0), "p1").isEmpty());
        List<HistoryItem> versions = saved(orders.get(0), "p1");
        assertEquals(1, versions.size());
        assertEquals(EDITED_DIFF, versions.get(0).getContent());
        // the classmate's page was not edited here
        assertTrue(saved(orders.get(1), "p1").isEmpty());
        assertFalse(page.isFinishing());
    }

    @Test
    public void bothTabsShowTheLocalAlbumsAndAnUnpaidAlbumCannotInvite() throws Exception {
        ChooseModeActivity page = openWithLocalData(true);
        ViewPager pager = page.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        TeacherFixture.await(() -> pager.getChildCount() > 1);
        RecyclerView themes = page.findViewById(R.id.recyclerView);
        TeacherFixture.await(() -> themes.getAdapter() != null && themes.getAdapter().getItemCount() > 0);
        assertTrue(themes.getAdapter().getItemCount() > 0);

        // created by this teacher and unpaid: the pay button shows, and inviting asks to pay first
        assertEquals(View.VISIBLE, page.findViewById(R.id.pay).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.invite).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused instanceof ConfirmDialog && refused != before);
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());
    }
}
