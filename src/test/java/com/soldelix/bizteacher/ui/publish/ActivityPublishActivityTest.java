package com.soldelix.bizteacher.ui.publish;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A school activity post: title, content and the picked photos, queued as one t_publish task. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPublishActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theActivityWithItsPhotosIsQueued() throws Exception {
        TeacherFixture.teacherWithClasses("Maple");
        PhotoInfo photo = TeacherFixture.photo("sports-day", 1_700_000_000_000L);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(photo);
        item.setGroupIds(new HashSet<>(Set.of(3)));

        ActivityPublishActivity activity = Robolectric.buildActivity(ActivityPublishActivity.class,
                ActivityPublishActivity.newIntent(TeacherFixture.context(), List.of(item))).setup().get();
        TextView classText = activity.findViewById(R.id.class_select_text);
        await(() -> classText.getText().toString().contains("Maple"));
        assertTrue(classText.getText().toString(), classText.getText().toString().contains("Maple"));
        ((EditText) activity.findViewById(R.id.title_edit)).setText("Sports day");
        ((EditText) activity.findViewById(R.id.content_edit)).setText("Races and a picnic");
        activity.findViewById(R.id.toolbar_right_text).performClick();
        await(() -> !DataCenter.getAccountStorage().getPublishDao().queryNotFinished().isEmpty());

        List<PublishTask> queued = DataCenter.getAccountStorage().getPublishDao().queryNotFinished();
        assertEquals(1, queued.size());
        PublishTask task = DataCenter.getAccountStorage().getPublishDao().queryById(queued.get(0).getId());
        assertEquals("Sports day", task.getContent());
        assertEquals(1, task.getResources().size());
        assertEquals(photo.getMd5(), task.getResources().get(0).getMd5());
        assertEquals(List.of(3), task.getResources().get(0).getGroupId());
    }
}
