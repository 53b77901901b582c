/*
 * Drives the photo preview screen under Robolectric with three picked items and opens it at index
 * 1. It checks the pager position, the count in the thumbnail strip and the "2/3" counter. It then
 * deletes the shown photo through the toolbar image and the confirmation dialog, presses back, and
 * reads the remaining items back through obtainResult. The account set up by TeacherFixture is
 * cleared after the test.
 */
package com.soldelix.bizteacher.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Preview of picked photos: it opens on the tapped one, and what is left after a delete goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class ImgPreviewActivityTest {

    @After
    public void tearDown() {
        // DataCenter is reached through getInstance, so the account made by teacherWithClasses
        // would otherwise still be there for the next test in the same process.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void deletingTheShownPhotoHandsBackTheOthersInOrder() throws Exception {
        TeacherFixture.teacherWithClasses("Maple");
        // Each item gets its own named photo, so the md5 values differ and the order of the result
        // can be checked by md5.
        ArrayList<PhotoFeatureItem> picked = new ArrayList<>();
        for (String name : new String[]{"pick-1", "pick-2", "pick-3"}) {
            PhotoFeatureItem item = new PhotoFeatureItem();
            item.setPhotoInfo(TeacherFixture.photo(name, 1000L));
            picked.add(item);
        }

        // The start index 1 passed here is what the pager position and the counter below are
        // checked against.
        ImgPreviewActivity activity = Robolectric.buildActivity(ImgPreviewActivity.class,
                ImgPreviewActivity.newIntent(TeacherFixture.context(), 1, picked, -1)).setup().get();
        // Runs work posted to the main looper before the first assertions read the views.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.qa)).getCurrentItem());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.W3)).getAdapter().getItemCount());
        // The counter is one-based: index 1 of three items shows "2/3".
        assertEquals("2/3", ((TextView) activity.findViewById(R.id.I7)).getText().toString());

        activity.findViewById(R.id.toolbar_right_image).performClick();
        // getLatestDialog returns the dialog shown last, which here is the delete confirmation
        // opened by the toolbar click.
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled again so the strip reflects the delete before it is counted.
        ShadowLooper.idleMainLooper();
        // Three items minus the deleted one leaves 2.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.W3)).getAdapter().getItemCount());
        // The result is read only after this back press, once the activity is finishing.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Deleting index 1 ("pick-2") leaves pick-1 and pick-3, so positions 0 and 1 of the result
        // must carry the md5 of picked items 0 and 2.
        List<PhotoFeatureItem> left = ImgPreviewActivity.obtainResult(shadowOf(activity).getResultIntent());
        assertEquals(2, left.size());
        assertEquals(picked.get(0).getPhotoInfo().getMd5(), left.get(0).getPhotoInfo().getMd5());
        assertEquals(picked.get(2).getPhotoInfo().getMd5(), left.get(1).getPhotoInfo().getMd5());
    }
}
