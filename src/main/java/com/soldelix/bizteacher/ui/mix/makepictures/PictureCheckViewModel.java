/*
 * Supports a single-picture check screen: it measures an image through
 * PictureMaker.MakePicturesController, scales it to fit a display area, and forwards frame
 * mounting, result posting and cancellation to the ImgFrameBizRepo singleton.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import android.util.Size;

import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.uibase.mvx.data.RequestResult;
import com.soldelix.tonot.uibase.mvx.presenter.BasePresenter2;
import com.winom.olog.Logger2;

public final class PictureCheckViewModel extends BasePresenter2 {
    /**
     * Returns the measured size unchanged when either area dimension is below 1 or the image
     * measures at most 1 on a side. Otherwise it keeps one area dimension and shrinks the other so
     * the image keeps its aspect ratio.
     */
    public final Size getCheckedShowSize(String theImgPath, int imgCanUseWidth, int imgCanUseMaxHeight) {
        Size imgSize = getImageSize(theImgPath);
        if (imgCanUseWidth < 1 || imgCanUseMaxHeight < 1) {
            return imgSize;
        }
        int srcImgWidth = imgSize.getWidth();
        if (srcImgWidth < 1) {
            srcImgWidth = 1;
        }
        int srcImgHeight = imgSize.getHeight();
        if (srcImgHeight < 1) {
            srcImgHeight = 1;
        }
        // The earlier clamps to 1 mean a zero or negative measurement also ends up here and
        // returns the raw size.
        if (srcImgWidth == 1 || srcImgHeight == 1) {
            Logger2.warn(getClassName(), "--> checkOutImgFinalShowSize() theImgPath = " + theImgPath + ",imgWidth = " + imgSize.getWidth() + ",imgHeight = " + imgSize.getHeight() + " ");
            return imgSize;
        }
        Logger2.info(getClassName(), "--> checkOutImgFinalShowSize() theImgPath = " + theImgPath + ",imgCanUseWidth = " + imgCanUseWidth + ", imgCanUseMaxHeight = " + imgCanUseMaxHeight + ", srcImgWidth = " + srcImgWidth + ", srcImgHeight = " + srcImgHeight);
        // Fit the image into the usable area while keeping its aspect ratio
        if ((((double) srcImgWidth) * 1.0d) / ((double) srcImgHeight) > (((double) imgCanUseWidth) * 1.0d) / ((double) imgCanUseMaxHeight)) {
            // The image is relatively wider than the area, so the width stays and the height
            // shrinks; for example, 2000x1000 into 600x800 gives 1000*600/2000 = 300, so 600x300.
            imgCanUseMaxHeight = (srcImgHeight * imgCanUseWidth) / srcImgWidth;
        } else {
            // Otherwise the height stays; for example, 1000x2000 into 600x800 gives 1000*800/2000
            // = 400, so 400x800. Integer division rounds down.
            imgCanUseWidth = (srcImgWidth * imgCanUseMaxHeight) / srcImgHeight;
        }
        return new Size(imgCanUseWidth, imgCanUseMaxHeight);
    }

    public final Size getImageSize(String theImgPath) {
        return PictureMaker.MakePicturesController.getInstance().checkOutImgRightWH(theImgPath);
    }

    public final MutableLiveData<RequestResult<Integer, GalleryPhotoItem>> getGalleryPagedList() {
        return ImgFrameBizRepo.Companion.getInstance().getBatchLiveData();
    }

    public final boolean checkFrameFile(String theFrameFilePath, String theImgSrcPath) {
        return ImgFrameBizRepo.Companion.getInstance().mountSingleImage(theFrameFilePath, theImgSrcPath);
    }

    public final void updateFrame(String frameFilePath, String imgSrcPath, String resultPath) {
        ImgFrameBizRepo.Companion.getInstance().postSingleResult(frameFilePath, imgSrcPath, resultPath);
    }

    public final void releaseResources() {
        ImgFrameBizRepo.Companion.getInstance().cancel();
    }

    @Override // com.soldelix.tonot.uibase.mvx.presenter.BasePresenter2
    protected void onCleared() {
        super.onCleared();
    }
}
