/*
 * A Robolectric test opens HandleNameActivity with unnamed group 7 and group 8 already named after
 * Amy. It taps Amy for group 7 to raise ImagePairDialog and confirms. Group 7 must then take Amy
 * and her class, group 8 must be gone and both faces must sit in group 7. storeGroup writes each
 * group member and links its cover photo's face. tearDown clears the DataCenter account.
 */
package app.person.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.handle.HandleNameActivity;
import com.soldelix.bizteacher.ui.handle.HandleNameAdapter;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

/** The two-faces dialog of the naming screen: a child already named in another group merges the two groups on confirm. */
@RunWith(RobolectricTestRunner.class)
public class ImagePairDialogTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Saves a member with type 0 and state 0, a cover taken from the photo's path and create time,
     * and the given user and class; null for both leaves the group unnamed. It then links the
     * photo's face to the group.
     */
    private static void storeGroup(int groupId, String userId, String classId, PhotoInfo cover) {
        GroupMember member = new GroupMember();
        member.setGroupId(groupId);
        member.setType(0);
        member.setState(0);
        member.setUserId(userId);
        member.setClassId(classId);
        member.setCoverPath(cover.getPath());
        member.setCreateTime(cover.getCreateTime());
        GroupDataManager.getInstance().getFeatureHelper().save(member);
        TeacherFixture.face(cover, groupId, 0);
    }

    @Test
    public void confirmingMergesTheNamedGroupIntoTheSelectedOne() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Sunflower").get(0);
        List<String> children = TeacherFixture.addChildren(classId, "Amy", "Bob");
        // Fixed create times of 1000 and 2000 give the two photos a set order.
        PhotoInfo named = TeacherFixture.photo("pair-named", 1000L);
        PhotoInfo unnamed = TeacherFixture.photo("pair-unnamed", 2000L);
        storeGroup(8, children.get(0), classId, named);
        storeGroup(7, null, null, unnamed);

        HandleNameActivity activity = Robolectric.buildActivity(HandleNameActivity.class,
                HandleNameActivity.newIntent(TeacherFixture.context())).setup().get();
        RecyclerView groups = activity.findViewById(R.id.rv_not_name);
        RecyclerView names = activity.findViewById(R.id.rv_person);
        RecyclerView avatars = activity.findViewById(R.id.rv_has_name);
        // Waits for all three lists to load: one unnamed group (7), two children's names and one
        // named avatar (group 8).
        await(() -> groups.getAdapter().getItemCount() == 1 && names.getAdapter().getItemCount() == 2
                && avatars.getAdapter().getItemCount() == 1);
        // Amy is already the name of group 8: tapping her for the selected group 7 asks to merge
        HandleNameAdapter adapter = (HandleNameAdapter) names.getAdapter();
        // Calls the adapter's click listener directly for position 0, Amy, with a null view
        // instead of clicking a laid-out row.
        adapter.getOnItemClickListener().onItemClick(adapter, null, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImagePairDialog);
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.hintText).getVisibility());

        dialog.findViewById(R.id.confirmButton).performClick();
        assertFalse(dialog.isShowing());
        GroupMember[] merged = new GroupMember[1];
        // Waits until group 7 carries Amy and the unnamed list is empty, as the merge completes
        // asynchronously.
        await(() -> (merged[0] = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(7)) != null
                && children.get(0).equals(merged[0].getUserId()) && groups.getAdapter().getItemCount() == 0);
        assertEquals(children.get(0), merged[0].getUserId());
        assertEquals(classId, merged[0].getClassId());
        // The named group 8 was folded into 7 and no longer exists.
        assertNull(GroupDataManager.getInstance().getFeatureHelper().getByGroupId(8));
        // both faces now stand in the merged group
        assertEquals(2, GroupDataManager.getInstance().getTaskHelper().getByGroup(7).size());
        // One named avatar remains, now for the merged group.
        assertEquals(1, avatars.getAdapter().getItemCount());
    }
}
