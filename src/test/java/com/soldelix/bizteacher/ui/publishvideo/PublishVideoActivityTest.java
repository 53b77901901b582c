/*
 * Sets up a class with one child linked to group 9 and opens the publish-video screen for that
 * group with one media item. It waits for the list to show the item and taps the toolbar's publish
 * button. It then reads the task placed on the publish queue and checks its child id, class id and
 * first resource's md5 against the setup.
 */
package com.soldelix.bizteacher.ui.publishvideo;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.resource.IdRes;
import app.resource.StringIds;

/** A child's group media listed with remarks; publish queues one task per checked item for the child. */
@RunWith(RobolectricTestRunner.class)
public class PublishVideoActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theGroupsItemIsQueuedForItsChild() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        String amy = TeacherFixture.addChildren(classId, "Amy").get(0);
        // Group 9 ties the media to Amy and her class; the same id goes to newIntent, which is how
        // the queued task gets her child and class ids.
        TeacherFixture.group(9, amy, classId);
        PhotoInfo clip = TeacherFixture.photo("dance", 1_700_000_000_000L);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(clip);

        PublishVideoActivity activity = Robolectric.buildActivity(PublishVideoActivity.class,
                PublishVideoActivity.newIntent(TeacherFixture.context(), 9, new ArrayList<>(List.of(item)))).setup().get();
        RecyclerView list = activity.findViewById(IdRes.rv_publishlist);
        // The list fills asynchronously, so the test waits for exactly one row before asserting.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // The publish action is found in the toolbar by its label text.
        TeacherFixture.toolbarButton(activity, activity.getString(StringIds.publish)).performClick();

        PublishTask task = PublishQueueFixture.queuedTask();
        assertEquals(List.of(amy), task.getChildIds());
        assertEquals(classId, task.getClassId());
        // The resource is matched by md5, not by path.
        assertEquals(clip.getMd5(), task.getResources().get(0).getMd5());
    }
}
