/*
 * Builds a class with one child and a grow album order, saves three versions of page p1 on the
 * backend one second apart, writes an album.json of version 2 into the order's cache folder, and
 * stores the child's album row and a p1 page row whose diff is "on device". The history screen
 * then opens for sheet s1 and page p1; once its list fills, the test checks which versions appear
 * and in what order, and that restoring with nothing chosen shows a hint toast.
 */
package com.soldelix.growalbum.ui.updaterecord;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.HistoryItem;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.List;

import album.batch.AlbumUtils;
import album.storage.AlbumChildInfo;
import album.storage.PageRelationInfo;
import app.album.db.AlbumDatabaseManager;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/**
 * A growth album page's history: the page as it is on the device comes first, then the versions
 * saved on the backend, newest first, leaving out those made for a newer album than the local one.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateRecordActivityTest {

    /**
     * A page entry for album.json; each "#" is replaced by a page id, so the file below lists
     * pages "1" and "2", both on layout L1 version 1.
     */
    private static final String PAGE = "{\"id\":\"#\",\"layout\":{\"id\":\"L1\",\"version\":1},\"share\":\"Normal\"}";

    @After
    public void tearDown() {
        // Clearing the account keeps this test's sign-in from carrying into later tests.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theLocalPageAndTheSavedVersionsAreListed() throws Exception {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        String schoolId = backend.createSchool("Yew School", "7 Yew Road", "555-0121");
        TestBackend.signInTeacher(schoolId, "Mr Day");
        EntityService entities = RetrofitClient.instance().createApiService(EntityService.class);
        String classId = entities.createClass(new EntityService.CreateClassRequest("Lark", schoolId)).blockingFirst().data.id;
        entities.addChild(new EntityService.AddChildRequest(classId, new String[]{"Max"})).blockingFirst();
        backend.createAlbumOrders(classId, "Grow 2026", 2, 4, "paper", System.currentTimeMillis() + 86_400_000L);
        QueryOrderItem order = RetrofitClient.instance().createApiService(IGrowAlbumService.class)
                .queryOrders(new IGrowAlbumService.QueryOrderRequest(classId, "", null, 0)).blockingFirst().getData().get(0);
        TimelineService timeline = RetrofitClient.instance().createApiService(TimelineService.class);
        // The contents are the values the history rows are matched against: "first", "second" and
        // "third".
        String[] saved = {"first", "second", "third"};
        for (int i = 0; i < saved.length; i++) {
            // The times are 1,700,000,000,000 ms plus 0, 1000 and 2000, so "third" is newest and
            // "first" oldest.
            timeline.saveAlbum(new TimelineService.SaveAlbumRequest(order.getOrderId(), order.getAlbumId(), "p1",
                    1_700_000_000_000L + i * 1000L, saved[i], 0.5f, "pid", 0)).blockingFirst();
        }

        // The album on the device is version 2, so the third saved version is too new for it.
        File albumDir = new File(AlbumUtils.getAlbumCacheDir() + order.getOrderId());
        albumDir.mkdirs();
        try (FileWriter w = new FileWriter(new File(albumDir, "album.json"))) {
            w.write("{\"id\":\"" + order.getAlbumId() + "\",\"name\":\"Grow 2026\",\"version\":2,\"size\":1,\"material\":0,"
                    + "\"fonts\":[],\"sheets\":[{\"id\":\"0\",\"type\":\"Cover\",\"pages\":[" + PAGE.replace("#", "1") + "," + PAGE.replace("#", "2") + "]}],\"sdk\":10}");
        }
        // The album database has to be initialised for the class before its DAOs are used.
        AlbumDatabaseManager.INSTANCE.initialize(classId, false);
        AlbumChildInfo info = new AlbumChildInfo();
        info.setOrderId(order.getOrderId());
        info.setAlbumId(order.getAlbumId());
        info.setChildId(order.getUserId());
        info.setState(2);
        AlbumDatabaseManager.INSTANCE.getAlbumDao().insert(info);
        PageRelationInfo page = new PageRelationInfo();
        page.setOrderId(order.getOrderId());
        page.setUserId(order.getUserId());
        page.setAlbumId(order.getAlbumId());
        page.setSheetId("s1");
        page.setPageId("p1");
        // This diff is what the history's first, on-device row is expected to show as its content.
        page.setDiff("on device");
        AlbumDatabaseManager.INSTANCE.getPageDao().saveAll(Collections.singletonList(page));

        UpdateRecordActivity activity = Robolectric.buildActivity(UpdateRecordActivity.class,
                UpdateRecordActivity.newIntent(context, order.getOrderId(), order.getAlbumId(), order.getUserId(),
                        "s1", "p1", false, 0)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Polls up to 1000 times with a 20 ms sleep, about 20 seconds, and stops at the first
        // non-empty list, so all three rows must arrive together for the count check.
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // The adapter is read as a TypedItemList to reach its items as HistoryItem rows.
        List<?> items = ((TypedItemList) list.getAdapter()).getItems();
        assertEquals(3, items.size());
        assertEquals("on device", ((HistoryItem) items.get(0)).getContent());
        // "second" comes before "first" because versions run newest first; "third" is left out as
        // made for a newer album than version 2.
        assertEquals("second", ((HistoryItem) items.get(1)).getContent());
        assertEquals("first", ((HistoryItem) items.get(2)).getContent());

        // Restoring needs a record chosen first.
        activity.onRightTextAction(null);
        assertEquals(activity.getString(R.string.selectRecordHint), ShadowToast.getTextOfLatestToast());
    }
}
