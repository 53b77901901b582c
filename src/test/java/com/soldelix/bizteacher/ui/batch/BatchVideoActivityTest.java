/*
 * Robolectric test of BatchVideoActivity opened in its with-data mode. Two media items and a
 * one-item record list are handed over, and the grid shows both items. The class's two children
 * are listed, and the confirm button turns on once a child is tapped. Pressing next starts
 * BatchEditVideoActivity and finishes this screen.
 */
package com.soldelix.bizteacher.ui.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.resource.IdRes;

/** The batch video screen: handed-over media fill the grid, the class's children are offered, and "next" leads on to the batch edit screen. */
@RunWith(RobolectricTestRunner.class)
public class BatchVideoActivityTest {

    /**
     * Wraps a path in a PhotoInfo inside a PhotoFeatureItem; no file or media-store row is created
     * for it.
     */
    private static PhotoFeatureItem media(String path) {
        PhotoInfo info = new PhotoInfo();
        info.setPath(path);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(info);
        return item;
    }

    @Test
    public void handedOverMediaFillTheGridAndNextOpensBatchEdit() {
        String classId = TeacherFixture.teacherWithClasses("Pine").get(0);
        TeacherFixture.addChildren(classId, "Amy", "Bob");
        Context context = TeacherFixture.context();

        List<PhotoFeatureItem> items = new ArrayList<>(Arrays.asList(
                media("/sdcard/DCIM/a.jpg"), media("/sdcard/DCIM/b.mp4")));
        // The record list repeats b.mp4 from the items, the only video among the handed-over
        // media.
        List<PhotoFeatureItem> records = new ArrayList<>(Collections.singletonList(media("/sdcard/DCIM/b.mp4")));
        BatchVideoActivity activity = Robolectric.buildActivity(BatchVideoActivity.class,
                BatchVideoActivity.newIntentWithData(context, BatchVideoActivity.TYPE_WITH_DATA, items, records))
                .setup().get();
        // Idling the main looper lets the grid bind the handed-over items before it is counted.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(IdRes.rv_video);
        assertEquals(2, grid.getAdapter().getItemCount());
        TeacherFixture.row(grid, 0);
        TeacherFixture.row(grid, 1);
        RecyclerView names = activity.findViewById(IdRes.rv_name);
        // The children come from the class and load asynchronously, so the test waits for both
        // before touching the confirm button.
        TeacherFixture.await(() -> names.getAdapter().getItemCount() == 2);
        // A video is chosen but nobody to give it to yet: joining stays off, until a child is picked.
        TextView join = activity.findViewById(IdRes.tv_confirm);
        assertFalse(join.isEnabled());
        TeacherFixture.row(names, 0);
        TeacherFixture.row(names, 1).performClick();
        assertTrue(join.isEnabled());

        activity.findViewById(IdRes.tv_next).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatchEditVideoActivity.class.getName(), next.getComponent().getClassName());
        // The screen finishes itself after starting the edit screen, so it does not stay behind
        // that screen.
        assertTrue(activity.isFinishing());
    }
}
