/*
 * Runs the teacher's path from the album progress list into the growth album grid of a class,
 * against the in-memory test backend. The test sets up a class with two children, creates album
 * orders and a served layout, and uploads an album package for each order. It then opens the
 * progress screen, follows the intent started by "make" into the grid, and checks the package
 * download, the children's rows, a row opening its pages, and the quick-copy entry. Each activity
 * is built from the intent the previous one started, so the screens run in the same order a user
 * would open them.
 */
package com.soldelix.growalbum.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;
import com.soldelix.bizalbum.ui.albumprogress.AlbumProgressActivity;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.growalbum.ui.copy.GrowQuickCopyActivity;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.growalbum.ui.singlework.SingleWorkActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.utils.GsonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import app.album.download.ImportProgressDialog;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The growth album grid of a class, opened by "make" on a growth-album row of the album progress
 * (Tool tab): the import-progress dialog downloads the layout packages, then each child's album of the
 * class loads, and a row opens that child's album with its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowAlbumHomeActivityTest {

    /**
     * Clears the signed-in account after each test so later tests do not start signed in as this
     * teacher.
     */
    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void makeOnAGrowAlbumRowOpensTheGridWithEachChildsAlbumAndARowOpensItsPages() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Birch").get(0);
        TeacherFixture.addChildren(classId, "Ben", "Amy");
        TeacherFixture.downloadsOnWifi();
        // The deadline given to the orders is the current time plus 86,400,000 ms, one day ahead.
        TestBackend.get().createAlbumOrders(classId, "Grow 2025", 2, 2, "paper", System.currentTimeMillis() + 86_400_000L);
        JsonObject layout = TestBackend.get().addLayout(false, "L1", 2, "Sun", "Warm", "Sun", GrowPagesFixture.layoutZip("L1", 1), 1);
        // each child's album package, as saved from another device
        for (QueryOrderItem order : RetrofitClient.instance().createApiService(IGrowAlbumService.class)
                .queryOrders(new IGrowAlbumService.QueryOrderRequest(classId, "", null, 0)).blockingFirst().getData()) {
            RetrofitClient.instance().createApiService(TimelineService.class).saveAlbumList(
                    RequestBody.create(MediaType.parse("application/json"), GsonUtils.getGson().toJson(
                            new TimelineService.SaveAlbumListRequest(order.getOrderId(), null, null, null, new ArrayList<>(), 0f))),
                    MultipartBody.Part.createFormData("album", "album.zip", RequestBody.create(MediaType.parse("application/zip"),
                            TeacherFixture.zip("album.json", GrowPagesFixture.albumJson(order.getAlbumId()))))).blockingFirst();
        }

        // Only rows that show a make action can be tapped. The await holds until both children's
        // rows are bound.
        AlbumProgressActivity progress = Robolectric.buildActivity(AlbumProgressActivity.class,
                AlbumProgressActivity.newIntent(TeacherFixture.context(), 4)).setup().get();
        RecyclerView rows = progress.findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> rows.getAdapter().getItemCount() == 2);
        TeacherFixture.row(rows, 0).findViewById(R.id.click_make).performClick();
        // The progress screen does not open the grid itself; the test reads the started intent and
        // builds the grid from it.
        Intent intent = shadowOf(progress).getNextStartedActivity();
        assertEquals(GrowAlbumHomeActivity.class.getName(), intent.getComponent().getClassName());

        // The files directory is listed before the grid opens, so the loop below can check that
        // loading the grid and importing packages removed none of these files.
        File[] files = TeacherFixture.context().getFilesDir().listFiles();
        GrowAlbumHomeActivity home = Robolectric.buildActivity(GrowAlbumHomeActivity.class, intent).setup().get();
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        // Waits until both children's albums are in the grid. The download dialog checks below are
        // made only after this point.
        TeacherFixture.await(() -> grid.getAdapter().getItemCount() == 2);

        ImportProgressDialog packages = (ImportProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(packages.getFinished());
        assertFalse(packages.isShowing());
        // The layout package was unpacked under the files directory, in a folder named by the "pm"
        // field of the layout that addLayout returned.
        assertTrue(new File(TeacherFixture.context().getFilesDir(), layout.get("pm").getAsString() + "/page.json").exists());
        for (File file : files) {
            assertTrue(file.getName(), file.exists()); // the teacher's databases, among others
        }
        // Once both rows are in, the loading view must be gone.
        assertEquals(View.GONE, home.findViewById(R.id.ll_loading).getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
        OrderAlbumAdapter adapter = (OrderAlbumAdapter) grid.getAdapter();
        // Each grid row carries the child's name in its date text field.
        assertEquals("Amy", adapter.getItem(0).getDateText());
        assertEquals("Ben", adapter.getItem(1).getDateText());

        TeacherFixture.row(grid, 0); // its cover sized by the page the layout inflates
        TeacherFixture.row(grid, 1).performClick();
        // Tapping row 1 starts the single-album screen, built here from the intent the grid
        // started.
        SingleWorkActivity work = Robolectric.buildActivity(SingleWorkActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView.Adapter<?> pages = ((ViewPager2) work.findViewById(R.id.view_pager)).getAdapter();
        TeacherFixture.await(() -> pages.getItemCount() == 1);
        assertEquals(1, pages.getItemCount()); // the cover sheet, as one page

        // quick copy lists both children's albums, their covers sized the same way
        home.findViewById(R.id.tv_quick_copy).performClick();
        // The quick-copy screen is also built from the grid's started intent, so it opens in the
        // class the grid already loaded.
        GrowQuickCopyActivity copy = Robolectric.buildActivity(GrowQuickCopyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView albums = copy.findViewById(R.id.rvAlbum);
        TeacherFixture.await(() -> albums.getAdapter().getItemCount() == 2);
        assertEquals(2, albums.getAdapter().getItemCount());
        TeacherFixture.row(albums, 0);
        TeacherFixture.row(albums, 1);
    }
}
