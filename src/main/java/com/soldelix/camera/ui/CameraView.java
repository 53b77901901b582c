package com.soldelix.camera.ui;

/**
 * The view side of CameraPresenter; CameraScreen is the camera screen that implements it.
 */
public interface CameraView {
}
