/*
 * Builds a stored face group 801 from a video, a photo and a relation row that matches no stored
 * photo. It also stores a face in group 802. The test then opens PhotoPreviewDialog in mode 2 and
 * checks that the pager holds only group 801's two photos, starting at "1/2". It also checks that
 * the video page has a player, that editing and the bottom bar are hidden, and that the action
 * button closes the dialog. tearDown clears the account so that the fixture's stored rows do not
 * carry into other tests.
 */
package app.person.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.widget.VideoPlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.fentevia.GroupDataManager;

/**
 * The group photo pager as the batch-naming and combine screens open it (mode 2) on a stored face
 * group of a video and a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewDialogTest {

    @After
    public void tearDown() {
        // Clears the account after each test, so that account-scoped storage created by the
        // fixture is gone before the next test.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void pagesThroughTheGroupsStoredPhotosSkippingFacesWhosePhotoIsGone() throws Exception {
        TeacherFixture.teacherWithClasses("Maple");
        PhotoInfo first = TeacherFixture.photo("pv-1", 1000L);
        first.setType(1); // a video
        // photo() returns a row that is already stored, so the changed type must be written back
        // with updateEntity.
        StorageManager.getInstance().getPhotoDao().updateEntity(first);
        PhotoInfo second = TeacherFixture.photo("pv-2", 2000L);
        TeacherFixture.group(801, null, null);
        TeacherFixture.face(first, 801, 0);
        TeacherFixture.face(second, 801, 0);
        GroupRelationInfo gone = new GroupRelationInfo();
        // Inserted straight into the task helper with an md5 under which this test stores no
        // photo. The row counts toward group 801 but has nothing to show, and the page count of 2
        // proves it is skipped.
        gone.setMd5("0123456789abcdef0123456789abcdef");
        gone.setGroupId(801);
        GroupDataManager.getInstance().getTaskHelper().insert(gone);
        // A face in another group, included to check that the pager filters by group id.
        TeacherFixture.face(TeacherFixture.photo("pv-other", 3000L), 802, 0);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoPreviewDialog dialog = new PhotoPreviewDialog(host, 801, 2);
        dialog.show();
        TextView index = dialog.findViewById(R.id.tv_index);
        // The index label stays empty until the asynchronous load binds the first page.
        await(() -> index.getText().length() > 0);
        assertEquals("1/2", index.getText().toString());
        RecyclerView pages = dialog.findViewById(R.id.recycler_view);
        assertEquals(2, pages.getAdapter().getItemCount());
        // the video's page holds a player
        assertTrue(TeacherFixture.row(pages, 0).findViewById(R.id.video_view) instanceof VideoPlayerView);
        // mode 2 previews only: no edit, no bottom bar
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_edit).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_bottom).getVisibility());

        // In this mode the action button simply dismisses the dialog.
        dialog.findViewById(R.id.btn_action).performClick();
        assertFalse(dialog.isShowing());
    }
}
