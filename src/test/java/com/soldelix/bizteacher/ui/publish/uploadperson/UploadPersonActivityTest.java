/*
 * Builds two avatar items and opens the person picker with them. It unpicks the second row, taps
 * upload and confirms the dialog. It then checks that the activity set RESULT_OK and that
 * StashHolder holds only the first item. The picked people come back through StashHolder rather
 * than the result intent, so the test reads them with takeItems after the clicks.
 */
package com.soldelix.bizteacher.ui.publish.uploadperson;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.NewPublishAvatarItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.tools.StashHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.resource.IdRes;

/** Pick people to upload for: all start picked; the ones left picked come back through StashHolder. */
@RunWith(RobolectricTestRunner.class)
public class UploadPersonActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Builds a minimal avatar item with only a group id and a display name set; every other field
     * keeps its default.
     */
    private static NewPublishAvatarItem person(int groupId, String name) {
        NewPublishAvatarItem item = new NewPublishAvatarItem();
        item.setGroupId(groupId);
        item.setName(name);
        return item;
    }

    @Test
    public void theOnesStillPickedAreReturned() {
        TeacherFixture.teacherWithClasses("Maple");
        NewPublishAvatarItem amy = person(1, "Amy");
        NewPublishAvatarItem ben = person(2, "Ben");

        UploadPersonActivity activity = Robolectric.buildActivity(UploadPersonActivity.class,
                UploadPersonActivity.newIntent(TeacherFixture.context(), List.of(amy, ben))).setup().get();
        RecyclerView people = activity.findViewById(IdRes.recycler_view);
        TeacherFixture.row(people, 1).performClick(); // Ben is dropped
        activity.findViewById(IdRes.tv_upload).performClick();
        // The result code is checked only after this dialog's positive button has been clicked.
        ShadowDialog.getLatestDialog().findViewById(com.soldelix.memory.R.id.tvPositive).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // takeItems reads what the activity stashed on finishing; a list of just Amy shows that
        // the untouched first row stayed picked.
        ArrayList<NewPublishAvatarItem> picked = StashHolder.takeItems();
        assertEquals(List.of(amy), picked);
    }
}
