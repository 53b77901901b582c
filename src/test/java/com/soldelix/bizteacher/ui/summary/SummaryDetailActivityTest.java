/*
 * Checks that a summary publish task, written straight into the account's publish table in its
 * sent state, opens from the upload list's sent tab and shows its detail. The test builds a class
 * and a child through TeacherFixture and writes one PublishTask holding one photo resource. It
 * then opens the list through UploadListFixture, clicks the first sent row, takes the intent
 * Robolectric recorded and builds SummaryDetailActivity from it. Teardown clears the account so
 * the next test starts from its own data.
 */
package com.soldelix.bizteacher.ui.summary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.upload.UploadListActivity;
import com.soldelix.bizteacher.ui.upload.UploadListFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A sent summary in the upload list opens its own detail: the child, its school and class, the summary text and its photo. */
@RunWith(RobolectricTestRunner.class)
public class SummaryDetailActivityTest {

    @After
    public void tearDown() {
        // Runs after each test so the class, child and publish row set up through DataCenter do
        // not carry into the next test.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aSentSummaryOpensFromTheUploadListWithItsChildTextAndPhoto() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        String amy = TeacherFixture.addChildren(classId, "Amy").get(0);
        PhotoInfo photo = TeacherFixture.photo("sun", 1_700_000_000_000L);
        PublishResource resource = new PublishResource();
        // The resource points at the fixture photo's file and md5, and it is given an empty group
        // id list instead of leaving that field unset.
        resource.setPath(photo.getPath());
        resource.setMd5(photo.getMd5());
        resource.setGroupId(new ArrayList<>());
        // as SummaryPresenter queues it, once the queue has sent it
        PublishTask task = new PublishTask();
        task.setType(1);
        task.setSourceFrom(4);
        task.setClassId(classId);
        task.setContent("Amy painted a sun");
        task.setChildIds(List.of(amy));
        task.setResources(new ArrayList<>(List.of(resource)));
        task.setCreateTime(1_700_000_000_000L);
        // State 2 places the task among the sent rows, which is why the click below targets row 0
        // of the sent tab.
        task.setState(2);
        DataCenter.getAccountStorage().getPublishDao().insert(task);

        UploadListActivity list = UploadListFixture.open();
        TeacherFixture.row(UploadListFixture.sentTab(list), 0).performClick();
        // Robolectric records the started intent instead of launching it, so the detail activity
        // is built by hand from that same intent on the next step.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(SummaryDetailActivity.class.getName(), opened.getComponent().getClassName());

        SummaryDetailActivity detail = Robolectric.buildActivity(SummaryDetailActivity.class, opened).setup().get();
        assertEquals("Amy", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // school and class of the class the summary was published in
        assertEquals("Oak School.Maple", ((TextView) detail.findViewById(R.id.tv_file_name)).getText().toString());
        assertEquals("Amy painted a sun", ((TextView) detail.findViewById(R.id.tv_subtitle)).getText().toString());
        // One resource was queued, so the photo list holds exactly one item.
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
