/*
 * Measures the sharpness of a region of the current camera frame through native code. It uses
 * context and surface handles that LQCameraFrameListenerWrapper sets for each frame.
 * sharpnessScore maps a normalized region in rotated canvas space to surface pixel coordinates
 * before the native call.
 */
package com.soldelix.tonot.libmediaeffect.camera.scene;

import android.graphics.RectF;

/**
 * @brief                            camera数据检测，需在回调时使用，否则可能因生命周期提前结束，导致崩溃
 */
public final class LQCameraFrameDetector {
    long    mContext = 0;
    long    mSurface = 0;

    LQCameraFrameDetector() {

    }

    /**
     * @brief                        图像采样清晰度指标
     *
     * @param rotation               canvas 旋转角度
     * @param region                 范围（左上角, 右下角)，取值为 0~1 的比例
     * @return                       清晰度，参数无效时返回 -1
     */
    public float sharpnessScore(int rotation, RectF region) {
        int[] size = GetSurfaceRotatedSize(mSurface);
        int width = size[0];
        int height = size[1];
        // For 90 and 270 the width and height are swapped, so the region is scaled in canvas
        // space.
        if (90 == rotation || 270 == rotation) {
            width = size[1];
            height = size[0];
        }

        // Example: a 1280x720 canvas with region (0.25,0.5)-(0.75,1.0) gives left 320, top 360,
        // width 640, height 360. Right and bottom are clamped to the canvas, left and top to zero.
        int left = Math.max(0, (int) (region.left * width));
        int top = Math.max(0, (int) (region.top * height));
        int regionWidth = Math.min(width, (int) (region.right * width)) - left;
        int regionHeight = Math.min(height, (int) (region.bottom * height)) - top;
        // Empty or inverted regions give the documented -1.
        if (regionWidth <= 0 || regionHeight <= 0) {
            return -1.0f;
        }

        // 按旋转角度把区域换算到 surface 坐标
        int x;
        int y;
        int w;
        int h;
        switch (rotation) {
            case 0:
                x = left;
                // Rotation 0 flips the vertical axis: in the example, y = 720 - (360+360) = 0.
                y = height - (top + regionHeight);
                w = regionWidth;
                h = regionHeight;
                break;
            case 90:
                x = top;
                y = left;
                w = regionHeight;
                h = regionWidth;
                break;
            case 180:
                x = width - (left + regionWidth);
                y = top;
                w = regionWidth;
                h = regionHeight;
                break;
            case 270:
                // Mirrors both axes of the 90 case, using the swapped canvas dimensions.
                x = height - top - regionHeight;
                y = width - left - regionWidth;
                w = regionHeight;
                h = regionWidth;
                break;
            default:
                // Any angle other than the four multiples of 90 is rejected.
                return -1.0f;
        }
        return SharpnessScore(mContext, mSurface, x, y, w, h);
    }

    private native int[] GetSurfaceRotatedSize(long surface);

    private native float SharpnessScore(long context, long surface, int x, int y, int width, int height);
}
