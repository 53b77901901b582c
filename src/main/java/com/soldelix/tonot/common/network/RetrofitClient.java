/*
 * Builds one Retrofit instance on top of an OkHttpClient that adds identity headers and checks
 * JSON error codes, plus a second bare OkHttpClient with its own two-thread pool. The constructor
 * builds both clients before Retrofit because the Retrofit builder is handed the main client.
 * instance() returns one lazily created shared object through the holder class. Services from
 * createApiService all send through the main client, while getPureClient hands out the bare one
 * for direct OkHttp calls.
 */
package com.soldelix.tonot.common.network;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;

import app.config.ApiUrls;
import app.util.ScopeThreadPool;

import okhttp3.internal.Util;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

@NBSInstrumented
public class RetrofitClient {
    private static final int MAX_CONCURRENT_REQUEST = 2;

    private Retrofit mRetrofit;

    private OkHttpClient mHttpClient;

    private OkHttpClient mPureClient;

    /**
     * The holder class is initialized only when instance() first reads it, so the JVM creates
     * INSTANCE once, lazily, without explicit locking. The constructor stays public, so calling
     * new builds a separate set of clients and pools.
     */
    private static class Holder {
        private static final RetrofitClient INSTANCE = new RetrofitClient();
    }

    public static RetrofitClient instance() {
        return Holder.INSTANCE;
    }

    public RetrofitClient() {
        mHttpClient = buildOkHttpClient();
        mPureClient = buildPureOkHttpClient();
        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit rejects a base URL whose path does not end in a slash.
        builder.baseUrl(ApiUrls.BASE_URL);
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        // Lets service methods return RxJava 2 types such as Observable; methods returning Call
        // need no adapter.
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.client(mHttpClient);
        mRetrofit = builder.build();
    }

    private OkHttpClient buildOkHttpClient() {
        // Calls on the main client run on the executor from ScopeThreadPool rather than on a pool
        // of the client's own.
        ThreadPoolExecutor threadPoolExecutor = ScopeThreadPool.Companion.getExecutor();
        Dispatcher dispatcher = new Dispatcher(threadPoolExecutor);
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.retryOnConnectionFailure(true);
        okBuilder.dispatcher(dispatcher);
        okBuilder.connectTimeout(20, TimeUnit.SECONDS);
        okBuilder.readTimeout(40, TimeUnit.SECONDS);
        okBuilder.writeTimeout(40, TimeUnit.SECONDS);
        // Application interceptors run in the order added. LoggingInterceptor sees the request
        // before TokenInterceptor adds its headers, and sees the response after TokenInterceptor
        // has re-buffered the body.
        okBuilder.addInterceptor(new LoggingInterceptor());
        okBuilder.addInterceptor(new TokenInterceptor());
        if (!(okBuilder instanceof OkHttpClient.Builder)) {
            return okBuilder.build();
        }
        return NBSOkHttp3Instrumentation.builderInit(okBuilder);
    }

    private OkHttpClient buildPureOkHttpClient() {
        // Two core and two maximum threads with an unbounded queue, so extra tasks wait instead of
        // spawning threads. With allowCoreThreadTimeOut below, a thread idle for 60 seconds ends,
        // and the pool can shrink to zero.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(MAX_CONCURRENT_REQUEST, MAX_CONCURRENT_REQUEST, 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                Util.threadFactory("share retrofit dispatch", false));
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        Dispatcher dispatcher = new Dispatcher(threadPoolExecutor);
        // Caps running calls at two to match the pool, and the dispatcher queues the rest. No
        // interceptors are added, so requests from this client carry no token headers and skip the
        // error-code check.
        dispatcher.setMaxRequests(MAX_CONCURRENT_REQUEST);
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.dispatcher(dispatcher);
        okBuilder.connectTimeout(20, TimeUnit.SECONDS);
        okBuilder.readTimeout(40, TimeUnit.SECONDS);
        okBuilder.writeTimeout(40, TimeUnit.SECONDS);
        if (!(okBuilder instanceof OkHttpClient.Builder)) {
            return okBuilder.build();
        }
        return NBSOkHttp3Instrumentation.builderInit(okBuilder);
    }

    public <T> T createApiService(Class<T> clazz) {
        return mRetrofit.create(clazz);
    }

    /**
     * Returns the executor behind the dispatcher of the client from getHttpClient, not the pure
     * client's pool.
     */
    public ExecutorService getExecutorServiceOfOkHttp() {
        return getHttpClient().dispatcher().executorService();
    }

    public OkHttpClient getHttpClient() {
        return mHttpClient;
    }

    public OkHttpClient getPureClient() {
        return mPureClient;
    }
}
