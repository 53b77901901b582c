// Stand-in for the SenseTime face SDK attribute detector (obfuscated com.sensetime.faceapi.a); its native calls refuse.
package com.sensetime.faceapi;

import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.ImageFormat;
import com.sensetime.faceapi.model.ResizeOption;

public class FaceAttribute extends FaceHandleBase {

    public FaceAttribute(String path, ResizeOption option) {
        // In this stub the handle is always 0, since cvFaceCreateAttribute builds no native
        // detector.
        handle = FaceLibrary.cvFaceCreateAttribute(path, option.getValue());
    }

    @Override
    protected void release() {
        FaceLibrary.cvFaceDestroyAttribute(handle);
    }

    public FaceAttrInfo detect(byte[] image, ImageFormat imageFormat, int width, int height, int step, FaceInfo faceInfo) {
        FaceAttrInfo attrInfo = FaceLibrary.cvFaceAttributeBytes(handle, image, imageFormat.getValue(), width, height, step, faceInfo, resultCode);
        checkResult();
        return attrInfo;
    }
}
