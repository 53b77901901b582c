// Stand-in for ByteDance labcv effect SDK FaceDetect: initialises without the native library and finds no faces.
package com.bytedance.labcv.effectsdk;

import android.content.Context;

import java.nio.ByteBuffer;

public class FaceDetect {
    private boolean inited;

    /** 0 (success): nothing native to load. */
    public int init(Context context, String modelPath, int config, String licensePath) {
        inited = true;
        return 0;
    }

    public int setFaceDetectConfig(int config) {
        return 0;
    }

    public int initAttri(Context context, String modelPath, String licensePath) {
        return 0;
    }

    public int setAttriDetectConfig(int config) {
        return 0;
    }

    public boolean isInited() {
        return inited;
    }

    /** Always an empty result: no face is found. */
    public BefFaceInfo detectFace(ByteBuffer buffer, BytedEffectConstants.PixlFormat pixelFormat, int width, int height,
                                  int stride, BytedEffectConstants.Rotation rotation) {
        return new BefFaceInfo(new BefFaceInfo.Face106[0], new BefFaceInfo.FaceAttri[0]);
    }

    public void release() {
        inited = false;
    }
}
