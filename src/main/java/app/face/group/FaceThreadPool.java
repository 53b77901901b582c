/*
 * Runs face work on a fixed-size pool in which each worker thread gets its own detector, feature
 * verifier and attribute model, created when the thread is built. Tasks reach these by casting the
 * current thread to WorkerThread and calling its getters. Every created SDK object is also kept in
 * a list so that release can close it once the pool has stopped. Call init before execute, and
 * call init again after release, since release leaves the executor null.
 */
package app.face.group;

import com.sensetime.faceapi.FaceAttribute;
import com.sensetime.faceapi.FaceDetector;
import com.sensetime.faceapi.FaceVerifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FaceThreadPool {

    private List<FaceDetector> detectors = new ArrayList<>(3);
    private List<FaceVerifier> trackers = new ArrayList<>(3);
    private List<FaceAttribute> handles = new ArrayList<>(3);
    private ThreadPoolExecutor executor;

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
     * Synchronized because the thread factory can run on several submitting threads while release
     * also uses the shared lists.
     */
    private synchronized Thread createWorker(float threshold, Runnable runnable) {
        WorkerThread thread = new WorkerThread(runnable);
        FaceDetector detector = FaceClusterProxy.createTracker(threshold);
        detectors.add(detector);
        thread.detector = detector;
        FaceVerifier verifier = FaceClusterProxy.createFeatureExtractor();
        trackers.add(verifier);
        thread.tracker = verifier;
        FaceAttribute handle = FaceClusterProxy.createClusterModel();
        handles.add(handle);
        thread.handle = handle;
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }

    public void init(float threshold, int numThreads) {
        // A live pool is kept as it is, so new threshold or thread-count arguments are ignored
        // until the pool has been shut down.
        if (executor == null || executor.isShutdown() || executor.isTerminating()
                || executor.isTerminated()) {
            // Equal core and max sizes with an unbounded queue mean at most numThreads workers run
            // and extra tasks wait; the keep-alive does not apply to core threads here.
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
        executor.shutdownNow();
        try {
            // Waits with no practical limit for running tasks to stop before the native objects
            // they may still use are closed.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor = null;
        synchronized (this) {
            for (FaceDetector detector : detectors) {
                detector.close();
            }
            detectors.clear();
            for (FaceVerifier tracker : trackers) {
                tracker.close();
            }
            trackers.clear();
            for (FaceAttribute tracker : handles) {
                tracker.close();
            }
            handles.clear();
        }
    }

    public static class WorkerThread extends Thread {
        private FaceAttribute handle;
        private FaceDetector detector;
        private FaceVerifier tracker;

        public WorkerThread(Runnable target) {
            super(target);
        }

        public FaceAttribute getHandle() {
            return handle;
        }

        public FaceDetector getDetector() {
            return detector;
        }

        public FaceVerifier getTracker() {
            return tracker;
        }
    }
}
