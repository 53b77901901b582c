package com.soldelix.bizteacher.ui.publish;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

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

/**
 * Home publish: picked photos (shown, with an entry that adds more), a text and the current class as
 * target, queued as one t_publish task.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePublishActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void pickedPhotosWithTheirTextAreQueuedForTheCurrentClass() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        TeacherFixture.addChildren(classId, "Amy");
        PhotoInfo photo = TeacherFixture.photo("garden", 1_700_000_000_000L);
        PhotoInfo pond = TeacherFixture.photo("pond", 1_700_000_100_000L);
        ArrayList<String> paths = new ArrayList<>(List.of(photo.getPath(), pond.getPath()));

        HomePublishActivity activity = Robolectric.buildActivity(HomePublishActivity.class,
                HomePublishActivity.newIntent(TeacherFixture.context(), paths)).setup().get();
        // the two photos, then the entry that adds more through the chooser
        RecyclerView photos = activity.findViewById(IdRes.recyclerView);
        assertEquals(3, photos.getAdapter().getItemCount());
        TeacherFixture.row(photos, 2).findViewById(IdRes.iv_avatar).performClick();
        assertEquals(ChooseImageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        RecyclerView classes = activity.findViewById(IdRes.classList);
        await(() -> classes.getAdapter() != null && classes.getAdapter().getItemCount() > 0);
        TeacherFixture.row(classes, 0).performClick(); // cell 0: the current class
        ((EditText) activity.findViewById(IdRes.contentEdit)).setText("Planting beans");
        TeacherFixture.toolbarButton(activity, activity.getString(StringIds.publish)).performClick();

        PublishTask task = PublishQueueFixture.queuedTask();
        assertEquals("Planting beans", task.getContent());
        assertEquals(classId, task.getClassId());
        assertEquals(2, task.getResources().size());
        assertEquals(photo.getMd5(), task.getResources().get(0).getMd5());
        assertEquals(pond.getMd5(), task.getResources().get(1).getMd5());
    }
}
