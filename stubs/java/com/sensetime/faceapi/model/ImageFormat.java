// Stand-in for the SenseTime face SDK image format enum (com.sensetime.faceapi.model.ImageFormat).
package com.sensetime.faceapi.model;

public enum ImageFormat {
    BGRA8888(1),
    BGR888(2);

    private final int value;

    ImageFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
