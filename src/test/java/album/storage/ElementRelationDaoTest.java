/*
 * Each test gets its own AlbumDatabaseHelper, closed in tearDown, and an ElementRelationDao built
 * on it. The tests save rows made by the element() helper, then read them back by order to check
 * the count, the full-type flag and the edited ratio. A second save is only written when a field
 * has changed since the last write, and a changed row is updated in place rather than added again.
 */
package album.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Album element rows in album.db: saved from the render step, read back per order. */
@RunWith(RobolectricTestRunner.class)
public class ElementRelationDaoTest {
    private AlbumDatabaseHelper helper;
    private ElementRelationDao dao;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Opened for user "u1" and class "c1"; the dao below reads and writes through this helper
        // only.
        helper = new AlbumDatabaseHelper(context, "u1", "c1", false);
        dao = new ElementRelationDao(helper);
    }

    @After
    public void tearDown() {
        helper.close();
    }

    /**
     * Every row shares order "o1" and the same album, sheet, page and element ids, so
     * findByOrderId("o1") returns all of them. Only the child id, type and edited flag vary. A
     * type below 100 gets a jpg path (for example "img" with type 0 gives "/sdcard/img.jpg"), and
     * any other type gets an empty path.
     */
    private static ElementRelationInfo element(String child, int type, int edited) {
        ElementRelationInfo info = new ElementRelationInfo();
        info.setOrderId("o1");
        info.setUserId("t1");
        info.setAlbumId("a1");
        info.setSheetId("s1");
        info.setPageId("p1");
        info.setElementId("e1");
        info.setChildElementId(child);
        info.setType(type);
        info.setEdited(edited);
        info.setPath(type < 100 ? "/sdcard/" + child + ".jpg" : "");
        return info;
    }

    @Test
    public void savedElementsAreReadBackByOrderWithEditedRatio() {
        ElementRelationInfo photo = element("img", 0, 1);
        ElementRelationInfo label = element("txt", 101, 0);
        // saveElements returns how many rows it wrote: two new rows here.
        assertEquals(2, dao.saveElements(Arrays.asList(photo, label)));
        // Saving gives the passed object its row id, which later saves use to update that row.
        assertTrue(photo.hasRowId());

        List<ElementRelationInfo> rows = dao.findByOrderId("o1");
        assertEquals(2, rows.size());
        for (ElementRelationInfo row : rows) {
            // isFullType must match type < 100 on each row: true for the photo (0) and false for
            // the label (101).
            assertEquals(row.getType() < 100, row.isFullType());
        }
        // One of the two rows has edited 1, so the ratio is 1 / 2 = 0.5. An order with no rows
        // gives 0.
        assertEquals(0.5f, dao.getEditedRatioByOrder("o1"), 0.0001f);
        assertEquals(0f, dao.getEditedRatioByOrder("none"), 0f);
    }

    @Test
    public void unchangedElementsAreSkippedAndChangedOnesUpdateTheirRow() {
        ElementRelationInfo photo = element("img", 0, 0);
        dao.saveElements(Arrays.asList(photo));
        // A successful write leaves the object with no modified fields, and the skip below relies
        // on that.
        assertFalse(photo.hasModifiedFields());
        // nothing changed since the write: nothing saved
        assertEquals(0, dao.saveElements(Arrays.asList(photo)));

        // Changing edited marks the object modified again, so this save writes one row.
        photo.setEdited(1);
        assertEquals(1, dao.saveElements(Arrays.asList(photo)));
        List<ElementRelationInfo> rows = dao.findByOrderId("o1");
        // Still one row: the save updated the existing row through its row id instead of inserting
        // a second one.
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getEdited());
    }
}
