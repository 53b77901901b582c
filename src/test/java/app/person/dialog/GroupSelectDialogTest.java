/*
 * A Robolectric test stores a named group 11 for Amy and an unnamed group 12, each with one photo,
 * and opens GroupResultActivity. It waits for the toolbar text reporting one excluded person and
 * opens GroupSelectDialog from it. The sheet must list only group 12, hide the candidates and the
 * confirm button, and start HandleNameActivity when naming is tapped, closing itself. tearDown
 * clears the DataCenter account.
 */
package app.person.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.adapter.CombineSelectAdapter;
import com.soldelix.bizteacher.ui.group.result.GroupResultActivity;
import com.soldelix.bizteacher.ui.handle.HandleNameActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The excluded-people sheet of the group result: it lists the unnamed face groups left out and leads to naming them. */
@RunWith(RobolectricTestRunner.class)
public class GroupSelectDialogTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void listsTheUnnamedGroupsLeftOutOfTheResultAndOpensNaming() throws Exception {
        String classId = teacherWithClasses("Sun").get(0);
        String amy = addChildren(classId, "Amy").get(0);
        // The named photo is two seconds old and the unnamed one is one second old.
        long now = System.currentTimeMillis();
        PhotoInfo named = photo("sel-named", now - 2000);
        PhotoInfo unnamed = photo("sel-unnamed", now - 1000);
        group(11, amy, classId);
        face(named, 11, 0);
        group(12, null, null);
        face(unnamed, 12, 0);

        GroupResultActivity activity = Robolectric.buildActivity(GroupResultActivity.class,
                GroupResultActivity.newIntent(context(), null, false, false)).setup().get();
        // the toolbar's right text tells that people were left out, and opens the sheet
        String label = context().getString(R.string.n_excluded_person_in_result, 1);
        // findViewsWithText appends on every poll, so found may collect repeats; only its first
        // entry is checked.
        ArrayList<View> found = new ArrayList<>();
        await(() -> {
            activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty() && found.get(0).getVisibility() == View.VISIBLE;
        });
        found.get(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GroupSelectDialog);
        RecyclerView left = dialog.findViewById(R.id.rv_selected);
        await(() -> left.getAdapter().getItemCount() == 1);
        // The only listed group is 12, the one with no user and class.
        assertEquals(12, ((CombineSelectAdapter) left.getAdapter()).getItem(0).getGroupId());
        assertEquals(View.GONE, dialog.findViewById(R.id.rv_candidates).getVisibility());
        // opened without a listener: no picking, only naming or closing
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_sure).getVisibility());

        dialog.findViewById(R.id.tv_new_name).performClick();
        // The shadow records the intent of the next started activity, which the check reads for
        // its target class.
        Intent naming = shadowOf(activity).getNextStartedActivity();
        assertEquals(HandleNameActivity.class.getName(), naming.getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }
}
