package com.soldelix.bizalbum.ui.singledetail;

import android.content.Intent;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import album.api.AlbumApi;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.OrderRecord;
import album.storage.PageRelationInfo;

/** A child's graduation album order on the backend, with two pages and one text element each in album.db. */
public final class AlbumPagesFixture {
    public String classId;
    public String childId;
    public String orderId;

    public static AlbumPagesFixture create(boolean allEdited) {
        AlbumPagesFixture f = new AlbumPagesFixture();
        f.classId = TeacherFixture.teacherWithClasses("Lily").get(0);
        f.childId = TeacherFixture.addChildren(f.classId, "Ivy").get(0);
        String union = TestBackend.get().createAlbumOrders(f.classId, "Grad 2026", 1, 2, "paper", System.currentTimeMillis() + 86400000L);
        f.orderId = RetrofitClient.instance().createApiService(AlbumApi.class)
                .queryOrders(new AlbumApi.QueryOrderItem(f.classId, union, null, 0)).blockingFirst().data.get(0).getOrderId();
        AlbumDatabaseManager db = AlbumDatabaseManager.INSTANCE;
        db.init(f.classId, false);
        db.getAlbumOrderDao().insert(new OrderRecord(f.orderId, "Ivy", 2));
        List<PageRelationInfo> pages = new ArrayList<>();
        List<ElementRelationInfo> elements = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            PageRelationInfo page = new PageRelationInfo();
            page.setOrderId(f.orderId);
            page.setUserId(f.childId);
            page.setAlbumId("a1");
            page.setSheetId("s1");
            page.setPageId("p" + i);
            page.setName("Page " + i);
            page.setAlbumIndex(i);
            page.setPosition(i);
            page.setWidth(600f);
            page.setHeight(900f);
            page.setDiff("{\"page\":" + i + "}");
            page.setState(1);
            pages.add(page);
            ElementRelationInfo text = new ElementRelationInfo(f.orderId, f.childId, "a1", "s1", "p" + i, "e" + i, "t" + i, 0, 100);
            text.setMd5("Hello " + i);
            text.setEdited(allEdited || i == 1 ? 1 : 0);
            elements.add(text);
        }
        db.getPageRelationDao().saveAll(pages);
        db.getElementRelationDao().insertAll(elements, -1);
        return f;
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
