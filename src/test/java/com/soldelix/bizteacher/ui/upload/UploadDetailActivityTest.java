/*
 * Opens UploadDetailActivity for publish tasks written straight into the account's publish table
 * and checks what it renders. Each test stores fixture photos or a cloud-only video and builds one
 * PublishTask from them. It then starts the activity with newIntent, passing the task's id as read
 * after insert. The first test checks the photo list and text of a type 3 task, and the second
 * checks that a type 4 task with an effect image shows that image and opens it full size on touch.
 * The third checks that a video without a local file opens its preview at its origin url.
 */
package com.soldelix.bizteacher.ui.upload;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Detail of one t_publish row, as the upload list opens it: its photos and its text. */
@RunWith(RobolectricTestRunner.class)
public class UploadDetailActivityTest {

    @After
    public void tearDown() {
        // Clears the account so the publish rows written here do not reach the next test.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void showsTheQueuedTasksPhotosAndText() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        List<PublishResource> resources = new ArrayList<>();
        // Two fixture photos with the same time become two resources, each with an empty group id
        // list.
        for (String name : new String[]{"kite", "boat"}) {
            PhotoInfo photo = TeacherFixture.photo(name, 1_700_000_000_000L);
            PublishResource resource = new PublishResource();
            resource.setPath(photo.getPath());
            resource.setMd5(photo.getMd5());
            resource.setGroupId(new ArrayList<>());
            resources.add(resource);
        }
        PublishTask task = new PublishTask();
        task.setType(3);
        task.setContent("Kites and boats");
        task.setClassId(classId);
        task.setCreateTime(1_700_000_000_000L);
        task.setResources(resources);
        DataCenter.getAccountStorage().getPublishDao().insert(task);

        UploadDetailActivity activity = Robolectric.buildActivity(UploadDetailActivity.class,
                UploadDetailActivity.newIntent(TeacherFixture.context(), task.getId(), 3)).setup().get();
        RecyclerView photos = activity.findViewById(R.id.upload_detail_recycler_layout);
        // The adapter is set and filled after setup, so the test waits for at least one row before
        // counting.
        await(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() > 0);

        // There is one row per resource, so two in all.
        assertEquals(2, photos.getAdapter().getItemCount());
        assertEquals("Kites and boats", ((TextView) activity.findViewById(R.id.upload_detail_desc)).getText().toString());
    }

    @Test
    public void anEffectImagePublishShowsItsImageWhichOpensFullSize() throws Exception {
        TeacherFixture.teacherWithClasses("Maple");
        PhotoInfo image = TeacherFixture.photo("kite-effect", 1_700_000_000_000L);
        PhotoInfo photo = TeacherFixture.photo("kite", 1_700_000_000_000L);
        PublishResource effect = new PublishResource();
        // The effect resource's md5 is a fixed string with no PhotoInfo row stored for it, and
        // only its path points at a real file.
        effect.setMd5("0123456789abcdef0123456789abcdef");
        effect.setPath(image.getPath());
        PublishResource resource = new PublishResource();
        resource.setMd5(photo.getMd5());
        resource.setPath(photo.getPath());
        // The ordinary photo carries group id 7, while the effect resource carries no group list
        // at all.
        resource.setGroupId(new ArrayList<>(List.of(7)));
        PublishTask task = new PublishTask();
        task.setType(4); // as the group publish queues an effect image
        task.setCreateTime(1_700_000_000_000L);
        // The effect resource comes first in the resource list.
        task.setResources(new ArrayList<>(List.of(effect, resource)));
        DataCenter.getAccountStorage().getPublishDao().insert(task);

        UploadDetailActivity activity = Robolectric.buildActivity(UploadDetailActivity.class,
                UploadDetailActivity.newIntent(TeacherFixture.context(), task.getId(), 3)).setup().get();
        // The image view is looked up only after the task has loaded, so the lookup is awaited.
        await(() -> activity.findViewById(R.id.image_view) != null);
        View preview = activity.findViewById(R.id.image_view);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The effect view stays hidden while the image view shows the effect image.
        assertEquals(View.GONE, activity.findViewById(R.id.effect_view).getVisibility());

        // A single ACTION_UP at (10,10) is dispatched to the preview instead of calling
        // performClick.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // The started intent is read from the application's shadow.
        Intent fullSize = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The imageurl extra must carry the effect image's local path.
        assertEquals(image.getPath(), fullSize.getStringExtra("imageurl"));
    }

    @Test
    public void aCloudVideoWithNoLocalFileOpensItsPreviewAtItsUrl() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        // Only md5, video type, state 1, origin url and create time are set, so the stored row has
        // no local path.
        PhotoInfo video = new PhotoInfo(); // in the cloud only: no local path
        video.setMd5("fedcba9876543210fedcba9876543210");
        video.setType(PhotoInfo.TYPE_VIDEO);
        video.setState(1);
        video.setOriginUrl("http://127.0.0.1/oss/swing.mp4");
        video.setCreateTime(1_700_000_000_000L);
        StorageManager.getInstance().getPhotoDao().insert(video);
        PublishResource resource = new PublishResource();
        resource.setMd5(video.getMd5());
        // The resource carries only the md5 and an empty group list, with no path.
        resource.setGroupId(new ArrayList<>());
        PublishTask task = new PublishTask();
        task.setType(3);
        task.setClassId(classId);
        task.setCreateTime(1_700_000_000_000L);
        task.setResources(new ArrayList<>(List.of(resource)));
        DataCenter.getAccountStorage().getPublishDao().insert(task);

        UploadDetailActivity activity = Robolectric.buildActivity(UploadDetailActivity.class,
                UploadDetailActivity.newIntent(TeacherFixture.context(), task.getId(), 3)).setup().get();
        RecyclerView photos = activity.findViewById(R.id.upload_detail_recycler_layout);
        await(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() > 0);
        // Clicking the row's image is what starts the video preview.
        TeacherFixture.row(photos, 0).findViewById(R.id.iv_image).performClick();

        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no local file, the video_url extra must equal the origin url stored on the video
        // row.
        assertEquals("http://127.0.0.1/oss/swing.mp4", preview.getStringExtra("video_url"));
    }
}
