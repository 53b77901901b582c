/*
 * Follows the add flow from the adjust photo screen. Lily's group 570 holds one photo from today,
 * and a second photo from today is outside it. AdjustPhotoActivity opens for that day with the
 * group's photo, and its add button starts EditListAddActivity for a result. There the outside
 * photo is tapped and added to the group through its detail dialog, and back is pressed. The
 * result is handed to the adjust screen, which must then show both photos with the added one
 * selected.
 */
package com.soldelix.bizteacher.ui.editlist;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.publish.adjust.AdjustPhotoActivity;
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

import java.util.List;

import app.fentevia.GroupDataManager;
import app.person.dialog.PhotoDetailDialog;

/** Adjust photo's add button: a photo of the day that is not in the child's group is added to it and comes back selected. */
@RunWith(RobolectricTestRunner.class)
public class EditListAddActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Keeps only PhotoFeatureItem entries, so counts ignore non-photo rows.
     */
    private static List<PhotoFeatureItem> photos(RecyclerView list) {
        return ((TypedItemList) list.getAdapter()).filterInstances(PhotoFeatureItem.class);
    }

    @Test
    public void addingADayPhotoToTheGroupSavesItAndReturnsItToAdjustPhoto() throws Exception {
        String classId = teacherWithClasses("Maple").get(0);
        String lily = addChildren(classId, "Lily").get(0);
        // Both photos are stamped 1 and 2 seconds after the start of today, so both fall on the
        // day passed to AdjustPhotoActivity.
        long day = DateUtils2.getStartOfDay(System.currentTimeMillis());
        group(570, lily, classId);
        PhotoInfo inGroup = photo("add-in-group", day + 1000);
        PhotoInfo other = photo("add-other", day + 2000);
        // Only inGroup gets a face in group 570. other stays outside the group and is the photo to
        // add.
        face(inGroup, 570, 0);

        AdjustPhotoActivity adjust = Robolectric.buildActivity(AdjustPhotoActivity.class, AdjustPhotoActivity.newIntent(
                context(), "Lily", 570, "", List.of(day), List.of(inGroup))).setup().get();
        RecyclerView adjustGrid = adjust.findViewById(R.id.rv_photos);
        // Before adding, the adjust grid shows only the group's one photo.
        await(() -> photos(adjustGrid).size() == 1);
        adjust.findViewById(R.id.view_add).performClick();
        Intent addIntent = shadowOf(adjust).getNextStartedActivityForResult().intent;
        assertEquals(EditListAddActivity.class.getName(), addIntent.getComponent().getClassName());

        EditListAddActivity add = Robolectric.buildActivity(EditListAddActivity.class, addIntent).setup().get();
        RecyclerView list = add.findViewById(R.id.photoList);
        // The add screen lists both of the day's photos, including the one already in the group.
        await(() -> photos(list).size() == 2);
        assertEquals(2, photos(list).size());
        // The position comes from indexOf on the full item list, because photos() drops non-photo
        // rows and its indices would not match the adapter.
        int position = ((TypedItemList) list.getAdapter()).getItems().indexOf(photos(list).stream()
                .filter(item -> other.getMd5().equals(item.getPhotoInfo().getMd5())).findFirst().get());
        row(list, position).performClick();
        // The tap opens the dialog, so the test waits for a PhotoDetailDialog before touching its
        // buttons.
        await(() -> ShadowDialog.getLatestDialog() instanceof PhotoDetailDialog);
        Dialog detail = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.tv_more).performClick();
        detail.findViewById(R.id.tv_confirm).performClick(); // "add to the group"
        // Waits for a face row linking the other photo's md5 to group 570. The assertion then
        // requires exactly one such row, so the photo was not added twice.
        await(() -> !GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup(other.getMd5(), 570).isEmpty());
        assertEquals(1, GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup(other.getMd5(), 570).size());

        add.findViewById(R.id.backButton).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Passes RESULT_OK with null data, so the second photo in the grid cannot come from the
        // result intent.
        shadowOf(adjust).receiveResult(addIntent, Activity.RESULT_OK, null);
        await(() -> photos(adjustGrid).size() == 2);

        assertEquals(2, photos(adjustGrid).size());
        // Reads the presenter directly. The added photo must be among the selected items, matched
        // by md5.
        assertNotNull(adjust.presenter.getSelectedItems().stream()
                .filter(item -> other.getMd5().equals(item.getPhotoInfo().getMd5())).findFirst().orElse(null));
    }
}
