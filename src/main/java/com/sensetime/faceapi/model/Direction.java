/*
 * Image orientations with int codes from getValue: UP, LEFT, DOWN and RIGHT are single bits, and
 * UNKNOWN sets all four.
 */
package com.sensetime.faceapi.model;

/**
 * 图像角度类型
 */
public enum Direction {

    UP(0x00000001),

    LEFT(0x00000002),

    DOWN(0x00000004),

    RIGHT(0x00000008),

    UNKNOWN(0x0000000f);

    final int value;

    Direction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
