/*
 * Wraps a fixed-size thread pool whose threads are TaskThreads. Code running on a pool thread can
 * store the current task and album on Thread.currentThread and read them back later. createPool
 * must be called before execute, and later calls are ignored while a pool exists.
 */
package app.album.mix;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private ThreadPoolExecutor pool;

    public void createPool(int level) {
        if (pool == null) {
            // Core and maximum sizes are both level, and the queue is unbounded, so extra work
            // waits instead of creating threads. MixManager passes 1, which runs loads one at a
            // time in submission order.
            pool = new ThreadPoolExecutor(level, level, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new TaskThread(runnable);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }) {
            };
        }
    }

    public void execute(Runnable run) {
        pool.execute(run);
    }

    /**
     * A pool thread carrying the task and album of the work it is running; the values stay until
     * the next setTask or setAlbum overwrites them.
     */
    public static class TaskThread extends Thread {
        private MixManager.Task task;
        private MixDailyData album;

        public TaskThread(Runnable run) {
            super(run);
        }

        public void setAlbum(MixDailyData album) {
            this.album = album;
        }

        public void setTask(MixManager.Task task) {
            this.task = task;
        }

        public MixDailyData getAlbum() {
            return this.album;
        }

        public MixManager.Task getTask() {
            return this.task;
        }
    }
}
