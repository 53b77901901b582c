package com.soldelix.bizteacher.ui.mix;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest;
import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.makepictures.PictureMaker;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

/** Two gallery photos handed to matting, each cut out by hand: what the save page is opened with. */
public final class MattingFixture {

    private MattingFixture() {
    }

    public static List<GalleryPhotoItem> mattingsMadeByHand() throws Exception {
        PhotoInfo kite = GroupedGalleryActivityTest.cameraPhoto("kite", 1000L);
        PhotoInfo swing = GroupedGalleryActivityTest.cameraPhoto("swing", 2000L);
        GroupedGalleryActivityTest.loadGallery(swing);
        List<GalleryPhotoItem> picked = Arrays.asList(GalleryPhotoManager.getInstance().getPhotoByMd5(kite.getMd5()),
                GalleryPhotoManager.getInstance().getPhotoByMd5(swing.getMd5()));
        // The gallery hands the photos to matting (PictureActionLauncher.launchBatchEdit). The automatic
        // cut-out is the engine's (README): each matting is redone by hand, as ManualMattingView saves it.
        PictureMaker maker = PictureMaker.MakePicturesController.getInstance();
        List<GalleryPhotoItem> made = maker.copyItems(1, picked);
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < made.size(); i++) {
            // cut-outs of their own: the gallery keeps one photo for equal files
            Bitmap cut = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
            cut.eraseColor(colors[i]);
            GalleryPhotoItem item = made.get(i);
            item.extraData = new ExtraData();
            maker.mattingManually(item, cut, false, () -> Unit.INSTANCE);
            // one at a time, as the user cuts them out: the saved files are named to the millisecond
            await(() -> item.extraData != null && item.extraData.name != null);
        }
        return made;
    }
}
