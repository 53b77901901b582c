package com.soldelix.bizteacher.ui.mix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.soldelix.bizalbum.ui.singledetail.AlbumPagesFixture;
import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationInfo;
import app.album.render.AlbumOpenHelper;
import app.resource.IdRes;

/** Picking a page for a child's album: the mix editor lists the album's stored pages in the preview, the current one selected. */
@RunWith(RobolectricTestRunner.class)
public class MixPreviewActivityTest {

    @Test
    public void selectPageForAlbumListsItsStoredPages() throws Exception {
        AlbumPagesFixture f = AlbumPagesFixture.create(true);
        QueryOrderItem order = RetrofitClient.instance().createApiService(IGrowAlbumService.class)
                .queryAlbumOrders(new IGrowAlbumService.QueryAlbumOrders(f.classId, 2, null)).blockingFirst().getData().get(0);
        // The mix editor's renderer keeps its pages in its own store: the fixture's pages go there under the order's album.
        AlbumOpenHelper renderer = new AlbumOpenHelper(TeacherFixture.context(), DataCenter.getInstance().getCurrentUid(), f.classId);
        List<PageRelationInfo> pages = AlbumDatabaseManager.INSTANCE.getPageRelationDao().findByOrderUserAlbum(f.orderId, f.childId, "a1");
        for (PageRelationInfo page : pages) {
            page.setAlbumId(order.getAlbumId());
        }
        renderer.getDataManager().insertAll(pages, -1);
        MixEditActivity editor = Robolectric.buildActivity(MixEditActivity.class, MixEditActivity.newIntent(
                TeacherFixture.context(), new ArrayList<>(), -1, null, f.classId, f.childId)).setup().get();
        AlbumPageItem item = new AlbumPageItem();
        item.setItemData(order);
        AlbumPageItem.StateInfo state = new AlbumPageItem.StateInfo(item);
        state.pageId = "p2";
        item.loadAndSelectNextAvailPage(renderer, null, null, state);

        editor.selectPageForAlbum(item);
        MixPreviewActivity preview = Robolectric.buildActivity(MixPreviewActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();

        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) preview.findViewById(IdRes.page_list)).getAdapter().getItemCount());
        assertEquals(1, preview.getSelectedIndex());
        assertEquals("Select page title", ((TextView) preview.findViewById(IdRes.title)).getText().toString());
        assertEquals("Ivy", ((TextView) preview.findViewById(IdRes.name)).getText().toString());
        assertEquals(View.GONE, preview.findViewById(IdRes.material).getVisibility());
    }
}
