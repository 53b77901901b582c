/*
 * Tests the large preview of one page: the album opens the preview for its current page with the
 * order and page ids as extras, and the test checks that the image ends on the centered
 * placeholder with the loading dialog closed.
 */
package com.soldelix.growalbum.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.growalbum.ui.singlework.SingleWorkActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The large preview of a growth album page, opened from the album on the current page. The media
 * engine renders no picture here, so the page ends on the placeholder with the loading dialog gone.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowPreViewActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theCurrentPageOpensAndAnUnrenderedPageShowsThePlaceholder() {
        GrowPagesFixture album = GrowPagesFixture.create();
        SingleWorkActivity single = album.open();
        single.findViewById(R.id.tv_single_edit).performClick();
        // The preview is started for a result, so its intent is read from the for-result record.
        Intent intent = shadowOf(single).getNextStartedActivityForResult().intent;
        assertEquals(GrowPreViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(album.order.getOrderId(), intent.getStringExtra("order_id"));
        assertEquals("p1", intent.getStringExtra("page_id"));

        GrowPreViewActivity preview = Robolectric.buildActivity(GrowPreViewActivity.class, intent).setup().get();
        ImageView image = preview.findViewById(R.id.image);
        // Waits until the image switches to CENTER scaling, the state of the placeholder shown
        // when no picture is rendered.
        TeacherFixture.await(() -> image.getScaleType() == ImageView.ScaleType.CENTER);

        assertEquals(ImageView.ScaleType.CENTER, image.getScaleType());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
