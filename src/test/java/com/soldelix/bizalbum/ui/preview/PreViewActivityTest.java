/*
 * One Robolectric test opens PreViewActivity for a signed-in test account with only album_id and
 * sheet_id extras, giving it neither a photo nor a page to show. It expects the image view to be
 * in CENTER scale, which is how the placeholder appears, and tapping the image to finish the
 * activity. The account is cleared after the test.
 */
package com.soldelix.bizalbum.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.local.AccountInfo;
import app.util.AppProperties;

/** The full-screen album preview: with nothing to show it shows the placeholder. */
@RunWith(RobolectricTestRunner.class)
public class PreViewActivityTest {
    /**
     * Kept from setUp so the test can build its intent against the application context.
     */
    private Context context;

    @Before
    public void setUp() {
        TestBackend.get();
        context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("t-preview");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aPreviewWithoutPhotoOrPageShowsThePlaceholderAndClosesOnTap() {
        // Only the album and sheet ids are passed, so the activity has nothing to draw and falls
        // back to the placeholder.
        Intent intent = new Intent(context, PreViewActivity.class);
        intent.putExtra("album_id", "album-1");
        intent.putExtra("sheet_id", "sheet-1");
        PreViewActivity preview = Robolectric.buildActivity(PreViewActivity.class, intent).setup().get();
        ImageView image = preview.findViewById(R.id.image);

        assertEquals(ImageView.ScaleType.CENTER, image.getScaleType());
        assertFalse(preview.isFinishing());
        // A tap on the image is the only way out that is checked; isFinishing flips from false to
        // true.
        image.performClick();
        assertTrue(preview.isFinishing());
    }
}
