/*
 * Wraps a native face detector. The constructor ORs the resize option and landmark-count flags
 * into one config, using defaults when either is null, and creates the handle. detect runs on raw
 * image bytes and returns the faces found. Failures are only logged.
 */
package com.sensetime.faceapi;

import android.util.Log;

import com.sensetime.faceapi.model.Direction;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.ImageFormat;
import com.sensetime.faceapi.model.LandmarkPointCount;
import com.sensetime.faceapi.model.ResizeOption;

public class FaceDetector extends FaceHandleBase{

    public FaceDetector() {
        this(null, null, null);
    }

    public FaceDetector(String path, ResizeOption option, LandmarkPointCount count) {
        if (null == option) {
            option = ResizeOption.DEFAULT_CONFIG;
        }
        if (null == count) {
            count = LandmarkPointCount.POINT_COUNT_21;
        }

        // With both arguments null this combines ResizeOption.DEFAULT_CONFIG with POINT_COUNT_21.
        int config = option.getValue() | count.getValue();
        createDetector(path, config);
    }

    private void createDetector(String path, int config) {
        handle = FaceLibrary.cvFaceCreateDetector(path, config);
        Log.v("FaceDetect", "FaceDetect Create Handle:" + handle);
    }

    @Override
    protected void release() {
        FaceLibrary.cvFaceDestroyDetector(handle);
    }

    public FaceInfo[] detect(byte[] image, ImageFormat imageFormat, int width, int height, int step, Direction direction) {
        // The array is returned as the native call gave it. A failing code is logged, not thrown.
        FaceInfo[] faceInfos = FaceLibrary.cvFaceDetectBytes(handle, image, imageFormat.getValue(), width, height, step, direction.getValue(), resultCode);
        checkResult();
        return faceInfos;
    }

    public void setDetectThreshold(float threshold) {
        FaceLibrary.setDetectThreshold(handle, threshold, resultCode);
        checkResultCode(resultCode[0]);
    }
}
