/*
 * Landmark point counts of 21, 106 or 240, each mapped by getValue to a distinct single-bit int
 * code.
 */
package com.sensetime.faceapi.model;

/**
 * 关键点数
 */
public enum LandmarkPointCount {

    POINT_COUNT_21(0x00000100),

    POINT_COUNT_106(0x00000200),

    POINT_COUNT_240(0x00000400);

    final int value;

    LandmarkPointCount(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
