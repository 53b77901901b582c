/*
 * Checked exception carrying a numeric code and message; AudioRecognizer catches it during HTTP
 * client setup and rethrows its code and message as a RecognizeException.
 */
package app.asr.error;

/**
 * 自定义的异常处理
 */
public class TaskException extends Exception {

    /** 异常码 */
    private final int code;
    /** 错误信息 */
    private final String message;

    public TaskException(int code,  String message){
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format("TaskException : code = %d, message = %s", code, message);
    }

    /**
     * Delegates to the two-argument constructor, e.g. OK_HTTP_CLIENT_INIT_FAILED yields code -401
     * and message "okHttpClient init failed".
     */
    public TaskException(TaskErrorCode errorCode) {
        this(errorCode.code, errorCode.message);
    }
}
