package com.soldelix.bizalbum.ui.albumcommit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppProperties;
import memory.backend.MemoryBackend;

/** Album commit: a class with no waiting albums loads, and committing it commits nothing. */
@RunWith(RobolectricTestRunner.class)
public class AlbumCommitActivityTest {

    private static String loginTeacherWithClass() {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        String schoolId = backend.createSchool("Elm School", "3 Elm Road", "555-0103");
        TestBackend.signInTeacher(schoolId, "Ms Ho");
        return RetrofitClient.instance().createApiService(EntityService.class)
                .createClass(new EntityService.CreateClassRequest("Tulip", schoolId)).blockingFirst().data.id;
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void anEmptyWaitingListCommitsNothing() throws InterruptedException {
        String classId = loginTeacherWithClass();
        Context context = RuntimeEnvironment.getApplication();
        AlbumCommitActivity page = Robolectric.buildActivity(AlbumCommitActivity.class,
                AlbumCommitActivity.newIntent(context, classId, "Tulip", "", "", "Elm School", 0, 4)).setup().get();
        ViewPager pager = page.findViewById(R.id.view_pager);
        for (int i = 0; i < 1500 && (pager.getAdapter() == null || pager.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();

        // The waiting tab and the three committed tabs (types 6, 3 and 4).
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(page.isFinishing());

        page.onRightTextAction(null);
        assertEquals(context.getString(R.string.empty_commit_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEndedAlbumOpensOnItsCommittedTab() throws InterruptedException {
        String classId = loginTeacherWithClass();
        // as the album progress opens an ended album: index 1
        AlbumCommitActivity page = Robolectric.buildActivity(AlbumCommitActivity.class,
                AlbumCommitActivity.newIntent(RuntimeEnvironment.getApplication(), classId, "Tulip", "", "", "Elm School", 1, 4)).setup().get();
        ViewPager pager = page.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

        assertEquals(1, pager.getCurrentItem());
    }
}
