package com.soldelix.tonot.libmediaeffect.camera.scene;

/**
 * 摄像头帧回调
 */
public interface LQCameraFrameListener {
    /**
     * @brief   未丢弃的Camera帧,
     *          数据只在回调过程中有效
     * @param info Camera采样 抽象接口
     * @param detector Camera采样检测
     */
    void onFrameAvailable(LQCameraFrameTransformer info, LQCameraFrameDetector detector);
}
