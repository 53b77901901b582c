/*
 * A Robolectric test opens EditDetailActivity on one photo that has a face in Lily's group 530. It
 * opens GroupPickerDialog from the bottom navigation and picks Tom's group and the class "Maple",
 * which has no group yet. It then checks that the photo's md5 maps to three groups: 530, 531 and a
 * new group of type 1 for the class. tearDown clears the DataCenter account.
 */
package app.person.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.adapter.CheckAlbumAdapter;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.editdetail.EditDetailActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

/** "Put in group" of the photo detail: the picked child's group and class get the photo. */
@RunWith(RobolectricTestRunner.class)
public class GroupPickerDialogTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Finds a row index by display name. It fails with the missing name so a changed list gives a
     * readable error.
     */
    private static int position(List<CheckAlbumItem> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(items.get(i).getName())) {
                return i;
            }
        }
        throw new AssertionError("no " + name + " among the groups");
    }

    @Test
    public void putsThePhotoInThePickedChildsGroupAndANewClassGroup() throws Exception {
        String classId = teacherWithClasses("Maple").get(0);
        List<String> children = addChildren(classId, "Lily", "Tom");
        // Each child gets a group tied to the class: Lily 530, Tom 531.
        group(530, children.get(0), classId);
        group(531, children.get(1), classId);
        PhotoInfo photo = photo("picker-1", System.currentTimeMillis() - 1000);
        face(photo, 530, 0);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(photo);

        EditDetailActivity detail = Robolectric.buildActivity(EditDetailActivity.class,
                EditDetailActivity.newIntent(context(), Collections.singletonList(item), 0, 530)).setup().get();
        // the photo's groups are sorted out first, once the page settles: Lily's named group
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        RecyclerView named = detail.findViewById(R.id.group_a_recycler);
        await(() -> named.getAdapter().getItemCount() == 1);
        assertEquals(1, named.getAdapter().getItemCount());
        detail.findViewById(R.id.bottom_navigation).performClick();
        Dialog dialog = null;
        // Picks the shown GroupPickerDialog by type instead of taking the latest dialog; if
        // several match, the last one is kept.
        for (Dialog shownDialog : ShadowDialog.getShownDialogs()) {
            if (shownDialog instanceof GroupPickerDialog) {
                dialog = shownDialog;
            }
        }
        assertTrue(dialog != null && dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() > 0);
        List<CheckAlbumItem> shown = ((CheckAlbumAdapter) list.getAdapter()).getData();
        // the class has no group yet: it is offered as an entity row
        assertTrue(shown.get(position(shown, "Maple")).isClass());
        // Both Tom's group and the class row are selected before the action button.
        row(list, position(shown, "Tom")).performClick();
        row(list, position(shown, "Maple")).performClick();
        dialog.findViewById(R.id.btn_action).performClick();
        assertFalse(dialog.isShowing());

        // A raw array holds the set, since generic arrays cannot be created. The lambda writes the
        // fetched value through it.
        Set<Integer>[] groups = new Set[1];
        // Waits until the photo sits in three groups: the original plus the two picked.
        await(() -> (groups[0] = GroupDataManager.getInstance().getTaskHelper().getGroupIdsByMd5(photo.getMd5())).size() == 3);
        assertEquals(3, groups[0].size());
        assertTrue(groups[0].contains(530));
        assertTrue(groups[0].contains(531));
        // the class had no group yet: one was made for it, named by the class
        int classGroup = -1;
        for (int id : groups[0]) {
            if (id != 530 && id != 531) {
                classGroup = id;
            }
        }
        GroupMember made = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(classGroup);
        assertEquals(1, made.getType());
        assertEquals(classId, made.getClassId());
    }
}
