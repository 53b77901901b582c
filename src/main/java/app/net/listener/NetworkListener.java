/*
 * Callback contract tied to an HttpRequest: it receives raw server messages, a server error with a
 * status code, a recognition failure with its result, and a retry count.
 */
package app.net.listener;

import app.error.RecognizeException;
import app.error.RecognizeResult;
import app.net.model.HttpRequest;
import app.net.model.ServerError;

public interface NetworkListener {
    void onMessage(HttpRequest request, String serverMessage);
    void onResponse(HttpRequest request, ServerError response, int code);
    void onError(HttpRequest request, RecognizeException error, RecognizeResult result);
    void onRetry(HttpRequest request, ServerError response, int times);
}
