/*
 * Checks that the image preview's info dialog reports the shown photo as pending, gives a size
 * text starting "64*48 ", and lists the photo's single group as one tag row with an image cover.
 * The test seeds an account, one photo and one face linking that photo to group 810, and opens
 * ImgPreviewActivity on the photo. It then keeps tapping the c7 button until the latest dialog is
 * a PhotoInfoDialog, and reads the dialog's views; tearDown clears the account afterwards.
 */
package com.soldelix.bizgroup.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.preview.ImgPreviewActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The photo preview's info sheet: the shown photo's upload state and pixel size. */
@RunWith(RobolectricTestRunner.class)
public class PhotoInfoDialogTest {

    @After
    public void tearDown() {
        // Clears the account set by TeacherFixture.teacherWithClasses so DataCenter state does not
        // leak into the next Robolectric test.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theShownPhotosStateAndSizeAreListed() throws Exception {
        TeacherFixture.teacherWithClasses("Hazel");
        ArrayList<PhotoFeatureItem> picked = new ArrayList<>();
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(TeacherFixture.photo("info-1", 1000L));
        picked.add(item);
        // The same id, 810, is used for the group, for the face row and for the preview intent, so
        // all three refer to one group.
        TeacherFixture.group(810, null, null);
        TeacherFixture.face(item.getPhotoInfo(), 810, 0);
        // Index 0 picks the only item of picked as the shown photo; setup() takes the activity
        // through create, start and resume so its views exist before the clicks.
        ImgPreviewActivity preview = Robolectric.buildActivity(ImgPreviewActivity.class,
                ImgPreviewActivity.newIntent(TeacherFixture.context(), 0, picked, 810)).setup().get();

        // the photo's group states load in the background; the info button answers once they are in
        TeacherFixture.await(() -> {
            // The click is repeated inside await because a tap before the group states arrive
            // opens no dialog; the predicate turns true only once the info dialog is the latest
            // one.
            preview.findViewById(R.id.c7).performClick();
            return ShadowDialog.getLatestDialog() instanceof PhotoInfoDialog;
        });

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof PhotoInfoDialog && info.isShowing());
        assertEquals(preview.getString(R.string.photo_state_pending),
                ((TextView) info.findViewById(R.id.text_photo_status)).getText().toString());
        // Only the prefix is checked, so whatever follows the pixel size in that text may vary.
        assertTrue(((TextView) info.findViewById(R.id.text_photo_size)).getText().toString().startsWith("64*48 "));
        // the photo's group is its one tag, shown by its cover
        RecyclerView tags = info.findViewById(R.id.rv_photo_items);
        // One row because the photo has a single face, and that face is in group 810.
        assertEquals(1, tags.getAdapter().getItemCount());
        assertTrue(TeacherFixture.row(tags, 0).findViewById(R.id.iv_string_image) instanceof ImageView);
    }
}
