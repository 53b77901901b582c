/*
 * Opens the smart album menu with a signed-in teacher, clicks each entry in turn and checks which
 * activity each click starts and which "type" extra it carries. The time album entry leads to the
 * details screen, and the four story entries lead to the story album picker. The account is
 * cleared after the test, so the next test in the process starts signed out.
 */
package com.soldelix.bizteacher.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppProperties;

/** The smart album menu (Tool tab): each entry opens its album maker in its own mode. */
@RunWith(RobolectricTestRunner.class)
public class SmartAlbumActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void eachEntryOpensItsAlbumMakerInItsMode() {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        // The school and teacher come from the in-process test backend; no class is created, so
        // the menu is opened without any class data.
        TestBackend.signInTeacher(TestBackend.get().createSchool("Ash Lane", "1 Ash Lane", "555-0124"), "Mr Roe");
        SmartAlbumActivity menu = Robolectric.buildActivity(SmartAlbumActivity.class,
                SmartAlbumActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        // A menu that finished itself during set-up fails here rather than at the first click.
        assertFalse(menu.isFinishing());

        menu.findViewById(R.id.time_album_box_with_flag).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each later call sees
        // only the start made by the click just before it.
        Intent time = shadowOf(menu).getNextStartedActivity();
        assertEquals(SmartAlbumDetailsActivity.class.getName(), time.getComponent().getClassName());
        assertEquals(SmartAlbumActivity.SMART_TIME_ALBUM, time.getIntExtra("type", 0));

        // Each pair is the view to click and the "type" extra expected; the story type entry is
        // expected to carry the plain value 3.
        int[][] stories = {
                {R.id.story_long_pic_box, SmartAlbumActivity.SMART_STORY_LONGPIC},
                {R.id.story_pic_box, SmartAlbumActivity.SMART_STORY_PIC},
                {R.id.story_album_box, SmartAlbumActivity.SMART_STORY_ALBUM},
                {R.id.story_type_box, 3}};
        for (int[] story : stories) {
            menu.findViewById(story[0]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(StoryAlbumActivity.class.getName(), next.getComponent().getClassName());
            // The default of 0 for a missing extra matches none of the expected values, so a start
            // without "type" fails this check.
            assertEquals(story[1], next.getIntExtra("type", 0));
        }
    }
}
