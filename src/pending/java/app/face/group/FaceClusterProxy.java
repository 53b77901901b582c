package app.face.group;

import com.sensetime.faceapi.FaceLibrary;
import com.sensetime.faceapi.a;
import com.sensetime.faceapi.d_2;
import com.sensetime.faceapi.f_2;

import app.imageutil.FileUtils;
import app.imageutil.MemoryUtils;

import com.winom.olog.Log;
public class FaceClusterProxy {
    private com.sensetime.faceapi.b cluster = null;

    /**
     * Each factory call builds a new object; FaceThreadPool keeps the ones it creates and calls
     * c() on them in release().
     */
    public static a createClusterModel() {
        return new a(FileUtils.attributeModelPath, FaceLicenseManager.defaultConfig);
    }

    public static d_2 createTracker(float threshold) {
        d_2 detector = new d_2(null, FaceLicenseManager.defaultConfig, FaceLicenseManager.pointCount);
        detector.g(threshold);
        return detector;
    }

    public static f_2 createFeatureExtractor() {
        return new f_2(FileUtils.verifyModelPath);
    }

    private static class InstanceHolder {
        static FaceClusterProxy INSTANCE = new FaceClusterProxy();
    }

    public static FaceClusterProxy getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Times the construction and records the native heap growth in kilobytes.
     */
    private void initCluster(float yuzhi, float threshold) {
        long start = System.currentTimeMillis();
        long memory = MemoryUtils.getNativeHeapKb();
        cluster = new com.sensetime.faceapi.b(FileUtils.clusterModelPath);
        cluster.d(false);
        cluster.f(yuzhi);
        cluster.h(threshold);
        Log.info("FaceGroupSDKProxy", " Yu Zhi: " + yuzhi + " Threshold: " + threshold);
        cluster.g(4);
        Log.debug("FaceGroupSDKProxy", "init cluster model cost time:" + (System.currentTimeMillis() - start) + "ms,memory:" + (MemoryUtils.getNativeHeapKb() - memory) + "kb");
    }

    public com.sensetime.faceapi.b getCluster(float yuzhi, float threshold) {
        // Only the first call after creation or releaseCluster uses yuzhi and threshold; later
        // calls return the existing cluster with its old settings.
        if (cluster == null) {
            initCluster(yuzhi, threshold);
        }
        return cluster;
    }

    public void releaseCluster() {
        if (cluster != null) {
            long start = System.currentTimeMillis();
            long memory = MemoryUtils.getNativeHeapKb();
            cluster.e();
            // Clearing the field lets the next getCluster build a fresh cluster with new
            // parameters.
            cluster = null;
            Log.debug("FaceGroupSDKProxy", "Release cluster cost time:" + (System.currentTimeMillis() - start) + "ms,memory:" + (MemoryUtils.getNativeHeapKb() - memory) + "kb");
        }
    }

    private FaceClusterProxy() {
        // FaceLicenseManager sets debug from isProviderReady, so whichever singleton is created
        // last decides the setting.
        FaceLibrary.setDebug(false);
    }

}
