/*
 * Registers three small files in the device media store with modification times on two days, then
 * opens the story album picker in story album mode. The test checks the grid, chooses a range by
 * clicking the first and the last photo, and confirms. The chosen paths go to the modify screen
 * through StashHolder rather than the intent, and the test reads them back with takeItems.
 */
package com.soldelix.bizteacher.ui.album;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static com.soldelix.bizteacher.ui.TeacherFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.uibase.tools.StashHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/** Picking a story's first and last photo, opened as the smart album menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class StoryAlbumActivityTest {

    @Test
    public void firstAndLastPhotoChooseTheRangeForTheStory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TeacherFixture.teacherWithClasses("Sunflowers");
        // The storage read permission is granted before the screen is built, because the picker's
        // images come from the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // a and b are on 3 May at 10:00 and 12:00, c is on 4 May at 9:00, so the grid should read:
        // header, a, b, header, c.
        String a = image("a.jpg", 3, 10), b = image("b.jpg", 3, 12), c = image("c.jpg", 4, 9);

        StoryAlbumActivity screen = Robolectric.buildActivity(StoryAlbumActivity.class,
                StoryAlbumActivity.newIntent(app, SmartAlbumActivity.SMART_STORY_ALBUM)).setup().get();
        RecyclerView grid = screen.findViewById(R.id.story_album_recycle);
        await(() -> grid.getAdapter().getItemCount() == 5);
        // Five items: 0 is the 3 May header, 1 is a, 2 is b, 3 is the 4 May header and 4 is c.
        assertEquals(5, grid.getAdapter().getItemCount()); // oldest first, a date header per day

        // Clicking a (position 1) and then c (position 4) marks the first and last photo; b lies
        // between them, so the count shown is 3.
        row(grid, 1).performClick();
        row(grid, 4).performClick();
        assertEquals(app.getString(R.string.biz_story_album_select_count, 3),
                ((TextView) screen.findViewById(R.id.tv_select_count)).getText().toString());
        assertTrue(screen.findViewById(R.id.confirm).isEnabled());
        screen.findViewById(R.id.confirm).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StoryAlbumModifyActivity.class.getName(), next.getComponent().getClassName());
        // The modify screen is expected to get type 0, whatever mode the picker itself was opened
        // in.
        assertEquals(0, next.getIntExtra("type", -1));
        // takeItems returns the stashed paths in grid order, with b included even though it was
        // never clicked.
        assertEquals(Arrays.asList(a, b, c), StashHolder.takeItems());
    }

    private static String image(String name, int day, int hour) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Only three bytes, starting with the JPEG start marker; the test relies on the file's
        // path and time, not on its pixels.
        Files.write(f.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1});
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, day, hour, 0, 0);
        // The modification time decides the day header; devicePhoto then registers the file, and
        // the media store takes its time from the file.
        f.setLastModified(c.getTimeInMillis());
        TeacherFixture.devicePhoto(f);
        return f.getAbsolutePath();
    }
}
