/*
 * Opens the upload preview screen with two photos, a child's name and a start position of 1. It
 * checks that the second photo's page loads a picture, that the name label shows the passed name,
 * that the pager holds both photos and that the pager opens on index 1. The account is cleared
 * after each test so the teacher signed in here does not carry into the next one.
 */
package com.soldelix.bizteacher.ui.publish.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.resource.IdRes;

/** NewPublish's photo preview: the child's photos as pages, opened at the tapped one, with her name. */
@RunWith(RobolectricTestRunner.class)
public class UploadPreviewActivityTest {

    @After
    public void tearDown() {
        // Clears the account that teacherWithClasses signed in, so each test starts without a
        // teacher.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void opensAtTheTappedPhotoWithTheChildsName() throws Exception {
        TeacherFixture.teacherWithClasses("Maple");
        // The two timestamps are 600,000 ms apart, ten minutes, so the photos differ in both name
        // and time.
        PhotoInfo first = TeacherFixture.photo("kite", 1_700_000_000_000L);
        PhotoInfo second = TeacherFixture.photo("boat", 1_700_000_600_000L);

        UploadPreviewActivity activity = Robolectric.buildActivity(UploadPreviewActivity.class,
                UploadPreviewActivity.newIntent(TeacherFixture.context(), List.of(first, second), "Amy", "", 1))
                .setup().get();
        RecyclerView pages = activity.findViewById(IdRes.recycler_view);
        // the tapped photo's page shows its picture
        ImageView cover = TeacherFixture.row(pages, 1).findViewById(IdRes.coverImage);
        // The picture loads asynchronously, so the test waits for a drawable before asserting on
        // it.
        TeacherFixture.await(() -> cover.getDrawable() != null);
        assertNotNull(cover.getDrawable());

        assertEquals("Amy", ((TextView) activity.findViewById(IdRes.tv_name)).getText().toString());
        assertEquals(2, pages.getAdapter().getItemCount());
        // Index 1 is the second photo, which matches the 1 passed to newIntent.
        assertEquals(1, ((LinearLayoutManager) pages.getLayoutManager()).findFirstVisibleItemPosition());
    }
}
