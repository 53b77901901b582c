/*
 * Static entry points that check a selection of gallery items and then open the next screen or a
 * share sheet, showing a toast and returning false when a check fails. launchBatchEdit and
 * launchPosterFromItems reject account type 1, an empty selection and any item without photo info.
 * They then register copies with PictureMaker.MakePicturesController through copyItems, showing a
 * long toast when fewer copies come back than items went in. The other methods check only for an
 * empty list; uploadPhotos also refuses mixes of images and videos before calling ShareManager.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import android.content.Context;
import android.text.TextUtils;

import app.resource.StringIds;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.share.ShareManager;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.batch.BatchVideoActivity;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.poster.PosterActivity;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.uibase.mvx.StarterIntent;
import com.soldelix.tonot.uibase.mvx.activity.CommonViewDelegateActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PictureActionLauncher {

    /**
     * theAsForMatting picks the copyItems type (1 for matting, 2 for frames), the destination view
     * and the empty-selection toast text.
     */
    public static boolean launchBatchEdit(Context context, Collection<GalleryPhotoItem> theItems, boolean theAsForMatting) {
        if (DataCenter.getInstance().getAccount().getType() == 1) {
            ToastHelper.getInstance().showShortToast(context, StringIds.role_not_allowed);
            return false;
        }
        int size = theItems != null ? theItems.size() : 0;
        if (size < 1) {
            ToastHelper.getInstance().showShortToast(context, theAsForMatting ? StringIds.select_photo_for_matting : StringIds.select_photo_for_frame);
            return false;
        }
        // Counts still images whose path is non-empty and exists on disk; an item without photo
        // info stops the method even if earlier items passed.
        int validateCount = 0;
        for (GalleryPhotoItem item : theItems) {
            if (!item.hasPhotoInfo()) {
                ToastHelper.getInstance().showShortToast(context, StringIds.photo_info_missing);
                return false;
            }
            if (!item.video && !TextUtils.isEmpty(item.path) && FileUtils.fileExists(item.path)) {
                validateCount++;
            }
        }
        // At least one item must pass; for example, a selection of three videos gives 0 and stops
        // here.
        if (validateCount <= 0) {
            ToastHelper.getInstance().showShortToast(context, StringIds.no_valid_photo);
            return false;
        }
        // Only the size of the returned list is used in this method.
        List<GalleryPhotoItem> validItems = PictureMaker.MakePicturesController.getInstance().copyItems(theAsForMatting ? 1 : 2, theItems);
        int validSize = validItems != null ? validItems.size() : 0;
        // For example, 5 items passed and 3 copies returned shows the long toast, but the screen
        // still opens.
        if (validSize != size) {
            ToastHelper.getInstance().showLongToast(context, StringIds.some_items_filtered);
        }
        if (theAsForMatting) {
            StarterIntent intent = CommonViewDelegateActivity.buildStartIntent(context, BatchImageMattingView.class);
            intent.withString("page_mode", "page_mode_independent");
            intent.launch(context);
        } else {
            CommonViewDelegateActivity.buildStartIntent(context, BatchPhotoFramesVIew.class).launch(context);
        }
        return true;
    }

    public static boolean launchPosterFromItems(Context context, Collection<GalleryPhotoItem> theItems) {
        if (DataCenter.getInstance().getAccount().getType() == 1) {
            ToastHelper.getInstance().showShortToast(context, StringIds.role_not_allowed);
            return false;
        }
        int size = theItems != null ? theItems.size() : 0;
        if (size < 1) {
            ToastHelper.getInstance().showShortToast(context, StringIds.select_photo_for_poster);
            return false;
        }
        // Unlike batch edit, only videos are left out here; paths and file existence are not
        // checked.
        int validateCount = 0;
        for (GalleryPhotoItem item : theItems) {
            if (!item.hasPhotoInfo()) {
                ToastHelper.getInstance().showShortToast(context, StringIds.photo_info_missing);
                return false;
            }
            if (!item.video) {
                validateCount++;
            }
        }
        if (validateCount <= 0) {
            ToastHelper.getInstance().showShortToast(context, StringIds.no_valid_photo);
            return false;
        }
        // Type 3 copies are the ones handed to PosterActivity.
        List<GalleryPhotoItem> validItems = PictureMaker.MakePicturesController.getInstance().copyItems(3, theItems);
        int validSize = validItems != null ? validItems.size() : 0;
        if (validSize != size) {
            ToastHelper.getInstance().showLongToast(context, StringIds.some_items_filtered);
        }
        context.startActivity(PosterActivity.newIntent(context, validItems));
        return true;
    }

    /**
     * Only emptiness is checked; the list is passed on as given.
     */
    public static boolean launchPhotoTransfer(Context context, List<PhotoFeatureItem> theItems) {
        if (theItems == null || theItems.isEmpty()) {
            ToastHelper.getInstance().showShortToast(context, StringIds.no_items_selected);
            return false;
        }
        context.startActivity(PhotoTransferActivity.Companion.newIntent(context, 2, null, theItems));
        return true;
    }

    /**
     * Only theVideos is checked; theAllItems is passed along unchecked.
     */
    public static boolean launchBatchVideo(Context context, List<PhotoFeatureItem> theAllItems, List<PhotoFeatureItem> theVideos) {
        if (theVideos == null || theVideos.isEmpty()) {
            ToastHelper.getInstance().showShortToast(context, StringIds.no_items_selected);
            return false;
        }
        context.startActivity(BatchVideoActivity.newIntentWithData(context, "data", theAllItems, theVideos));
        return true;
    }

    public static boolean uploadPhotos(Context context, Collection<GalleryPhotoItem> theItems) {
        if (theItems == null || theItems.size() < 1) {
            ToastHelper.getInstance().showShortToast(context, StringIds.select_items_to_share);
            return false;
        }
        ArrayList<PhotoFeatureItem> itemDatas = new ArrayList<>(theItems.size());
        int videos = 0;
        int images = 0;
        // The rules are checked inside the loop, so the method fails at the first item that breaks
        // one; for example, image then video fails at the second item with the mixed-content
        // toast.
        for (GalleryPhotoItem item : theItems) {
            if (item.video) {
                videos++;
            } else {
                images++;
            }
            // Only a single video, or only images, can be shared at once
            if (videos > 1) {
                ToastHelper.getInstance().showShortToast(context, StringIds.share_only_video);
                return false;
            }
            if (videos > 0 && images > 0) {
                ToastHelper.getInstance().showShortToast(context, StringIds.share_not_photo_and_video);
                return false;
            }
            PhotoFeatureItem photoFeatureItem = new PhotoFeatureItem();
            // Items without photo info get a new PhotoInfo carrying only their path.
            PhotoInfo photoInfo = item.photoInfo;
            if (photoInfo != null) {
                photoFeatureItem.setPhotoInfo(photoInfo);
            } else {
                PhotoInfo pathOnlyInfo = new PhotoInfo();
                pathOnlyInfo.setPath(item.path);
                photoFeatureItem.setPhotoInfo(pathOnlyInfo);
            }
            itemDatas.add(photoFeatureItem);
        }
        // Reaching here with images > 0 means the list holds only images; otherwise it holds
        // exactly one video.
        if (images > 0) {
            ShareManager.getInstance().shareImages(context, itemDatas);
        } else {
            ShareManager.getInstance().shareVideos(context, itemDatas);
        }
        return true;
    }
}
