/*
 * Checks the gallery's picture launchers under Robolectric: launchBatchEdit, launchPosterFromItems
 * and uploadPhotos must return false and start nothing for a refused selection, and the accepted
 * cases must start the right screen. Each test builds gallery items from real temp files through
 * photo(). An account is signed in before each test and cleared after it, so a test may change
 * that account's type partway through. Started intents are read back from the shadow of the
 * context that launched them, the application or an activity, in the order they were started.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import com.soldelix.tonot.common.TestBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.mvx.activity.CommonViewDelegateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import app.data.local.AccountInfo;
import app.resource.IdRes;
import app.util.AppProperties;

/** The gallery's picture actions: what a selection must hold before a making screen opens. */
@RunWith(RobolectricTestRunner.class)
public class PictureActionLauncherTest {

    /**
     * Robolectric's application, used as the launch context and as the owner of the cache
     * directory that holds the temp photos.
     */
    private Application app;
    /**
     * Kept after sign-in so a test can change the signed-in account's type, as the refusal test
     * does with type 1.
     */
    private AccountInfo account;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        account = new AccountInfo();
        account.setUid("u-pictures");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        // Clears the shared DataCenter account, so the next test's sign-in does not find this
        // test's account still in place.
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Each call creates a new empty file, so no two items share a path; withInfo decides whether
     * photoInfo is set or left null, and video marks the item as a video.
     */
    private GalleryPhotoItem photo(boolean withInfo, boolean video) throws Exception {
        File file = File.createTempFile("photo", ".jpg", app.getCacheDir());
        GalleryPhotoItem item = new GalleryPhotoItem();
        item.path = file.getAbsolutePath();
        item.video = video;
        item.photoInfo = withInfo ? new PhotoInfo() : null;
        return item;
    }

    @Test
    public void batchMattingOpensTheMattingScreenAsAnIndependentPage() throws Exception {
        // A photo and a video, both with photo info, are accepted for matting; the third argument
        // is true for matting here and false for frames in the next test.
        assertTrue(PictureActionLauncher.launchBatchEdit(app, Arrays.asList(photo(true, false), photo(true, true)), true));

        // launchBatchEdit was given the application as its context, so the intent is queued on the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonViewDelegateActivity.class.getName(), started.getComponent().getClassName());
        // The screen opens as the generic delegate activity, and the view to show travels as a
        // class name in the "view_delegate_class" extra.
        assertEquals(BatchImageMattingView.class.getName(), started.getStringExtra("view_delegate_class"));
        assertEquals(BatchImageMattingView.PAGE_MODE_INDEPENDENT, started.getStringExtra(BatchImageMattingView.INTENT_KEY_PAGE_MODE));
    }

    @Test
    public void batchFramesOpenTheFramesScreen() throws Exception {
        assertTrue(PictureActionLauncher.launchBatchEdit(app, Collections.singletonList(photo(true, false)), false));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BatchPhotoFramesVIew.class.getName(), started.getStringExtra("view_delegate_class"));
    }

    @Test
    public void editListPicturesOpenTheThreeTabScreenOnTheMattingTab() throws Exception {
        // The edit list is an activity: it opens the screen from its own context.
        android.app.Activity editList = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Launched from an activity rather than the application, so the next started intent has to
        // be read from that activity's shadow.
        MakePicturesLauncher.startMakePictures(editList, Collections.singletonList(photo(true, false)), true);

        Intent started = shadowOf(editList).getNextStartedActivity();
        assertEquals(MakePictureArtsActivity.class.getName(), started.getComponent().getClassName());
        // Building the screen from the started intent proves it accepts that intent: it must not
        // finish during setup, and its content container must hold one child that contains a
        // recycler view.
        MakePictureArtsActivity screen = Robolectric.buildActivity(MakePictureArtsActivity.class, started).setup().get();
        assertFalse(screen.isFinishing());
        ViewGroup content = screen.findViewById(com.soldelix.memory.R.id.fl_content_container);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0).findViewById(IdRes.recyclerView) != null);
    }

    @Test
    public void batchEditRefusesBadSelections() throws Exception {
        // empty selection, an item still without photo info, only videos
        assertFalse(PictureActionLauncher.launchBatchEdit(app, Collections.emptyList(), true));
        // One item without photo info refuses the whole selection, even though the other item is
        // valid.
        assertFalse(PictureActionLauncher.launchBatchEdit(app, Arrays.asList(photo(true, false), photo(false, false)), true));
        // A selection of only videos is refused for frames as well.
        assertFalse(PictureActionLauncher.launchBatchEdit(app, Collections.singletonList(photo(true, true)), false));
        // accounts of type 1 may not make pictures at all
        account.setType(1);
        // With the account's type set to 1, both batch editing and posters are refused for a
        // selection that was otherwise accepted.
        assertFalse(PictureActionLauncher.launchBatchEdit(app, Collections.singletonList(photo(true, false)), true));
        assertFalse(PictureActionLauncher.launchPosterFromItems(app, Collections.singletonList(photo(true, false))));

        // A null result means none of the five refused calls queued an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sharingTakesOnlyPhotosOrASingleVideo() throws Exception {
        // Refused: an empty list, two videos, and a photo mixed with a video; none of them may
        // start an activity.
        assertFalse(PictureActionLauncher.uploadPhotos(app, Collections.emptyList()));
        assertFalse(PictureActionLauncher.uploadPhotos(app, Arrays.asList(photo(true, true), photo(true, true))));
        assertFalse(PictureActionLauncher.uploadPhotos(app, Arrays.asList(photo(true, false), photo(true, true))));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
