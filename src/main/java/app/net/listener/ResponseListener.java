/*
 * Callback pair reporting whether an HttpRequest succeeded or failed.
 */
package app.net.listener;

import app.net.model.HttpRequest;

public interface ResponseListener {
    void onSuccess(HttpRequest request);
    void onFailure(HttpRequest request);
}
