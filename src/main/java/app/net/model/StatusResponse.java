/*
 * Immutable pair of a status code and a message, fixed at construction and shared with subclasses
 * through protected final fields.
 */
package app.net.model;

public class StatusResponse {
    protected final int statusCode;
    protected final String statusMessage;

    public StatusResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
