/*
 * Tests the notice screen against the in-memory MemoryBackend. One test signs in a teacher,
 * creates a class through EntityService, makes it the current entity, and fills in and publishes a
 * notice. It then checks the backend's new publish record and that NoticeSuccessActivity starts
 * next. The other test counts live threads named "notice-scheduler" to check that opening the
 * screen starts one and that destroying it ends it. DataCenter's account is cleared after each
 * test.
 */
package com.soldelix.bizteacher.ui.notice;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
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
import org.robolectric.android.controller.ActivityController;

import memory.backend.MemoryBackend;

/** A class notice: title and text go to the teacher's current class, then the success screen opens. */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aNoticeIsPublishedToTheCurrentClass() throws Exception {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        String schoolId = backend.createSchool("River School", "3 River Road", "555-0102");
        TestBackend.signInTeacher(schoolId, "Mr Zhou");
        // The class is created on the backend, and its id is read from the response's data.
        String classId = RetrofitClient.instance().createApiService(EntityService.class)
                .createClass(new EntityService.CreateClassRequest("Maple", schoolId)).blockingFirst().data.id;
        // The class and its school come to the device with the account's relations.
        DataCenter.getInstance().refreshRelations();
        // The new class becomes the current entity, which is the class the screen shows and
        // publishes to.
        DataCenter.getAccountStorage().setCurrentEntityId(classId);
        // The publish count is taken beforehand, so the new record can be found at index before.
        int before = backend.publishes().size();

        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class, NoticeActivity.newIntent(context))
                .setup().get();
        // Waits until the class chooser shows the current class's name.
        await(() -> ((android.widget.TextView) activity.findViewById(R.id.choose_class_tv)).getText().toString().contains("Maple"));
        assertEquals(true, ((android.widget.TextView) activity.findViewById(R.id.choose_class_tv)).getText().toString().contains("Maple"));
        ((EditText) activity.findViewById(R.id.title_edit)).setText("Sports day");
        ((EditText) activity.findViewById(R.id.content_edit)).setText("Bring trainers on Friday.");
        // Triggers the publish directly, passing null as the view argument.
        activity.onRightTextAction(null);
        // Waits for both the new publish record and the next started activity, since either can
        // arrive first.
        await(() -> backend.publishes().size() > before && shadowOf(activity).peekNextStartedActivity() != null);

        // No toast appeared, so no error message was shown during publishing.
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        JsonObject notice = backend.publishes().get(before);
        assertEquals("bulletin", notice.get("kind").getAsString());
        assertEquals("Sports day", notice.get("title").getAsString());
        // The backend record stores the kind as "bulletin" and the text under "ct".
        assertEquals("Bring trainers on Friday.", notice.get("ct").getAsString());
        // The notice targets the current class as the first entry of its classes array.
        assertEquals(classId, notice.getAsJsonArray("classes").get(0).getAsString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(NoticeSuccessActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void closingTheScreenEndsItsUploadThread() {
        MemoryBackend backend = TestBackend.get();
        TestBackend.signInTeacher(backend.createSchool("Hill School", "1 Hill Road", "555-0103"), "Ms Li");
        // Threads with this name may remain from earlier screens, so the test compares against
        // this starting count instead of zero.
        long before = noticeThreads();
        ActivityController<NoticeActivity> screen = Robolectric.buildActivity(NoticeActivity.class,
                NoticeActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        await(() -> noticeThreads() > before);

        // Destroying the screen runs its teardown, after which the count must return to the
        // starting value.
        screen.destroy();
        await(() -> noticeThreads() == before);
        assertEquals(before, noticeThreads());
    }

    private static long noticeThreads() {
        // Counts every live thread in the process that carries the screen's thread name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && "notice-scheduler".equals(t.getName())).count();
    }
}
