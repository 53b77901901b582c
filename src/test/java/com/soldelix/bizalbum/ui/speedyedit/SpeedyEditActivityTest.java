package com.soldelix.bizalbum.ui.speedyedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.ui.listdetail.ListDetailActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.OrderRecord;
import album.storage.PageRelationInfo;
import app.util.AppProperties;

/** Quick edit opened from a sheet's page list: every child's pages come in as rows to fill. */
@RunWith(RobolectricTestRunner.class)
public class SpeedyEditActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    private static void addPage(String orderId, String userId, String pageId) {
        PageRelationInfo page = new PageRelationInfo();
        page.setOrderId(orderId);
        page.setUserId(userId);
        page.setAlbumId("a1");
        page.setSheetId("s-" + pageId);
        page.setPageId(pageId);
        page.setTheme("t1");
        page.setName("Page " + pageId);
        AlbumDatabaseManager.INSTANCE.getPageRelationDao().saveAll(Arrays.asList(page));
        AlbumDatabaseManager.INSTANCE.getElementRelationDao().saveElements(Arrays.asList(
                new ElementRelationInfo(orderId, userId, "a1", "s-" + pageId, pageId, "e-text", "ce-text-" + pageId, 0, 100),
                new ElementRelationInfo(orderId, userId, "a1", "s-" + pageId, pageId, "e-photo", "ce-photo-" + pageId, 1, 1)));
    }

    private static List<Object> waitForRows(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 500 && (list.getAdapter() == null || ((TypedItemList) list.getAdapter()).getItems().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return (List<Object>) ((TypedItemList) list.getAdapter()).getItems();
    }

    @Test
    public void editTextFromTheSheetListBringsEveryChildsPagesAsRows() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        TestBackend.signInTeacher(TestBackend.get().createSchool("Ash School", "2 Ash Road", "555-0141"), "Ms Chen");
        AlbumDatabaseManager.INSTANCE.init("class1", false);
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o1", "Lily", 0));
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o2", "Amy", 0));
        addPage("o1", "c1", "p1");
        addPage("o2", "c2", "p2");

        ListDetailActivity sheet = Robolectric.buildActivity(ListDetailActivity.class,
                ListDetailActivity.Companion.createIntent(context, "t1", "Spring", false, "class1", 0)).setup().get();
        waitForRows(sheet.findViewById(R.id.recycler_view));
        sheet.findViewById(R.id.tv_edit_text).performClick();
        Intent started = shadowOf(sheet).getNextStartedActivity();
        assertEquals(SpeedyEditActivity.class.getName(), started.getComponent().getClassName());

        SpeedyEditActivity edit = Robolectric.buildActivity(SpeedyEditActivity.class, started).setup().get();
        List<Object> rows = waitForRows(edit.findViewById(R.id.recycler_view));

        // a title per child, then one row per element of each page (text, then photo)
        assertEquals(6, rows.size());
        assertEquals("Amy", ((EditTitleItem) rows.get(0)).getTitle());
        EditTextItem amyText = (EditTextItem) rows.get(1);
        assertEquals("p2", amyText.getPageInfo().getPageId());
        assertEquals("ce-text-p2", amyText.getElementRelationInfos().get(0).getChildElementId());
        assertTrue(((EditTextItem) rows.get(2)).getHasImg());
        assertEquals("Lily", ((EditTitleItem) rows.get(3)).getTitle());
        assertEquals("p1", ((EditTextItem) rows.get(4)).getPageInfo().getPageId());
        // the page of the child selected in the list (Amy, first row) is selected: its photo row
        assertEquals(2, ((SpeedEditPresenter) edit.presenter).getSelectIndex());
    }
}
