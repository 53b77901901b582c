/*
 * Works out which part of a scaled image to show so that a face, given in unit coordinates [0, 1],
 * lands near the middle of a display area. sizeScale turns the image's pixel size into its
 * displayed size for a scale mode. The three-argument fitIntoRect then scales the unit face box to
 * that size, slides a display-sized window to centre on it through closeToCenter, and returns that
 * window in unit coordinates. biggerFace separately adds margin around a face box.
 */
package com.soldelix.tonot.libmediaeffect.faceImage;

import android.graphics.RectF;
import android.util.SizeF;

public final class LQFaceImageFitter {

    /**
     * Grows the box by a quarter of its width on each side, by half its height above and by a
     * quarter of its height below, then clamps. Example: (0.4, 0.4, 0.6, 0.6) gives dx 0.05 and dy
     * 0.2, so the result is (0.35, 0.3, 0.65, 0.65).
     */
    public static RectF biggerFace(RectF faceRectInBL) {
        float dx = faceRectInBL.width() * 0.25f;
        float dy = faceRectInBL.height();
        RectF region = new RectF(Math.max(0, faceRectInBL.left - dx),
                                 Math.max(0, faceRectInBL.top - dy * 0.5f),
                                 Math.max(0, Math.min(1, faceRectInBL.right + dx)),
                                 Math.max(0, Math.min(1, faceRectInBL.bottom + dy * 0.25f)));
        // Left and top are only clamped from below, so a box starting beyond 1, or one that ends
        // up empty, falls back to the whole unit square.
        if (!(1 >= region.left && 1 >= region.top && region.right > region.left && region.bottom > region.top)) {
            return new RectF(0, 0, 1, 1);
        } else {
            return region;
        }
    }

    /**
     * 图片按 scale 模式缩放后占据 targetSize, 计算需要截取的区域。
     *
     * @param contentSize
     *   图片本身的像素大小
     *
     * @param faceRectInBL
     *   x,y,w,h ~ [0, 1]
     *
     * @return
     *   显示缓存区域, 即需要从 ImageView 截取区域
     *   x,y,w,h ~ [0, 1]
     */
    public static RectF fitIntoRect(SizeF contentSize, RectF faceRectInBL, SizeF targetSize, ScaleModel scale) {
        SizeF contentScale = sizeScale(contentSize, targetSize, scale);
        return fitIntoRect(faceRectInBL, targetSize, contentScale);
    }

    /**
     * Fill returns targetSize unchanged. Example with source 200x100 and target 100x100:
     * ScaleToFill keeps the height and widens to 200x100 to cover the target, while the default
     * branch (ScaleToFit) keeps the width and shrinks to 100x50 to fit inside it.
     */
    public static SizeF sizeScale(SizeF sourceSize, SizeF targetSize, ScaleModel scale) {
        float width = targetSize.getWidth();
        float height = targetSize.getHeight();
        switch (scale) {
            case ScaleToFill: {
                float targetRatio = targetSize.getWidth() / targetSize.getHeight();
                float contentRatio = sourceSize.getWidth() / sourceSize.getHeight();
                if (targetRatio < contentRatio) { // 显示的长度小于内容长度
                    width = sourceSize.getWidth() * targetSize.getHeight() / sourceSize.getHeight();
                } else {
                    height = sourceSize.getHeight() * targetSize.getWidth() / sourceSize.getWidth();
                }
            }
            break;

            case Fill: {
                // 不用缩放
            }
            break;

            default: {
                // fit: 保持比例, 完整放入目标区域
                float targetRatio = targetSize.getWidth() / targetSize.getHeight();
                float sourceRatio = sourceSize.getWidth() / sourceSize.getHeight();
                if (targetRatio < sourceRatio) { // 目标比内容更窄, 以宽度为准
                    height = targetSize.getWidth() * sourceSize.getHeight() / sourceSize.getWidth();
                } else {
                    width = targetSize.getHeight() * sourceSize.getWidth() / sourceSize.getHeight();
                }
            }
            break;
        }

        return new SizeF(width, height);
    }

