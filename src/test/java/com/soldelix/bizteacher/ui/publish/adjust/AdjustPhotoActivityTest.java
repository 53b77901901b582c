/*
 * Opens AdjustPhotoActivity for one child's face group, 550, with both photos faced into that
 * group but only one passed in as kept. The test waits until the grid shows two photo rows, then
 * leaves through the back text and waits for the activity to finish. The kept photo comes back
 * through StashHolder, and the group's task rows must hold publish type 0 for the kept photo and 1
 * for the other.
 */
package com.soldelix.bizteacher.ui.publish.adjust;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.tools.StashHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.fentevia.GroupDataManager;

/** Adjusting a group's photos of a day: the kept ones are accepted for publishing, the others ignored. */
@RunWith(RobolectricTestRunner.class)
public class AdjustPhotoActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void leavingSavesKeptPhotosAsAcceptedAndTheRestAsIgnored() throws Exception {
        // The class id ties the face group and the child to the same class.
        String classId = teacherWithClasses("Maple").get(0);
        String lily = addChildren(classId, "Lily").get(0);
        // now is passed in as the day, and the photos are stamped 2 and 1 seconds before it so
        // both fall on that day.
        long now = System.currentTimeMillis();
        group(550, lily, classId);
        PhotoInfo kept = photo("adjust-kept", now - 2000);
        PhotoInfo dropped = photo("adjust-dropped", now - 1000);
        // Both photos are faced into group 550, so the grid lists both even though only one is
        // passed in as kept.
        face(kept, 550, 0);
        face(dropped, 550, 0);

        Activity activity = Robolectric.buildActivity(AdjustPhotoActivity.class, AdjustPhotoActivity.newIntent(
                context(), "Lily", 550, "", List.of(now), List.of(kept))).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_photos);
        // filterInstances counts only PhotoFeatureItem rows, so any other row types in the adapter
        // are not counted toward the 2.
        await(() -> ((TypedItemList) grid.getAdapter()).filterInstances(PhotoFeatureItem.class).size() == 2);
        assertEquals(2, ((TypedItemList) grid.getAdapter()).filterInstances(PhotoFeatureItem.class).size());

        activity.findViewById(R.id.tv_back).performClick();
        // Finishing may happen after the click returns, so the result is read only once
        // isFinishing is true.
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // takeItems returns what the activity stashed on leaving: just the kept photo.
        List<PhotoInfo> returned = StashHolder.takeItems();
        assertEquals(1, returned.size());
        assertEquals(kept.getMd5(), returned.get(0).getMd5());
        // Each photo's first task row for group 550 is checked: 0 for the kept photo, 1 for the
        // dropped one.
        assertEquals(0, GroupDataManager.getInstance().getTaskHelper()
                .getByMd5AndGroup(kept.getMd5(), 550).get(0).getPublishType());
        assertEquals(1, GroupDataManager.getInstance().getTaskHelper()
                .getByMd5AndGroup(dropped.getMd5(), 550).get(0).getPublishType());
    }
}
