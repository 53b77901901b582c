/*
 * Runs a real publish through PublishBridgeManager and PublishService against the in-process
 * MemoryBackend. A teacher of a new school signs in and creates a class, then the fixture puts the
 * device on Wi-Fi, registers the service for binding and starts the bridge. Two tasks are queued
 * together: one with a freshly written JPEG and one whose file does not exist. After the bridge
 * binds and the service is created, the test waits for both tasks to end and checks that only the
 * first was published, that its resource id appears in the publish, and that its object is in the
 * memory bucket.
 */
package com.soldelix.bizteacher.mgr.publish;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.JsonObject;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.AppProperties;
import memory.backend.MemoryBackend;

/**
 * The publish queue: PublishBridgeManager stores the task and binds PublishService, whose upload
 * manager puts the photo into the backend's object storage with STS credentials and publishes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishQueueTest {

    /** A teacher of a new school who has created one class; returns the class id. */
    private static String loginTeacherWithClass() {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        // Creates the school on the backend; only its id is kept, for the sign-in and the class
        // below.
        String schoolId = backend.createSchool("Hill School", "2 Hill Road", "555-0101");
        TestBackend.signInTeacher(schoolId, "Ms Lin");
        // The class is created through the app's own API client after sign-in; data.id of the
        // response is the class id returned to the test.
        return RetrofitClient.instance().createApiService(EntityService.class)
                .createClass(new EntityService.CreateClassRequest("Sunflower", schoolId)).blockingFirst().data.id;
    }

    private static File photo() throws Exception {
        // A 64 by 48 solid red bitmap is written as a JPEG at quality 90 into the cache directory,
        // giving a real file whose md5 can be computed.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "class-day.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void aQueuedPhotoIsUploadedAndPublishedWhileATaskWhosePhotoIsGoneFails() throws Exception {
        String classId = loginTeacherWithClass();
        MemoryBackend backend = TestBackend.get();
        // Counted first so that the check below looks at the change in publishes, not the total.
        int publishedBefore = backend.publishes().size();

        // Runs before uploadAndPublish so that the bridge is started and the service is registered
        // for binding when tasks arrive.
        ServiceController<PublishService> service = PublishQueueFixture.start();

        File file = photo();
        PublishResource resource = new PublishResource();
        resource.setPath(file.getAbsolutePath());
        // The md5 is computed from the file's bytes, so it matches the content that gets uploaded.
        resource.setMd5(FileUtils.getFileMd5(file));
        // An empty group list: the photo is tied to no group.
        resource.setGroupId(new ArrayList<>());
        PublishTask task = new PublishTask();
        // Type 3 is used for both tasks as it stands.
        task.setType(3);
        task.setContent("Painting the garden");
        task.setClassId(classId);
        task.setResources(new ArrayList<>(Collections.singletonList(resource)));
        // A second task whose photo was deleted before its turn: it fails and publishes nothing.
        PublishResource gone = new PublishResource();
        gone.setPath(new File(file.getParentFile(), "deleted.jpg").getAbsolutePath());
        gone.setMd5("0123456789abcdef0123456789abcdef");
        gone.setGroupId(new ArrayList<>());
        PublishTask lost = new PublishTask();
        lost.setType(3);
        lost.setContent("Lost photo");
        lost.setClassId(classId);
        lost.setResources(new ArrayList<>(Collections.singletonList(gone)));

        // Both tasks are queued in one call; serve then waits for the bridge to bind and creates
        // the service, which carries out the uploads.
        PublishBridgeManager.getInstance().uploadAndPublish(java.util.Arrays.asList(task, lost));
        PublishQueueFixture.serve(service);

        // getId is read after uploadAndPublish, the call that stores the task in the queue.
        long id = task.getId();
        // finished means state 2 or 3, so waiting on both tasks keeps the assertions from running
        // while either is still in progress.
        await(() -> PublishQueueFixture.finished(id) && PublishQueueFixture.finished(lost.getId()));
        // State 3, failed, for the task whose photo file is missing.
        assertEquals(3, DataCenter.getAccountStorage().getPublishDao().queryById(lost.getId()).getState());

        PublishTask stored = DataCenter.getAccountStorage().getPublishDao().queryById(id);
        // The stored error message goes into the failure text, so a failed upload shows its
        // reason.
        assertEquals("task state in t_publish: " + stored.getErrorMessage(), 2, stored.getState());
        List<JsonObject> publishes = backend.publishes();
        assertEquals(publishedBefore + 1, publishes.size());
        JsonObject published = publishes.get(publishes.size() - 1);
        assertTrue(published.toString(), published.toString().contains(classId));
        assertTrue(published.toString(), published.toString().contains("Painting the garden"));
        // The failed task's content reached no publish.
        assertTrue(!published.toString().contains("Lost photo"));
        // The resource id the upload got is the one published, and its object is in the bucket.
        String resourceId = stored.getResources().get(0).getResourceId();
        assertNotNull(resourceId);
        assertTrue(published.toString(), published.toString().contains(resourceId));
        // The object key is res/ followed by the current uid and the resource id, with either .jpg
        // or .png, so both keys are tried in the memory bucket and the first one found is kept.
        byte[] object = null;
        for (String key : new String[]{"res/" + DataCenter.getInstance().getCurrentUid() + "/" + resourceId + ".jpg",
                "res/" + DataCenter.getInstance().getCurrentUid() + "/" + resourceId + ".png"}) {
            if (object == null) {
                object = backend.object("memory", key);
            }
        }
        assertNotNull("object uploaded through the OSS client", object);
        assertTrue(object.length > 0);
    }
}
