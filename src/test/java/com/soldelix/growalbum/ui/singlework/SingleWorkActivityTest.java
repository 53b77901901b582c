/*
 * Tests SingleWorkActivity against the in-memory backend and the album database opened for the
 * class. setUpAlbum signs a teacher in, makes a class with one child and a grow album order, then
 * writes the child's album row at state 2, two pages and one element per page into the album
 * database. open starts the activity in mode 3 and runs the main looper until the pager shows both
 * pages. Each test then drives the submit action, or changes another child's row, and checks the
 * pager, the local state and the backend's order state.
 */
package com.soldelix.growalbum.ui.singlework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import androidx.viewpager2.widget.ViewPager2;

import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import album.storage.AlbumChildInfo;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.album.db.AlbumDatabaseManager;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/**
 * One child's growth album: its pages load from the album db into the pager, and in submit mode (3)
 * a fully edited album is submitted to the backend and marked submitted locally.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleWorkActivityTest {

    /**
     * Both are set by setUpAlbum and read by page, element, open and the tests, so setUpAlbum has
     * to run before any of them.
     */
    private String classId;
    private QueryOrderItem order;

    /**
     * The first page's element is always stored as edited (1) and the second page's takes
     * editedOfSecondPage, so 0 leaves exactly one unedited element and 1 makes every element of
     * the album edited.
     */
    private void setUpAlbum(int editedOfSecondPage) {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        String schoolId = backend.createSchool("Ash School", "8 Ash Road", "555-0116");
        TestBackend.signInTeacher(schoolId, "Mr Kim");
        EntityService entities = RetrofitClient.instance().createApiService(EntityService.class);
        // The class id is the one the backend hands back, so the album database, the page rows and
        // the intent all use the id the backend knows.
        classId = entities.createClass(new EntityService.CreateClassRequest("Birch", schoolId)).blockingFirst().data.id;
        entities.addChild(new EntityService.AddChildRequest(classId, new String[]{"Ben"})).blockingFirst();
        // The deadline is one day ahead: 86,400,000 ms is 24 hours.
        backend.createAlbumOrders(classId, "Grow 2025", 2, 2, "paper", System.currentTimeMillis() + 86_400_000L);
        // The first order the query returns is taken as the child's; its order, album and user ids
        // key every row written below.
        order = RetrofitClient.instance().createApiService(IGrowAlbumService.class)
                .queryOrders(new IGrowAlbumService.QueryOrderRequest(classId, "", null, 0)).blockingFirst().getData().get(0);

        // The database has to be initialised for this class before any of its DAOs are used.
        AlbumDatabaseManager.INSTANCE.initialize(classId, false);
        AlbumChildInfo info = new AlbumChildInfo();
        info.setOrderId(order.getOrderId());
        info.setAlbumId(order.getAlbumId());
        info.setChildId(order.getUserId());
        info.setChildName("Ben");
        // State 2 is the value the refused-submit test expects to remain, and the one the submit
        // test expects to become 3.
        info.setState(2);
        AlbumDatabaseManager.INSTANCE.getAlbumDao().insert(info);
        // Positions 0 and 1 make page() give sheet ids s0 and s1, the same ids element() derives
        // for p1 and p2.
        AlbumDatabaseManager.INSTANCE.getPageDao().saveAll(Arrays.asList(page("p1", 0), page("p2", 1)));
        List<ElementRelationInfo> elements = new ArrayList<>();
        elements.add(element("p1", "img1", 1));
        elements.add(element("p2", "img2", editedOfSecondPage));
        AlbumDatabaseManager.INSTANCE.getElementDao().insertAll(elements, -1);
    }

    /**
     * Builds one page row tied to the order, with its sheet id derived from the position (position
     * 1 gives s1) and an 800 by 1200 size.
     */
    private PageRelationInfo page(String pageId, int position) {
        PageRelationInfo info = new PageRelationInfo();
        info.setOrderId(order.getOrderId());
        info.setUserId(order.getUserId());
        info.setAlbumId(order.getAlbumId());
        info.setSheetId("s" + position);
        info.setPageId(pageId);
        info.setPosition(position);
        info.setWidth(800f);
        info.setHeight(1200f);
        return info;
    }

    /**
     * The sheet id is s0 for p1 and s1 for any other page id, matching page() for positions 0 and
     * 1; the element id is "e-" plus the page id, so e-p2 for p2.
     */
    private ElementRelationInfo element(String pageId, String imageId, int edited) {
        ElementRelationInfo e = new ElementRelationInfo(order.getOrderId(), order.getUserId(), order.getAlbumId(),
                "s" + ("p1".equals(pageId) ? 0 : 1), pageId, "e-" + pageId, imageId, 0, 1);
        e.setEdited(edited);
        return e;
    }

    /**
     * Opens the album with mode 3 in the intent, the submit mode the tests drive.
     */
    private SingleWorkActivity open() throws InterruptedException {
        SingleWorkActivity activity = Robolectric.buildActivity(SingleWorkActivity.class,
                SingleWorkActivity.newIntent(RuntimeEnvironment.getApplication(), order.getAlbumId(), order.getUserId(),
                        classId, order.getOrderId(), 0, 3, 4)).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        // Polls up to 1500 times with a 20 ms sleep, about 30 seconds, running posted main-looper
        // work each round; it stops as soon as the adapter exists and has items.
        for (int i = 0; i < 1500 && (pager.getAdapter() == null || pager.getAdapter().getItemCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(2, pager.getAdapter().getItemCount());
        return activity;
    }

    @After
    public void tearDown() {
        // Clearing the account keeps one test's sign-in from carrying into the next.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aFullyEditedAlbumIsSubmitted() throws Exception {
        setUpAlbum(1);
        SingleWorkActivity activity = open();

        // The right toolbar action starts the submit; with every element edited it shows a confirm
        // dialog, whose positive button is pressed next.
        activity.onRightTextAction(null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tvPositive).performClick();
        // Waits up to about 30 seconds for the submit to finish the activity, running main-looper
        // work between sleeps.
        for (int i = 0; i < 1500 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertTrue(activity.isFinishing());
        // A finished submit shows on both sides: the local album row moves from state 2 to 3 and
        // the backend reports the order as submitted.
        assertEquals(3, AlbumDatabaseManager.INSTANCE.getAlbumDao().findByOrderId(order.getOrderId()).getState());
        assertEquals(MemoryBackend.ORDER_SUBMITTED, RetrofitClient.instance().createApiService(IGrowAlbumService.class)
                .queryOrders(new IGrowAlbumService.QueryOrderRequest(classId, "", null, 0)).blockingFirst()
                .getData().get(0).getState());
    }

    @Test
    public void anAlbumWithAnUneditedElementIsNotSubmitted() throws Exception {
        // With the second page's element unedited, the submit is refused right away with a toast,
        // no dialog, and the row stays at state 2.
        setUpAlbum(0);
        SingleWorkActivity activity = open();

        activity.onRightTextAction(null);

        assertEquals(activity.getString(R.string.submit_unfinished), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(2, AlbumDatabaseManager.INSTANCE.getAlbumDao().findByOrderId(order.getOrderId()).getState());
    }

    @Test
    public void anotherChildsAlbumChangeLeavesThisChildsPagesOnScreen() throws Exception {
        setUpAlbum(1);
        // Amy is added and orders are created again, and the query's third item is taken as her
        // order for a second album row in the same database.
        RetrofitClient.instance().createApiService(EntityService.class)
                .addChild(new EntityService.AddChildRequest(classId, new String[]{"Amy"})).blockingFirst();
        TestBackend.get().createAlbumOrders(classId, "Grow 2025", 2, 2, "paper", System.currentTimeMillis() + 86_400_000L);
        QueryOrderItem amy = RetrofitClient.instance().createApiService(IGrowAlbumService.class)
                .queryOrders(new IGrowAlbumService.QueryOrderRequest(classId, "", null, 0)).blockingFirst().getData().get(2);
        AlbumChildInfo info = new AlbumChildInfo();
        info.setOrderId(amy.getOrderId());
        info.setAlbumId(amy.getAlbumId());
        info.setChildId(amy.getUserId());
        info.setChildName("Amy");
        info.setState(2);
        AlbumDatabaseManager.INSTANCE.getAlbumDao().insert(info);
        SingleWorkActivity activity = open();

        // Changing only Amy's state is the change under test; Ben's pages must not be replaced by
        // it.
        AlbumDatabaseManager.INSTANCE.getAlbumDao().setState(amy.getOrderId(), 3);
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        // Gives any reload up to 100 rounds, about 2 seconds, to change the pager's count,
        // stopping early if it leaves 2.
        for (int i = 0; i < 100 && pager.getAdapter().getItemCount() == 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertEquals(2, pager.getAdapter().getItemCount());
    }
}
