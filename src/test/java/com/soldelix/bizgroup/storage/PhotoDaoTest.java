/*
 * Tests the photo table DAO against a fresh GroupDatabaseHelper registered with the StorageManager
 * singleton. Photos are keyed by md5: saveOrUpdate inserts or replaces, reads go by md5 or by
 * path, quality can only rise, and deleteByMd5 reports whether a row existed. Every photo comes
 * from one builder with a fixed 4000×3000 size, time and type 0, so the tests vary only md5, path
 * and quality.
 */
package com.soldelix.bizgroup.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppProperties;

/** Photo rows of the group database: saved by md5 through StorageManager's PhotoDao and read back. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDaoTest {
    private GroupDatabaseHelper helper;
    private PhotoDao dao;

    @Before
    public void setUp() {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        helper = new GroupDatabaseHelper(RuntimeEnvironment.getApplication(), "group_test.db", null, 1);
        // The DAO is taken from StorageManager after init, so it works on this test's helper.
        StorageManager.getInstance().init(helper);
        dao = StorageManager.getInstance().getPhotoDao();
    }

    @After
    public void tearDown() {
        helper.close();
    }

    private PhotoInfo photo(String md5, String path) {
        PhotoInfo info = new PhotoInfo();
        info.setMd5(md5);
        info.setPath(path);
        info.setWidth(4000);
        info.setHeight(3000);
        // A fixed epoch-millisecond value, so the round trip can be checked exactly.
        info.setTime(1700000000000L);
        info.setType(0);
        return info;
    }

    @Test
    public void photoSavedIsReadBackByMd5AndPath() {
        dao.saveOrUpdate(photo("m1", "/sdcard/DCIM/a.jpg"));

        PhotoInfo read = dao.findByMd5("m1");
        assertEquals("/sdcard/DCIM/a.jpg", read.getPath());
        assertEquals(4000, read.getWidth());
        assertEquals(3000, read.getHeight());
        assertEquals(1700000000000L, read.getTime());
        assertEquals("m1", dao.findByPath("/sdcard/DCIM/a.jpg").getMd5());
        // An empty md5 matches no row and gives null.
        assertNull(dao.findByMd5(""));
    }

    @Test
    public void savingTheSameMd5AgainUpdatesTheRow() {
        dao.saveOrUpdate(photo("m1", "/sdcard/DCIM/a.jpg"));
        // Same md5 with a new path: the second save rewrites the existing row instead of adding a
        // second one.
        dao.saveOrUpdate(photo("m1", "/sdcard/DCIM/copy.jpg"));

        assertEquals(1, dao.getAll().size());
        assertEquals("/sdcard/DCIM/copy.jpg", dao.findByMd5("m1").getPath());
    }

    @Test
    public void qualityOnlyRises() {
        PhotoInfo info = photo("m1", "/a.jpg");
        info.setQuality(3);
        dao.saveOrUpdate(info);

        // Stored quality is 3: lowering it to 2 changes 0 rows, raising it to 5 changes 1, and 5
        // is then read back.
        assertEquals(0, dao.updateQuality("m1", 2));
        assertEquals(1, dao.updateQuality("m1", 5));
        assertEquals(5, dao.findByMd5("m1").getQuality());
    }

    @Test
    public void deleteByMd5ReportsWhetherARowWentAway() {
        dao.saveOrUpdate(photo("m1", "/a.jpg"));
        assertTrue(dao.deleteByMd5("m1"));
        assertNull(dao.findByMd5("m1"));
        // A second delete finds no row and returns false.
        assertEquals(false, dao.deleteByMd5("m1"));
    }
}
