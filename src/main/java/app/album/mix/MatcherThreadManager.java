/*
 * Runs a fixed-size pool of threads that each own one native picture detector for their whole
 * life. The thread factory creates a detector per worker and keeps every detector in a list. Tasks
 * reach the pool through submit and read their detector from the current thread. release shuts the
 * pool down and frees the detectors only once every worker has stopped.
 */
package app.album.mix;

import com.soldelix.tonot.libmediaeffect.pictureMatcher.LQPictureDetector;
import com.winom.olog.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The matching thread manager.
 */
public class MatcherThreadManager {

    /**
     * Carries its detector so a task can reach it through Thread.currentThread() and no detector
     * is used by two threads.
     */
    public static class DetectorWorker extends Thread {

        private LQPictureDetector detector;

        public DetectorWorker(Runnable runnable) {
            super(runnable);
        }

        public LQPictureDetector getDetector() {
            return detector;
        }
    }

    private static final String TAG = "ArtMatcherThreadManager";

    /**
     * Also caps in-flight tasks through ArtMatcher's semaphore.
     */
    public static final int DETECTOR_COUNT = 3;

    // The executor that create detector threads.
    private ThreadPoolExecutor executor;

    // The detectors.
    private final List<LQPictureDetector> detectors = new ArrayList<>();

    // Creates a worker with detector.
    private Thread createWorker(Runnable runnable) {
        // Used as the pool's thread factory; an invalid detector yields null, and no worker is
        // created.
        Log.info(TAG, "Create a worker.");
        LQPictureDetector detector = new LQPictureDetector();
        if (!detector.isValid()) {
            Log.error(TAG, "Create detector failed.");
            return null;
        }
        detectors.add(detector);
        DetectorWorker worker = new DetectorWorker(runnable);
        worker.detector = detector;
        worker.setPriority(Thread.NORM_PRIORITY);
        Log.info(TAG, "Created a worker.");
        return worker;
    }

    /**
     * Opens and inits the manager.
     * @param count the worker count.
     */
    public void open(int count) {
        Log.info(TAG, "Open.");
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // beyond count threads.
        executor = new ThreadPoolExecutor(count, count,
                10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), this::createWorker) {
        };
        
    }


    /**
     * Submits a task to detect.
     *
     * @param runnable the runnable task.
     */
    public boolean submit(Runnable runnable) {
        // Returns false without running the task when open was never called or the pool has been
        // shut down.
        if (executor != null && !executor.isShutdown()) {
            executor.execute(runnable);
            return true;
        }
        return false;
    }

    /**
     * Releases the manager.
     */
    public void release() {
        boolean terminated = false;
        try {
            Log.info(TAG, "Release.");
            executor.shutdown();
            // Waits up to 60 seconds for queued and running detections to finish.
            terminated = executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.exception(TAG, "Release failed.", e);
            executor.shutdownNow();
            executor = null;
        }
        // Detectors are freed only once every worker has stopped; freeing them earlier would pull
        // them out from under running detections.
        if (!terminated) {
            Log.error(TAG, "Detections still running, detectors are kept.");
            return;
        }
        // Release detectors.
        for (LQPictureDetector detector : detectors) {
            detector.release();
        }
        detectors.clear();
        Log.debug(TAG, "Released.");
    }
}
