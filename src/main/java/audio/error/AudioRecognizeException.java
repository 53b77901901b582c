/*
 * A checked exception carrying a numeric code and a message, built from an AudioRecognizeError or
 * from raw values.
 */
package audio.error;

/**
 * 自定义异常
 */
public class AudioRecognizeException extends Exception {
    private final int code;// 错误码
    private final String message;// 错误详细

    /**
     * @param error 错误类型
     */
    public AudioRecognizeException(AudioRecognizeError error) {
        // The superclass gets no message, so getMessage is overridden to return the stored one.
        super();
        this.code = error.code;
        this.message = error.message;
    }


    public AudioRecognizeException(int code, String message) {
        super();
        this.code = code;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return String.format("AudioRecognizeException : code = %d, message = %s", code, message);
    }
}
