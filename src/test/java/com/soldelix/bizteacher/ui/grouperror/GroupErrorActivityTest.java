/*
 * Holds two tests of GroupErrorActivity. The first seeds class Maple with child Lily, her group
 * 301 and two photos faced into it, then opens the activity for 301 and clicks h6. It checks that
 * the home activity starts, that group 301 and its relations are gone, that two relations sit
 * under group 0, and that user config entry 19 contains Lily. The second opens the activity
 * through the route with from 1 and group_id 5, and checks that e3 shows, M2 is gone and f4 has no
 * adapter.
 */
package com.soldelix.bizteacher.ui.grouperror;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.fentevia.GroupDataManager;

/** A problem group: its photos are shown, and disbanding it frees its faces and goes home. */
@RunWith(RobolectricTestRunner.class)
public class GroupErrorActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void disbandingTheGroupReleasesItsFacesAndRemembersTheChild() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        String lily = TeacherFixture.addChildren(classId, "Lily").get(0);
        TeacherFixture.group(301, lily, classId);
        PhotoInfo first = TeacherFixture.photo("err-1", 1000L);
        PhotoInfo second = TeacherFixture.photo("err-2", 2000L);
        TeacherFixture.face(first, 301, 0);
        TeacherFixture.face(second, 301, 0);

        GroupErrorActivity activity = Robolectric.buildActivity(GroupErrorActivity.class,
                GroupErrorActivity.newIntent(TeacherFixture.context(), 301)).setup().get();
        RecyclerView photos = activity.findViewById(R.id.f4);
        // The count of two means both of group 301's photos are listed.
        await(() -> photos.getAdapter().getItemCount() == 2);
        assertEquals(2, photos.getAdapter().getItemCount());

        activity.findViewById(R.id.h6).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertNotNull(home);
        assertEquals("com.soldelix.memory.teacher.ui.TeacherActivity", home.getComponent().getClassName());
        assertNull(GroupDataManager.getInstance().getFeatureHelper().getByGroupId(301));
        assertTrue(GroupDataManager.getInstance().getTaskHelper().getByGroup(301).isEmpty());
        // Expecting exactly two under group 0 relies on this test adding no other relations there.
        List<GroupRelationInfo> released = GroupDataManager.getInstance().getTaskHelper().getByGroup(0);
        assertEquals(2, released.size());
        assertTrue(DataCenter.getInstance().getUserConfig().getString(19).contains("Lily"));
    }

    @Test
    public void fromTheHomeBannerOnlyTheExplanationShows() {
        TeacherFixture.teacherWithClasses("Maple");
        // Group 5 was never stored; only the route extras from and group_id set up this screen.
        Intent banner = TeacherFixture.route("/biz/groupError", p -> p.withInt("from", 1).withInt("group_id", 5));
        GroupErrorActivity activity = Robolectric.buildActivity(GroupErrorActivity.class, banner).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.e3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.M2).getVisibility());
        // Without an adapter on f4, no photo list is set up on this entry.
        assertNull(((RecyclerView) activity.findViewById(R.id.f4)).getAdapter());
    }
}
