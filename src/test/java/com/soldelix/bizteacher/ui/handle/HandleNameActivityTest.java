/*
 * Covers HandleNameActivity's three lists: unnamed face groups, the class's children, and the
 * strip of named avatars. Each test first builds local groups, faces and photos and backend
 * children through TeacherFixture. It then opens the activity and uses waitFor until the lists
 * fill from their async loads. The first test names a group by tapping a child. The second checks
 * that an unnamed group's photo count counts every face. The third unbinds a named group. Checks
 * look at both the stored GroupMember and the three adapters, since a change must show in both.
 */
package com.soldelix.bizteacher.ui.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizteacher.model.HandleSetNameItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.resource.IdRes;

/**
 * Naming face groups: the unnamed groups stored on the device are listed beside the children the
 * backend has for the class, and tapping a child names the selected group after it.
 */
@RunWith(RobolectricTestRunner.class)
public class HandleNameActivityTest {

    @After
    public void tearDown() {
        // Clears the shared account so the next test signs in afresh.
        DataCenter.getInstance().clearAccount();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 s. There is no assertion on timeout; the assertions
        // that follow report it.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted after the condition turned true, so the views are
        // current when asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAChildNamesTheSelectedGroupAfterIt() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Sunflower").get(0);
        TeacherFixture.addChildren(classId, "Amy", "Bob");
        // Group 7 is stored with no child and no class, which makes it the one unnamed group.
        TeacherFixture.group(7, null, null);
        Context context = RuntimeEnvironment.getApplication();
        HandleNameActivity activity = Robolectric.buildActivity(HandleNameActivity.class,
                HandleNameActivity.newIntent(context)).setup().get();
        RecyclerView groups = activity.findViewById(IdRes.rv_not_name);
        RecyclerView names = activity.findViewById(IdRes.rv_person);
        RecyclerView named = activity.findViewById(IdRes.rv_has_name);
        // Groups and children load separately, so the wait holds until both lists have their
        // counts.
        waitFor(() -> groups.getAdapter().getItemCount() == 1 && names.getAdapter().getItemCount() == 2);
        assertEquals(1, groups.getAdapter().getItemCount());
        assertEquals(2, names.getAdapter().getItemCount());

        HandleNameAdapter adapter = (HandleNameAdapter) names.getAdapter();
        HandleSetNameItem amy = (HandleSetNameItem) adapter.getData().get(0);
        assertEquals("Amy", amy.getNickName());
        // The listener is called directly with a null view and position 0, the row of Amy checked
        // just above.
        BaseQuickAdapter.OnItemClickListener click = adapter.getOnItemClickListener();
        click.onItemClick(adapter, null, 0);
        // A one-element array lets the lambda hand the stored member out to the assertions after
        // the wait.
        GroupMember[] stored = new GroupMember[1];
        waitFor(() -> {
            stored[0] = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(7);
            // The store is read again on every round; the wait ends only when the binding is saved
            // and the named strip shows it.
            return amy.getChildId().equals(stored[0].getUserId()) && named.getAdapter().getItemCount() == 1;
        });
        assertEquals(amy.getChildId(), stored[0].getUserId());
        // Binding the group to a child records the class too.
        assertEquals(classId, stored[0].getClassId());
        // The named group leaves the unnamed list and joins the strip of named avatars.
        assertEquals(0, groups.getAdapter().getItemCount());
        assertEquals(1, named.getAdapter().getItemCount());
    }

    @Test
    public void anUnnamedGroupCountsAllItsPhotos() throws Exception {
        TeacherFixture.teacherWithClasses("Sunflower");
        TeacherFixture.group(9, null, null);
        for (int i = 0; i < 3; i++) {
            // Three photos with distinct names and times each get a face in group 9, so the
            // group's count should be 3.
            TeacherFixture.face(TeacherFixture.photo("count-" + i, 1000L + i), 9, 0);
        }
        Context context = RuntimeEnvironment.getApplication();
        HandleNameActivity activity = Robolectric.buildActivity(HandleNameActivity.class,
                HandleNameActivity.newIntent(context)).setup().get();
        RecyclerView groups = activity.findViewById(IdRes.rv_not_name);
        waitFor(() -> groups.getAdapter().getItemCount() == 1);
        NotNameAdapter adapter = (NotNameAdapter) groups.getAdapter();
        assertEquals(3, adapter.getData().get(0).getCount());
    }

    @Test
    public void removingANamedAvatarUnbindsTheChildAndListsTheGroupAsUnnamed() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Sunflower").get(0);
        TeacherFixture.addChildren(classId, "Amy");
        // Group 8 starts out bound to a child id and the class, so it opens in the named strip,
        // not in the unnamed list.
        TeacherFixture.group(8, "child-amy", classId);
        Context context = RuntimeEnvironment.getApplication();
        HandleNameActivity activity = Robolectric.buildActivity(HandleNameActivity.class,
                HandleNameActivity.newIntent(context)).setup().get();
        RecyclerView groups = activity.findViewById(IdRes.rv_not_name);
        RecyclerView named = activity.findViewById(IdRes.rv_has_name);
        waitFor(() -> named.getAdapter().getItemCount() == 1);
        assertEquals(1, named.getAdapter().getItemCount());
        assertEquals(0, groups.getAdapter().getItemCount());

        HasNameAvatarAdapter avatars = (HasNameAvatarAdapter) named.getAdapter();
        // Calling the child-click listener at position 0 with a null view acts as the tap on the
        // avatar's remove control.
        avatars.getOnItemChildClickListener().onItemChildClick(avatars, null, 0);
        // The wait needs both the cleared store entry and the group's return to the unnamed list.
        waitFor(() -> GroupDataManager.getInstance().getFeatureHelper().getByGroupId(8).getUserId() == null
                && groups.getAdapter().getItemCount() == 1);
        GroupMember stored = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(8);
        assertNull(stored.getUserId());
        // Unbinding clears the class id as well as the user id.
        assertNull(stored.getClassId());
        assertEquals(0, named.getAdapter().getItemCount());
        assertEquals(1, groups.getAdapter().getItemCount());
    }
}
