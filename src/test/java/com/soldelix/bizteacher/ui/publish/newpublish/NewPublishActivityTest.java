/*
 * Publishes one child's face-group photos from NewPublishActivity. Group 7 ties Amy to the class,
 * two photos are faced into it and passed in a map keyed by group id, together with an empty
 * second map and the class id. The test waits for one avatar and uploads through the confirmation
 * dialog. It then checks the queued task's member, class and group on each resource, serves the
 * task, and checks the request's "children" array.
 */
package com.soldelix.bizteacher.ui.publish.newpublish;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.mgr.publish.PublishService;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** EditList's publish: a child's group photos, one row per photo, queued for the child and published to her parents. */
@RunWith(RobolectricTestRunner.class)
public class NewPublishActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theChildsPhotosAreQueuedAndPublishedToHerParents() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        String amy = TeacherFixture.addChildren(classId, "Amy").get(0);
        TeacherFixture.group(7, amy, classId);
        PhotoInfo morning = TeacherFixture.photo("swing", 1_700_000_000_000L);
        PhotoInfo later = TeacherFixture.photo("slide", 1_700_000_600_000L);
        TeacherFixture.face(morning, 7, 0);
        TeacherFixture.face(later, 7, 0);
        // Maps a group id to its photos; here both photos go under key 7.
        HashMap<Integer, ArrayList<Object>> photos = new HashMap<>();
        photos.put(7, new ArrayList<>(List.of(morning, later)));
        // The service is started and the count is read before the upload, so the new request can
        // be picked out afterwards.
        ServiceController<PublishService> service = PublishQueueFixture.start();
        int publishedBefore = TestBackend.get().publishes().size();

        NewPublishActivity activity = Robolectric.buildActivity(NewPublishActivity.class,
                NewPublishActivity.newIntent(TeacherFixture.context(), photos, new HashMap<>(), classId)).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        RecyclerView avatars = activity.findViewById(R.id.rv_avatar);
        // One avatar for the one group passed in.
        await(() -> avatars.getAdapter().getItemCount() == 1);
        assertEquals(1, avatars.getAdapter().getItemCount());
        // Only a lower bound on rows is checked, not an exact count.
        assertTrue(rows.getAdapter().getItemCount() >= 1);

        activity.findViewById(R.id.tv_upload).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The upload is queued only after the dialog's positive button is clicked.
        confirm.findViewById(R.id.tvPositive).performClick();

        PublishTask task = PublishQueueFixture.queuedTask();
        // the row is the child's: her id, and her face group on every photo
        assertEquals(List.of(amy), task.getMemberUids());
        assertEquals(classId, task.getClassId());
        // Two resources, one per photo in the map.
        assertEquals(2, task.getResources().size());
        for (PublishResource resource : task.getResources()) {
            assertEquals(List.of(7), resource.getGroupId());
        }
        // the request carries her as its user (u), so it reaches her parents
        PublishQueueFixture.serve(service);
        await(() -> TestBackend.get().publishes().size() > publishedBefore);
        List<JsonObject> publishes = TestBackend.get().publishes();
        JsonObject sent = publishes.get(publishes.size() - 1);
        // Compared as JSON text: a one-element array holding Amy's id as a string.
        assertEquals(sent.toString(), "[\"" + amy + "\"]", sent.get("children").toString());
    }
}
