package com.soldelix.bizteacher.ui.mix.makepictures;

import android.content.Context;
import android.content.Intent;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.ui.art.ArtGalleryActivity;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The edit list's menu entries into the picture-making screens.
 */
public final class MakePicturesLauncher {

    private MakePicturesLauncher() {
    }

    /**
     * Pictures: the items become the matting source (request 1) of the three-tab screen
     * (matting, frame, poster). Album: the items open in the art gallery.
     */
    public static void startMakePictures(Context context, Collection<GalleryPhotoItem> items, boolean asPictures) {
        List<GalleryPhotoItem> list = new ArrayList<>(items);
        if (asPictures) {
            PictureMaker.MakePicturesController.getInstance().prepareWillMake(1, list);
            context.startActivity(new Intent(context, MakePictureArtsActivity.class));
        } else {
            context.startActivity(ArtGalleryActivity.newIntent(context, list));
        }
    }

    /**
     * A null selection has already been refused with a toast by the caller.
     */
    public static void startMakeCollage(Context context, Collection<GalleryPhotoItem> items) {
        if (items != null) {
            PictureActionLauncher.launchPosterFromItems(context, items);
        }
    }

    public static void startPrint(Context context, List<PhotoFeatureItem> items) {
        PictureActionLauncher.launchPhotoTransfer(context, items);
    }
}
