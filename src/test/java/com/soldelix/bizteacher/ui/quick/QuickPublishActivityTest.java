/*
 * Tests the one-key publish screen in two cases. The first starts the publish queue service and
 * publishes a group of two photos. It then drives the queue and checks that the backend received
 * one publish naming the child and class with two distinct resources, and that the upload list's
 * sent tab shows it with the child's name. The second unchecks one of two photos and confirms the
 * warning dialog that follows. It checks that the queued task holds only the checked photo.
 * Teardown signs the teacher out.
 */
package com.soldelix.bizteacher.ui.quick;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.soldelix.bizgroup.dialog.QuickPublishDialog;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.mgr.publish.PublishService;
import com.soldelix.bizteacher.model.SmartPublishItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.upload.UploadListFixture;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.resource.IdRes;

/** One-key publish: a child's group photos, published through the queue to her parents, then listed as sent. */
@RunWith(RobolectricTestRunner.class)
public class QuickPublishActivityTest {

    @After
    public void tearDown() {
        // Signs out through the fixture so the next test starts without an account.
        TeacherFixture.signOut();
    }

    @Test
    public void aChildsGroupIsPublishedToHerParentsAndListedAsSent() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        String amy = TeacherFixture.addChildren(classId, "Amy").get(0);
        // Group 7 links Amy to her class; the SmartPublishItem below uses the same id, which is
        // how the publish is addressed to her.
        TeacherFixture.group(7, amy, classId);
        List<PhotoFeatureItem> photos = new ArrayList<>();
        // the same swing taken twice: one picture ("Aa" and "BB" hash alike, so one colour), two files
        for (PhotoInfo photo : List.of(TeacherFixture.photo("swingAa", 1_700_000_000_000L),
                TeacherFixture.photo("swingBB", 1_700_000_600_000L))) {
            PhotoFeatureItem item = new PhotoFeatureItem();
            item.setPhotoInfo(photo);
            // Each item gets an empty set of group ids rather than none.
            item.setGroupIds(new HashSet<>());
            photos.add(item);
        }
        SmartPublishItem group = new SmartPublishItem();
        group.setGroupId(7);
        group.setPhotoInfos(photos);
        // The queue service is started before the screen opens so that the task queued by the
        // publish tap can be served further down.
        ServiceController<PublishService> service = PublishQueueFixture.start();
        // The backend may already hold publishes, so the count is recorded and the checks are
        // relative to it: with 3 before, exactly 4 must follow.
        int publishedBefore = TestBackend.get().publishes().size();

        // no caller in the build (GroupMenu's entry now opens the edit list): its own intent, one-key mode
        QuickPublishActivity activity = Robolectric.buildActivity(QuickPublishActivity.class,
                QuickPublishActivity.newIntent(TeacherFixture.context(), new ArrayList<>(List.of(group)),
                        QuickPublishActivity.ONE_KEY_PUBLISH, 0, System.currentTimeMillis(), 0)).setup().get();
        RecyclerView avatars = activity.findViewById(IdRes.avatarRecyclerId);
        // The avatars load asynchronously; the single group gives one row.
        await(() -> avatars.getAdapter().getItemCount() == 1);
        assertEquals(1, avatars.getAdapter().getItemCount());

        activity.findViewById(IdRes.publishAllId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_apply).performClick(); // the group settings
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // serve runs the queued task on the started service, and the wait below polls until the
        // backend records a new publish.
        PublishQueueFixture.serve(service);
        await(() -> TestBackend.get().publishes().size() > publishedBefore);

        List<JsonObject> publishes = TestBackend.get().publishes();
        assertEquals(publishedBefore + 1, publishes.size());
        JsonObject sent = publishes.get(publishes.size() - 1);
        // The whole sent JSON is the failure message, so a mismatch shows what went out; children
        // and classes are compared as JSON array text.
        assertEquals(sent.toString(), "[\"" + amy + "\"]", sent.get("children").toString());
        assertEquals(sent.toString(), "[\"" + classId + "\"]", sent.get("classes").toString());
        // There is one resource per photo file, even though the two photos count as one picture.
        assertEquals(2, sent.getAsJsonArray("res").size());
        // their scaled copies come out alike, yet each photo is its own resource
        assertTrue(sent.toString(), !sent.getAsJsonArray("res").get(0).equals(sent.getAsJsonArray("res").get(1)));
        // The sent tab reads from the publish DAO, so the test waits until the task is stored as
        // sent before opening the list.
        await(() -> !DataCenter.getAccountStorage().getPublishDao().querySentDescByDate().isEmpty());

        RecyclerView sentTab = UploadListFixture.sentTab(UploadListFixture.open());
        assertEquals(1, sentTab.getAdapter().getItemCount());
        TextView title = TeacherFixture.row(sentTab, 0).findViewById(IdRes.tvTitle);
        // The title only has to contain the child's name, not equal it.
        assertTrue(title.getText().toString(), title.getText().toString().contains("Amy"));
    }

    @Test
    public void aPartlyCheckedGroupAsksFirstAndThenSendsOnlyTheCheckedPhotos() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        // Unlike the first test, both photos here share one timestamp; only their names differ.
        TeacherFixture.group(7, TeacherFixture.addChildren(classId, "Amy").get(0), classId);
        List<PhotoFeatureItem> photos = new ArrayList<>();
        for (String name : new String[]{"swing", "slide"}) {
            PhotoFeatureItem item = new PhotoFeatureItem();
            item.setPhotoInfo(TeacherFixture.photo(name, 1_700_000_000_000L));
            item.setGroupIds(new HashSet<>());
            photos.add(item);
        }
        SmartPublishItem group = new SmartPublishItem();
        group.setGroupId(7);
        group.setPhotoInfos(photos);
        QuickPublishActivity activity = Robolectric.buildActivity(QuickPublishActivity.class,
                QuickPublishActivity.newIntent(TeacherFixture.context(), new ArrayList<>(List.of(group)),
                        QuickPublishActivity.ONE_KEY_PUBLISH, 0, System.currentTimeMillis(), 0)).setup().get();
        RecyclerView groups = activity.findViewById(IdRes.groupRecyclerId);
        await(() -> groups.getAdapter().getItemCount() == 1);
        // Each group row holds its own photo list, and rows are indexed within that inner list, so
        // row 1 is the second photo.
        RecyclerView groupPhotos = TeacherFixture.row(groups, 0).findViewById(IdRes.videoList);
        TeacherFixture.row(groupPhotos, 1).findViewById(IdRes.selectIcon).performClick(); // the slide is unchecked

        activity.findViewById(IdRes.publishAllId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_apply).performClick(); // the group settings
        // With a photo unchecked, a QuickPublishDialog appears after the group settings in place
        // of the first test's alert.
        QuickPublishDialog unchecked = (QuickPublishDialog) ShadowDialog.getLatestDialog();
        unchecked.findViewById(R.id.btn_confirm).performClick(); // publish, leaving the unchecked out
        // Confirming must close the dialog.
        assertFalse(unchecked.isShowing());

        // No queue service is started in this test; the task is only read from the queue.
        PublishTask task = PublishQueueFixture.queuedTask();
        assertEquals(1, task.getResources().size());
        // The single resource is the first photo, swing, matched by md5.
        assertEquals(photos.get(0).getPhotoInfo().getMd5(), task.getResources().get(0).getMd5());
    }
}
