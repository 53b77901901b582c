/*
 * Covers three paths through HomePublishActivity. In the first, two photo paths are shown followed
 * by an add entry that starts ChooseImageActivity; picking the current class and typing text
 * queues a task with both resources in order. In the second, StoryAlbumModifyActivity selects all
 * and publishes, and the intent it starts opens the home publish screen; two children are picked,
 * and the served request must be a "memory" publish to both of them. In the third, a chooser
 * result holding one path replaces the photos shown. Each test ends with TeacherFixture.signOut.
 */
package com.soldelix.bizteacher.ui.publish;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.mgr.publish.PublishService;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.album.StoryAlbumModifyActivity;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.resource.IdRes;
import app.resource.StringIds;

/**
 * Home publish: picked photos (shown, with an entry that adds more) or a story album's photos, a text and
 * the current class or its children as target, queued as one t_publish task.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePublishActivityTest {

    @After
    public void tearDown() {
        // Signs the teacher out so the next test starts without the classes and children made
        // here.
        TeacherFixture.signOut();
    }

    @Test
    public void pickedPhotosWithTheirTextAreQueuedForTheCurrentClass() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        // Amy is added so the target list has a child as well as the class; only the class cell is
        // picked in this test.
        TeacherFixture.addChildren(classId, "Amy");
        PhotoInfo photo = TeacherFixture.photo("garden", 1_700_000_000_000L);
        PhotoInfo pond = TeacherFixture.photo("pond", 1_700_000_100_000L);
        ArrayList<String> paths = new ArrayList<>(List.of(photo.getPath(), pond.getPath()));

        HomePublishActivity activity = Robolectric.buildActivity(HomePublishActivity.class,
                HomePublishActivity.newIntent(TeacherFixture.context(), paths)).setup().get();
        // the two photos, then the entry that adds more through the chooser
        RecyclerView photos = activity.findViewById(IdRes.recyclerView);
        // The two photos plus the add entry give 3 rows.
        assertEquals(3, photos.getAdapter().getItemCount());
        // Row 2 is the add entry; its avatar click must start ChooseImageActivity for a result.
        TeacherFixture.row(photos, 2).findViewById(IdRes.iv_avatar).performClick();
        assertEquals(ChooseImageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        RecyclerView classes = activity.findViewById(IdRes.classList);
        // The adapter can still be null right after setup, so the null check comes before the
        // count.
        await(() -> classes.getAdapter() != null && classes.getAdapter().getItemCount() > 0);
        TeacherFixture.row(classes, 0).performClick(); // cell 0: the current class
        ((EditText) activity.findViewById(IdRes.contentEdit)).setText("Planting beans");
        // The publish button is found by its text among the toolbar's buttons.
        TeacherFixture.toolbarButton(activity, activity.getString(StringIds.publish)).performClick();

        PublishTask task = PublishQueueFixture.queuedTask();
        assertEquals("Planting beans", task.getContent());
        // Picking cell 0, the current class, puts that class's id on the task.
        assertEquals(classId, task.getClassId());
        assertEquals(2, task.getResources().size());
        // Resources keep the order of the paths passed in: garden first, then pond.
        assertEquals(photo.getMd5(), task.getResources().get(0).getMd5());
        assertEquals(pond.getMd5(), task.getResources().get(1).getMd5());
    }

    @Test
    public void theStoryAlbumsPhotosWithNoEffectArePublishedToTwoChildren() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        // The two child ids are compared below, as a set, with the request's "children".
        List<String> children = TeacherFixture.addChildren(classId, "Amy", "Ben");
        ArrayList<String> paths = new ArrayList<>(List.of(TeacherFixture.photo("kite", 1_700_000_000_000L).getPath(),
                TeacherFixture.photo("sand", 1_700_000_600_000L).getPath()));
        // The service is started and the publish count is read before anything is queued, so the
        // new request can be found after it is served.
        ServiceController<PublishService> service = PublishQueueFixture.start();
        int publishedBefore = TestBackend.get().publishes().size();

        // story album modify: select all, publish (the backend has no effect packs, so none is chosen)
        StoryAlbumModifyActivity story = Robolectric.buildActivity(StoryAlbumModifyActivity.class,
                StoryAlbumModifyActivity.newIntent(TeacherFixture.context(), paths, StoryAlbumModifyActivity.TYPE_ALBUM)).setup().get();
        RecyclerView grid = story.findViewById(IdRes.photo_recycler);
        // Select all is pressed only once the grid has its four items for the two paths.
        await(() -> grid.getAdapter().getItemCount() == 4);
        story.findViewById(IdRes.select_all).performClick();
        TeacherFixture.toolbarButton(story, story.getString(StringIds.publish_button)).performClick();
        // The home publish screen is built from the intent the story screen started, not from
        // newIntent.
        HomePublishActivity activity = Robolectric.buildActivity(HomePublishActivity.class,
                shadowOf(story).getNextStartedActivity()).setup().get();
        RecyclerView targets = activity.findViewById(IdRes.classList);
        // Three target cells: the class at 0 and the two children at 1 and 2.
        await(() -> targets.getAdapter() != null && targets.getAdapter().getItemCount() == 3);
        TeacherFixture.row(targets, 1).performClick(); // the two children
        TeacherFixture.row(targets, 2).performClick();
        TeacherFixture.toolbarButton(activity, activity.getString(StringIds.publish)).performClick();

        PublishTask task = PublishQueueFixture.queuedTask();
        // The toast may be shown after the click returns, so its text is read only once it exists.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(StringIds.publishSubmitted), ShadowToast.getTextOfLatestToast());
        assertEquals(2, task.getResources().size());
        PublishQueueFixture.serve(service);
        // Waits until at least one more request has been recorded than before the publish.
        await(() -> TestBackend.get().publishes().size() > publishedBefore);
        List<JsonObject> publishes = TestBackend.get().publishes();
        JsonObject sent = publishes.get(publishes.size() - 1);
        assertEquals(sent.toString(), "memory", sent.get("kind").getAsString());
        assertEquals(sent.toString(), 2, sent.getAsJsonArray("res").size());
        // Compared as sets, so the order of the children in the request does not matter.
        assertEquals(sent.toString(), new HashSet<>(children), new HashSet<>(List.of(
                sent.getAsJsonArray("children").get(0).getAsString(), sent.getAsJsonArray("children").get(1).getAsString())));
    }

    @Test
    public void thePhotosPickedInTheChooserReplaceTheShownOnes() throws Exception {
        TeacherFixture.teacherWithClasses("Maple");
        ArrayList<String> paths = new ArrayList<>(List.of(TeacherFixture.photo("garden", 1_700_000_000_000L).getPath(),
                TeacherFixture.photo("pond", 1_700_000_100_000L).getPath()));
        // The kite photo is not among the paths passed in; it reaches the screen only through the
        // chooser's result.
        String kite = TeacherFixture.photo("kite", 1_700_000_200_000L).getPath();
        HomePublishActivity activity = Robolectric.buildActivity(HomePublishActivity.class,
                HomePublishActivity.newIntent(TeacherFixture.context(), paths)).setup().get();
        RecyclerView photos = activity.findViewById(IdRes.recyclerView);
        TeacherFixture.row(photos, 2).findViewById(IdRes.iv_avatar).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;

        // the teacher keeps only the kite in the chooser
        ChooseImageActivity chooser = Robolectric.buildActivity(ChooseImageActivity.class, pick).setup().get();
        // onClickFinish is called directly with the kite path instead of tapping grid rows.
        chooser.onClickFinish(List.of(kite));
        // Delivers the chooser's result intent as RESULT_OK under the intent the home screen
        // started.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        assertEquals(2, photos.getAdapter().getItemCount()); // the kite, then the add entry
    }
}
