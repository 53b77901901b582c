package app.util;

import g.c0.d.n_2;

final class LazyInit extends n_2<ScopeThreadPool> implements g.c0.c.a<ScopeThreadPool> {
    public static final LazyInit INSTANCE = new LazyInit();

    @Override
    public final ScopeThreadPool c() {
        // Builds a new pool from the Companion size settings each time it is called.
        return new ScopeThreadPool(ScopeThreadPool.Companion.getCoreSize(), ScopeThreadPool.Companion.getMaxSize(), ScopeThreadPool.Companion.getKeepAliveSeconds(), null);
    }

    LazyInit() {
        super(0);
    }
}
