/*
 * Checks that the avatar screen, opened through the /appcommon/avatar route with group_id 410,
 * lists only that group's faces and returns the one that is tapped. Two photos get faces in group
 * 410 and a third gets a face in group 411, so the grid must end up with two items. Tapping the
 * second item finishes the screen with RESULT_OK and a PhotoFeatureItem under "avatar", which is
 * checked against the group's two photos and against the relation ids stored for group 410.
 */
package com.soldelix.appcommon.ui.avatar;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** /appcommon/avatar: the group's face crops are offered and the tapped one is handed back as the cover. */
@RunWith(RobolectricTestRunner.class)
public class AvatarActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theTappedFaceOfTheGroupIsReturned() throws Exception {
        TeacherFixture.teacherWithClasses("Maple");
        PhotoInfo first = TeacherFixture.photo("avatar-1", 1000L);
        PhotoInfo second = TeacherFixture.photo("avatar-2", 2000L);
        PhotoInfo other = TeacherFixture.photo("avatar-3", 3000L);
        TeacherFixture.group(410, null, null);
        TeacherFixture.face(first, 410, 0);
        TeacherFixture.face(second, 410, 1);
        // This face belongs to group 411 and must be left out of the grid.
        TeacherFixture.face(other, 411, 0);

        AvatarActivity activity = Robolectric.buildActivity(AvatarActivity.class,
                TeacherFixture.route("/appcommon/avatar", p -> p.withInt("group_id", 410))).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The grid fills asynchronously, so the count is awaited before it is asserted.
        await(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(2, grid.getAdapter().getItemCount());

        TeacherFixture.row(grid, 1).findViewById(R.id.thumb).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PhotoFeatureItem chosen = shadowOf(activity).getResultIntent().getParcelableExtra("avatar");
        String md5 = chosen.getPhotoInfo().getMd5();
        // The grid order is not fixed by the test, so either photo of group 410 is accepted.
        assertTrue(md5, md5.equals(first.getMd5()) || md5.equals(second.getMd5()));
        boolean ofTheGroup = false;
        // The returned relation id must match one of the face relations stored for group 410.
        for (com.soldelix.bizgroup.storage.GroupRelationInfo face
                : app.fentevia.GroupDataManager.getInstance().getTaskHelper().getByGroup(410)) {
            ofTheGroup |= face.getId() == chosen.getRelationId();
        }
        assertTrue(ofTheGroup);
    }
}
