/*
 * Checked exception for network failures holding a code and message, built either from a
 * NetworkErrorCode or from raw values.
 */
package app.net.error;

/**
 * 自定义异常处理
 *
 */
public class NetworkException extends Exception {

    // 异常码
    private final int code;
    // 错误信息
    private final String message;

    public NetworkException(NetworkErrorCode errorCode) {
        this.code = errorCode.code;
        this.message = errorCode.message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Overridden so the stored message is returned, because no message is handed to the Exception
     * superclass constructor.
     */
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format("NetworkException : code = %d, message = %s", code, message);
    }

    public NetworkException(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
