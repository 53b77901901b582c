/*
 * Publishes a school activity end to end under Robolectric. Two classes and two photo items are
 * prepared, and the publish screen is opened with the items. Pine is added through
 * ChooseClassActivity, which is built from the intent the publish screen started; its result is
 * passed back by hand with receiveResult. After a title and content are typed, the toolbar action
 * queues one PublishTask. PublishQueueFixture then lets the started PublishService handle that
 * task, and the test checks the stored state and the last request recorded by TestBackend.
 */
package com.soldelix.bizteacher.ui.publish;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.mgr.publish.PublishService;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.chooseclass.ChooseClassActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A school activity post: title, content and the picked photos, queued as one task and published to the classes picked. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPublishActivityTest {

    @After
    public void tearDown() {
        // Clears the signed-in account so the teacher and classes made here do not carry into
        // other tests.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theActivityWithItsPhotosIsQueuedAndPublishedToBothClasses() throws Exception {
        // The returned class ids are compared, as a set, with the classes sent in the request.
        List<String> classIds = TeacherFixture.teacherWithClasses("Maple", "Pine");
        PhotoInfo photo = TeacherFixture.photo("sports-day", 1_700_000_000_000L);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(photo);
        // Only the first item carries a group id (3); the second has an empty set. The first
        // resource is then expected to hold the list [3].
        item.setGroupIds(new HashSet<>(Set.of(3)));
        PhotoFeatureItem second = new PhotoFeatureItem();
        second.setPhotoInfo(TeacherFixture.photo("relay", 1_700_000_100_000L));
        second.setGroupIds(new HashSet<>());
        // The service is started and the backend's publish count is read before the screen opens,
        // ahead of the task being served.
        ServiceController<PublishService> service = PublishQueueFixture.start();
        int publishedBefore = TestBackend.get().publishes().size();

        ActivityPublishActivity activity = Robolectric.buildActivity(ActivityPublishActivity.class,
                ActivityPublishActivity.newIntent(TeacherFixture.context(), List.of(item, second))).setup().get();
        TextView classText = activity.findViewById(R.id.class_select_text);
        // The class text is used only after it names the current class, Maple.
        await(() -> classText.getText().toString().contains("Maple"));
        // the class picker: Pine is added to the current class
        classText.performClick();
        // The chooser is not launched by Robolectric; its intent is taken from the shadow and
        // built as a separate activity below.
        Intent route = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChooseClassActivity chooser = Robolectric.buildActivity(ChooseClassActivity.class, route).setup().get();
        RecyclerView list = chooser.findViewById(R.id.classList);
        // Both classes must be listed before select all, so that both end up in the result.
        await(() -> list.getAdapter().getItemCount() == 2);
        chooser.findViewById(R.id.selectAll).performClick();
        chooser.findViewById(R.id.toolbar_right_text).performClick();
        // Hands the chooser's result code and intent to the publish screen under the same request
        // intent, as a returning activity would.
        shadowOf(activity).receiveResult(route, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertTrue(classText.getText().toString(), classText.getText().toString().contains("Pine"));
        ((EditText) activity.findViewById(R.id.title_edit)).setText("Sports day");
        ((EditText) activity.findViewById(R.id.content_edit)).setText("Races and a picnic");
        // The toolbar's right text is the publish action, and it queues the task that queuedTask
        // reads.
        activity.findViewById(R.id.toolbar_right_text).performClick();

        PublishTask task = PublishQueueFixture.queuedTask();
        // The two resources keep the order in which the items were passed, so index 0 is the
        // sports-day photo.
        assertEquals(2, task.getResources().size());
        assertEquals(photo.getMd5(), task.getResources().get(0).getMd5());
        assertEquals(List.of(3), task.getResources().get(0).getGroupId());
        // its kind (7) picks the activity publish: /v1/publishshoolactivity with title, text and classes
        PublishQueueFixture.serve(service);
        // The stored row is read only once the queue fixture reports that this task id has
        // finished.
        await(() -> PublishQueueFixture.finished(task.getId()));
        PublishTask stored = DataCenter.getAccountStorage().getPublishDao().queryById(task.getId());
        // The error code is put into the message, so a failed publish shows it next to the state
        // that was expected to be 2.
        assertEquals("t_publish state, error " + stored.getErrorCode(), 2, stored.getState());
        List<JsonObject> publishes = TestBackend.get().publishes();
        JsonObject sent = publishes.get(publishes.size() - 1);
        assertEquals(sent.toString(), "activity", sent.get("kind").getAsString());
        assertEquals(sent.toString(), "Sports day", sent.get("title").getAsString());
        assertEquals(sent.toString(), "Races and a picnic", sent.get("ct").getAsString());
        // Compared as sets, so the order of the two classes in the request does not matter.
        assertEquals(sent.toString(), new HashSet<>(classIds), new HashSet<>(List.of(
                sent.getAsJsonArray("classes").get(0).getAsString(), sent.getAsJsonArray("classes").get(1).getAsString())));
        // Both photos go out in the request's "res" array.
        assertEquals(2, sent.getAsJsonArray("res").size());
    }
}
