package com.soldelix.bizteacher.ui.summary;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** /biz/summary: a summary per child of the current class; the filled ones are queued for publishing. */
@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    private List<String> children;

    private SummaryActivity open() {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        children = TeacherFixture.addChildren(classId, "Amy", "Ben");
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class,
                TeacherFixture.route("/biz/summary", null)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        return activity;
    }

    private static int rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (name.equals(((TextView) TeacherFixture.row(list, i).findViewById(R.id.nick_name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void theFilledSummaryIsQueuedForItsChildAfterConfirmingTheEmptyOne() {
        SummaryActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        ((EditText) TeacherFixture.row(list, rowOf(list, "Amy")).findViewById(R.id.edit_text))
                .setText("Amy painted a boat this week.");

        activity.findViewById(R.id.toolbar_right_text).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        List<PublishTask> queued = DataCenter.getAccountStorage().getPublishDao().queryNotFinished();
        assertEquals(1, queued.size());
        PublishTask task = DataCenter.getAccountStorage().getPublishDao().queryById(queued.get(0).getId());
        assertEquals(4, task.getPublishFrom()); // published by the summary helper: /v1/publishsummary
        assertEquals("Amy painted a boat this week.", task.getContent());
        assertTrue(String.valueOf(task.getChildIds()), task.getChildIds().contains(children.get(0)));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertNotNull(home);
        assertEquals("com.soldelix.memory.teacher.ui.TeacherActivity", home.getComponent().getClassName());
    }

    @Test
    public void nothingIsQueuedWhileEverySummaryIsEmpty() {
        SummaryActivity activity = open();

        activity.findViewById(R.id.toolbar_right_text).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.summary_all_empty_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(DataCenter.getAccountStorage().getPublishDao().queryNotFinished().isEmpty());
    }
}
