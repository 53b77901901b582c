/*
 * Checks that a page row in the text editor opens the page editing screen for that page. setUp
 * signs a teacher into a new school on the test backend, opens album storage for class "class-se"
 * and records order o1 for Lily. savedPage writes one page and one text element for that order,
 * then reads both back into the item the editor receives. The test passes two such pages to the
 * editor, waits for its four rows, lays the list out and clicks the second page's row. It then
 * builds the started editing screen and checks its element rows, toolbar title and page name.
 */
package com.soldelix.bizalbum.ui.singleedit;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.ui.edittext.EditTextActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.OrderRecord;
import album.storage.PageRelationInfo;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/**
 * The text editor lists each page with its text elements; a page row opens that page for editing by the
 * route /album/singleEdit, as the editor's row does.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleEditActivityTest {
    /**
     * The test application, used to build intents and to read the activity the editor starts.
     */
    private Application app;

    @Before
    public void setUp() {
        MemoryBackend backend = TestBackend.get();
        app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        String schoolId = backend.createSchool("Elm School", "3 Elm Road", "555-0140");
        TestBackend.signInTeacher(schoolId, "Ms Lin");
        // Opens album storage under the same class id that the editor intent carries later, so
        // both read the same rows.
        AlbumDatabaseManager.INSTANCE.init("class-se", false);
        // The order's name "Lily" is what the editing screen later shows as its toolbar title.
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o1", "Lily", 0));
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /** A page of order o1 saved in album.db with one text element, as the album's detail list hands it on. */
    public static SingleDetailItem savedPage(String pageId, String text) {
        PageRelationInfo page = new PageRelationInfo();
        page.setOrderId("o1");
        page.setUserId("child1");
        page.setAlbumId("tpl-1");
        page.setSheetId("s-" + pageId);
        page.setPageId(pageId);
        page.setName("Page " + pageId);
        page.setWidth(800f);
        page.setHeight(1200f);
        AlbumDatabaseManager.INSTANCE.getPageRelationDao().saveAll(Collections.singletonList(page));
        ElementRelationInfo element = new ElementRelationInfo("o1", "child1", "tpl-1", "s-" + pageId, pageId,
                "e-" + pageId, "t-" + pageId, 0, 100);
        // The given text is stored in the element's md5 field.
        element.setMd5(text);
        AlbumDatabaseManager.INSTANCE.getElementRelationDao().insertAll(Collections.singletonList(element), -1);
        SingleDetailItem item = new SingleDetailItem();
        item.setOrderId("o1");
        item.setChildId("child1");
        item.setAlbumId("tpl-1");
        item.setSheetId("s-" + pageId);
        item.setPageName(page.getName());
        // The item's page info and elements are read back from the DAOs by the same five keys, so
        // the item carries the stored rows.
        item.setPageInfo(AlbumDatabaseManager.INSTANCE.getPageRelationDao().findByKeys("o1", "child1", "tpl-1", "s-" + pageId, pageId));
        item.setElementRelationInfos(AlbumDatabaseManager.INSTANCE.getElementRelationDao()
                .findOrderedByPage("o1", "child1", "tpl-1", "s-" + pageId, pageId));
        return item;
    }

    @Test
    public void aPageRowOfTheTextEditorOpensThePageWithItsTextElements() throws Exception {
        List<SingleDetailItem> pages = new ArrayList<>();
        pages.add(savedPage("p1", "Hello"));
        pages.add(savedPage("p2", "World"));
        Intent intent = EditTextActivity.Companion.createIntent(app, pages, 0, "", "class-se");
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        RecyclerView list = editor.findViewById(R.id.recycler_view);
        // Two pages give four rows, two per page.
        await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(4, list.getAdapter().getItemCount());
        // Robolectric does no layout on its own; measuring and laying out at 1080×1920 binds view
        // holders, since findViewHolderForAdapterPosition returns null for positions that are not
        // laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Positions 0 and 1 belong to p1, so position 2 is the first row of p2, which is why "Page
        // p2" is expected below.
        RecyclerView.ViewHolder titleRow = list.findViewHolderForAdapterPosition(2);
        titleRow.itemView.findViewById(R.id.tv_invite).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        // A null here means the click on the row started nothing.
        assertNotNull(next);
        SingleEditActivity screen = Robolectric.buildActivity(SingleEditActivity.class, next).setup().get();
        LinearLayout rows = screen.findViewById(R.id.ll_desc);
        await(() -> rows.getChildCount() > 0);
        // the page's one text element (a row and its divider), under the child's name and the page name
        assertEquals(2, rows.getChildCount());
        // The toolbar title comes from order o1's name, inserted in setUp.
        assertEquals("Lily", String.valueOf(((Toolbar) screen.findViewById(R.id.appbar)).getTitle()));
        assertEquals("Page p2", ((TextView) screen.findViewById(R.id.tv_theme)).getText().toString());
    }
}
