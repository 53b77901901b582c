/*
 * Checks the save page's poster tool. A save page is built from two fixture mattings and its
 * ll_poster view is clicked. The started intent must target PosterActivity, and the screen built
 * from that intent must list both mattings.
 */
package com.soldelix.bizteacher.ui.mix.poster;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.MattingFixture;
import com.soldelix.bizteacher.ui.mix.makepictures.save.page.activity.SavePageActivity;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Posters of the mattings, opened by the save page's "make posters" tool: the screen lists the mattings. */
@RunWith(RobolectricTestRunner.class)
public class PosterFromSavePageTest {

    @Test
    public void makePostersListsTheSavePagesMattings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TeacherFixture.teacherWithClasses("Sunflowers");
        List<GalleryPhotoItem> made = MattingFixture.mattingsMadeByHand();

        Activity page = Robolectric.buildActivity(SavePageActivity.class,
                SavePageActivity.Companion.createIntent(app, made, 1)).setup().get();
        // The tool view can appear only after the page has loaded, so the test waits for it before
        // clicking.
        await(() -> page.findViewById(R.id.ll_poster) != null);
        page.findViewById(R.id.ll_poster).performClick();
        // The click starts the poster screen from the save page, so the intent is read from the
        // page's shadow.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(PosterActivity.class.getName(), next.getComponent().getClassName());

        PosterActivity screen = Robolectric.buildActivity(PosterActivity.class, next).setup().get();
        RecyclerView photos = screen.findViewById(R.id.rv_poster);
        // The photo list fills after setup, so the test waits until both mattings appear before
        // asserting the count.
        await(() -> photos.getAdapter().getItemCount() == 2);
        assertEquals(2, photos.getAdapter().getItemCount());
    }
}
