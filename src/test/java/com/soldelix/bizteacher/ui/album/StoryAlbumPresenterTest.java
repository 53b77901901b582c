/*
 * Registers three small files in the media store, one of them twice, calls reloadPaths on a
 * StoryAlbumPresenter and waits for the list it delivers to the view. The list holds date headers
 * and paths, oldest first. getPathMap maps each path's position in that list to the path: headers
 * count toward positions but get no entry.
 */
package com.soldelix.bizteacher.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizteacher.ui.TeacherFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import app.util.AppProperties;

/** The story album picker: local images come back oldest first, with a date header at each new day. */
@RunWith(RobolectricTestRunner.class)
public class StoryAlbumPresenterTest {

    /**
     * The three bytes start with the JPEG marker; only the path and the modification time, which
     * decides the day, matter here.
     */
    private static File image(File dir, String name, int day, int hour) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1});
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, day, hour, 0, 0);
        f.setLastModified(c.getTimeInMillis());
        TeacherFixture.devicePhoto(f);
        return f;
    }

    @Test
    public void imagesComeOldestFirstWithADateHeaderPerDay() throws Exception {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String a = image(dir, "a.jpg", 3, 10).getAbsolutePath();
        String b = image(dir, "b.jpg", 3, 12).getAbsolutePath();
        String c = image(dir, "c.jpg", 4, 9).getAbsolutePath();
        // The store lists b twice; the repeat is dropped.
        TeacherFixture.devicePhoto(new File(b));

        // A one-element array lets the lambda store the list, since a captured local variable must
        // be effectively final.
        final List<Object>[] delivered = new List[1];
        // The presenter holds its view weakly, so the test keeps it alive.
        PathLoadListener view = items -> delivered[0] = items;
        StoryAlbumPresenter presenter = new StoryAlbumPresenter(view);
        presenter.reloadPaths();
        // Polls up to 1500 times with a 20 ms sleep, about 30 seconds, idling the main looper each
        // round so a result posted to the main thread reaches the listener; a timeout only shows
        // up as the null check failing below.
        for (int i = 0; i < 1500 && delivered[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<Object> items = delivered[0];
        // Using view after the wait keeps the listener reachable until delivery.
        assertNotNull(view);
        assertNotNull(items);
        // 5 = the 3 May header, a, b, the 4 May header and c; the second row for b adds nothing.
        assertEquals(5, items.size());
        assertTrue(items.get(0) instanceof EditDateItem);
        assertEquals(a, items.get(1));
        assertEquals(b, items.get(2));
        assertTrue(items.get(3) instanceof EditDateItem);
        assertEquals(c, items.get(4));
        // Positions of the paths in the delivered list, headers counted.
        assertEquals(a, presenter.getPathMap().get(1));
        assertEquals(c, presenter.getPathMap().get(4));
        // The keys are 1, 2 and 4, so three entries; positions 0 and 3 are headers.
        assertEquals(3, presenter.getPathMap().size());
    }
}
