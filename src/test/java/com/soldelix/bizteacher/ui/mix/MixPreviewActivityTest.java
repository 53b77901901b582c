/*
 * Covers two ways into MixPreviewActivity. In the first test, the fixture's stored pages are
 * copied into the mix renderer's store under the backend order's album id. An AlbumPageItem starts
 * on page p2, and the editor is asked to pick a page. The preview is then built from the intent
 * the editor started. In the second test, a served grow album has two children whose face groups
 * share one photo. The path runs from EditListActivity in edit mode through mix to preview, and
 * each child's page must carry that photo.
 */
package com.soldelix.bizteacher.ui.mix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.ui.singledetail.AlbumPagesFixture;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.editlist.EditListActivity;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationInfo;
import app.album.render.AlbumOpenHelper;
import app.resource.IdRes;

/**
 * Picking a page for a child's album: the mix editor lists the album's stored pages in the preview, the current one
 * selected. Mix opened from the edit list on a grow album the backend serves lists each child's page with the photo
 * of that child, and preview opens on them.
 */
@RunWith(RobolectricTestRunner.class)
public class MixPreviewActivityTest {

    @Test
    public void selectPageForAlbumListsItsStoredPages() throws Exception {
        AlbumPagesFixture f = AlbumPagesFixture.create(true);
        QueryOrderItem order = RetrofitClient.instance().createApiService(IGrowAlbumService.class)
                .queryAlbumOrders(new IGrowAlbumService.QueryAlbumOrders(f.classId, 2, null)).blockingFirst().getData().get(0);
        // The mix editor's renderer keeps its pages in its own store: the fixture's pages go there under the order's album.
        AlbumOpenHelper renderer = new AlbumOpenHelper(TeacherFixture.context(), DataCenter.getInstance().getCurrentUid(), f.classId);
        // The fixture's pages for its order, child and album "a1".
        List<PageRelationInfo> pages = AlbumDatabaseManager.INSTANCE.getPageRelationDao().findByOrderUserAlbum(f.orderId, f.childId, "a1");
        for (PageRelationInfo page : pages) {
            // The pages get the order's album id in memory before insertAll, so the renderer finds
            // them under that album.
            page.setAlbumId(order.getAlbumId());
        }
        renderer.getDataManager().insertAll(pages, -1);
        MixEditActivity editor = Robolectric.buildActivity(MixEditActivity.class, MixEditActivity.newIntent(
                TeacherFixture.context(), new ArrayList<>(), -1, null, f.classId, f.childId)).setup().get();
        AlbumPageItem item = new AlbumPageItem();
        item.setItemData(order);
        AlbumPageItem.StateInfo state = new AlbumPageItem.StateInfo(item);
        // The state starts on page p2; the preview's selected index of 1, the second of two pages,
        // is checked against this.
        state.pageId = "p2";
        item.loadAndSelectNextAvailPage(renderer, null, null, state);

        // The editor starts the preview for a result; Robolectric does not launch it, so the test
        // builds it from the recorded intent.
        editor.selectPageForAlbum(item);
        MixPreviewActivity preview = Robolectric.buildActivity(MixPreviewActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();

        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) preview.findViewById(IdRes.page_list)).getAdapter().getItemCount());
        assertEquals(1, preview.getSelectedIndex());
        assertEquals("Select page title", ((TextView) preview.findViewById(IdRes.title)).getText().toString());
        assertEquals("Ivy", ((TextView) preview.findViewById(IdRes.name)).getText().toString());
        assertEquals(View.GONE, preview.findViewById(IdRes.material).getVisibility());
    }

    @Test
    public void aServedGrowAlbumListsEachChildsPageWithThePhotoPlacedAndPreviewOpensOnThem() throws Exception {
        List<String> children = GrowPagesFixture.served("Ben", "Amy");
        String classId = DataCenter.getAccountStorage().getCurrentClassId();
        // Groups 520 and 521 are bound to the two served children in the current class.
        TeacherFixture.group(520, children.get(0), classId);
        TeacherFixture.group(521, children.get(1), classId);
        PhotoInfo swing = TeacherFixture.photo("swing", System.currentTimeMillis());
        TeacherFixture.face(swing, 520, 0);
        // One photo carries a face in each group, so it belongs to both children.
        TeacherFixture.face(swing, 521, 1);
        // Ben's photos in the edit list: the photo of both children, picked in edit mode, goes to mix
        EditListActivity list = Robolectric.buildActivity(EditListActivity.class,
                TeacherFixture.route("/biz/editList", p -> p.withInt("group_id", 520))).setup().get();
        RecyclerView photos = list.findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> !TeacherFixture.items(photos, PhotoFeatureItem.class).isEmpty());
        // The edit menu switches the list to picking mode; idling applies the change before a row
        // is clicked.
        list.onMenuItemClick(new RoboMenuItem(R.id.menu_edit));
        ShadowLooper.idleMainLooper();
        // The typed list can hold more than one item type, so the first PhotoFeatureItem's
        // position is looked up and that row is clicked to pick it.
        TeacherFixture.row(photos, ((TypedItemList) photos.getAdapter()).getItems()
                .indexOf(TeacherFixture.items(photos, PhotoFeatureItem.class).get(0))).performClick();
        TeacherFixture.row(list.findViewById(R.id.menus_view), 2).performClick(); // mix
        // The mix editor is built from the intent the edit list started.
        MixEditActivity mix = Robolectric.buildActivity(MixEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView pages = mix.findViewById(R.id.page);
        TeacherFixture.await(() -> pages.getAdapter().getItemCount() == 2);

        assertEquals(2, pages.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            AlbumPageItem page = TeacherFixture.items(pages, AlbumPageItem.class).get(i);
            assertEquals(1, page.getImageElements().size()); // the cover's photo slot: filling it stops at rendering
            // Each page's child has the shared photo first among its photos.
            assertEquals(swing.getMd5(), mix.getPhotosOfChild(page.getChildId()).get(0).photoInfo.getMd5());
            View row = TeacherFixture.row(pages, i);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
            // The first view in the row's photo strip is shown.
            assertEquals(View.VISIBLE, ((ViewGroup) row.findViewById(R.id.photo_strip)).getChildAt(0).getVisibility());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("Amy", "Ben"), names);
        mix.findViewById(R.id.preview_button).performClick();
        // The preview button starts its activity asynchronously, so the test waits until one has
        // been started before taking its intent.
        TeacherFixture.await(() -> shadowOf(mix).peekNextStartedActivity() != null);
        MixPreviewActivity preview = Robolectric.buildActivity(MixPreviewActivity.class, shadowOf(mix).getNextStartedActivity()).setup().get();
        assertEquals(2, ((RecyclerView) preview.findViewById(R.id.page_list)).getAdapter().getItemCount());
    }
}
