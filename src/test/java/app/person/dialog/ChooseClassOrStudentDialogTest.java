/*
 * A Robolectric test opens GroupSelectActivity for the unnamed face group 12 and taps its name
 * label to show ChooseClassOrStudentDialog. It picks the second child of the teacher's only class
 * and confirms, then checks the stored group member and the presenter's group name. Fixtures come
 * from the static TeacherFixture helpers, and tearDown clears the DataCenter account.
 */
package app.person.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.group.select.GroupSelectActivity;
import com.soldelix.bizteacher.ui.group.select.GroupSelectPresenter;
import com.soldelix.bizteacher.ui.quick.QuickSwitchClassAdapter;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

/** Naming a face group from its photo list: the current class's children are listed and the picked one names the group. */
@RunWith(RobolectricTestRunner.class)
public class ChooseClassOrStudentDialogTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void thePickedChildOfTheCurrentClassNamesTheGroup() throws Exception {
        String classId = teacherWithClasses("Sun").get(0);
        List<String> children = addChildren(classId, "Amy", "Bob");
        // The photo is dated one second before now.
        PhotoInfo photo = photo("choose-1", System.currentTimeMillis() - 1000);
        // Group 12 is stored with no user and no class; face then links the photo to it.
        group(12, null, null);
        face(photo, 12, 0);
        GalleryPhotoItem item = new GalleryPhotoItem();
        item.photoInfo = photo;

        GroupSelectActivity activity = Robolectric.buildActivity(GroupSelectActivity.class,
                GroupSelectActivity.newIntent(context(), 12, Collections.singletonList(item))).setup().get();
        GroupSelectPresenter presenter = activity.presenter;
        TextView name = activity.findViewById(R.id.tv_name);
        name.performClick();
        // Runs the posted work from the click so the dialog's fragment is added before it is
        // looked up by tag.
        ShadowLooper.idleMainLooper();
        ChooseClassOrStudentDialog dialog = (ChooseClassOrStudentDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("ChooseClassOrStudentDialog");
        // opened on the current class: straight to its children, the first one preselected
        RecyclerView students = dialog.getView().findViewById(R.id.rv_search);
        // The children load asynchronously, so the test waits until both rows are present.
        await(() -> students.getAdapter() != null && students.getAdapter().getItemCount() == 2);
        List<QuickSwitchClassItem> rows = ((QuickSwitchClassAdapter) students.getAdapter()).getData();
        assertEquals("Amy", rows.get(0).getName());
        assertEquals("Bob", rows.get(1).getName());

        // Position 1 is Bob, following the order asserted just above.
        row(students, 1).performClick();
        dialog.getView().findViewById(R.id.tv_select).performClick();
        // A one-element array lets the lambda hand the fetched member out, since lambdas may only
        // capture effectively final locals.
        GroupMember[] named = new GroupMember[1];
        // Waits until both the stored member and the presenter show Bob, as they are written
        // asynchronously.
        await(() -> (named[0] = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(12)) != null
                && children.get(1).equals(named[0].getUserId()) && "Bob".equals(presenter.getGroupName()));
        assertEquals(children.get(1), named[0].getUserId());
        assertEquals(classId, named[0].getClassId());
        // the caller reloads the group's name once the dialog is done
        assertEquals("Bob", presenter.getGroupName());
        // Lets the dismissal run before checking that the dialog is no longer added.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }
}
