/*
 * Error codes for recognizer setup, each pairing a negative number in the -400 range with a
 * message that TaskException copies.
 */
package app.asr.error;

public enum TaskErrorCode {

    REQUEST_PARA_ERROR(-400, "request para error"),

    OK_HTTP_CLIENT_INIT_FAILED(-401, "okHttpClient init failed");




    int code;
    String message;

    TaskErrorCode(int code, String message){
        this.code = code;
        this.message = message;
    }
}
