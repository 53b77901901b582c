/*
 * Receives a NetworkTask's progress: onSending before the first attempt, onError for each non-2xx
 * reply, onRetry for each repeat, and onSuccess, onFailure or onCancel as outcomes.
 */
package app.net.task;

import app.net.error.NetworkException;
import app.net.model.StatusResponse;

public interface TaskCallback<T extends StatusResponse> {
    void onSuccess(ApiRequest request, T response);
    void onCancel(ApiRequest request, boolean mayInterruptIfRunning);
    void onFailure(ApiRequest request, NetworkException exception);
    void onRetry(ApiRequest request, int retryCount);
    void onError(ApiRequest request, int code, String message);
    void onSending(ApiRequest request);
}
