/*
 * Checks the quick editor opened from a theme's page list. addPage writes a page of theme t1 with
 * one text element and one photo element. openFromSheet opens the page list of t1 in class1,
 * clicks its edit-text button and builds the quick editor from the recorded intent. waitForRows
 * polls a list until its typed adapter has items. The first test checks the rows built for two
 * children's pages. The second test picks a range of photos in the smart panel and checks that the
 * filter dialog offers both photo slots.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.ui.listdetail.ListDetailActivity;
import com.soldelix.bizteacher.ui.TeacherFixture;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.OrderRecord;
import album.storage.PageRelationInfo;
import album.theme.dialog.FilterDialog;
import app.data.local.AccountInfo;
import app.util.AppProperties;

/** Quick edit opened from a sheet's page list: every child's pages come in as rows to fill. */
@RunWith(RobolectricTestRunner.class)
public class SpeedyEditActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Each page gets its own sheet id "s-" plus the page id. Its text element and photo element
     * become a text row and a photo row in the quick editor.
     */
    private static void addPage(String orderId, String userId, String pageId) {
        PageRelationInfo page = new PageRelationInfo();
        page.setOrderId(orderId);
        page.setUserId(userId);
        page.setAlbumId("a1");
        page.setSheetId("s-" + pageId);
        page.setPageId(pageId);
        // Theme t1 matches the theme id passed to the page list, so the list opened for t1 finds
        // these pages.
        page.setTheme("t1");
        page.setName("Page " + pageId);
        AlbumDatabaseManager.INSTANCE.getPageRelationDao().saveAll(Arrays.asList(page));
        AlbumDatabaseManager.INSTANCE.getElementRelationDao().saveElements(Arrays.asList(
                new ElementRelationInfo(orderId, userId, "a1", "s-" + pageId, pageId, "e-text", "ce-text-" + pageId, 0, 100),
                new ElementRelationInfo(orderId, userId, "a1", "s-" + pageId, pageId, "e-photo", "ce-photo-" + pageId, 1, 1)));
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each time (about 10 seconds
     * at most), until the adapter exists and has items. It idles once more and returns the items
     * even if they are still empty, leaving the caller's assertions to fail.
     */
    private static List<Object> waitForRows(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 500 && (list.getAdapter() == null || ((TypedItemList) list.getAdapter()).getItems().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return (List<Object>) ((TypedItemList) list.getAdapter()).getItems();
    }

    /** The theme's page list (class1) opens quick edit from its edit-text button. */
    private static SpeedyEditActivity openFromSheet() throws InterruptedException {
        ListDetailActivity sheet = Robolectric.buildActivity(ListDetailActivity.class, ListDetailActivity.Companion
                .createIntent(RuntimeEnvironment.getApplication(), "t1", "Spring", false, "class1", 0)).setup().get();
        // Waits for the page list to load before pressing edit-text, so the quick editor is
        // started from a filled list.
        waitForRows(sheet.findViewById(R.id.recycler_view));
        sheet.findViewById(R.id.tv_edit_text).performClick();
        Intent started = shadowOf(sheet).getNextStartedActivity();
        assertEquals(SpeedyEditActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SpeedyEditActivity.class, started).setup().get();
    }

    @Test
    public void editTextFromTheSheetListBringsEveryChildsPagesAsRows() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        TestBackend.signInTeacher(TestBackend.get().createSchool("Ash School", "2 Ash Road", "555-0141"), "Ms Chen");
        AlbumDatabaseManager.INSTANCE.init("class1", false);
        // Two orders, Lily and Amy; their names become the per-child title rows.
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o1", "Lily", 0));
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o2", "Amy", 0));
        addPage("o1", "c1", "p1");
        addPage("o2", "c2", "p2");

        SpeedyEditActivity edit = openFromSheet();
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

    @Test
    public void aRangeOfPhotosPickedInTheSmartPanelOfAnAlbumWithTwoPhotoSlotsIsFilteredInTheFilterSheet() throws Exception {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        AccountInfo account = new AccountInfo();
        account.setUid("u3");
        account.setNickname("Ms Lin");
        account.setType(3);
        TestBackend.signIn(account);
        AlbumDatabaseManager.INSTANCE.init("class1", false);
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o1", "Lily", 0));
        // Both pages belong to one child of one order, and each brings one photo element, which
        // gives the album two photo slots.
        addPage("o1", "c1", "p1");
        addPage("o1", "c1", "p2");
        // two photos of one day: a date row, then the photos
        TeacherFixture.photo("smart-a", 1_700_000_000_000L);
        TeacherFixture.photo("smart-b", 1_700_000_000_000L);
        SpeedyEditActivity edit = openFromSheet();
        waitForRows(edit.findViewById(R.id.recycler_view));

        // the selected page's photo picked and picked again opens the smart panel from that photo
        RecyclerView photos = edit.findViewById(R.id.photo_list);
        // Two photos of one day make 3 rows: the date row, then the two photos, so row 1 is the
        // first photo.
        TeacherFixture.await(() -> photos.getAdapter().getItemCount() == 3);
        View photo = TeacherFixture.row(photos, 1).findViewById(R.id.avatar);
        photo.performClick();
        photo.performClick();
        View smart = edit.findViewById(R.id.smart);
        assertEquals(View.VISIBLE, smart.getVisibility());

        // a range of two photos, then done: the filter sheet, as the album has two photo slots
        RecyclerView range = smart.findViewById(R.id.recycler_view);
        // The smart panel's list has the same layout, a date row and two photos, so rows 1 and 2
        // pick both photos as a range.
        TeacherFixture.await(() -> range.getAdapter().getItemCount() == 3);
        TeacherFixture.row(range, 1).findViewById(R.id.avatar).performClick();
        TeacherFixture.row(range, 2).findViewById(R.id.avatar).performClick();
        smart.findViewById(R.id.tv_done).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        assertTrue(filter instanceof FilterDialog && filter.isShowing());
        // The "location all" label is formatted with 2, the album's photo slot count.
        assertEquals(edit.getString(R.string.str_location_all, 2), ((TextView) filter.findViewById(R.id.tv_location_all)).getText().toString());
        filter.findViewById(R.id.tv_location_all).performClick();
        // Choosing "location all" reveals the "mode all" option in the same dialog.
        assertEquals(View.VISIBLE, filter.findViewById(R.id.tv_mode_all).getVisibility());
    }
}
