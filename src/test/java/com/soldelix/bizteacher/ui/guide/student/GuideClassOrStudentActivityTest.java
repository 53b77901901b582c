/*
 * Drives the guide's class step end to end against the in-memory backend. A teacher of a new
 * school is signed in. The class is created through the screen, a student count is set, names are
 * typed and the confirm dialog is accepted. The backend is then read directly to check the saved
 * children. The screen advances by delayed posts, so every wait goes through settle, which moves
 * the main looper's clock forward. tearDown drops the signed-in account from the DataCenter
 * singleton so the next test starts without it.
 */
package com.soldelix.bizteacher.ui.guide.student;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.util.AppProperties;

/** The guide's class step: a class created on the backend, then students typed in and saved to it. */
@RunWith(RobolectricTestRunner.class)
public class GuideClassOrStudentActivityTest {

    /**
     * Runs after each test so the account signed in here does not stay in the shared DataCenter
     * for the next test.
     */
    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /** Waits with the main looper's clock moving on: the screen steps on delayed posts. */
    private static void settle(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds. Each round moves the looper clock 50 ms and sleeps 20 ms of real
        // time, so the wait tops out near 25 s of looper time. A condition that never holds just
        // ends the loop, and the next assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // idleFor moves the paused clock forward, so postDelayed work becomes due and runs;
            // idle alone would run only work that is already due.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The real sleep gives background threads time to finish and post their results back.
            Thread.sleep(20);
        }
    }

    @Test
    public void createsAClassAndAddsTypedStudentsOnTheBackend() throws Exception {
        TestBackend.get();
        AppProperties.init(context(), "test");
        String schoolId = TestBackend.get().createSchool("Oak School", "1 Oak Road", "555-0199");
        TestBackend.signInTeacher(schoolId, "Ms Wu");
        // The screen needs the teacher's relations in the local store, so the test waits for them
        // before building the activity.
        await(() -> DataCenter.getInstance().isRelationsLoaded());

        GuideClassOrStudentActivity activity = Robolectric.buildActivity(GuideClassOrStudentActivity.class,
                GuideClassOrStudentActivity.newIntent(context(), "Oak School", schoolId, 1)).setup().get();
        BaseQuickAdapter classes = (BaseQuickAdapter) ((RecyclerView) activity.findViewById(R.id.rv_class_list)).getAdapter();
        ((EditText) activity.findViewById(R.id.et_class_name)).setText("Birch");
        activity.findViewById(R.id.tv_create_class).performClick();
        // The class list shows the created class as its only row once the backend has answered.
        settle(() -> classes.getData().size() == 1);
        EntityService.AllSchoolItem created = (EntityService.AllSchoolItem) classes.getData().get(0);
        assertEquals("Birch", created.n);
        assertTrue(created.ct);

        activity.findViewById(R.id.tv_confirm).performClick(); // the class, then the student count
        EditText count = activity.findViewById(R.id.et_count);
        // the new class has no children on the backend: the count field takes focus, empty
        settle(count::isFocused);
        assertEquals("", count.getText().toString());
        count.setText("2");
        activity.findViewById(R.id.tv_confirm).performClick();
        // The count step is over when the typed-children list is hidden; only then is the name
        // input used.
        settle(() -> activity.findViewById(R.id.rv_add_child).getVisibility() == View.GONE);

        ((EditText) activity.findViewById(R.id.et_input)).setText("Ann, Bob");
        // Both names go in as one comma-separated string; the wait below expects the screen to
        // turn it into two rows.
        activity.findViewById(R.id.tv_add_names).performClick();
        BaseQuickAdapter typed = (BaseQuickAdapter) ((RecyclerView) activity.findViewById(R.id.rv_add_child)).getAdapter();
        settle(() -> typed.getData().size() == 2);
        activity.findViewById(R.id.tv_confirm).performClick();
        // Confirming opens a dialog. Its positive button saves the students, after which the
        // activity finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        settle(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Finishing the step also makes the created class the account's current class.
        assertEquals(created.id, DataCenter.getAccountStorage().getCurrentClassId());
        List<String> names = new ArrayList<>();
        // The children are read straight from the backend through the same Retrofit service, not
        // from the screen.
        for (EntityService.ClassItem child : RetrofitClient.instance().createApiService(EntityService.class)
                .getClassInfo(new EntityService.MyClassRequest(created.id)).blockingFirst().data.cs) {
            names.add(child.n);
        }
        // The backend's order of children is not part of the check, so the names are sorted first.
        java.util.Collections.sort(names);
        assertEquals(List.of("Ann", "Bob"), names);
    }
}
