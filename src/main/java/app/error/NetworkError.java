/*
 * Lists network failures as codes 4000 to 4004, each with a fixed message.
 */
package app.error;

public enum NetworkError
{

    HTTP_BODY_READ_ERROR(4000, "read http body error"),
    HTTP_BODY_PARA_NOT_EXIST(4001, "http body para not exist"),
    HTTP_RESPONSE_FAILED(4002, "http response failed"),
    NETWORK_CONNECT_FAILED(4003, "network connect failed"),
    RETRY_VOICE_FLOW_TOO_MUCH(4004, "retry voice flow too much");
    /**
     * These are package-private, so only code within app.error can read them.
     */
    final int code;
    final String message;

    private NetworkError(int code, String message)
    {
        this.code = code;
        this.message = message;
    }
}
