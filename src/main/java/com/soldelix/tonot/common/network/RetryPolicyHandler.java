/*
 * Decides for each upstream error whether to resubscribe after a 20-second timer or to pass the
 * error on, in the shape of an RxJava retryWhen function. The budget in mRetryCount lives on the
 * instance, so every error the instance handles draws on it.
 */
package com.soldelix.tonot.common.network;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RetryPolicyHandler implements Function<Observable<Throwable>, ObservableSource<?>> {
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
    public ObservableSource<?> apply(Observable<Throwable> throwableObservable) {
        return throwableObservable.flatMap(throwable -> retryWithDelay(throwable));
    }

    private ObservableSource<?> retryWithDelay(Throwable throwable) throws Exception {
        // The count is decremented before the test. With the default of 3, the first two
        // IOExceptions each get a retry and the third is passed on. A starting count of 1 or less
        // allows no retry, and any other error type ends at once.
        mRetryCount--;
        if ((throwable instanceof IOException) && mRetryCount > 0) {
            return Observable.timer(RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
        }
        return Observable.error(throwable);
    }
}
