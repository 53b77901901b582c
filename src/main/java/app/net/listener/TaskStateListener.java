/*
 * Callback contract tracing an HttpRequest through a queue: its queue index, then start, progress,
 * pause, resume and cancel with progress values, and finally finish.
 */
package app.net.listener;

import app.net.model.HttpRequest;

public interface TaskStateListener {
    void onQueued(HttpRequest request, int index);
    void onStarted(HttpRequest request);
    void onFinished(HttpRequest request);
    void onProgress(HttpRequest request, int progress);
    void onPaused(HttpRequest request, int progress);
    void onResumed(HttpRequest request, int progress);
    void onCancelled(HttpRequest request, int progress);
}
