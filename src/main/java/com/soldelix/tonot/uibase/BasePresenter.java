/*
 * Base presenter that holds its view weakly and runs posted work on the main thread only while
 * that view is still reachable. Lifecycle callbacks arrive through the annotated methods once it
 * is registered as an observer. On ON_DESTROY it drops pending main-thread messages and clears the
 * view reference, after which posted work and getView do nothing.
 */
package com.soldelix.tonot.uibase;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<V> implements LifecycleObserver {
    /**
     * Subclasses can set this to false to keep pending posted callbacks when ON_DESTROY arrives.
     */
    protected boolean mRemoveCallbacks = true;
    private WeakReference<V> mView;
    /**
     * Created together with mView in setView, so it stays null if the presenter was built with a
     * null view.
     */
    private Handler mHandler;

    public BasePresenter(V view) {
        setView(view);
    }

    /**
     * Checks again when the message runs, because the view may have been collected, or cleared by
     * onDestroy, between posting and running.
     */
    private void runIfViewAlive(Runnable runnable) {
        if (mView == null) {
            return;
        }

        if (mView.get() != null) {
            runnable.run();
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        if (mRemoveCallbacks && mHandler != null) {
            // A null token removes every callback and message posted through this handler.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mView != null) {
            mView.clear();
            mView = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {

    }

    public V getView() {
        return mView == null ? null : mView.get();
    }

    /**
     * Ignored when the runnable is null, when no view was ever set, or when the view is already
     * gone; otherwise it is queued on the main looper and checked once more when it runs.
     */
    public void postIfViewAlive(Runnable runnable) {
        if (mView == null || (runnable == null)) {
            return;
        }

        if (mView.get() != null) {
            mHandler.post(() -> runIfViewAlive(runnable));
        }
    }


    /**
     * A null view is ignored and the previous reference is kept. Each non-null call replaces both
     * the reference and the handler, and messages posted on the old handler stay queued.
     */
    public void setView(V v) {
        if (v != null) {
            mView = new WeakReference<>(v);
            mHandler = new Handler(Looper.getMainLooper());
        }
    }
}
