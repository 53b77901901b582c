/*
 * Opens the summary screen for a class with two children and drives it as a teacher would: type a
 * summary, add a photo through the picker, tap the toolbar's publish text and confirm. The tests
 * check the task put on the publish queue and what the queue sends to the backend. They also check
 * that a cancelled preview keeps the photo and that the home screen shows its explain dialog only
 * once after the first publish. The last test checks that nothing is queued while every summary is
 * empty. The open helper fills the shared classId and children fields that later assertions read.
 */
package com.soldelix.bizteacher.ui.summary;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.mgr.publish.PublishService;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.preview.ImgPreviewActivity;
import com.soldelix.bizteacher.ui.publish.ChooseImageActivity;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.uibase.tools.StashHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.ui.dialog.ExplainDialog;

/** /biz/summary: a summary per child of the current class; the filled ones are published through the queue. */
@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Set by open() and read by the assertions; the home-screen test sets classId itself and
     * leaves this unset.
     */
    private List<String> children;
    private String classId;

    /**
     * Signs in, adds Amy and Ben, opens the screen by its route and waits until both rows are
     * loaded.
     */
    private SummaryActivity open() {
        classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        children = TeacherFixture.addChildren(classId, "Amy", "Ben");
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class,
                TeacherFixture.route("/biz/summary", null)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        return activity;
    }

    /**
     * Row order is not assumed: the row is found by its nick_name text, and a missing name fails
     * the test with an AssertionError.
     */
    private static int rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (name.equals(((TextView) TeacherFixture.row(list, i).findViewById(R.id.nick_name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void theFilledSummaryWithItsPhotoIsPublishedForItsChildAfterConfirmingTheEmptyOne() throws Exception {
        SummaryActivity activity = open();
        ServiceController<PublishService> queue = PublishQueueFixture.start();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View amyRow = TeacherFixture.row(list, rowOf(list, "Amy"));
        ((EditText) amyRow.findViewById(R.id.edit_text)).setText("Amy painted a boat this week.");
        // the row's add cell opens the picker; it hands back a photo on the device
        PhotoInfo boat = TeacherFixture.photo("summary-boat", 1_700_000_000_000L);
        // The add cell sits at row 0 of the photo list, and a picked photo appears after it, which
        // is why the preview test taps row 1.
        TeacherFixture.row(amyRow.findViewById(R.id.photo_list), 0).findViewById(R.id.iv_add).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseImageActivity.class.getName(), pick.getComponent().getClassName());
        StashHolder.stashItems(new ArrayList<>(List.of(boat.getPath()))); // as the picker's finish stashes them
        // An empty result intent is enough, because the picked paths come through StashHolder.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());

        activity.findViewById(R.id.toolbar_right_text).performClick();
        // Ben's summary is still empty, so the publish tap first asks for confirmation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        // The screen starts the home activity after publishing, so the test waits for that intent.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        List<PublishTask> queued = DataCenter.getAccountStorage().getPublishDao().queryNotFinished();
        // Only Amy's filled summary becomes a task; Ben's empty one does not.
        assertEquals(1, queued.size());
        // The task is reloaded by id so its fields come from the store.
        PublishTask task = DataCenter.getAccountStorage().getPublishDao().queryById(queued.get(0).getId());
        assertEquals(4, task.getPublishFrom()); // published by the summary helper: /v1/publishsummary
        assertEquals("Amy painted a boat this week.", task.getContent());
        assertTrue(String.valueOf(task.getChildIds()), task.getChildIds().contains(children.get(0)));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertNotNull(home);
        assertEquals("com.soldelix.memory.teacher.ui.TeacherActivity", home.getComponent().getClassName());

        // the queue sends it to the backend: the text, for Amy of her class, with the uploaded photo
        PublishQueueFixture.serve(queue);
        // The wait ends when the queue marks this task finished.
        await(() -> PublishQueueFixture.finished(task.getId()));
        PublishTask sent = DataCenter.getAccountStorage().getPublishDao().queryById(task.getId());
        // The stored error message goes into the failure text, so a failed upload shows its
        // reason.
        assertEquals("task state in t_publish: " + sent.getErrorMessage(), 2, sent.getState());
        List<JsonObject> publishes = TestBackend.get().publishes();
        JsonObject stored = publishes.get(publishes.size() - 1);
        assertEquals("summary", stored.get("kind").getAsString());
        assertEquals("Amy painted a boat this week.", stored.get("cmt").getAsString());
        assertEquals("[\"" + children.get(0) + "\"]", stored.get("children").toString());
        assertEquals("[\"" + classId + "\"]", stored.get("classes").toString());
        // The res array carries the resource id recorded on the sent task, not the local path.
        assertEquals("[\"" + sent.getResources().get(0).getResourceId() + "\"]", stored.get("res").toString());
    }

    @Test
    public void backingOutOfThePhotoPreviewKeepsThePhotoInThePublishedSummary() throws Exception {
        SummaryActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View amyRow = TeacherFixture.row(list, rowOf(list, "Amy"));
        ((EditText) amyRow.findViewById(R.id.edit_text)).setText("Amy built a tower.");
        PhotoInfo tower = TeacherFixture.photo("summary-tower", 1_700_000_000_000L);
        TeacherFixture.row(amyRow.findViewById(R.id.photo_list), 0).findViewById(R.id.iv_add).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        StashHolder.stashItems(new ArrayList<>(List.of(tower.getPath()))); // as the picker's finish stashes them
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        // the teacher opens the photo and backs out of the preview
        amyRow = TeacherFixture.row(list, rowOf(list, "Amy"));
        TeacherFixture.row(amyRow.findViewById(R.id.photo_list), 1).findViewById(R.id.iv_photo).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImgPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Cancelling the preview must leave the picked photo in the summary.
        shadowOf(activity).receiveResult(preview, Activity.RESULT_CANCELED, new Intent());

        activity.findViewById(R.id.toolbar_right_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        List<PublishTask> queued = DataCenter.getAccountStorage().getPublishDao().queryNotFinished();
        PublishTask task = DataCenter.getAccountStorage().getPublishDao().queryById(queued.get(0).getId());
        // Exactly the one picked path remains among the task's resources.
        assertEquals(List.of(tower.getPath()),
                task.getResources().stream().map(PublishResource::getPath).collect(Collectors.toList()));
    }

    @Test
    public void backHomeAfterTheFirstPublishTheHomeScreenExplainsPublishingOnce() {
        classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        TeacherFixture.addChildren(classId, "Amy");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<TeacherActivity> home = Robolectric.buildActivity(TeacherActivity.class).setup();
        home.get().findViewById(R.id.tv_tool).performClick();
        // Idling the main looper lets the tool panel's click take effect before the summary entry
        // is tapped.
        ShadowLooper.idleMainLooper();
        home.get().findViewById(R.id.tv_summary).performClick();
        // The summary screen is built from the intent the home screen started, not from the route.
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        RecyclerView list = summary.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        ((EditText) TeacherFixture.row(list, 0).findViewById(R.id.edit_text)).setText("Amy sang a song.");
        // With no empty summary, no confirmation dialog is expected before the home intent.
        summary.findViewById(R.id.toolbar_right_text).performClick();
        await(() -> shadowOf(summary).peekNextStartedActivity() != null);

        home.newIntent(shadowOf(summary).getNextStartedActivity()); // /app/home is singleTask: the home screen gets it
        Dialog explain = ShadowDialog.getLatestDialog();
        // The first arrival home after publishing shows the explain dialog.
        assertTrue(explain instanceof ExplainDialog && explain.isShowing());
        explain.findViewById(R.id.tv_ok).performClick();
        assertFalse(explain.isShowing());
        // A second delivery of the home intent must not open another dialog, so the latest dialog
        // is still the dismissed one.
        home.newIntent(new Intent(summary, TeacherActivity.class));
        assertEquals(explain, ShadowDialog.getLatestDialog());
    }

    @Test
    public void nothingIsQueuedWhileEverySummaryIsEmpty() {
        SummaryActivity activity = open();

        activity.findViewById(R.id.toolbar_right_text).performClick();
        // Idling lets the toast posted on the main looper be read.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.summary_all_empty_tip), ShadowToast.getTextOfLatestToast());
        // The publish DAO holds no unfinished task afterwards.
        assertTrue(DataCenter.getAccountStorage().getPublishDao().queryNotFinished().isEmpty());
    }
}
