/*
 * Test fixture that builds a graduation album scenario for the single-detail and multi-edit tests.
 * create sets up a teacher class with one child, or two with a classmate. It creates album orders
 * on TestBackend, reads them back through AlbumApi, and mirrors each order into album.db with two
 * pages of album a1 and one text element per page. The public id fields it fills are what open()
 * and the tests read, so create must run before open. templateOnTheDevice separately registers the
 * template and writes its files where AlbumPackManager points.
 */
package com.soldelix.bizalbum.ui.singledetail;

import android.content.Intent;
import android.util.Base64;

import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import album.api.AlbumApi;
import album.api.OrderItem;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.OrderRecord;
import album.storage.PageRelationInfo;
import app.album.pack.AlbumPackManager;

/**
 * A child's graduation album order on the backend, with two pages and one text element each in album.db;
 * optionally a classmate's order with pages of her own in the same album.
 */
public final class AlbumPagesFixture {
    /**
     * Filled by create; the classmate fields stay null unless a second child's order comes back
     * from the backend.
     */
    public String classId;
    public String childId;
    public String orderId;
    public String classmateId;
    public String classmateOrderId;

    public static AlbumPagesFixture create(boolean allEdited) {
        return create(allEdited, false);
    }

    public static AlbumPagesFixture create(boolean allEdited, boolean withClassmate) {
        AlbumPagesFixture f = new AlbumPagesFixture();
        f.classId = TeacherFixture.teacherWithClasses("Lily").get(0);
        // The fixture's child is always the first name added; with a classmate, the second child's
        // order lands in the classmate fields.
        f.childId = TeacherFixture.addChildren(f.classId, withClassmate ? new String[]{"Ivy", "Leo"} : new String[]{"Ivy"}).get(0);
        // The last argument puts the deadline one day (86,400,000 ms) after now.
        String union = TestBackend.get().createAlbumOrders(f.classId, "Grad 2026", 1, 2, "paper", System.currentTimeMillis() + 86400000L);
        AlbumDatabaseManager db = AlbumDatabaseManager.INSTANCE;
        // Initialises album.db for this class before the DAO writes below.
        db.init(f.classId, false);
        List<PageRelationInfo> pages = new ArrayList<>();
        List<ElementRelationInfo> elements = new ArrayList<>();
        // blockingFirst waits for the query, so the ids are known before any rows are written.
        for (OrderItem order : RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryOrders(new AlbumApi.QueryOrderItem(f.classId, union, null, 0)).blockingFirst().data) {
            String child = order.getUserId();
            // Any order not owned by the fixture's child is taken as the classmate's.
            if (child.equals(f.childId)) {
                f.orderId = order.getOrderId();
            } else {
                f.classmateId = child;
                f.classmateOrderId = order.getOrderId();
            }
            db.getAlbumOrderDao().insert(new OrderRecord(order.getOrderId(), order.getUserName(), 2));
            // Two pages, p1 and p2, whose album index and position both equal the page number.
            for (int i = 1; i <= 2; i++) {
                PageRelationInfo page = new PageRelationInfo();
                page.setOrderId(order.getOrderId());
                page.setUserId(child);
                page.setAlbumId("a1");
                page.setSheetId("s1");
                page.setPageId("p" + i);
                page.setName("Page " + i);
                page.setAlbumIndex(i);
                page.setPosition(i);
                page.setWidth(600f);
                page.setHeight(900f);
                // the engine's page diffs are Base64 text
                page.setDiff(Base64.encodeToString(("{\"page\":" + i + "}").getBytes(), Base64.NO_WRAP));
                // Every page is saved with state 1.
                page.setState(1);
                pages.add(page);
                ElementRelationInfo text = new ElementRelationInfo(order.getOrderId(), child, "a1", "s1", "p" + i, "e" + i, "t" + i, 0, 100);
                // The md5 field holds the text shown for the element, "Hello 1" or "Hello 2",
                // which the multi-edit test reads back.
                text.setMd5("Hello " + i);
                // With allEdited both texts are edited; otherwise only page 1's is, so page 2
                // shows 0 of 1.
                text.setEdited(allEdited || i == 1 ? 1 : 0);
                elements.add(text);
            }
        }
        // Pages are saved before their elements.
        db.getPageRelationDao().saveAll(pages);
        db.getElementRelationDao().insertAll(elements, -1);
        return f;
    }

    /** The album's template as already downloaded (choose mode downloads it before the pages open). */
    public void templateOnTheDevice() throws Exception {
        // Registers template a1 on the backend, then for each album item AlbumPackManager returns
        // it writes the item id's bytes to the zip path and creates the unzip folder.
        TestBackend.get().addAlbumTemplate("a1", 1, "Grad 2026", "a1".getBytes("UTF-8"), 1, "");
        for (AlbumItem item : AlbumPackManager.getInstance().getAlbums(Collections.singleton("a1"))) {
            item.getZipFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(item.getZipFile())) {
                out.write(item.getId().getBytes("UTF-8"));
            }
            new File(item.getUnZipPath()).mkdirs();
        }
    }

    /** Opens the album by its route, as the student list and the commit list do. */
    public SingleDetailActivity open(int editOrSave) {
        Intent intent = TeacherFixture.route("/album/singleDetail", p -> p
                .withString("child_id", childId)
                .withString("album_id", "a1")
                .withString("order_id", orderId)
                .withString("classId", classId)
                .withInt("edit_or_save", editOrSave));
        return Robolectric.buildActivity(SingleDetailActivity.class, intent).setup().get();
    }
}
