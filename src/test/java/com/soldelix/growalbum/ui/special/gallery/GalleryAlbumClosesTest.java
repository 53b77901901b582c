/*
 * Signs in a bare account with uid u9 without opening the album database, then runs only the
 * create step of GalleryAlbumActivity on an empty photo list and expects it to be finishing
 * already.
 */
package com.soldelix.growalbum.ui.special.gallery;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.soldelix.tonot.common.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.local.AccountInfo;
import app.util.AppProperties;

/** The special-album gallery needs the album database: without it the screen closes at once. */
@RunWith(RobolectricTestRunner.class)
public class GalleryAlbumClosesTest {
    @Test
    public void galleryClosesWhenAlbumDatabaseIsNotOpen() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("u9");
        TestBackend.signIn(account);

        Intent intent = GalleryAlbumActivity.newIntent(context, new ArrayList<>());
        // Only create() runs, with no start or resume, so the finish has to be requested during
        // onCreate.
        GalleryAlbumActivity activity = Robolectric.buildActivity(GalleryAlbumActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
