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
import com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeAdapter;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import album.api.AlbumApi;
import album.api.OrderItem;
import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import album.theme.dialog.DownloadProgressDialog;
import app.resource3.IdRes;

/**
 * Making a class album (type 5, one order per child) from the album list: the backend serves each
 * child's template, which the screen downloads and makes the children's pages of; both tabs then
 * show the children's albums and the templates' pages. The album is unpaid, so inviting parents
 * is refused with the pay prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseModeActivityTest {
    private static final String EDITED_DIFF = Base64.encodeToString("{\"edited\":true}".getBytes(), Base64.NO_WRAP);
    private List<OrderItem> orders;
    private Intent make;

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /** Each order's template as the backend serves it: a cover and an inner sheet of one page, each page a photo slot and its layout. */
    private static void templatesServed(List<OrderItem> orders) throws Exception {
        String sheet = "{\"id\":\"%1$s\",\"name\":\"%1$s\",\"type\":\"%2$s\",\"pages\":[{\"id\":\"%3$s\",\"layout\":\"%3$s.json\","
                + "\"name\":\"%3$s\",\"theme\":\"%4$s\",\"elements\":[{\"id\":\"e1\",\"images\":[{\"id\":\"photo\"}]}]}]}";
        for (OrderItem order : orders) {
            TestBackend.get().addAlbumTemplate(order.getAlbumId(), 1, "Class of 2026", TeacherFixture.zip("album.json",
                    "{\"id\":\"" + order.getAlbumId() + "\",\"version\":1,\"name\":\"Class of 2026\",\"sheets\":[\"cover\",\"inner\"]}",
                    "sheets/cover.json", String.format(sheet, "cover", "Cover", "p0", "Cover"),
                    "sheets/inner.json", String.format(sheet, "inner", "Normal", "p1", "Friends"),
                    "layouts/p0.json", "{}", "layouts/p1.json", "{}"), 1, "");
        }
    }

    /** Returns the screen once its tab of the children's albums shows both children, their rows bound. */
    private static ChooseModeActivity bothChildrenShown(ChooseModeActivity page) {
        ViewPager pager = page.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        assertEquals(2, pager.getAdapter().getCount());
        RecyclerView students = pager.getChildAt(0).findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> students.getAdapter() != null && students.getAdapter().getItemCount() == 2);
        Set<String> children = new HashSet<>();
        for (int i = 0; i < students.getAdapter().getItemCount(); i++) {
            children.add(((TextView) TeacherFixture.row(students, i).findViewById(R.id.name)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob")), children);
        return page;
    }

    /** A class album of two children with served templates, made from the album list: the screen downloads the templates and makes the pages. */
    private ChooseModeActivity makeFromServedTemplates() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Rose").get(0);
        TeacherFixture.addChildren(classId, "Ann", "Bob");
        String union = TestBackend.get().createAlbumOrders(classId, "Class of 2026", 5, 2, "paper",
                System.currentTimeMillis() + 86_400_000L);
        orders = RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryMyAlbumDetail(new AlbumApi.QueryUniversityOrderDetailRequest(union, null)).blockingFirst().getData();
        assertEquals(2, orders.size());
        templatesServed(orders);
        TeacherFixture.downloadsOnWifi();

        AlbumProgressActivity progress = Robolectric.buildActivity(AlbumProgressActivity.class,
                AlbumProgressActivity.newIntent(TeacherFixture.context(), 4)).setup().get();
        RecyclerView list = progress.findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        progress.onMakeClick(0);
        make = shadowOf(progress).getNextStartedActivity();
        assertEquals(ChooseModeActivity.class.getName(), make.getComponent().getClassName());
        ChooseModeActivity page = Robolectric.buildActivity(ChooseModeActivity.class, make).setup().get();
        TeacherFixture.await(() -> ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
        return bothChildrenShown(page);
    }

    /** The screen's process dies (nothing destroyed, album.db kept) and the album is made again: the teacher takes the local data. */
    private ChooseModeActivity reopenWithLocalData(boolean edited) {
        Dialog before = ShadowDialog.getLatestDialog();
        ChooseModeActivity page = Robolectric.buildActivity(ChooseModeActivity.class, make).setup().get();
        TeacherFixture.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog() != before);
        Dialog choose = ShadowDialog.getLatestDialog();
        // the local side names its last editor, and is left out when no one edited a page
        TextView message = choose.findViewById(IdRes.tvMessage);
        assertEquals(edited, message.getText().toString().contains(TeacherFixture.context().getString(R.string.local_data)));
        choose.findViewById(IdRes.tvNegative).performClick(); // the local data
        return bothChildrenShown(page);
    }

    @Test
    public void pagesThatNoOneEditedYetOpenWithTheLocalData() throws Exception {
        makeFromServedTemplates();
        assertFalse(reopenWithLocalData(false).isFinishing());
    }

    private static List<HistoryItem> saved(OrderItem order, String pageId) {
        return RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryHistory(new AlbumApi.QueryHistoryItem(order.getOrderId(), order.getAlbumId(), pageId)).blockingFirst().data;
    }

    @Test
    public void publishingTheLocalPagesSavesTheEditedPageOnTheBackend() throws Exception {
        ChooseModeActivity page = makeFromServedTemplates();
        // the page editor's save (its render is the engine's, which the stand-in does not do)
        PageRelationDao pages = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
        PageRelationInfo edited = pages.findByKeys(orders.get(0).getOrderId(), orders.get(0).getUserId(), orders.get(0).getAlbumId(), "inner", "p1");
        edited.setDiff(EDITED_DIFF);
        pages.updateDiffById(edited);
        page = reopenWithLocalData(true);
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
    public void bothTabsShowTheMadeAlbumsAndAnUnpaidAlbumCannotInvite() throws Exception {
        ChooseModeActivity page = makeFromServedTemplates();
        ViewPager pager = page.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        TeacherFixture.await(() -> pager.getChildCount() > 1);
        RecyclerView themes = page.findViewById(R.id.recyclerView);
        TeacherFixture.await(() -> themes.getAdapter() != null && themes.getAdapter().getItemCount() > 0);
        // the templates' pages, by their themes
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < themes.getAdapter().getItemCount(); i++) {
            shown.add(((ThemeModeAdapter) themes.getAdapter()).getItem(i).getTheme());
        }
        assertTrue(shown.containsAll(Arrays.asList("Cover", "Friends")));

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
