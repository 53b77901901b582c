/*
 * Gives two children of one class each a face group with one photo taken now, then opens the time
 * album details screen and checks its list. The list has a header followed by one row per child,
 * and each row's photo grid has two fixed cells before the child's photo. The tests click that
 * photo's cover and corner icon, switch the tabs that show or hide the date pickers, and copy one
 * row's text to every row through its close button. Both tests build the same data, and the
 * account is cleared after each.
 */
package com.soldelix.bizteacher.ui.album;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.preview.ImgPreviewActivity;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.soldelix.memory.R;

/**
 * The smart time album (type 200): a row per named child with this week's photos, a photo
 * opens its preview and its corner icon takes it out; only the custom range shows the date pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartAlbumDetailsActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void childrenWithPhotosOfTheWeekAreListedAndTheCustomRangeAloneShowsTheDatePickers() throws Exception {
        String classId = teacherWithClasses("Oak").get(0);
        List<String> kids = addChildren(classId, "Amy", "Bob");
        long now = System.currentTimeMillis();
        // Group 41 is named after Amy and group 42 after Bob; face() puts face 0 of each child's
        // photo into that child's group, which ties the photo to the child.
        group(41, kids.get(0), classId);
        // photo() writes the name after the JPEG data, so the two files get different md5 values
        // and are stored as two photo rows; the time is now, so each photo falls in the current
        // week.
        face(photo("sa-amy", now), 41, 0);
        group(42, kids.get(1), classId);
        face(photo("sa-bob", now), 42, 0);

        SmartAlbumDetailsActivity activity = Robolectric.buildActivity(SmartAlbumDetailsActivity.class,
                SmartAlbumDetailsActivity.newIntent(context(), SmartAlbumActivity.SMART_TIME_ALBUM, false)).setup().get();
        RecyclerView list = activity.findViewById(R.id.img_list);
        // the list's header comes first, then one row per child
        await(() -> list.getAdapter().getItemCount() == 3);
        List<String> titles = new ArrayList<>();
        // Positions 1 and 2 are the two child rows, because position 0 is the header.
        for (int i = 1; i <= 2; i++) {
            // row() measures and lays the list out at 480 by 1600 before looking the holder up;
            // without a layout, findViewHolderForAdapterPosition finds no row.
            View row = row(list, i);
            titles.add(((TextView) row.findViewById(R.id.titleText)).getText().toString());
            // the photo grid: the effect cell, the add cell, then the child's photo
            RecyclerView photos = row.findViewById(R.id.photoRecyclerView);
            assertEquals(3, photos.getAdapter().getItemCount());
            // Position 2 of the inner grid is the child's own photo, after the two fixed cells.
            assertEquals(View.VISIBLE, row(photos, 2).findViewById(R.id.iv_cover).getVisibility());
        }
        // Sorting makes the check independent of the order the children are listed in; only which
        // names appear is asserted.
        Collections.sort(titles);
        assertEquals(List.of("Amy", "Bob"), titles);
        // a photo opens its preview, and its corner icon takes it out of the album
        RecyclerView photos = row(list, 1).findViewById(R.id.photoRecyclerView);
        row(photos, 2).findViewById(R.id.iv_cover).performClick();
        assertEquals(ImgPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The corner icon on the same photo removes it, leaving only the two fixed cells, so the
        // count drops from 3 to 2.
        row(photos, 2).findViewById(R.id.iv_icon).performClick();
        assertEquals(2, photos.getAdapter().getItemCount());

        View pickers = activity.findViewById(R.id.option_layout);
        assertNotNull(pickers);
        // The custom tab must show the pickers and the month tab must hide them again, so both
        // directions of the switch are covered.
        activity.findViewById(R.id.tab_custom).performClick();
        assertEquals(View.VISIBLE, pickers.getVisibility());
        activity.findViewById(R.id.tab_month).performClick();
        assertEquals(View.GONE, pickers.getVisibility());
    }

    @Test
    public void applyingOneRowsTextToAllFillsEveryRowsEditBox() throws Exception {
        String classId = teacherWithClasses("Oak").get(0);
        List<String> kids = addChildren(classId, "Amy", "Bob");
        long now = System.currentTimeMillis();
        group(41, kids.get(0), classId);
        face(photo("sa-amy", now), 41, 0);
        group(42, kids.get(1), classId);
        face(photo("sa-bob", now), 42, 0);

        SmartAlbumDetailsActivity activity = Robolectric.buildActivity(SmartAlbumDetailsActivity.class,
                SmartAlbumDetailsActivity.newIntent(context(), SmartAlbumActivity.SMART_TIME_ALBUM, false)).setup().get();
        RecyclerView list = activity.findViewById(R.id.img_list);
        // Same wait as above: one header plus two child rows.
        await(() -> list.getAdapter().getItemCount() == 3);
        // the first row's text goes to every row through its close button
        ((EditText) row(list, 1).findViewById(R.id.edit_text)).setText("Park day");
        // The text is set on the first child row only; the close button of that row is what
        // spreads it to the others.
        row(list, 1).findViewById(R.id.close_button).performClick();
        List<String> texts = new ArrayList<>();
        // Each row is fetched again after the click, so the values read come from the rows as laid
        // out after the copy.
        for (int i = 1; i <= 2; i++) {
            texts.add(((EditText) row(list, i).findViewById(R.id.edit_text)).getText().toString());
        }
        assertEquals(List.of("Park day", "Park day"), texts);
    }
}
