package com.soldelix.tonot.common.network;

import f.a.g_2;
import f.a.h_2;
import f.a.q.e_2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RetryPolicyHandler implements e_2<g_2<Throwable>, h_2<?>> {
    public static final int MAX_RETRY_COUNT = 30;
    private static final int DEFAULT_COUNT = 3;
    private int mRetryCount;
    private static final long RETRY_DELAY_SECONDS = 20;

    public RetryPolicyHandler() {
        this(DEFAULT_COUNT);
    }

    public RetryPolicyHandler(int retryCount) {
        mRetryCount = retryCount;
    }

    @Override
    public h_2<?> apply(g_2<Throwable> throwableObservable) {
        return throwableObservable.l(throwable -> retryWithDelay(throwable));
    }

    private h_2<?> retryWithDelay(Throwable throwable) throws Exception {
        mRetryCount--;
        if ((throwable instanceof IOException) && mRetryCount > 0) {
            return g_2.E(RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
        }
        return g_2.j(throwable);
    }
}
