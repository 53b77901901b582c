/*
 * Lazily created singleton that owns three executors and a main-thread Handler. A 10-to-16-thread
 * pool runs general work, a one-thread scheduler runs delayed work, and a 1-to-10-thread pool
 * serves executeSingle. A task given an ExceptionCallback is wrapped in CallbackRunnable so that a
 * thrown exception can be reported to the callback. A task without one falls through to the
 * threads' uncaught-exception handler, which logs it. Null runnables are never queued; they are
 * reported to the callback when one is supplied. All threads come from one factory that names them
 * and makes them non-daemon with normal priority.
 */
package com.soldelix.tonot.common.utils;

import android.os.Handler;
import android.os.Looper;

import com.winom.olog.Log;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池管理类
 */
public class ThreadManager {
    private static final String TAG = "z";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile ThreadManager instance;
    private static LogUncaughtHandler uncaughtHandler = new LogUncaughtHandler();
    private static final NamedThreadFactory threadFactory = new NamedThreadFactory();
    private ThreadPoolExecutor poolExecutor;
    private ScheduledThreadPoolExecutor scheduledExecutor;
    private ThreadPoolExecutor singleExecutor;
    private Handler mainHandler;

    private ThreadManager(){
        // 线程池
        poolExecutor = new ThreadPoolExecutor(10, 16,
                60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1024 << 7), threadFactory){

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // t is non-null only when the task threw. The callback runs on the worker thread,
                // and after this hook the exception still propagates to the uncaught handler.
                if(t != null){
                    if(r instanceof CallbackRunnable){
                        CallbackRunnable tmp = (CallbackRunnable)r;
                        if(tmp.callback != null){
                            tmp.callback.onError(new Exception(t));
                        }
                    }
                }
            }
        };
        // Core threads also exit after 60 idle seconds, so the pool can shrink to zero threads.
        poolExecutor.allowCoreThreadTimeOut(true);
        scheduledExecutor = new ScheduledThreadPoolExecutor(1, threadFactory){
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                if(t != null){
                    if(r instanceof CallbackRunnable){
                        CallbackRunnable tmp = (CallbackRunnable)r;
                        if(tmp.callback != null){
                            tmp.callback.onError(new Exception(t));
                        }
                    }
                }
            }
        };
        // With one core thread and the same large queue, tasks run one at a time in submission
        // order. Extra threads start, and ordering is lost, only after 131,072 tasks are waiting.
        singleExecutor = new ThreadPoolExecutor(1, 10,
                60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1024 << 7), threadFactory){

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                if(t != null){
                    if(r instanceof CallbackRunnable){
                        CallbackRunnable tmp = (CallbackRunnable)r;
                        if(tmp.callback != null){
                            tmp.callback.onError(new Exception(t));
                        }
                    }
                }
            }
        };

        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static ThreadManager getInstance(){
        // The unsynchronized first check skips the lock once the instance exists; the second check
        // stops two threads from both constructing it.
        if(instance == null){
            synchronized(ThreadManager.class){
                if(instance == null){
                    instance = new ThreadManager();
                }
            }
        }
        return instance;
    }

    public static boolean isMainThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public ThreadPoolExecutor getPoolExecutor() {
        return poolExecutor;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void executeSingle(Runnable runnable){
        executeSingle(runnable, null);
    }

    public void executeSingle(Runnable runnable, ExceptionCallback callback){
        if(runnable == null){
            if(callback != null){
                // Without a callback, a null runnable is dropped silently.
                callback.onError(new Exception("single Runnable is null!"));
            }
            return;
        }
        if(callback == null){
            singleExecutor.execute(runnable);
        }else{
            // The wrapper gives afterExecute a CallbackRunnable to find and a callback to notify.
            CallbackRunnable run = new CallbackRunnable(runnable);
            run.callback = callback;
            singleExecutor.execute(run);
        }
    }

    public void runOnMainThread(Runnable runnable){
        if(runnable != null) {
            // The runnable runs on the main thread after the messages already queued there.
            mainHandler.post(runnable);
        }
    }

    public void runOnMainThreadDelayed(Runnable runnable, long delayMillis){
        if(runnable != null){
            mainHandler.postDelayed(runnable, delayMillis);
        }
    }

    public void execute(Runnable runnable){
        execute(runnable, null);
    }

    public void execute(Runnable runnable, ExceptionCallback callback){
        if(runnable == null){
            if(callback != null){
                callback.onError(new Exception("Runnable is null!"));
            }
            return;
        }
        if(callback == null){
            poolExecutor.execute(runnable);
        }else{
            CallbackRunnable run = new CallbackRunnable(runnable);
            run.callback = callback;
            poolExecutor.execute(run);
        }
    }

    public void executeWithCallback(Runnable runnable, ExceptionCallback callback){
        // Same behavior as execute(runnable, callback).
        execute(runnable, callback);
    }

    public void executeWithErrorCallback(Runnable runnable, ExceptionCallback callback){
        // Same behavior as execute(runnable, callback).
        execute(runnable, callback);
    }

    public void schedule(Runnable runnable, long delayMillis){
        schedule(runnable, delayMillis, null);
    }

    public void schedule(Runnable runnable, long delayMillis, ExceptionCallback callback){
        if(runnable == null){
            if(callback != null){
                callback.onError(new Exception("Runnable is null!"));
            }
            return;
        }
        if(callback == null){
            scheduledExecutor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
        }else{
            final CallbackRunnable run = new CallbackRunnable(runnable);
            run.callback = callback;
            // The scheduler wraps each task in a future that captures its exception, so that
            // exception never reaches afterExecute. This wrapper catches it and calls onError
            // itself; callback is non-null on this branch.
            scheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        run.run();
                    } catch (Throwable t) {
                        run.callback.onError(new Exception(t));
                    }
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    public Future submit(Runnable runnable){
        // No CallbackRunnable is used here. A thrown exception is held in the returned Future and
        // surfaces only through get().
        return poolExecutor.submit(runnable);
    }

    public interface ExceptionCallback{

        void onError(Exception exception);
    }

    private static class NamedThreadFactory implements ThreadFactory{
        /**
         * Only one factory exists, so every thread in all three executors shares the prefix and
         * one running count.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NamedThreadFactory(){
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "myPool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the VM choose its default.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // set uncaught handler
            t.setUncaughtExceptionHandler(uncaughtHandler);
            // New threads inherit daemon status and priority from the thread that creates them.
            // These resets make every pool thread non-daemon with normal priority, whichever
            // caller triggers its creation.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    private static class CallbackRunnable implements Runnable{

        ExceptionCallback callback;
        private Runnable task;

        CallbackRunnable(Runnable task){
            this.task = task;
        }

        @Override
        public void run() {
            // Exceptions pass straight up to the executor, which is where afterExecute sees them.
            task.run();
        }
    }

    /**
     * 记录线程池中未捕获的异常
     */
    private static class LogUncaughtHandler implements Thread.UncaughtExceptionHandler{

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Log.exception(TAG, "ThreadManager catch exception", throwable);
        }
    }

}
