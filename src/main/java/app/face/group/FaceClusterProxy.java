/*
 * Keeps one lazily created face-clustering instance from the face SDK behind a process-wide
 * singleton, and offers static factories for the detector, feature verifier and attribute model
 * that the worker threads use. getCluster builds the native cluster on its first call with the
 * given thresholds. Later calls return the same object and ignore new arguments until
 * releaseCluster closes it and clears the field. Both init and release log the time taken and the
 * change in native heap.
 */
package app.face.group;

import com.sensetime.faceapi.FaceLibrary;
import com.sensetime.faceapi.FaceAttribute;
import com.sensetime.faceapi.FaceDetector;
import com.sensetime.faceapi.FaceVerifier;

import app.imageutil.FileUtils;
import app.imageutil.MemoryUtils;

import com.winom.olog.Log;
public class FaceClusterProxy {
    private com.sensetime.faceapi.FaceClusterProxy cluster = null;

    public static FaceAttribute createClusterModel() {
        return new FaceAttribute(FileUtils.attributeModelPath, FaceLicenseManager.defaultConfig);
    }

    public static FaceDetector createTracker(float threshold) {
        FaceDetector detector = new FaceDetector(null, FaceLicenseManager.defaultConfig, FaceLicenseManager.pointCount);
        detector.setDetectThreshold(threshold);
        return detector;
    }

    public static FaceVerifier createFeatureExtractor() {
        return new FaceVerifier(FileUtils.verifyModelPath);
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this nested class.
     */
    private static class InstanceHolder {
        static FaceClusterProxy INSTANCE = new FaceClusterProxy();
    }

    public static FaceClusterProxy getInstance() {
        return InstanceHolder.INSTANCE;
    }


    private void initCluster(float yuzhi, float threshold) {
        long start = System.currentTimeMillis();
        long memory = MemoryUtils.getNativeHeapKb();
        cluster = com.sensetime.faceapi.FaceClusterProxy.getInstance(FileUtils.clusterModelPath);
        cluster.setClusterLogEnabled(false);
        cluster.setAffinityThreshold(yuzhi);
        cluster.setQualityThreshold(threshold);
        Log.info("FaceGroupSDKProxy", " Yu Zhi: " + yuzhi + " Threshold: " + threshold);
        cluster.setPasserByThreshold(4);
        Log.debug("FaceGroupSDKProxy", "init cluster model cost time:" + (System.currentTimeMillis() - start) + "ms,memory:" + (MemoryUtils.getNativeHeapKb() - memory) + "kb");
    }

    /**
     * Thresholds only take effect on the first call after construction or release; e.g.
     * getCluster(0.5f, 0.3f) then getCluster(0.7f, 0.1f) keeps 0.5 and 0.3.
     */
    public com.sensetime.faceapi.FaceClusterProxy getCluster(float yuzhi, float threshold) {
        if (cluster == null) {
            initCluster(yuzhi, threshold);
        }
        return cluster;
    }

    public void releaseCluster() {
        if (cluster != null) {
            long start = System.currentTimeMillis();
            long memory = MemoryUtils.getNativeHeapKb();
            cluster.close();
            // Clearing the field lets the next getCluster create a fresh cluster with new
            // thresholds.
            cluster = null;
            Log.debug("FaceGroupSDKProxy", "Release cluster cost time:" + (System.currentTimeMillis() - start) + "ms,memory:" + (MemoryUtils.getNativeHeapKb() - memory) + "kb");
        }
    }

    private FaceClusterProxy() {
        FaceLibrary.setDebug(false);
    }

}
