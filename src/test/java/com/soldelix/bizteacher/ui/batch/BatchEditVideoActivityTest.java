/*
 * Robolectric tests for BatchEditVideoActivity against the in-memory MemoryBackend. A teacher is
 * signed in with a school and one class, a group of photos for that class is handed over, and the
 * toolbar's batch-insert button is confirmed. The first test checks that 31 photos become two
 * listed batches described as "school | class", and that two publish tasks holding all 31
 * resources are queued. The second checks that an empty hand-over shows the empty message and
 * queues nothing. Unfinished tasks are counted before saving, so tasks left over from setup do not
 * disturb the counts.
 */
package com.soldelix.bizteacher.ui.batch;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.BatchEditVideoItem;
import com.soldelix.bizteacher.model.BatchVideoItem;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.AppProperties;
import memory.backend.MemoryBackend;

/**
 * Batch edit of media for a class: the handed-over group is split into batches (at most 30 photos),
 * described by school and class, and saving queues one publish task per batch.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchEditVideoActivityTest {

    /**
     * Set by signInWithClass and read by group, so group must only be called after signing in.
     */
    private String classId;

    private void signInWithClass() {
        MemoryBackend backend = TestBackend.get();
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        // The school name "Oak Hill" and the class name "Robin" created below are what the
        // description assertion expects to see.
        String schoolId = backend.createSchool("Oak Hill", "4 Hill Road", "555-0118");
        TestBackend.signInTeacher(schoolId, "Mr Ng");
        // The class is created through the same Retrofit EntityService, blocking on the first
        // response to get its id.
        classId = RetrofitClient.instance().createApiService(EntityService.class)
                .createClass(new EntityService.CreateClassRequest("Robin", schoolId)).blockingFirst().data.id;
        // This runs after the class exists on the backend, so the refresh can include it.
        DataCenter.getInstance().refreshRelations();
    }

    /**
     * Builds one class group with the given number of photos, each with a distinct path and md5,
     * and the content "Autumn walk" that every saved task must carry.
     */
    private BatchEditVideoItem group(int photos) {
        List<BatchVideoItem> media = new ArrayList<>();
        for (int i = 0; i < photos; i++) {
            PhotoInfo info = new PhotoInfo();
            info.setPath("/sdcard/DCIM/p" + i + ".jpg");
            info.setMd5("md5-" + i);
            BatchVideoItem item = new BatchVideoItem();
            item.setPhotoInfo(info);
            media.add(item);
        }
        BatchEditVideoItem group = new BatchEditVideoItem();
        group.setClassId(classId);
        group.setClass(true);
        group.setContent("Autumn walk");
        group.setList(media);
        return group;
    }

    /**
     * Searches only the direct children of the app bar for a TextView whose text equals the given
     * label, and clicks it. If none matches, it throws an AssertionError, so a renamed label fails
     * the test instead of being skipped silently.
     */
    private static void clickToolbarButton(BatchEditVideoActivity activity, String text) {
        ViewGroup toolbar = activity.findViewById(R.id.appbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no toolbar button " + text);
    }

    /**
     * Opens the activity with a single group and waits until its list shows any row, since the
     * batches fill asynchronously.
     */
    private BatchEditVideoActivity open(BatchEditVideoItem group) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        BatchEditVideoActivity activity = Robolectric.buildActivity(BatchEditVideoActivity.class,
                BatchEditVideoActivity.newIntent(context, Collections.singletonList(group))).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() > 0);
        return activity;
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void savingQueuesOnePublishTaskPerBatch() throws Exception {
        signInWithClass();
        // The count taken before saving lets the later check look only at the tasks this save
        // adds.
        int before = DataCenter.getAccountStorage().getPublishDao().queryUnfinishedAsc().size();
        BatchEditVideoItem group = group(31);
        BatchEditVideoActivity activity = open(group);

        // 31 photos make a batch of 30 and one of 1, each described by school and class.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // The description is written back onto the group object that was handed in, so the test
        // reads it from that object.
        assertEquals("Oak Hill | Robin", group.getDesc());

        clickToolbarButton(activity, activity.getString(R.string.batch_insert));
        // Saving goes through a confirmation AlertDialog, and its positive button starts the save.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast appears once saving is done, so waiting for it gates the checks on the
        // queued tasks.
        await(() -> activity.getString(R.string.edit_successful).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(activity.getString(R.string.edit_successful), ShadowToast.getTextOfLatestToast());
        List<PublishTask> tasks = DataCenter.getAccountStorage().getPublishDao().queryUnfinishedAsc();
        assertEquals(before + 2, tasks.size());
        int resources = 0;
        // The query returns tasks in ascending order, so the ones added by this save are the
        // entries after the earlier count.
        for (PublishTask task : tasks.subList(before, tasks.size())) {
            assertEquals("Autumn walk", task.getContent());
            assertEquals(classId, task.getClassId());
            assertEquals(3, task.getType());
            resources += task.getResources().size();
        }
        // The resources of both tasks add up to 31, so no photo is dropped or counted twice across
        // the 30 + 1 split.
        assertEquals(31, resources);
    }

    @Test
    public void aGroupWithoutMediaIsNotSaved() throws Exception {
        signInWithClass();
        int before = DataCenter.getAccountStorage().getPublishDao().queryUnfinishedAsc().size();
        BatchEditVideoActivity activity = Robolectric.buildActivity(BatchEditVideoActivity.class,
                BatchEditVideoActivity.newIntent(RuntimeEnvironment.getApplication(), new ArrayList<>())).setup().get();

        clickToolbarButton(activity, activity.getString(R.string.batch_insert));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation still appears when there is nothing to save; the emptiness is reported
        // only after confirming.
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that shows the toast.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.batch_insert_empty), ShadowToast.getTextOfLatestToast());
        // The count is unchanged, so the empty hand-over queued no task.
        assertEquals(before, DataCenter.getAccountStorage().getPublishDao().queryUnfinishedAsc().size());
    }
}
