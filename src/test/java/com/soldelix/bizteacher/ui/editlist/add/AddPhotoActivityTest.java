/*
 * Tests moving photos from the unnamed face group 541 into child Lily's group 540. In the first
 * test, one of two photos in group 541 is picked and confirmed. names then shows that its face
 * moved to group 540 while the other stayed. In the second test, one photo is selected and then
 * its day's select-all, and the presenter must hold two selected photos, not three. find and
 * photos work on the adapter's PhotoInfo items, and names turns a group's face rows back into file
 * names by md5.
 */
package com.soldelix.bizteacher.ui.editlist.add;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.GroupResultDateItem;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.fentevia.GroupDataManager;

/** Adding photos to a child's group: a photo picked from an unnamed face group moves into the child's group. */
@RunWith(RobolectricTestRunner.class)
public class AddPhotoActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void confirmingAPickedPhotoMovesItsFaceIntoTheGroup() throws Exception {
        String classId = teacherWithClasses("Maple").get(0);
        String lily = addChildren(classId, "Lily").get(0);
        long now = System.currentTimeMillis();
        group(540, lily, classId);
        // Group 540 already holds one photo, so the final check shows the picked photo joins it
        // rather than replacing it.
        face(photo("add-own", now - 3000), 540, 0);
        group(541, null, null); // an unnamed face group
        PhotoInfo picked = photo("add-picked", now - 2000);
        PhotoInfo left = photo("add-left", now - 1000);
        face(picked, 541, 0);
        face(left, 541, 0);

        AddPhotoActivity activity = Robolectric.buildActivity(AddPhotoActivity.class,
                AddPhotoActivity.newIntent(context(), 540)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Only the two photos of group 541 are offered, not the photo already in Lily's group.
        await(() -> photos(grid).size() == 2);
        assertEquals(2, photos(grid).size());

        int at = ((TypedItemList) grid.getAdapter()).getItems().indexOf(find(grid, picked));
        // Scrolls first so the row is laid out before its count view is clicked.
        grid.scrollToPosition(at);
        // The photo is selected through its count view, not through the row itself.
        row(grid, at).findViewById(R.id.count).performClick();
        activity.findViewById(R.id.tv_add).performClick();
        // The confirmation dialog's tvPositive makes the move; nothing changes before it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        await(() -> activity.isFinishing());

        assertTrue(activity.isFinishing());
        // -1 is the value of Activity.RESULT_OK.
        assertEquals(-1, shadowOf(activity).getResultCode());
        // Sorted names: the picked photo now sits with add-own in group 540, and only add-left is
        // left in group 541.
        assertEquals(List.of("add-own", "add-picked"), names(540));
        assertEquals(List.of("add-left"), names(541));
    }

    @Test
    public void selectingTheWholeDayAfterOnePhotoSelectsEachPhotoOnce() throws Exception {
        String classId = teacherWithClasses("Maple").get(0);
        String lily = addChildren(classId, "Lily").get(0);
        // Both photos sit 1 and 2 seconds after the start of today, so they fall under one day
        // header.
        long day = DateUtils2.getStartOfDay(System.currentTimeMillis());
        group(540, lily, classId);
        group(541, null, null); // an unnamed face group
        PhotoInfo picked = photo("day-picked", day + 1000);
        PhotoInfo left = photo("day-left", day + 2000);
        face(picked, 541, 0);
        face(left, 541, 0);

        AddPhotoActivity activity = Robolectric.buildActivity(AddPhotoActivity.class,
                AddPhotoActivity.newIntent(context(), 540)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        await(() -> photos(grid).size() == 2);
        List<?> shown = ((TypedItemList) grid.getAdapter()).getItems();
        int at = shown.indexOf(find(grid, picked));
        grid.scrollToPosition(at);
        row(grid, at).findViewById(R.id.count).performClick();
        // The first GroupResultDateItem is that day's header. Its index is taken from the same
        // full item list as the photo's.
        int header = shown.indexOf(items(grid, GroupResultDateItem.class).get(0));
        grid.scrollToPosition(header);
        row(grid, header).findViewById(R.id.choose).performClick(); // the day's "select all"

        // The picked photo was already selected, so select-all must add only the other photo,
        // giving two and not three.
        assertEquals(2, activity.presenter.getSelectedPhotos().size());
    }

    /**
     * Keeps only PhotoInfo entries of the adapter, leaving out the date headers.
     */
    private static List<PhotoInfo> photos(RecyclerView grid) {
        return ((TypedItemList) grid.getAdapter()).filterInstances(PhotoInfo.class);
    }

    /**
     * Returns the adapter's own PhotoInfo with the same md5, so indexOf on the item list can find
     * it. A photo that is not shown fails with its path.
     */
    private static PhotoInfo find(RecyclerView grid, PhotoInfo photo) {
        for (PhotoInfo shown : photos(grid)) {
            if (photo.getMd5().equals(shown.getMd5())) {
                return shown;
            }
        }
        throw new AssertionError("not shown: " + photo.getPath());
    }

    /** The photos (by file name) whose faces are in the group, in insertion order. */
    private static List<String> names(int groupId) throws Exception {
        List<String> names = new ArrayList<>();
        for (GroupRelationInfo face : GroupDataManager.getInstance().getTaskHelper().getByGroup(groupId)) {
            // Compares each face's md5 with the md5 of each of the three known files, so only
            // these names can be returned.
            for (String name : new String[]{"add-own", "add-picked", "add-left"}) {
                if (face.getMd5().equals(com.soldelix.tonot.common.utils.FileUtils.getFileMd5(
                        new java.io.File(context().getCacheDir(), name + ".jpg")))) {
                    names.add(name);
                }
            }
        }
        // Sorting makes the result independent of the order the DAO returns rows, so it compares
        // equal to a list such as ["add-own", "add-picked"].
        java.util.Collections.sort(names);
        return names;
    }
}
