// Stand-in for the SenseTime face SDK native entry (libcvface JNI), which can't be had: every call refuses.
package com.sensetime.faceapi;

import android.graphics.Bitmap;

import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.ResultCode;

public class FaceLibrary {

    private static void refuse(int[] resultCode) {
        if (resultCode != null && resultCode.length > 0) {
            resultCode[0] = ResultCode.E_NO_LIBRARY.getCode();
        }
    }

    /** No licence is ever accepted without the native library. */
    public static int initLiscenceStr(String license) {
        return ResultCode.E_NO_LIBRARY.getCode();
    }

    public static void setDebug(boolean debug) {
    }

    public static void cvFaceShowInsideModel() {
    }

    public static void getBGRFromBitmap(Bitmap bitmap, byte[] image) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length && i * 3 + 2 < image.length; i++) {
            image[i * 3] = (byte) (pixels[i] & 0xff);
            image[i * 3 + 1] = (byte) ((pixels[i] >> 8) & 0xff);
            image[i * 3 + 2] = (byte) ((pixels[i] >> 16) & 0xff);
        }
    }

    /**
     * This stub hands back handle 0 rather than a native detector, so every later call on that
     * handle has nothing behind it.
     */
    public static long cvFaceCreateDetector(String path, int config) {
        return 0L;
    }

    public static void cvFaceDestroyDetector(long handle) {
    }

    /**
     * This stub finds no faces: it only writes E_NO_LIBRARY into resultCode and returns null,
     * where the native library returns the faces it detected.
     */
    public static FaceInfo[] cvFaceDetectBytes(long handle, byte[] image, int format, int width, int height, int step, int direction, int[] resultCode) {
        refuse(resultCode);
        return null;
    }

    public static void setDetectThreshold(long handle, float threshold, int[] resultCode) {
        refuse(resultCode);
    }

    public static long cvFaceCreateVerify(String path) {
        return 0L;
    }

    public static void cvFaceDestroyVerify(long handle) {
    }

    public static float cvFaceCompareFeature(long handle, byte[] feature1, byte[] feature2, int[] resultCode) {
        refuse(resultCode);
        return 0f;
    }

    public static byte[] cvFaceGetFeatureBytes(long handle, byte[] image, int format, int width, int height, int step, FaceInfo faceInfo, int[] resultCode) {
        refuse(resultCode);
        return null;
    }

    public static long cvFaceCreateAttribute(String path, int config) {
        return 0L;
    }

    public static void cvFaceDestroyAttribute(long handle) {
    }

    public static FaceAttrInfo cvFaceAttributeBytes(long handle, byte[] image, int format, int width, int height, int step, FaceInfo faceInfo, int[] resultCode) {
        refuse(resultCode);
        return null;
    }

    public static long cvFaceCreateCluster(String path) {
        return 0L;
    }

    public static void cvFaceDestroyCluster(long handle) {
    }

    public static void cvFaceCluster(long handle, byte[][] features, int[] groups, int[] resultCode) {
        refuse(resultCode);
    }

    public static void getClusterQualityScore(long handle, float[] scores, int[] resultCode) {
        refuse(resultCode);
    }

    public static void loadQualityThreshold(long handle, float[] thresholds, int[] resultCode) {
        refuse(resultCode);
    }

    public static void OpenClusterLog(long handle, boolean enable) {
    }

    public static void setClusterAffinityThreshold(long handle, float threshold, int[] resultCode) {
        refuse(resultCode);
    }

    public static void setClusterPasserByThreshold(long handle, int threshold, int[] resultCode) {
        refuse(resultCode);
    }

    public static void setClusterQualityThreshold(long handle, float threshold, int[] resultCode) {
        refuse(resultCode);
    }
}
