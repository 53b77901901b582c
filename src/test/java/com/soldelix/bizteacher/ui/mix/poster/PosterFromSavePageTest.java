package com.soldelix.bizteacher.ui.mix.poster;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest;
import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.makepictures.PictureMaker;
import com.soldelix.bizteacher.ui.mix.makepictures.save.page.activity.SavePageActivity;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

/** Posters of the mattings, opened by the save page's "make posters" tool: the screen lists the mattings. */
@RunWith(RobolectricTestRunner.class)
public class PosterFromSavePageTest {

    @Test
    public void makePostersListsTheSavePagesMattings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TeacherFixture.teacherWithClasses("Sunflowers");
        PhotoInfo kite = GroupedGalleryActivityTest.cameraPhoto("kite", 1000L);
        PhotoInfo swing = GroupedGalleryActivityTest.cameraPhoto("swing", 2000L);
        GroupedGalleryActivityTest.loadGallery(swing);
        List<GalleryPhotoItem> picked = Arrays.asList(GalleryPhotoManager.getInstance().getPhotoByMd5(kite.getMd5()),
                GalleryPhotoManager.getInstance().getPhotoByMd5(swing.getMd5()));
        // mattings made by hand, as ManualMattingView saves them (the automatic cut-out is the engine's)
        PictureMaker maker = PictureMaker.MakePicturesController.getInstance();
        List<GalleryPhotoItem> made = maker.copyItems(1, picked);
        for (GalleryPhotoItem item : made) {
            Bitmap cut = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
            cut.eraseColor(Color.RED);
            item.extraData = new ExtraData();
            maker.mattingManually(item, cut, false, () -> Unit.INSTANCE);
        }
        await(() -> made.stream().allMatch(i -> i.extraData != null && i.extraData.name != null));

        Activity page = Robolectric.buildActivity(SavePageActivity.class,
                SavePageActivity.Companion.createIntent(app, made, 1)).setup().get();
        await(() -> page.findViewById(R.id.ll_poster) != null);
        page.findViewById(R.id.ll_poster).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(PosterActivity.class.getName(), next.getComponent().getClassName());

        PosterActivity screen = Robolectric.buildActivity(PosterActivity.class, next).setup().get();
        RecyclerView photos = screen.findViewById(R.id.rv_poster);
        await(() -> photos.getAdapter().getItemCount() == 2);
        assertEquals(2, photos.getAdapter().getItemCount());
    }
}
