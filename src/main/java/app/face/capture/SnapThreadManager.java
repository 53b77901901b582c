/*
 * Runs tasks on a fixed-size pool whose threads can each own a FaceDetector and FaceAttribute from
 * FaceClusterProxy. start builds the pool and creates all threads, submit queues tasks, and
 * release shuts the pool down and closes everything created. A fair one-permit semaphore keeps
 * submit and the shutdown step exclusive, so no task enters after shutdown begins.
 */
package app.face.capture;

import com.sensetime.faceapi.FaceAttribute;
import com.sensetime.faceapi.FaceDetector;
import com.winom.olog.Log;
import app.face.group.FaceClusterProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SnapThreadManager {
    private ThreadPoolExecutor executor;
    private List<FaceDetector> detectors = new ArrayList<>();
    private List<FaceAttribute> trackers = new ArrayList<>();

    // 设置信号量保证资源同步
    private Semaphore lock = new Semaphore(1, true);

    // 内部线程
    public static class SnapThread extends Thread {
        private FaceDetector detector;
        private FaceAttribute tracker;

        public SnapThread(Runnable runnable) {
            super(runnable);
        }
    }

    /**
     * Pool thread factory, called once per thread, so each thread gets its own detector and
     * attribute.
     */
    private Thread createThread(boolean hasDetector, float ratio, Runnable runnable) {
        SnapThread thread = new SnapThread(runnable);

        if (hasDetector) {
            FaceDetector detector = FaceClusterProxy.createTracker(ratio);
            this.detectors.add(detector);
            thread.detector = detector;
            FaceAttribute tracker = FaceClusterProxy.createClusterModel();
            this.trackers.add(tracker);
            thread.tracker = tracker;
        }

        thread.setPriority(Thread.NORM_PRIORITY);

        Log.debug("SnapThreadManager", "SnapThreadManager opened.");
        return thread;
    }

    private void lockThread() {
        try {
            lock.acquire(1);
        } catch (InterruptedException e) {
            Log.exception("SnapThreadManager", "lockThread failed", e);
            // The permit is still taken, so the caller's unlockThread stays balanced.
            lock.acquireUninterruptibly(1);
        }
    }

    private void unlockThread() {
        lock.release();
    }

    public void start(float ratio, int maxNum, boolean hasDetector) {
        // A live pool is kept and new arguments are ignored until release.
        if (null == executor || executor.isShutdown() || executor.isTerminating() || executor.isTerminated()) {
            executor = new ThreadPoolExecutor(maxNum, maxNum, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> createThread(hasDetector, ratio, r)) {
            };

            // 为确保所有线程均创建，此处发送同等数量的马上结束线程
            for (int i = 0; i < maxNum; ++i) {
                // While fewer than maxNum threads exist, each execute creates one, so these tasks
                // build every thread and detector now.
                executor.execute(() -> {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Log.exception("SnapThreadManager", "ExecutorService failed.", e);
                    }
                });
            }
        }
    }

    public boolean submit(Runnable runnable) {
        lockThread();

        boolean ret = false;
        if (null != executor && !executor.isShutdown()) {
            executor.execute(runnable);
            ret = true;
        }

        unlockThread();
        return ret;
    }

    // 线程处理结束释放
    public void release() {
        try {
            lockThread();
            if (null == executor) {
                unlockThread();
                return;
            }
            // 终止后不允许再提交
            executor.shutdown();
            // Unlocking before the 60-second wait lets concurrent submit return false at once.
            unlockThread();
            executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.exception("SnapThreadManager", "SnapThreadManager release failed.", e);
            // Any failure forces an immediate stop and drops the pool so start rebuilds it.
            executor.shutdownNow();
            executor = null;
        }

        for (FaceDetector detector : detectors) {
            detector.close();
        }
        detectors.clear();
        for (FaceAttribute tracker : trackers) {
            tracker.close();
        }
        trackers.clear();
        Log.debug("SnapThreadManager", "SnapThreadManager released.");
    }
}
