package app.face.group;

import com.sensetime.faceapi.a;
import com.sensetime.faceapi.d_2;
import com.sensetime.faceapi.f_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FaceThreadPool {

    private List<d_2> detectors = new ArrayList<>(3);
    private List<f_2> trackers = new ArrayList<>(3);
    private List<a> handles = new ArrayList<>(3);
    private ThreadPoolExecutor executor;

    /**
     * volatile is needed for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile FaceThreadPool instance;

    private FaceThreadPool() {
    }

    public static FaceThreadPool getInstance() {
        if (instance == null) {
            synchronized (FaceThreadPool.class) {
                if (instance == null) {
                    instance = new FaceThreadPool();
                }
            }
        }
        return instance;
    }

    /**
     * Runs from the thread factory, so each worker gets its own detector, extractor and cluster
     * model; the lists keep them so release() can reach all of them.
     */
    private Thread createWorker(float threshold, Runnable runnable) {
        WorkerThread thread = new WorkerThread(runnable);
        d_2 detector = FaceClusterProxy.createTracker(threshold);
        detectors.add(detector);
        thread.detector = detector;
        f_2 verifier = FaceClusterProxy.createFeatureExtractor();
        trackers.add(verifier);
        thread.tracker = verifier;
        a handle = FaceClusterProxy.createClusterModel();
        handles.add(handle);
        thread.handle = handle;
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }

    public void init(float threshold, int numThreads) {
        // A live executor is reused as is, so threshold and numThreads from later calls are
        // ignored until release().
        if (executor == null || executor.isShutdown() || executor.isTerminating()
                || executor.isTerminated()) {
            // Core and max sizes are equal and the queue is unbounded, so the pool never grows
            // past numThreads and extra tasks wait in the queue.
            executor = new ThreadPoolExecutor(numThreads, numThreads,
                    10L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    runnable -> createWorker(threshold, runnable)) {
            };
        }
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void release() {
        for (d_2 detector : detectors) {
            detector.c();
        }
        detectors.clear();
        for (f_2 tracker : trackers) {
            tracker.c();
        }
        trackers.clear();
        for (a tracker : handles) {
            tracker.c();
        }
        handles.clear();
        // After this the executor is null, so execute() needs a new init() first.
        executor.shutdownNow();
        executor = null;
    }

    public static class WorkerThread extends Thread {
        private a handle;
        private d_2 detector;
        private f_2 tracker;

        public WorkerThread(Runnable target) {
            super(target);
        }

        public a getHandle() {
            return handle;
        }

        public d_2 getDetector() {
            return detector;
        }

        public f_2 getTracker() {
            return tracker;
        }
    }
}
