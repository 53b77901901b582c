package app.album.mix;

import android.graphics.Rect;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.MixEditPhotoInfo;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;

import app.face.capture.SnapController;

public class PhotoComparator {
    /**
     * Order is: higher fromOwnGallery first, then level 1 (happyScore at least 60) before level 2.
     * Within level 1, higher computeHappyScore comes first; within level 2, higher
     * computeNeutralScore comes first.
     */
    public static int compareMixPhotos(MixEditPhotoInfo mixEditPhoto, MixEditPhotoInfo mixEditPhoto2) {
        if (mixEditPhoto2.fromOwnGallery != mixEditPhoto.fromOwnGallery) {
            // Arguments are swapped, so the order is descending.
            return Integer.compare(mixEditPhoto2.fromOwnGallery, mixEditPhoto.fromOwnGallery);
        }
        int scoreLevel = scoreLevel(mixEditPhoto);
        int scoreLevel2 = scoreLevel(mixEditPhoto2);
        if (scoreLevel != scoreLevel2) {
            return Integer.compare(scoreLevel, scoreLevel2);
        }
        if (scoreLevel == 1) {
            return Double.compare(weightedScore(mixEditPhoto2), weightedScore(mixEditPhoto));
        }
        if (scoreLevel == 2) {
            return Double.compare(altWeightedScore(mixEditPhoto2), altWeightedScore(mixEditPhoto));
        }
        return Float.compare(mixEditPhoto2.happyScore, mixEditPhoto.happyScore);
    }

    public static int compareGalleryItems(GroupedGalleryPhotoItem groupedGalleryPhotoItem, GroupedGalleryPhotoItem groupedGalleryPhotoItem2) {
        if (groupedGalleryPhotoItem2.galleryPhoto.retryCount != groupedGalleryPhotoItem.galleryPhoto.retryCount) {
            return Integer.compare(groupedGalleryPhotoItem2.galleryPhoto.retryCount, groupedGalleryPhotoItem.galleryPhoto.retryCount);
        }
        int scoreLevelOfItem = scoreLevelOfItem(groupedGalleryPhotoItem);
        int scoreLevelOfItem2 = scoreLevelOfItem(groupedGalleryPhotoItem2);
        if (scoreLevelOfItem != scoreLevelOfItem2) {
            return Integer.compare(scoreLevelOfItem, scoreLevelOfItem2);
        }
        if (scoreLevelOfItem == 1) {
            return Double.compare(weightedScoreOfItem(groupedGalleryPhotoItem2), weightedScoreOfItem(groupedGalleryPhotoItem));
        }
        if (scoreLevelOfItem == 2) {
            return Double.compare(altWeightedScoreOfItem(groupedGalleryPhotoItem2), altWeightedScoreOfItem(groupedGalleryPhotoItem));
        }
        return Float.compare(groupedGalleryPhotoItem2.happyScore, groupedGalleryPhotoItem.happyScore);
    }

    private static int scoreLevelOfItem(GroupedGalleryPhotoItem groupedGalleryPhotoItem) {
        return levelOf(groupedGalleryPhotoItem.happyScore);
    }

    /**
     * Distance from the face centre to the crop centre, divided by half the crop diagonal. 0 means
     * centred and 1 means at a corner. For a 200x100 crop with the face centre at (150, 50): 50 /
     * 111.8 is about 0.45.
     */
    private static float centerOffset(Rect rect, PhotoInfo photoInfo) {
        int i;
        int i2;
        if (photoInfo == null) {
            i = 0;
        } else {
            i = photoInfo.getCropWidth();
        }
        if (photoInfo == null) {
            i2 = 0;
        } else {
            i2 = photoInfo.getCropHeight();
        }
        // A missing face rect, missing photo or non-positive crop size scores 1.0, the same as a
        // face at a corner.
        if (rect == null || i <= 0 || i2 <= 0) {
            return 1.0f;
        }

        // rect.width() / 2 and rect.height() / 2 are integer divisions, so odd sizes round down.
        return (float) (Math.sqrt(Math.pow(rect.left + (rect.width() / 2) - (((float) i) / 2.0f), 2.0d) + Math.pow((rect.top + (rect.height() / 2)) - (((float) i2) / 2.0f), 2.0d)) / Math.sqrt(Math.pow(((float) i) / 2.0f, 2.0d) + Math.pow(((float) i2) / 2.0f, 2.0d)));
    }

    private static float faceOffsetOfItem(GroupedGalleryPhotoItem groupedGalleryPhotoItem) {
        return centerOffset(groupedGalleryPhotoItem.faceRect, groupedGalleryPhotoItem.galleryPhoto.photoInfo);
    }

    private static float faceOffset(MixEditPhotoInfo mixEditPhoto) {
        return centerOffset(mixEditPhoto.faceRect, mixEditPhoto.photoInfo);
    }

    private static int scoreLevel(MixEditPhotoInfo mixEditPhoto) {
        return levelOf(mixEditPhoto.happyScore);
    }

    private static double weightedScore(MixEditPhotoInfo mixEditPhoto) {
        // Pitch and yaw are passed as absolute values, so turning either way scores the same.
        return SnapController.computeHappyScore(mixEditPhoto.happyScore, Math.abs(mixEditPhoto.pitch), Math.abs(mixEditPhoto.yaw), mixEditPhoto.motionSpeed, faceOffset(mixEditPhoto));
    }

    private static double weightedScoreOfItem(GroupedGalleryPhotoItem groupedGalleryPhotoItem) {
        return SnapController.computeHappyScore(groupedGalleryPhotoItem.happyScore, Math.abs(groupedGalleryPhotoItem.pitch), Math.abs(groupedGalleryPhotoItem.yaw), groupedGalleryPhotoItem.galleryPhoto.score, faceOffsetOfItem(groupedGalleryPhotoItem));
    }

    private static double altWeightedScore(MixEditPhotoInfo mixEditPhoto) {
        return SnapController.computeNeutralScore(mixEditPhoto.happyScore, Math.abs(mixEditPhoto.pitch), Math.abs(mixEditPhoto.yaw), mixEditPhoto.motionSpeed, faceOffset(mixEditPhoto));
    }

    private static double altWeightedScoreOfItem(GroupedGalleryPhotoItem groupedGalleryPhotoItem) {
        return SnapController.computeNeutralScore(groupedGalleryPhotoItem.happyScore, Math.abs(groupedGalleryPhotoItem.pitch), Math.abs(groupedGalleryPhotoItem.yaw), groupedGalleryPhotoItem.galleryPhoto.score, faceOffsetOfItem(groupedGalleryPhotoItem));
    }

    // 分数等级
    private static int levelOf(float f) {
        // The boundary is inclusive: 60.0 is level 1 and 59.9 is level 2.
        if (f >= 60.0f) {
            return 1;
        }
        return 2;
    }
}
