/*
 * Robolectric tests for naming face groups. The first test opens BatchNameActivity through the
 * /biz/batchName route with one unnamed face group and a class of two children. It taps Amy and
 * checks that the group is linked to her and her class, and that she drops out of the name list.
 * The second test drives BatchNamePresenter directly for a teacher without a class and records
 * which thread onLoadNoClassComplete is called on.
 */
package com.soldelix.bizteacher.ui.batch;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.model.BatchNamePersonItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

/** /biz/batchName: an unnamed face group is linked to the tapped child of the current class. */
@RunWith(RobolectricTestRunner.class)
public class BatchNameActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void tappingAChildNamesTheSelectedGroupAfterIt() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        List<String> children = TeacherFixture.addChildren(classId, "Amy", "Ben");
        // Group 601 is created with no user and no class, and a face from one photo is put into
        // it.
        TeacherFixture.group(601, null, null);
        TeacherFixture.face(TeacherFixture.photo("batch-name", 1000L), 601, 0);

        BatchNameActivity activity = Robolectric.buildActivity(BatchNameActivity.class,
                TeacherFixture.route("/biz/batchName", null)).setup().get();
        RecyclerView groups = activity.findViewById(R.id.rv_person);
        RecyclerView names = activity.findViewById(R.id.rv_name);
        // The person list and the name list load asynchronously, so both counts are awaited before
        // anything is asserted.
        await(() -> groups.getAdapter().getItemCount() == 1 && names.getAdapter().getItemCount() == 2);
        assertEquals("Maple", ((TextView) activity.findViewById(R.id.tv_class_name)).getText().toString());
        assertEquals(2, names.getAdapter().getItemCount());

        // The test does not assume the order of the name rows; Amy's row is found from the text of
        // row 0.
        int amy = "Amy".equals(((TextView) TeacherFixture.row(names, 0).findViewById(R.id.tv_name)).getText().toString()) ? 0 : 1;
        TeacherFixture.row(names, amy).performClick();
        // A named child is removed from the list, so the count falling to 1 signals that the
        // naming has finished.
        await(() -> names.getAdapter().getItemCount() == 1);

        // The group is read back through the feature helper to see which user and class it now
        // belongs to.
        GroupMember named = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(601);
        assertEquals(children.get(0), named.getUserId());
        assertEquals(classId, named.getClassId());
        assertEquals(1, names.getAdapter().getItemCount());
        assertEquals("Ben", ((TextView) TeacherFixture.row(names, 0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void aTeacherWithoutAClassHearsOfItOnTheMainThread() {
        // The teacher belongs to a school that has no class, so loadClasses takes the no-class
        // path.
        TestBackend.signInTeacher(TestBackend.get().createSchool("Oak School", "1 Oak Road", "555-0199"), "Ms Wu");
        // The list is thread-safe because the callback may be written from another thread while
        // the test thread polls it.
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        BatchNameView view = new BatchNameView() {
            public void onLoadClassComplete(List<EntityInfo> list) { }
            public void onLoadNameComplete(List<BatchNameItem> list) { }
            public void onLoadNoClassComplete() { onMainThread.add(Looper.myLooper() == Looper.getMainLooper()); }
            public void onLoadPersonComplete(List<BatchNamePersonItem> list) { }
            public void onSuccessComplete(int type) { }
        };

        new BatchNamePresenter(view).loadClasses();
        await(() -> !onMainThread.isEmpty());
        Reference.reachabilityFence(view); // the presenter holds its view weakly
        // Exactly one call was recorded, and it ran on the main looper.
        assertEquals(Collections.singletonList(true), onMainThread);
    }
}
