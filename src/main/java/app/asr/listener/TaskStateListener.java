package app.asr.listener;

import app.net.model.HttpRequest;

/**
 * Internal end-of-task callbacks of a recognition task, used by AudioRecognizer to drop finished
 * tasks from its list.
 */
public interface TaskStateListener {
    void onFinish(HttpRequest request, boolean isCanceled);

    void onError(HttpRequest request);

    void onCancel(HttpRequest request);

    void onSuccess(HttpRequest request, boolean success);
}
