// Stand-in for the SenseTime face SDK result codes (com.sensetime.faceapi.model.ResultCode).
package com.sensetime.faceapi.model;

public enum ResultCode {
    OK(0, "ok"),
    E_NO_LIBRARY(-1000, "face SDK native library not available");

    private final int code;
    private final String reason;

    ResultCode(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public static String getReason(int code) {
        for (ResultCode value : values()) {
            if (value.code == code) {
                return value.reason;
            }
        }
        return "unknown";
    }
}
