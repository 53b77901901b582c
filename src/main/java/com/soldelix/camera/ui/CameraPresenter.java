/*
 * Presenter for the camera screen that only passes its view to BasePresenter and keeps no fields
 * of its own.
 */
package com.soldelix.camera.ui;

import com.soldelix.tonot.uibase.BasePresenter;

import java.util.LinkedHashMap;

public class CameraPresenter extends BasePresenter<CameraView> {

    public CameraPresenter(CameraView cameraView) {
        super(cameraView);
        new LinkedHashMap<>();
    }
}
