/*
 * Tests the class data report against the test backend. signInWithClass creates a school and signs
 * in a teacher. It then creates one class with the given children, binds a parent to the first
 * child, refreshes relations and makes that class current. The report is opened and checked
 * through its counters, its invite and success views and its empty text. The switch-class test
 * uses TeacherFixture to create two classes instead. It picks the second class in the class picker
 * dialog and waits for both the list and the toolbar subtitle to follow. tearDown signs the
 * account out after each test.
 */
package com.soldelix.bizteacher.ui.datareport;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.person.dialog.ClassPickerDialog;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/** The class data report (home card): each child's parents and uploads this week, with the counts to act on. */
@RunWith(RobolectricTestRunner.class)
public class DataReportActivityTest {

    /**
     * Kept in fields so signInWithClass can create records both directly on the backend and
     * through the entity API.
     */
    private MemoryBackend backend;
    private EntityService entities;

    private String signInWithClass(String... children) {
        backend = TestBackend.get();
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        String schoolId = backend.createSchool("Lime School", "2 Lime Road", "555-0117");
        TestBackend.signInTeacher(schoolId, "Ms Lo");
        entities = RetrofitClient.instance().createApiService(EntityService.class);
        // The new class id comes from the create response. It is used to add children and to set
        // the current entity.
        String classId = entities.createClass(new EntityService.CreateClassRequest("Poppy", schoolId)).blockingFirst().data.id;
        // With no children, addChild is not called and no parent is bound, which is the case the
        // empty-text test needs.
        if (children.length > 0) {
            EntityService.AddChildResponse added = entities.addChild(new EntityService.AddChildRequest(classId, children)).blockingFirst();
            // Only the first child in the response gets a parent. With Ann and Bob, that leaves
            // one child without a parent, the "1" checked later.
            backend.bindParent(added.data.get(0).id, "Mum", "mother");
        }
        // Relations are refreshed after the backend changes, so DataCenter knows the new class
        // before it is made current.
        DataCenter.getInstance().refreshRelations();
        DataCenter.getAccountStorage().setCurrentEntityId(classId);
        return classId;
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theReportListsEachChildAndCountsMissingParentsAndUploads() throws Exception {
        signInWithClass("Ann", "Bob");
        Context context = RuntimeEnvironment.getApplication();

        DataReportActivity activity = Robolectric.buildActivity(DataReportActivity.class,
                DataReportActivity.newIntent(context, 1)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Waits for both children's rows before any counter is read, so the counters reflect the
        // loaded class.
        await(() -> list.getAdapter().getItemCount() == 2);

        assertEquals(2, list.getAdapter().getItemCount());
        // Bob has no parent yet, and nobody uploaded this week.
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_parent_title)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_upload_title)).getText().toString());
        // With children still lacking parents and uploads, the invite entry is shown while the
        // success title and the empty text stay gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_invite).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_success_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());

        // Nothing waits for upload on the device: the upload entry only says so.
        activity.findViewById(R.id.tv_upload).performClick();
        assertEquals(context.getString(R.string.no_wait_upload), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchClassPicksTheOtherClassInThePickerAndReportsOnIt() throws Exception {
        // Only classes.get(1), Birch, is given children, three of them. A report with three rows
        // therefore proves Birch is the class shown.
        List<String> classes = TeacherFixture.teacherWithClasses("Maple", "Birch");
        TeacherFixture.addChildren(classes.get(1), "Cy", "Di", "Ed");
        DataReportActivity activity = Robolectric.buildActivity(DataReportActivity.class,
                DataReportActivity.newIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
        // The class shown first has no children, so the empty text appears before any switch is
        // made.
        await(() -> activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

        TeacherFixture.toolbarButton(activity, activity.getString(R.string.switch_class)).performClick();
        ShadowLooper.idleMainLooper();
        // Looked up by its fragment tag only after the looper has run, since a dialog fragment is
        // added through a fragment transaction that runs on the main looper.
        ClassPickerDialog picker = (ClassPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("GuideClassOrStudentDialog");
        RecyclerView classList = picker.getView().findViewById(R.id.classList);
        // Three rows are needed before clicking: the school header and both classes.
        await(() -> classList.getAdapter().getItemCount() == 3);
        // the school's header, then Birch, Maple
        TeacherFixture.row(classList, 1).performClick();
        picker.getView().findViewById(R.id.confirmText).performClick();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        Toolbar toolbar = activity.findViewById(R.id.appbar);
        // Waits for both the three rows of Birch's children and Birch as the subtitle, since the
        // two may update at different times. String.valueOf turns a null subtitle into "null"
        // instead of throwing while polling.
        await(() -> list.getAdapter().getItemCount() == 3 && "Birch".equals(String.valueOf(toolbar.getSubtitle())));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Birch", toolbar.getSubtitle().toString());
        // The switch is also stored: the current entity in account storage is now Birch's id.
        assertEquals(classes.get(1), DataCenter.getAccountStorage().getCurrentEntityLiveData().getValue());
    }

    @Test
    public void aClassWithoutChildrenShowsTheEmptyText() throws Exception {
        signInWithClass();
        DataReportActivity activity = Robolectric.buildActivity(DataReportActivity.class,
                DataReportActivity.newIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
        await(() -> activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        // The list is hidden outright, not just left empty, when the class has no children.
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
    }
}
