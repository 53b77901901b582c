package com.soldelix.bizteacher.ui.publishvideo;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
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
        TeacherFixture.group(9, amy, classId);
        PhotoInfo clip = TeacherFixture.photo("dance", 1_700_000_000_000L);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(clip);

        PublishVideoActivity activity = Robolectric.buildActivity(PublishVideoActivity.class,
                PublishVideoActivity.newIntent(TeacherFixture.context(), 9, new ArrayList<>(List.of(item)))).setup().get();
        RecyclerView list = activity.findViewById(IdRes.rv_publishlist);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        publishButton(activity.findViewById(app.resource3.IdRes.appbar), activity.getString(StringIds.publish)).performClick();
        await(() -> !DataCenter.getAccountStorage().getPublishDao().queryNotFinished().isEmpty());

        List<PublishTask> queued = DataCenter.getAccountStorage().getPublishDao().queryNotFinished();
        assertEquals(1, queued.size());
        PublishTask task = DataCenter.getAccountStorage().getPublishDao().queryById(queued.get(0).getId());
        assertEquals(List.of(amy), task.getChildIds());
        assertEquals(classId, task.getClassId());
        assertEquals(clip.getMd5(), task.getResources().get(0).getMd5());
    }

    private static View publishButton(View toolbar, String text) {
        ViewGroup group = (ViewGroup) toolbar;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        throw new AssertionError("no publish button");
    }
}
