/*
 * Checks the list of update records for one page, previewing a record, and a refused restore in
 * audit mode. setUp builds a school, class "Maple" and child Amy on the test backend, creates an
 * album order and fetches it, and installs template "tpl-grad" at package version 2. It then
 * stores the page locally with a diff and time 5000 and posts three backend saves of it at times
 * 1000, 3000 and 4000. open builds the record screen for that page in a given mode and waits for
 * rows. In mode 0 the list shows the local page first, then the backend records newest first. Mode
 * 3 lists only backend records, and its restore fails and leaves the local row unchanged.
 */
package com.soldelix.bizalbum.ui.updaterecord;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.soldelix.bizalbum.model.HistoryItem;
import com.soldelix.bizalbum.ui.preview.PreViewActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import album.api.AlbumApi;
import album.api.OrderItem;
import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationInfo;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/** A page's update records: the page as it is now, then the backend's records of it, newest first. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRecordActivityTest {
    /**
     * The test application, used to build intents, read started activities and look up strings.
     */
    private Application app;
    /**
     * The single album order created in setUp; its order and user ids are the page keys
     * everywhere.
     */
    private OrderItem order;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets up the download library's content provider under the app's authority before any
        // screen uses it.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.soldelix.memory.com.liulishuo.okdownload");
        // Gives the files directory fixed StatFs block counts for code that queries storage space.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        MemoryBackend backend = TestBackend.get();
        AppProperties.init(app, "test");
        String schoolId = backend.createSchool("Oak School", "5 Oak Road", "555-0150");
        TestBackend.signInTeacher(schoolId, "Mr Zhao");
        EntityService entities = RetrofitClient.instance().createApiService(EntityService.class);
        String classId = entities.createClass(new EntityService.CreateClassRequest("Maple", schoolId)).blockingFirst().data.id;
        entities.addChild(new EntityService.AddChildRequest(classId, new String[]{"Amy"})).blockingFirst();
        // The expiry is 86,400,000 ms, that is, one day after now.
        backend.createAlbumOrders(classId, "Graduation", 1, 2, "paper", System.currentTimeMillis() + 86_400_000L);
        order = RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryOrders(new AlbumApi.QueryOrderItem(classId, "", null, 1)).blockingFirst().getData().get(0);
        // the installed album package is at version 2: records made with a newer package are left out
        backend.addAlbumTemplate("tpl-grad", 1, "Graduation", zip("album.json",
                "{\"id\":\"tpl-grad\",\"version\":2,\"sheets\":[\"s1\"]}"), 2, "");

        AlbumDatabaseManager.INSTANCE.init(classId, false);
        PageRelationInfo page = new PageRelationInfo();
        page.setOrderId(order.getOrderId());
        page.setUserId(order.getUserId());
        page.setAlbumId("tpl-grad");
        page.setSheetId("s1");
        page.setPageId("p1");
        page.setDiff("{\"now\":\"Amy at the gate\"}");
        // Time 5000 is later than every backend record (1000, 3000, 4000), so the local page sorts
        // first as the current version.
        page.setLastModifiedTime(5_000L);
        page.setWidth(800f);
        page.setHeight(1200f);
        AlbumDatabaseManager.INSTANCE.getPageRelationDao().saveAll(Collections.singletonList(page));

        TimelineService pages = RetrofitClient.instance().createApiService(TimelineService.class);
        // The three saves differ in time, content and last value (1, 2, 3). Only "first" and
        // "second" are listed later, so the 4000 record does not show up.
        pages.saveAlbum(new TimelineService.SaveAlbumRequest(order.getOrderId(), "tpl-grad", "p1", 1_000L, "{\"v\":\"first\"}", 0.5f, "p1", 1)).blockingFirst();
        pages.saveAlbum(new TimelineService.SaveAlbumRequest(order.getOrderId(), "tpl-grad", "p1", 3_000L, "{\"v\":\"second\"}", 0.5f, "p1", 2)).blockingFirst();
        pages.saveAlbum(new TimelineService.SaveAlbumRequest(order.getOrderId(), "tpl-grad", "p1", 4_000L, "{\"v\":\"third\"}", 0.5f, "p1", 3)).blockingFirst();
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Builds an in-memory zip holding one UTF-8 entry. The try-with-resources closes the stream,
     * which finishes the archive before its bytes are taken.
     */
    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * Opens the record screen for page p1 of sheet s1 in the given mode and waits until its list
     * has at least one row.
     */
    private UpdateRecordActivity open(int editOrSave) throws InterruptedException {
        Intent intent = UpdateRecordActivity.Companion.createIntent(app, order.getOrderId(), "tpl-grad", order.getUserId(),
                "s1", "p1", false, editOrSave);
        UpdateRecordActivity screen = Robolectric.buildActivity(UpdateRecordActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() > 0);
        return screen;
    }

    @Test
    public void aPagesRecordsAreListedLookedAtAndARefusedAuditRestoreChangesNothing() throws Exception {
        UpdateRecordActivity screen = open(0);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        TypedItemList items = (TypedItemList) list.getAdapter();

        // Three rows: the local page, then "second" (3000) and "first" (1000), newest first.
        assertEquals(3, items.getItemCount());
        HistoryItem current = (HistoryItem) items.getItems().get(0);
        assertEquals("{\"now\":\"Amy at the gate\"}", current.getContent());
        assertEquals("Mr Zhao", current.getUserName());
        assertEquals("{\"v\":\"second\"}", ((HistoryItem) items.getItems().get(1)).getContent());
        assertEquals("{\"v\":\"first\"}", ((HistoryItem) items.getItems().get(2)).getContent());

        // Position 2 is the oldest record, so the preview intent carries its diff "first".
        screen.onLook(2);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreViewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("{\"v\":\"first\"}", preview.getStringExtra("diff"));
        // Finished before the audit screen is opened, so the latest dialog and toast come from the
        // audit screen.
        screen.finish();

        // In audit mode (3) only the backend's records are listed, and a restore is first copied on
        // the backend: a record the backend has no copy of is refused, and the page stays as it was.
        UpdateRecordActivity audit = open(3);
        // Two rows, the backend's records only, without the local page row.
        assertEquals(2, ((RecyclerView) audit.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Selects the record at position 1, then asks to restore it through the right toolbar
        // action, which shows a confirm dialog.
        audit.onClick(1);
        audit.onRightTextAction(null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_confirm), ((TextView) confirm.findViewById(R.id.tvPositive)).getText().toString());
        confirm.findViewById(R.id.tvPositive).performClick();
        String failed = app.getString(R.string.apply_fail);
        // The refused restore ends in the apply_fail toast, awaited because the request completes
        // asynchronously.
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        PageRelationInfo page = AlbumDatabaseManager.INSTANCE.getPageRelationDao()
                .findByKeys(order.getOrderId(), order.getUserId(), "tpl-grad", "s1", "p1");
        assertNotNull(page);
        // The local row still holds its own diff, so the refused restore wrote nothing.
        assertEquals("{\"now\":\"Amy at the gate\"}", page.getDiff());
    }
}
