/*
 * Runs the camera only while the fragment is both resumed and not hidden, since a fragment
 * switched out by show/hide stays resumed. onResume and onHiddenChanged start it, while onPause,
 * hiding and onDestroyView stop it. The running flag keeps resumeScreen and pauseScreen paired, so
 * neither is called twice in a row. onStop also stops the screen, and onDestroyView destroys it
 * and drops the reference.
 */
package com.soldelix.camera.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.memory.R;
import com.soldelix.tonot.uibase.PageFragment;

/**
 * The camera tab of the home screen: hosts CameraScreen on its layout and runs the camera while
 * the tab is shown and resumed.
 */
public class CameraFragment extends PageFragment {
    private CameraScreen cameraScreen;
    /**
     * True between a resumeScreen and its matching pauseScreen. The guards in startCamera and
     * stopCamera depend on it.
     */
    private boolean running;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_camera, container, false);
        cameraScreen = new CameraScreen(requireActivity(), root, null);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopCamera();
        } else if (isResumed()) {
            startCamera();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (cameraScreen != null) {
            cameraScreen.stopScreen();
        }
    }

    @Override
    public void onDestroyView() {
        // Pauses a running screen before destroying it. cameraScreen is then nulled, so later
        // lifecycle calls do nothing until onCreateView builds a new one.
        stopCamera();
        if (cameraScreen != null) {
            cameraScreen.destroyScreen();
            cameraScreen = null;
        }
        super.onDestroyView();
    }

    private void startCamera() {
        if (cameraScreen != null && !running) {
            running = true;
            cameraScreen.resumeScreen();
        }
    }

    private void stopCamera() {
        if (cameraScreen != null && running) {
            running = false;
            cameraScreen.pauseScreen();
        }
    }
}
