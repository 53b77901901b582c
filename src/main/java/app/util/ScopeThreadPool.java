/*
 * Provides one process-wide ThreadPoolExecutor, built lazily through kotlin.Lazy and LazyInit on
 * the first Companion.getExecutor call. Zero core threads, an effectively unbounded maximum and a
 * SynchronousQueue mean each task goes straight to an idle thread or gets a new one, and idle
 * threads end after 60 seconds. The size and keep-alive fields are read only when the pool is
 * first built, and nothing here changes them.
 */
package app.util;

import kotlin.LazyKt;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ScopeThreadPool {
    private static int coreSize = 0;
    /**
     * Equals Integer.MAX_VALUE, so the thread count is bounded only by system resources.
     */
    private static int maxSize = 2147483647;
    private static long keepAliveSeconds = (long)60;
    private final ThreadPoolExecutor executor;
    public static final ScopeThreadPool.Companion Companion = new ScopeThreadPool.Companion(null);
    /**
     * kotlin.lazy defaults to synchronized mode, so concurrent first calls still build the pool
     * only once.
     */
    private static final kotlin.Lazy lazyInstance = LazyKt.lazy(LazyInit.INSTANCE);

    public static final class Companion {
        private final ScopeThreadPool getInstance() {
            return (ScopeThreadPool)ScopeThreadPool.lazyInstance.getValue();
        }

        public final int getCoreSize() {
            return ScopeThreadPool.coreSize;
        }

        public final int getMaxSize() {
            return ScopeThreadPool.maxSize;
        }

        public final long getKeepAliveSeconds() {
            return ScopeThreadPool.keepAliveSeconds;
        }

        public final ThreadPoolExecutor getExecutor() {
            return getInstance().executor;
        }
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    private ScopeThreadPool(int coreSize, int maxSize, long keepAliveSeconds) {
        // Threads come from OkHttp's internal threadFactory, named with this prefix, and the false
        // argument makes them non-daemon.
        this.executor = new ThreadPoolExecutor(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS, new SynchronousQueue(), okhttp3.internal.Util.threadFactory("in Whole scope pool thread ", false));
    }

    public static final int getCoreSize() {
        return coreSize;
    }

    public static final int getMaxSize() {
        return maxSize;
    }

    public static final long getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public static final kotlin.Lazy getLazyInstance() {
        return lazyInstance;
    }

    public static final ThreadPoolExecutor getExecutor(ScopeThreadPool pool) {
        return pool.executor;
    }

    public ScopeThreadPool(int coreSize, int maxSize, long keepAliveSeconds, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(coreSize, maxSize, keepAliveSeconds);
    }

}
