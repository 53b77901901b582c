/*
 * Wraps a native verifier handle created from a model path. getFeatureBytes extracts a feature
 * from an image region described by a FaceInfo. compareFeature scores two features against each
 * other. FaceClusterProxy uses that score with its 0.9 threshold. Both methods log a failing code
 * and still return the native value.
 */
package com.sensetime.faceapi;

import android.util.Log;

import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.ImageFormat;

public class FaceVerifier extends FaceHandleBase {
    public FaceVerifier(String path) {
        createVerifier(path);
    }

    private void createVerifier(String path) {
        handle = FaceLibrary.cvFaceCreateVerify(path);
        Log.v("FaceVerify", "FaceVerify Create Handle:" + handle);
    }

    @Override
    protected void release() {
        FaceLibrary.cvFaceDestroyVerify(handle);
    }

    public float compareFeature(byte[] feature1, byte[] feature2) {
        // The confidence is returned even when resultCode[0] reports failure, so callers see only
        // the logged error.
        float confidence = FaceLibrary.cvFaceCompareFeature(handle, feature1, feature2, resultCode);
        checkResultCode(resultCode[0]);
        return confidence;
    }

    public byte[] getFeatureBytes(byte[] image, ImageFormat imageFormat, int width, int height, int step, FaceInfo faceInfo) {
        byte[] feature = FaceLibrary.cvFaceGetFeatureBytes(handle, image, imageFormat.getValue(), width, height, step, faceInfo, resultCode);
        checkResultCode(resultCode[0]);
        return feature;
    }
}
