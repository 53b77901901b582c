/*
 * Supplies the no-argument function that kotlin.Lazy calls once to build the shared
 * ScopeThreadPool from the pool's core size, max size and keep-alive values.
 */
package app.util;

import kotlin.jvm.internal.Lambda;

final class LazyInit extends Lambda<ScopeThreadPool> implements kotlin.jvm.functions.Function0<ScopeThreadPool> {
    public static final LazyInit INSTANCE = new LazyInit();

    @Override
    public final ScopeThreadPool invoke() {
        return new ScopeThreadPool(ScopeThreadPool.Companion.getCoreSize(), ScopeThreadPool.Companion.getMaxSize(), ScopeThreadPool.Companion.getKeepAliveSeconds(), null);
    }

    LazyInit() {
        super(0);
    }
}
