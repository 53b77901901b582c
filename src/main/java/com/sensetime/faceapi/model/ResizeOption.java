/*
 * Image resize choices. Each width option maps to a distinct single-bit code through getValue,
 * while DEFAULT_CONFIG uses 0 and sets no bit.
 */
package com.sensetime.faceapi.model;

/**
 * 图像缩放类型
 */
public enum ResizeOption {

    DEFAULT_CONFIG(0x00000000),

    RESIZE_320W(0x00000002),

    RESIZE_480W(0x00000004),

    RESIZE_640W(0x00000008),

    RESIZE_720W(0x00000010),

    RESIZE_960W(0x00000020),

    RESIZE_1080W(0x00000040),

    RESIZE_1280W(0x00000080);

    final int value;

    ResizeOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
