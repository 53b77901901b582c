/*
 * Drives the class switcher opened through the /biz/switchClass route, with a teacher who has two
 * classes. open builds the activity from a routed intent, waits until the tree shows three rows
 * (the school and the two classes) and returns it. tap finds a row by its name text and clicks it.
 * The tests compare the normal type, where the pick also becomes the account's current entity,
 * with the select type, where the pick is only handed back in the result intent. The last test
 * checks the toolbar subtitle when no classId extra is given.
 */
package com.soldelix.bizteacher.ui.switchclass;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static com.soldelix.bizteacher.ui.TeacherFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** /biz/switchClass: the school with the teacher's classes opens on the current one; a tap returns the class id. */
@RunWith(RobolectricTestRunner.class)
public class SwitchClassActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    private static SwitchClassActivity open(String classId, int type) {
        SwitchClassActivity activity = Robolectric.buildActivity(SwitchClassActivity.class,
                TeacherFixture.route("/biz/switchClass", p -> {
                    // A null classId leaves the extra out entirely, which is the case the last
                    // test uses to fall back to the account's current class.
                    if (classId != null) {
                        p.withString("classId", classId);
                    }
                    p.withInt("type", type);
                }))
                .setup().get();
        // The tree's RecyclerView is reached as the first child of treeContainer rather than by an
        // id of its own.
        RecyclerView tree = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.treeContainer)).getChildAt(0);
        // Rows fill after setup, and three is the school row plus the two classes every test here
        // creates.
        await(() -> tree.getAdapter().getItemCount() == 3);
        // The names are joined with ';' after each row only to serve as the failure message of the
        // next assertion, so a wrong count shows what was actually listed.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < tree.getAdapter().getItemCount(); i++) {
            rows.append(((TextView) row(tree, i).findViewById(R.id.nameText)).getText()).append(';');
        }
        assertEquals(rows.toString(), 3, tree.getAdapter().getItemCount());
        return activity;
    }

    private static void tap(SwitchClassActivity activity, String name) {
        RecyclerView tree = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.treeContainer)).getChildAt(0);
        for (int i = 0; i < tree.getAdapter().getItemCount(); i++) {
            if (name.equals(((TextView) row(tree, i).findViewById(R.id.nameText)).getText().toString())) {
                row(tree, i).performClick();
                return;
            }
        }
        // Failing here keeps a missing row from passing as a tap that simply did nothing.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void pickingAnotherClassReturnsItAndMakesItCurrent() {
        List<String> classes = TeacherFixture.teacherWithClasses("Maple", "Pine");
        SwitchClassActivity activity = open(classes.get(0), SwitchClassActivity.TYPE_NORMAL);

        tap(activity, "Pine");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(classes.get(1), shadowOf(activity).getResultIntent().getStringExtra("classId"));
        // In normal mode the picked class is also stored as the account's current entity id.
        assertEquals(classes.get(1), DataCenter.getAccountStorage().getCurrentEntityId());
    }

    @Test
    public void inSelectModeThePickIsOnlyReturned() {
        List<String> classes = TeacherFixture.teacherWithClasses("Maple", "Pine");
        SwitchClassActivity activity = open(classes.get(0), SwitchClassActivity.TYPE_SELECT);

        tap(activity, "Pine");

        assertEquals(classes.get(1), shadowOf(activity).getResultIntent().getStringExtra("classId"));
        // Select mode leaves the current entity at the first class even though the second one was
        // returned.
        assertEquals(classes.get(0), DataCenter.getAccountStorage().getCurrentEntityId());
    }

    @Test
    public void withoutAClassIdTheAccountsCurrentClassIsShown() {
        TeacherFixture.teacherWithClasses("Maple", "Pine");
        SwitchClassActivity activity = open(null, SwitchClassActivity.TYPE_SELECT);

        Toolbar toolbar = activity.findViewById(R.id.appbar);
        // The first class is expected because, with no extra naming a class, the subtitle follows
        // the account's current class.
        assertEquals(activity.getString(R.string.currentClassFormat, "Maple"), String.valueOf(toolbar.getSubtitle()));
    }
}
