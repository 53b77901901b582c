package com.soldelix.growalbum.ui.singlework;

import androidx.viewpager2.widget.ViewPager2;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import album.batch.AlbumUtils;
import album.storage.AlbumChildInfo;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.data.local.AlbumLayoutInfo;
import app.album.db.AlbumDatabaseManager;

/** A child's grow album order on the backend, with two pages and one text element each in the album db. */
public final class GrowPagesFixture {
    public String classId;
    public String union;
    public QueryOrderItem order;

    public static GrowPagesFixture create() {
        GrowPagesFixture f = new GrowPagesFixture();
        f.classId = TeacherFixture.teacherWithClasses("Birch").get(0);
        TeacherFixture.addChildren(f.classId, "Ben");
        f.union = TestBackend.get().createAlbumOrders(f.classId, "Grow 2025", 2, 2, "paper", System.currentTimeMillis() + 86_400_000L);
        f.order = RetrofitClient.instance().createApiService(IGrowAlbumService.class)
                .queryOrders(new IGrowAlbumService.QueryOrderRequest(f.classId, "", null, 0)).blockingFirst().getData().get(0);
        AlbumDatabaseManager db = AlbumDatabaseManager.INSTANCE;
        db.initialize(f.classId, false);
        AlbumChildInfo info = new AlbumChildInfo();
        info.setOrderId(f.order.getOrderId());
        info.setAlbumId(f.order.getAlbumId());
        info.setChildId(f.order.getUserId());
        info.setChildName("Ben");
        info.setState(2);
        db.getAlbumDao().insert(info);
        List<PageRelationInfo> pages = new ArrayList<>();
        List<ElementRelationInfo> elements = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            PageRelationInfo page = new PageRelationInfo();
            page.setOrderId(f.order.getOrderId());
            page.setUserId(f.order.getUserId());
            page.setAlbumId(f.order.getAlbumId());
            page.setSheetId("s" + i);
            page.setPageId("p" + i);
            page.setPosition(i);
            page.setWidth(800f);
            page.setHeight(1200f);
            page.setDiff("{\"page\":" + i + "}");
            pages.add(page);
            ElementRelationInfo text = new ElementRelationInfo(f.order.getOrderId(), f.order.getUserId(), f.order.getAlbumId(),
                    "s" + i, "p" + i, "e" + i, "t" + i, 0, 100);
            text.setMd5("Hello " + i);
            elements.add(text);
        }
        db.getPageDao().saveAll(pages);
        db.getElementDao().insertAll(elements, -1);
        return f;
    }

    /**
     * The current class, of these children, whose grow album orders start as the served album template (albumJson),
     * with the served layouts L1 (tag Warm, sub-tag Sun) and L2 (Warm, Moon) of its pages' size and L3 (Cool, Sky) of
     * another. Returns the children's ids.
     */
    public static List<String> served(String... children) throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Birch").get(0);
        List<String> ids = TeacherFixture.addChildren(classId, children);
        TeacherFixture.downloadsOnWifi();
        TestBackend.get().addAlbumTemplate("grow", 2, "Grow", TeacherFixture.zip("album.json", albumJson("grow"), "scenes.json", "[]"), 1, "");
        TestBackend.get().createAlbumOrders(classId, "Grow 2025", 2, 2, "paper", System.currentTimeMillis() + 86_400_000L);
        TestBackend.get().addLayout(false, "L1", 2, "L1", "Warm", "Sun", layoutZip("L1", 1), 1);
        TestBackend.get().addLayout(false, "L2", 2, "L2", "Warm", "Moon", layoutZip("L2", 1), 1);
        TestBackend.get().addLayout(false, "L3", 2, "L3", "Cool", "Sky", layoutZip("L3", 2), 1);
        return ids;
    }

    /** The album package (albumJson) as downloaded to the device. */
    public void albumOnDevice() throws IOException {
        File dir = new File(AlbumUtils.getAlbumCacheDir() + order.getOrderId());
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "album.json"))) {
            w.write(albumJson(order.getAlbumId()));
        }
    }

    /** The same album package as the teacher saved it before, through the app's save call: the backend serves it with the order. */
    public void albumSaved() throws Exception {
        String data = new Gson().toJson(new TimelineService.SaveAlbumListRequest(order.getOrderId(), null, null, null, new ArrayList<>(), 0f));
        RetrofitClient.instance().createApiService(TimelineService.class).saveAlbumList(RequestBody.create(MediaType.parse("application/json"), data),
                MultipartBody.Part.createFormData("album", "album.zip", RequestBody.create(MediaType.parse("application/zip"),
                        TeacherFixture.zip("album.json", albumJson(order.getAlbumId()))))).blockingFirst();
    }

    /** The album package's album.json: one cover sheet holding pages p1 and p2, both with layout L1. */
    public static String albumJson(String albumId) {
        String page = "{\"id\":\"#\",\"layout\":{\"id\":\"L1\",\"version\":1},\"modifyTime\":0,\"share\":\"Normal\"}";
        return "{\"id\":\"" + albumId + "\",\"name\":\"Grow 2025\",\"version\":1,\"size\":1,\"material\":0,"
                + "\"fonts\":[],\"sheets\":[{\"id\":\"0\",\"type\":\"Cover\",\"pages\":["
                + page.replace("#", "p1") + "," + page.replace("#", "p2") + "]}],\"sdk\":10}";
    }

    /** A downloaded cover-page layout package (page.json) of tag Warm / Sun and its t_album_layout row. */
    public static void layoutOnDevice(String id, int size) throws IOException {
        layoutOnDevice(id, size, "layouts/" + id, null);
    }

    private static void layoutOnDevice(String id, int size, String folder, String md5) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), folder);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "page.json"))) {
            w.write(layoutJson(id, size));
        }
        try (FileWriter w = new FileWriter(new File(dir, "layout.json"))) {
            w.write("{}");
        }
        AlbumLayoutInfo info = new AlbumLayoutInfo();
        info.setId(id);
        info.setVersion(1);
        info.setName(id);
        info.setMd5(md5);
        info.setUnPath(dir.getAbsolutePath());
        info.setTag("Warm");
        info.setTagId("tag-warm");
        info.setSubTag("Sun");
        DataCenter.getSettingStore().save(info);
    }

    /** A cover-page layout package as the backend serves it: its page.json and the layout file that names. */
    public static byte[] layoutZip(String id, int size) throws Exception {
        return TeacherFixture.zip("page.json", layoutJson(id, size), "layout.json", "{}");
    }

    /** A cover-page layout package's page.json: one photo slot. */
    public static String layoutJson(String id, int size) {
        return "{\"id\":\"" + id + "\",\"version\":1,\"sdk\":10,\"sign\":\"\",\"type\":\"Cover\","
                + "\"location\":0,\"size\":" + size + ",\"material\":0,\"res\":\"res\",\"mainScale\":1.0,"
                + "\"layout\":\"layout.json\",\"elements\":[{\"id\":\"e1\",\"images\":[{\"id\":\"photo\"}]}],\"fonts\":[]}";
    }

    /** Opens the child's album in edit mode (0), as the album grid does, with its two pages in the pager. */
    public SingleWorkActivity open() {
        SingleWorkActivity activity = Robolectric.buildActivity(SingleWorkActivity.class,
                SingleWorkActivity.newIntent(RuntimeEnvironment.getApplication(), order.getAlbumId(), order.getUserId(),
                        classId, order.getOrderId(), 0, 0, 4)).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 2);
        if (pager.getAdapter().getItemCount() != 2) {
            throw new AssertionError("the album's pages did not load");
        }
        return activity;
    }
}
