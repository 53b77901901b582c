/*
 * Covers the single poster editor in two ways: opening it with a photo and no template, and the
 * item size rule in ClassListItem.computeItemSize. The first test logs in through the test
 * backend's login API, writes a 40 by 20 PNG to the cache, builds the editor from createIntent,
 * and saves through the header action, polling with waitFor until the editor finishes. The second
 * test sizes plain items built by item(), with and without extra data.
 */
package com.soldelix.bizteacher.ui.mix.poster.editposter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.data.local.AccountInfo;
import app.events.ClassListItem;
import app.resource.IdRes;
import app.resource3.ViewIds;
import app.util.AppProperties;

/** The single poster editor, opened the way PosterView and WorkerView open it. */
@RunWith(RobolectricTestRunner.class)
public class SinglePosterEditActivityTest {

    @Test
    public void withoutTemplateShowsThePhotoAndSaveReturnsOk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        // The test backend is set up before the login call, so RetrofitClient's API service
        // reaches it.
        TestBackend.get();
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-poster-edit";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        // The account from the login response becomes DataCenter's current account before the
        // editor opens.
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
        File src = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            // A real 40 by 20 PNG on disk gives the editor an image it can decode.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo's path is passed in two argument slots; the null and empty arguments open the
        // editor without a template.
        Intent intent = SinglePosterEditActivity.Companion.createIntent(app, null, "", src.getAbsolutePath(), null, src.getAbsolutePath(), null);
        Activity activity = Robolectric.buildActivity(SinglePosterEditActivity.class, intent).setup().get();

        // Without a template, view d2 is shown and h1 is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.d2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.h1).getVisibility());
        activity.findViewById(ViewIds.headerRightOpt).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Saving with no template returns an empty string as the md5 extra.
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("md5"));
    }

    @Test
    public void itemSizeKeepsRatioInsideTheScreenAndPrefersTheSavedPoster() {
        // An 8000 by 4000 item is scaled down to fit, and its 2:1 ratio is kept: the height equals
        // the width divided by two, with integer division.
        Size wide = ClassListItem.INSTANCE.computeItemSize(item(8000, 4000));
        assertTrue(wide.getWidth() < 8000);
        assertEquals(wide.getWidth() / 2, wide.getHeight());

        Size small = ClassListItem.INSTANCE.computeItemSize(item(20, 10));
        // An item that already fits, 20 by 10, keeps its own size.
        assertEquals(new Size(20, 10), small);

        // A saved poster (extra data with a path) is measured by its own width and height.
        GalleryPhotoItem poster = item(20, 10);
        poster.extraData = new ExtraData();
        poster.extraData.name = "/saved/poster.jpg";
        poster.extraData.order = 10;
        poster.extraData.level = 30;
        // The expected 10 by 30 comes from the extra data's order and level, not from the item's
        // 20 by 10.
        assertEquals(new Size(10, 30), ClassListItem.INSTANCE.computeItemSize(poster));
    }

    private static GalleryPhotoItem item(int width, int height) {
        GalleryPhotoItem item = new GalleryPhotoItem();
        item.width = width;
        item.height = height;
        return item;
    }

    /**
     * Polls up to 500 times, sleeping 10 ms each time, which is about 5 seconds, and the final
     * assert fails the test if the condition never holds.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the tasks posted to the main looper, such as the editor's finish after saving,
            // which would not run while the test thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
