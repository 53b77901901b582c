/*
 * Opens the teacher home screen, finds the Group tab's list, and checks Maple's class section, the
 * class-row click and the avatar row of unnamed face groups. The helpers read the list's
 * TypedItemList adapter: classRows and avatarRow filter the items by type, and section cuts out
 * the items of one class. openGroupTab is also called by the class-section test in the same
 * package.
 */
package com.soldelix.bizteacher.ui.group;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.group.adapter.item.AvatarListItem;
import com.soldelix.bizteacher.ui.group.adapter.item.ClassItem;
import com.soldelix.bizteacher.ui.group.adapter.item.GroupItem;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's Group tab: each class section lists its children and ends in its class row; unnamed face
 * groups follow as avatars, the one with more photos first, and an avatar opens its group's photos.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupFragmentTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void classSectionsShowChildrenAndTheClassRowSetsTheCurrentClass() throws Exception {
        List<String> classes = teacherWithClasses("Maple", "Birch");
        List<String> kids = addChildren(classes.get(0), "Lily", "Tom");
        String lily = kids.get(0);
        String tom = kids.get(1);
        long now = System.currentTimeMillis();
        // Groups 31 and 32 have no child or class; 31 gets one face and 32 gets two, so 32 is
        // expected at avatar position 0 below.
        group(31, null, null);
        face(photo("gft-a", now), 31, 0);
        group(32, null, null);
        face(photo("gft-b", now), 32, 0);
        face(photo("gft-c", now), 32, 0);
        RecyclerView list = openGroupTab();
        // Only one class row is awaited, and section finds it below as Maple's; the wait also
        // needs the avatar row to exist.
        await(() -> classRows(list).size() == 1 && avatarRow(list) != null);

        List items = ((TypedItemList) list.getAdapter()).getItems();
        List<Object> maple = section(items, classes.get(0));
        List<String> children = new ArrayList<>();
        for (Object item : maple) {
            // GroupItems without a user id are left out, so only the children remain, in the order
            // addChildren was given them.
            if (item instanceof GroupItem && ((GroupItem) item).getUserId() != null) {
                children.add(((GroupItem) item).getUserId());
            }
        }
        assertEquals(List.of(lily, tom), children);

        // the teacher had switched to Birch; the Maple section's class row makes Maple current again
        DataCenter.getAccountStorage().setCurrentClassId(classes.get(1));
        // The last item section returns is Maple's class row, because section stops at the row
        // with that id; its index in the full list picks the view to click.
        row(list, items.indexOf(maple.get(maple.size() - 1))).performClick();
        assertEquals(classes.get(0), DataCenter.getAccountStorage().getCurrentClassId());

        // The avatar row's index is looked up in a fresh item list from the adapter, and its
        // nested rv_avatar_list holds one avatar per unnamed group, two here.
        RecyclerView avatars = row(list, ((TypedItemList) list.getAdapter()).getItems().indexOf(avatarRow(list))).findViewById(R.id.rv_avatar_list);
        assertEquals(2, avatars.getAdapter().getItemCount());
        row(avatars, 1);
        row(avatars, 0).performClick();
        // Clicking the first avatar starts an activity whose group_id extra is 32, the group with
        // two faces; 0 is only the fallback when the extra is missing.
        assertEquals(32, shadowOf((Activity) list.getContext()).getNextStartedActivity().getIntExtra("group_id", 0));
    }

    /**
     * Returns the first AvatarListItem, or null while none is listed, so the await condition above
     * can test it.
     */
    private static AvatarListItem avatarRow(RecyclerView list) {
        List<AvatarListItem> rows = ((TypedItemList) list.getAdapter()).filterInstances(AvatarListItem.class);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Starts the app's home screen and returns the list of its Group tab, once the tab is shown. */
    static RecyclerView openGroupTab() {
        // setup drives the activity through create, start and resume before homeTabPage picks the
        // GroupFragment page.
        FragmentActivity home = Robolectric.buildActivity(TeacherActivity.class).setup().get();
        return homeTabPage(home, GroupFragment.class).findViewById(R.id.recyclerview);
    }

    private static List<ClassItem> classRows(RecyclerView list) {
        return ((TypedItemList) list.getAdapter()).filterInstances(ClassItem.class);
    }

    /** The items of one class section, up to and including its class row. */
    private static List<Object> section(List items, String classId) {
        List<Object> result = new ArrayList<>();
        // Keeps the items seen since the last class row; a class row either ends the walk with the
        // kept items when its id matches, or clears them so the next section starts fresh. For
        // example, [A, B, Class(x), C, Class(y)] with y gives [C, Class(y)].
        for (Object item : items) {
            result.add(item);
            if (item instanceof ClassItem) {
                if (classId.equals(((ClassItem) item).getClassId())) {
                    return result;
                }
                result.clear();
            }
        }
        // With no matching row, the failure message lists each item's simple class name, with the
        // class id appended for class rows, to show what the list held.
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item.getClass().getSimpleName() + (item instanceof ClassItem ? ((ClassItem) item).getClassId() : ""));
        }
        throw new AssertionError("no class row for " + classId + " in " + ids);
    }
}
