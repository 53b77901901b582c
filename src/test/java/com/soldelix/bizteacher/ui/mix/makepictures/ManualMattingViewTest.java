/*
 * Tests ManualMattingView, which edits an item that already has a matting. A 40 by 20 PNG is
 * written and set as both the item's path and its matting name. The item is placed on the shared
 * PictureMaker controller, and the view is opened inside CommonViewDelegateActivity. Once the
 * image shows, the test rotates it and confirms. The item must then name a new non-empty file
 * under mattings/manual/, with width and height swapped, and the activity must finish with
 * RESULT_OK.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import com.soldelix.tonot.common.TestBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.mvx.activity.CommonViewDelegateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.data.local.AccountInfo;
import app.resource.IdRes;
import app.util.AppProperties;

/** Manual adjustment of one matted photo: the edited picture is saved and becomes the item's matting. */
@RunWith(RobolectricTestRunner.class)
public class ManualMattingViewTest {

    @Test
    public void rotatedPictureIsSavedAsTheItemsManualMatting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AccountInfo account = new AccountInfo();
        account.setUid("u-matting");
        // The signed-in account carries only a uid.
        TestBackend.signIn(account);
        File src = new File(app.getCacheDir(), "matted.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            // The bitmap is 40 wide and 20 high; for PNG the quality value of 100 is ignored,
            // since the format is lossless.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GalleryPhotoItem item = new GalleryPhotoItem();
        item.path = src.getAbsolutePath();
        item.extraData = new ExtraData();
        // The item was matted before: the screen edits its matting picture.
        item.extraData.name = src.getAbsolutePath();
        // The start intent carries only the view class, so the item is set on the shared
        // controller before the activity is built.
        PictureMaker.MakePicturesController.getInstance().setCurrentItem(item);

        Activity activity = Robolectric.buildActivity(CommonViewDelegateActivity.class,
                CommonViewDelegateActivity.buildStartIntent(app, ManualMattingView.class)).setup().get();
        // Rotating before the image is loaded would have nothing to act on, so the test waits for
        // the drawable.
        waitFor(() -> ((android.widget.ImageView) activity.findViewById(IdRes.crop_image_view)).getDrawable() != null);
        activity.findViewById(IdRes.layer_rotate).performClick();
        activity.findViewById(IdRes.tv_btn_confirm).performClick();
        waitFor(activity::isFinishing);

        assertNotNull(item.extraData.name);
        assertTrue(item.extraData.name.contains("mattings/manual/"));
        assertTrue(!item.extraData.name.equals(src.getAbsolutePath()));
        assertTrue(new File(item.extraData.name).length() > 0);
        // Rotated by -90 degrees: the saved matting is 20 wide and 40 high.
        assertEquals(20, item.extraData.order);
        assertEquals(40, item.extraData.level);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        DataCenter.getInstance().clearAccount();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and an idle, about 5 s. Unlike the other helpers, it
        // fails right here if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
