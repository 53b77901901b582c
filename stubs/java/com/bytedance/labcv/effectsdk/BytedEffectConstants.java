// Stand-in for ByteDance labcv effect SDK BytedEffectConstants: the pixel format and rotation enums.
package com.bytedance.labcv.effectsdk;

public class BytedEffectConstants {
    public enum PixlFormat {
        RGBA8888, BGRA8888, BGR8888, RGB888
    }

    public enum Rotation {
        CLOCKWISE_ROTATE_0, CLOCKWISE_ROTATE_90, CLOCKWISE_ROTATE_180, CLOCKWISE_ROTATE_270
    }
}
