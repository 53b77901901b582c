/*
 * Describes a camera source that renders into a given Surface, reports its orientation in degrees,
 * and picks a preview size under a maximum.
 */
package com.soldelix.tonot.libmediaeffect.camera;

import android.util.Size;
import android.view.Surface;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 摄像头
 */
public interface LQCameraDevice {
    /**
     * @brief 旋转角度
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Orientation {

    }

    int Rotation0 = 0;
    int Rotation90 = 90;
    int Rotation180 = 180;
    int Rotation270 = 270;

    /**
     * @brief 设置摄像头结果输出surface，传 null 表示取消输出
     */
    boolean setOutputSurface(Surface surface);

    /**
     * LQCameraScene.bind stores this value on the camera surface after a successful bind.
     */
    int getOrientation();

    /**
     * @brief 预览尺寸
     *
     * @param maxSize 支持的最大尺寸
     */
    Size getPreviewSize(int maxSize);
}