    /**
     * 如果脸部区域超出 targetSize, 则返回 null。
     *
     * @param contentScaleInBR
     *   内容缩放后的宽高
     *
     * @param faceRectInBL
     *   x,y,w,h ~ [0, 1]
     *
     * @param targetSizeInPresent
     *   显示区域的像素大小
     *
     * @return
     *   显示缓存区域, 即需要从 ImageView 截取区域。
     *   x,y,w,h ~ [0, 1]
     */
    public static RectF fitIntoRect(RectF faceRectInBL, SizeF targetSizeInPresent, SizeF contentScaleInBR) {
        // 将脸部区域限制在 [0, 1] 范围内
        RectF faceFitInBL = new RectF(Math.max(0, faceRectInBL.left), Math.max(0, faceRectInBL.top),
                Math.min(1, faceRectInBL.right), Math.min(1, faceRectInBL.bottom));

        float sw = targetSizeInPresent.getWidth();
        float sh = targetSizeInPresent.getHeight();

        // 首先填充短边, 测试长边是否都能满足指定区域要求
        float targetRatio = targetSizeInPresent.getWidth() / targetSizeInPresent.getHeight();
        float contentRatio = contentScaleInBR.getWidth() / contentScaleInBR.getHeight();
        // sw and sh become the content scaled to cover the target, with one side matching it
        // exactly. Example: target 100x100 and content 200x100 give sw 200 and sh 100.
        if (targetRatio < contentRatio) { // 显示的长度小于内容长度
            sw = contentScaleInBR.getWidth() * targetSizeInPresent.getHeight() / contentScaleInBR.getHeight();
        } else {
            sh = contentScaleInBR.getHeight() * targetSizeInPresent.getWidth() / contentScaleInBR.getWidth();
        }

        float boxW = faceFitInBL.width() * sw; // 确定范围的大小
        float boxH = faceFitInBL.height() * sh;
        if (boxW > targetSizeInPresent.getWidth() || boxH > targetSizeInPresent.getHeight()) {
            return null;
        }

        // 假设肖像最中间
        float boxX = closeToCenter(targetSizeInPresent.getWidth(), faceFitInBL.left * sw, boxW, sw);
        float boxY = closeToCenter(targetSizeInPresent.getHeight(), faceFitInBL.top * sh, boxH, sh);

        RectF region = new RectF(
                boxX / sw,
                boxY / sh,
                (boxX + targetSizeInPresent.getWidth()) / sw,
                (boxY + targetSizeInPresent.getHeight()) / sh);
        return region;
    }

    /**
     * Centres a window of targetWidth on the span starting at start, then pulls it inside the
     * content. A negative start becomes 0; otherwise an overrun past contentWidth shifts the
     * window left by that overrun.
     */
    private static float closeToCenter(float targetWidth, float start, float len, float contentWidth) {
        float de = (targetWidth * 0.5f);
        float c = start + len * 0.5f;

        // 移动截取区域使其大致围绕脸部中心
        float s = c - de;
        float e = c + de;
        if (0 > s) {
            s = 0;
        } else if (e > contentWidth) {
            s -= e - contentWidth;
        }
        return s;
    }

    public enum ScaleModel {
        ScaleToFit(0),
        ScaleToFill(1),

        Fill(2);

        private final int mValue;

        ScaleModel(int value) {
            this.mValue = value;
        }

        /**
         * Searches the codes 0, 1 and 2 in turn, and any other value throws a checked Exception.
         */
        public static ScaleModel fromValue(int value) throws Exception {
            for (ScaleModel enumValue : ScaleModel.values()) {
                if (enumValue.mValue == value) {
                    return enumValue;
                }
            }
            throw new Exception("ScaleModel do not have value " + value);
        }
    }
}
