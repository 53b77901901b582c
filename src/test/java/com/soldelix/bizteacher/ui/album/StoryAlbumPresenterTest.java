package com.soldelix.bizteacher.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.soldelix.bizgroup.model.EditDateItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import app.util.AppProperties;

/** The story album picker: local images come back oldest first, with a date header at each new day. */
@RunWith(RobolectricTestRunner.class)
public class StoryAlbumPresenterTest {

    static String[] paths = new String[0];

    /** Stands for the system media store: the images it lists, newest first. */
    public static class FakeMediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.Video.Media.DURATION});
            for (String p : paths) {
                cursor.addRow(new Object[]{"image/jpeg", p, 10, 0});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static File image(File dir, String name, int day, int hour) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, day, hour, 0, 0);
        f.setLastModified(c.getTimeInMillis());
        return f;
    }

    @Test
    public void imagesComeOldestFirstWithADateHeaderPerDay() throws Exception {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String a = image(dir, "a.jpg", 3, 10).getAbsolutePath();
        String b = image(dir, "b.jpg", 3, 12).getAbsolutePath();
        String c = image(dir, "c.jpg", 4, 9).getAbsolutePath();
        // Newest first as the store sorts them, with a repeated and an empty path that are dropped.
        paths = new String[]{c, b, b, "", a};
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");

        final List<Object>[] delivered = new List[1];
        // The presenter holds its view weakly, so the test keeps it alive.
        PathLoadListener view = items -> delivered[0] = items;
        StoryAlbumPresenter presenter = new StoryAlbumPresenter(view);
        presenter.reloadPaths();
        for (int i = 0; i < 1500 && delivered[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<Object> items = delivered[0];
        assertNotNull(view);
        assertNotNull(items);
        assertEquals(5, items.size());
        assertTrue(items.get(0) instanceof EditDateItem);
        assertEquals(a, items.get(1));
        assertEquals(b, items.get(2));
        assertTrue(items.get(3) instanceof EditDateItem);
        assertEquals(c, items.get(4));
        // Positions of the paths in the delivered list, headers counted.
        assertEquals(a, presenter.getPathMap().get(1));
        assertEquals(c, presenter.getPathMap().get(4));
        assertEquals(3, presenter.getPathMap().size());
    }
}
