/*
 * Two comparators, one for mix-edit photos and one for grouped gallery items, apply the same
 * ordering. A larger fromOwnGallery, or retryCount for gallery items, comes first. Next, photos
 * with a happy score of at least 60 (level 1) come before the rest (level 2). Within a level the
 * higher SnapController score comes first: the happy formula for level 1 and the neutral formula
 * for level 2. Both formulas take the happy score, absolute pitch and yaw, a speed or score value,
 * and the face's distance from the crop centre.
 */
package app.album.mix;

import android.graphics.Rect;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.MixEditPhotoInfo;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;

import app.face.capture.SnapController;

public class PhotoComparator {
    public static int compareMixPhotos(MixEditPhotoInfo first, MixEditPhotoInfo second) {
        // The arguments are swapped to sort in descending order. For example, first 0 and second 1
        // gives compare(1, 0) = 1, so first sorts after second.
        if (second.fromOwnGallery != first.fromOwnGallery) {
            return Integer.compare(second.fromOwnGallery, first.fromOwnGallery);
        }
        int firstLevel = scoreLevel(first);
        int secondLevel = scoreLevel(second);
        if (firstLevel != secondLevel) {
            // This compare is ascending, so level 1 comes before level 2. For example, scores 75
            // and 40 give levels 1 and 2 and a result of -1.
            return Integer.compare(firstLevel, secondLevel);
        }
        if (firstLevel == 1) {
            return Double.compare(weightedScore(second), weightedScore(first));
        }
        if (firstLevel == 2) {
            return Double.compare(altWeightedScore(second), altWeightedScore(first));
        }
        return Float.compare(second.happyScore, first.happyScore);
    }

    public static int compareGalleryItems(GroupedGalleryPhotoItem first, GroupedGalleryPhotoItem second) {
        // Same descending rule as compareMixPhotos, using the gallery photo's retry count.
        if (second.galleryPhoto.retryCount != first.galleryPhoto.retryCount) {
            return Integer.compare(second.galleryPhoto.retryCount, first.galleryPhoto.retryCount);
        }
        int firstLevel = scoreLevelOfItem(first);
        int secondLevel = scoreLevelOfItem(second);
        if (firstLevel != secondLevel) {
            return Integer.compare(firstLevel, secondLevel);
        }
        if (firstLevel == 1) {
            return Double.compare(weightedScoreOfItem(second), weightedScoreOfItem(first));
        }
        if (firstLevel == 2) {
            return Double.compare(altWeightedScoreOfItem(second), altWeightedScoreOfItem(first));
        }
        return Float.compare(second.happyScore, first.happyScore);
    }

    private static int scoreLevelOfItem(GroupedGalleryPhotoItem groupedGalleryPhotoItem) {
        return levelOf(groupedGalleryPhotoItem.happyScore);
    }

    /**
     * Returns the distance from the face rect's centre to the crop centre, divided by half the
     * crop diagonal. That is 0 at the centre, about 1 at a corner, and more when the face lies
     * outside the crop. A missing rect or a non-positive crop size gives 1.0. Example: crop
     * 200x100 and rect left 150, top 50, 20x20 gives centre (160, 60), offset (60, 10), distance ≈
     * 60.83, half diagonal ≈ 111.80, ratio ≈ 0.544.
     */
    private static float centerOffset(Rect rect, PhotoInfo photoInfo) {
        int cropWidth;
        int cropHeight;
        if (photoInfo == null) {
            cropWidth = 0;
        } else {
            cropWidth = photoInfo.getCropWidth();
        }
        if (photoInfo == null) {
            cropHeight = 0;
        } else {
            cropHeight = photoInfo.getCropHeight();
        }
        if (rect == null || cropWidth <= 0 || cropHeight <= 0) {
            return 1.0f;
        }

        // width()/2 and height()/2 are integer divisions, so a width of 21 puts the centre 10
        // pixels in, not 10.5.
        return (float) (Math.sqrt(Math.pow(rect.left + (rect.width() / 2) - (((float) cropWidth) / 2.0f), 2.0d) + Math.pow((rect.top + (rect.height() / 2)) - (((float) cropHeight) / 2.0f), 2.0d)) / Math.sqrt(Math.pow(((float) cropWidth) / 2.0f, 2.0d) + Math.pow(((float) cropHeight) / 2.0f, 2.0d)));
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

    /**
     * Pitch and yaw are passed as absolute values, so turning either way scores the same.
     */
    private static double weightedScore(MixEditPhotoInfo mixEditPhoto) {
        return SnapController.computeHappyScore(mixEditPhoto.happyScore, Math.abs(mixEditPhoto.pitch), Math.abs(mixEditPhoto.yaw), mixEditPhoto.motionSpeed, faceOffset(mixEditPhoto));
    }

    private static double weightedScoreOfItem(GroupedGalleryPhotoItem groupedGalleryPhotoItem) {
        // The gallery variant passes galleryPhoto.score where the mix variant passes motionSpeed.
        return SnapController.computeHappyScore(groupedGalleryPhotoItem.happyScore, Math.abs(groupedGalleryPhotoItem.pitch), Math.abs(groupedGalleryPhotoItem.yaw), groupedGalleryPhotoItem.galleryPhoto.score, faceOffsetOfItem(groupedGalleryPhotoItem));
    }

    private static double altWeightedScore(MixEditPhotoInfo mixEditPhoto) {
        return SnapController.computeNeutralScore(mixEditPhoto.happyScore, Math.abs(mixEditPhoto.pitch), Math.abs(mixEditPhoto.yaw), mixEditPhoto.motionSpeed, faceOffset(mixEditPhoto));
    }

    private static double altWeightedScoreOfItem(GroupedGalleryPhotoItem groupedGalleryPhotoItem) {
        return SnapController.computeNeutralScore(groupedGalleryPhotoItem.happyScore, Math.abs(groupedGalleryPhotoItem.pitch), Math.abs(groupedGalleryPhotoItem.yaw), groupedGalleryPhotoItem.galleryPhoto.score, faceOffsetOfItem(groupedGalleryPhotoItem));
    }

    // 分数等级
    private static int levelOf(float score) {
        // The boundary is inclusive: 60.0 gives level 1 and 59.9 gives level 2.
        if (score >= 60.0f) {
            return 1;
        }
        return 2;
    }
}
