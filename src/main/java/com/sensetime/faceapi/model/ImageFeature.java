/*
 * Plain holder for an image's width, height and stride. It is filled either by the three-argument
 * constructor or by the no-argument constructor plus setters. @Keep stops code shrinking from
 * removing or renaming the class.
 */
package com.sensetime.faceapi.model;

import androidx.annotation.Keep;

/**
 * 图片特征
 */
@Keep
public class ImageFeature {
    /**
     * 图片宽度像素
     */
    private int width;
    /**
     * 图片高度像素
     */
    private int height;
    /**
     * 图片stride
     */
    private int stride;

    /**
     * All three fields stay 0 until their setters are called.
     */
    public ImageFeature() {
    }

    public int getHeight() {
        return height;
    }

    public int getStride() {
        return stride;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public ImageFeature(int width, int height, int stride) {
        this.width = width;
        this.height = height;
        this.stride = stride;
    }
}
