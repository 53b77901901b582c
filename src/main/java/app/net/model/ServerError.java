/*
 * Immutable server error reply that adds a trace id, retry count, reason and source to the
 * inherited status code and message.
 */
package app.net.model;

public class ServerError extends StatusResponse {

    private final String traceId;
    private final int retryCount;
    private final String reason;
    private final String source;

    /**
     * Code and message sit between reason and source in the argument list and are passed to the
     * parent.
     */
    public ServerError(String traceId, int retryCount, String reason, int code, String message, String source) {
        super(code, message);
        this.traceId = traceId;
        this.retryCount = retryCount;
        this.reason = reason;
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getReason() {
        return reason;
    }

    public String getTraceId() {
        return traceId;
    }
}
