package com.soldelix.tonot.common.network;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;

import app.config.ApiUrls;
import app.util.ScopeThreadPool;

import j.g0.c_2;
import j.n_2;
import j.x;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import n.s;
import n.x.a.h_2;

@NBSInstrumented
public class RetrofitClient {
    private static final int MAX_CONCURRENT_REQUEST = 2;

    private s mRetrofit;

    private x mHttpClient;

    private x mPureClient;

    private static class Holder {
        private static final RetrofitClient INSTANCE = new RetrofitClient();
    }

    public static RetrofitClient instance() {
        return Holder.INSTANCE;
    }

    public RetrofitClient() {
        mHttpClient = buildOkHttpClient();
        mPureClient = buildPureOkHttpClient();
        s.b builder = new s.b();
        builder.c(ApiUrls.BASE_URL);
        builder.b(n.y.a.a.f());
        builder.a(h_2.d());
        builder.g(mHttpClient);
        mRetrofit = builder.e();
    }

    private x buildOkHttpClient() {
        ThreadPoolExecutor threadPoolExecutor = ScopeThreadPool.Companion.getExecutor();
        n_2 dispatcher = new n_2(threadPoolExecutor);
        x.b okBuilder = new x.b();
        okBuilder.m(true);
        okBuilder.f(dispatcher);
        okBuilder.e(20, TimeUnit.SECONDS);
        okBuilder.l(40, TimeUnit.SECONDS);
        okBuilder.n(40, TimeUnit.SECONDS);
        okBuilder.a(new LoggingInterceptor());
        okBuilder.a(new TokenInterceptor());
        if (!(okBuilder instanceof x.b)) {
            return okBuilder.c();
        }
        return NBSOkHttp3Instrumentation.builderInit(okBuilder);
    }

    private x buildPureOkHttpClient() {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, MAX_CONCURRENT_REQUEST, 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                c_2.G("share retrofit dispatch", false));
        n_2 dispatcher = new n_2(threadPoolExecutor);
        dispatcher.j(MAX_CONCURRENT_REQUEST);
        x.b okBuilder = new x.b();
        okBuilder.f(dispatcher);
        okBuilder.e(20, TimeUnit.SECONDS);
        okBuilder.l(40, TimeUnit.SECONDS);
        okBuilder.n(40, TimeUnit.SECONDS);
        if (!(okBuilder instanceof x.b)) {
            return okBuilder.c();
        }
        return NBSOkHttp3Instrumentation.builderInit(okBuilder);
    }

    public <T> T createApiService(Class<T> clazz) {
        return mRetrofit.b(clazz);
    }

    public ExecutorService getExecutorServiceOfOkHttp() {
        return getHttpClient().j().c();
    }

    public x getHttpClient() {
        return mHttpClient;
    }

    public x getPureClient() {
        return mPureClient;
    }
}
