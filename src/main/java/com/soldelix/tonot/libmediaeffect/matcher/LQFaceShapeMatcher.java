/*
 * Scores how well a set of face images fits a set of target slot sizes, with 1.0 as the best fit.
 * match checks that the inputs line up, then averages faceFillScore over the first makeCount
 * entries using ScaleToFit, and returns -1 when the lengths do not agree. Both overloads apply the
 * same rules to arrays and to lists.
 */
package com.soldelix.tonot.libmediaeffect.matcher;

import android.graphics.RectF;
import android.util.SizeF;

import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageFitter;

import java.util.ArrayList;

public class LQFaceShapeMatcher {

    /**
     * Scores 1 when fitIntoRect returns non-null for the scaled image; otherwise Fill and
     * ScaleToFill compare aspect ratios, so for aspects 2 and 1 it computes 1 - |1 - 0.5| = 0.5,
     * and ScaleToFit gives the area ratio capped at 1, so a 50x100 image in a 100x100 slot scores
     * 0.5; any other model scores 0.
     */
    private static float faceFillScore(SizeF faceImageSize, RectF faceRect, SizeF placeSize, LQFaceImageFitter.ScaleModel model) {
        SizeF imageSize = LQFaceImageFitter.sizeScale(faceImageSize, placeSize, model);
        if (null != LQFaceImageFitter.fitIntoRect(faceRect, placeSize, imageSize)) {
            return 1.0f;
        }

        switch (model) {
            case Fill:
            case ScaleToFill: {
                float aspectImage = imageSize.getWidth() / imageSize.getHeight();
                float aspectPlace = placeSize.getWidth() / placeSize.getHeight();
                float maxAspect = Math.max(aspectImage, aspectPlace);
                return Math.min(1.0f, 1.0f - Math.abs(aspectImage / maxAspect - aspectPlace / maxAspect));
            }

            case ScaleToFit: {
                float areaImage = imageSize.getWidth() * imageSize.getHeight();
                float areaPlace = placeSize.getWidth() * placeSize.getHeight();
                return Math.min(1.0f, areaImage / areaPlace);
            }

            default:
                break;
        }

        return 0;
    }

    /**
     * Extra face entries beyond makeCount are ignored, while fewer entries than makeCount return
     * -1; when makeCount is 0, the result is 0f/0, which is NaN.
     */
    public static float match(SizeF[] faceSizes, RectF[] faceRects, SizeF[] makeSizes, int makeCount) {
        if (faceSizes.length != faceRects.length
                || faceSizes.length < makeCount
                || makeSizes.length < makeCount) {
            return -1.0f;
        }

        float overaliScore = 0;
        for (int idx = 0; idx < makeCount; idx++) {
            overaliScore += faceFillScore(faceSizes[idx], faceRects[idx], makeSizes[idx], LQFaceImageFitter.ScaleModel.ScaleToFit);
        }

        return overaliScore / makeCount;
    }

    /**
     * Same checks and averaging as the array overload, reading each entry by index from the lists.
     */
    public static float match(ArrayList<SizeF> faceSizes, ArrayList<RectF> faceRects, ArrayList<SizeF> makeSizes, int makeCount) {
        if (faceSizes.size() != faceRects.size()
                || faceSizes.size() < makeCount
                || makeSizes.size() < makeCount) {
            return -1.0f;
        }

        float overaliScore = 0;
        for (int idx = 0; idx < makeCount; idx++) {
            overaliScore += faceFillScore(faceSizes.get(idx), faceRects.get(idx), makeSizes.get(idx), LQFaceImageFitter.ScaleModel.ScaleToFit);
        }

        return overaliScore / makeCount;
    }
}
