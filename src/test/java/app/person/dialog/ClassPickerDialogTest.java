/*
 * A Robolectric test shows ClassPickerDialog on a bare AppCompatActivity, opened on the second
 * class "Birch". It taps a class row and confirms, then checks that the callback received exactly
 * one item, for "Maple". tearDown clears the DataCenter account.
 */
package app.person.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static com.soldelix.bizteacher.ui.TeacherFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The full-screen class picker (school headers, their classes) as the data report and the naming screens open it. */
@RunWith(RobolectricTestRunner.class)
public class ClassPickerDialogTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void listsTheSchoolWithItsClassesAndReportsThePickedClass() {
        List<String> classes = TeacherFixture.teacherWithClasses("Maple", "Birch");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<QuickSwitchClassItem> picked = new ArrayList<>();
        // opened on the current class, as the data report and the naming screens do
        ClassPickerDialog dialog = ClassPickerDialog.newInstance(classes.get(1));
        // Each reported class is appended to picked, so the size check shows the callback fired
        // exactly once.
        dialog.setCallback(picked::add);
        dialog.show(host.getSupportFragmentManager(), "picker");
        // Commits the show transaction so getView is non-null below.
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.getView().findViewById(R.id.classList);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // the school's header, then its classes by name: Birch, Maple
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 2 follows header 0 and Birch 1, so it is Maple, which is classes.get(0).
        row(list, 2).performClick();
        dialog.getView().findViewById(R.id.confirmText).performClick();
        assertEquals(1, picked.size());
        assertEquals(classes.get(0), picked.get(0).getClassId());
        assertEquals("Maple", picked.get(0).getName());
        // Lets the dismissal run before isAdded is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }
}
