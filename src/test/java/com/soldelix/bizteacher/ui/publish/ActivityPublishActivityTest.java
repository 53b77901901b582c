package com.soldelix.bizteacher.ui.publish;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.mgr.publish.PublishService;
import com.soldelix.bizteacher.ui.TeacherFixture;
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

/** A school activity post: title, content and the picked photos, queued as one task and published to its classes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPublishActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theActivityWithItsPhotosIsQueuedAndPublishedToTheClass() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        PhotoInfo photo = TeacherFixture.photo("sports-day", 1_700_000_000_000L);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(photo);
        item.setGroupIds(new HashSet<>(Set.of(3)));
        ServiceController<PublishService> service = PublishQueueFixture.start();
        int publishedBefore = TestBackend.get().publishes().size();

        ActivityPublishActivity activity = Robolectric.buildActivity(ActivityPublishActivity.class,
                ActivityPublishActivity.newIntent(TeacherFixture.context(), List.of(item))).setup().get();
        TextView classText = activity.findViewById(R.id.class_select_text);
        await(() -> classText.getText().toString().contains("Maple"));
        assertTrue(classText.getText().toString(), classText.getText().toString().contains("Maple"));
        ((EditText) activity.findViewById(R.id.title_edit)).setText("Sports day");
        ((EditText) activity.findViewById(R.id.content_edit)).setText("Races and a picnic");
        activity.findViewById(R.id.toolbar_right_text).performClick();

        PublishTask task = PublishQueueFixture.queuedTask();
        assertEquals(1, task.getResources().size());
        assertEquals(photo.getMd5(), task.getResources().get(0).getMd5());
        assertEquals(List.of(3), task.getResources().get(0).getGroupId());
        // its kind (7) picks the activity publish: /v1/publishshoolactivity with title, text and classes
        PublishQueueFixture.serve(service);
        await(() -> TestBackend.get().publishes().size() > publishedBefore);
        List<JsonObject> publishes = TestBackend.get().publishes();
        JsonObject sent = publishes.get(publishes.size() - 1);
        assertEquals(sent.toString(), "activity", sent.get("kind").getAsString());
        assertEquals(sent.toString(), "Sports day", sent.get("title").getAsString());
        assertEquals(sent.toString(), "Races and a picnic", sent.get("ct").getAsString());
        assertEquals(sent.toString(), "[\"" + classId + "\"]", sent.get("classes").toString());
        assertEquals(1, sent.getAsJsonArray("res").size());
    }
}
