/*
 * Both tests open a growth album's single-work screen from GrowPagesFixture, press its edit-text
 * button and build BatchEditActivity from the started intent. They then wait until two text rows
 * are listed. rows reads the MultiTypeAdapter items, and texts collects the first element relation
 * of each text row. The second test skips putting the album and layout on the device, so the pages
 * must be listed without them.
 */
package com.soldelix.growalbum.ui.batchedit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.growalbum.ui.singlework.SingleWorkActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

/** Batch editing a growth album's texts, opened from the album: every page is listed with its text elements. */
@RunWith(RobolectricTestRunner.class)
public class BatchEditActivityTest {

    /**
     * Clears any account left in DataCenter after each test.
     */
    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    private static List<?> rows(BatchEditActivity batch) {
        ViewGroup content = batch.findViewById(android.R.id.content);
        // The list is taken as the first child of the activity's content view.
        return ((MultiTypeAdapter) ((RecyclerView) content.getChildAt(0)).getAdapter()).getItems();
    }

    private static List<String> texts(BatchEditActivity batch) {
        List<String> texts = new ArrayList<>();
        for (Object row : rows(batch)) {
            if (row instanceof EditTextItem) {
                // The assertions expect this element relation's md5 field to read as the page's
                // text, such as "Hello 1".
                texts.add(((EditTextItem) row).getElementRelationInfos().get(0).getMd5());
            }
        }
        return texts;
    }

    @Test
    public void theAlbumsPagesAreListedWithTheirTexts() throws Exception {
        GrowPagesFixture album = GrowPagesFixture.create();
        album.albumOnDevice();
        // The album and its L1 layout package are placed on the device before the album is opened.
        GrowPagesFixture.layoutOnDevice("L1", 1);
        SingleWorkActivity single = album.open();
        single.findViewById(R.id.tv_edit_text).performClick();
        Intent intent = shadowOf(single).getNextStartedActivity();
        assertEquals(BatchEditActivity.class.getName(), intent.getComponent().getClassName());

        BatchEditActivity batch = Robolectric.buildActivity(BatchEditActivity.class, intent).setup().get();
        // Rows arrive after loading, and two texts (one per page) mark the list as complete.
        TeacherFixture.await(() -> texts(batch).size() == 2);

        List<String> pages = new ArrayList<>();
        for (Object row : rows(batch)) {
            if (row instanceof EditTitleItem) {
                pages.add(((EditTitleItem) row).getPageInfo().getPageId());
            }
        }
        // Title rows appear in page order, p1 then p2.
        assertEquals(Arrays.asList("p1", "p2"), pages);
        assertEquals(Arrays.asList("Hello 1", "Hello 2"), texts(batch));
    }

    @Test
    public void theAlbumsPagesAreListedEvenBeforeItsPackageIsOnTheDevice() throws Exception {
        // No album or layout is put on the device here, yet the same two texts are expected.
        SingleWorkActivity single = GrowPagesFixture.create().open();
        single.findViewById(R.id.tv_edit_text).performClick();

        BatchEditActivity batch = Robolectric.buildActivity(BatchEditActivity.class, shadowOf(single).getNextStartedActivity()).setup().get();
        TeacherFixture.await(() -> texts(batch).size() == 2);

        assertEquals(Arrays.asList("Hello 1", "Hello 2"), texts(batch));
    }
}
