/*
 * Checks that UnMatchActivity lists the face groups stored on the device for one class. A class
 * and one child are created on the backend, and a relations refresh brings the child into the
 * local entity store. A group member with group id 21 is then bound to that child's local uid and
 * saved. The activity is opened for the class, and the test polls until its adapter has items. It
 * then checks the single row's group id and nickname.
 */
package com.soldelix.bizteacher.ui.guide.unmatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import memory.backend.MemoryBackend;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

@RunWith(RobolectricTestRunner.class)
public class UnMatchActivityTest {

    @Test
    public void listsTheNamedGroupsOfTheClassStoredOnTheDevice() {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        String schoolId = backend.createSchool("Hill School", "2 Hill Road", "555-0101");
        TestBackend.signInTeacher(schoolId, "Ms Lin");
        EntityService api = RetrofitClient.instance().createApiService(EntityService.class);
        String classId = api.createClass(new EntityService.CreateClassRequest("Sunflower", schoolId)).blockingFirst().data.id;
        // The class gets a single child; its uid is looked up later in the local store by this
        // nickname.
        api.addChild(new EntityService.AddChildRequest(classId, new String[]{"小红"})).blockingFirst();
        // The child comes to the device with the account's relations.
        DataCenter.getInstance().refreshRelations();
        GroupMember member = new GroupMember();
        member.setGroupId(21);
        // queryEntities with two nulls walks every stored entity. If no nickname matches, the
        // member is saved with no user id.
        for (EntityInfo child : DataCenter.getAccountStorage().getEntityDao().queryEntities(null, null)) {
            if ("小红".equals(child.getNickname())) {
                member.setUserId(child.getUid());
            }
        }
        member.setClassId(classId);
        member.setType(0);
        member.setState(0);
        // The member goes into the local group store, which is what the activity reads.
        GroupDataManager.getInstance().getFeatureHelper().save(member);

        ActivityController<UnMatchActivity> controller = Robolectric.buildActivity(UnMatchActivity.class,
                UnMatchActivity.newIntent(context, classId)).setup();
        UnMatchActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        UnMatchAdapter adapter = (UnMatchAdapter) list.getAdapter();
        // Items load on an io thread and post back to the main looper.
        for (int i = 0; i < 250 && adapter.getItems().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The test method declares no checked exceptions, so an interrupt is turned into a
                // test failure.
                throw new AssertionError(e);
            }
        }

        assertEquals(1, adapter.getItems().size());
        assertEquals(21, adapter.getItems().get(0).getGroupId());
        assertEquals("小红", adapter.getItems().get(0).getNickName());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Pausing, stopping and destroying runs the activity's teardown before the test ends.
        controller.pause().stop().destroy();
    }
}
