/*
 * Holds capture parameters as public fields, some with fixed defaults and the rest loaded from a
 * CameraConfig that DataCenter.getTaskRunner() supplies. The constructor reads the camera id and
 * preview type, then reloadFromSettings copies nine more values. Most setters write the field and
 * the matching config property together, so the two stay in step. setOutputName changes only the
 * field, and setNoiseReduction changes only the config.
 */
package app.camera.settings;

import com.soldelix.tonot.common.core.DataCenter;

import app.data.local.CameraConfig;

public class CaptureSettings {

    public float smoothing = 0.006f;
    public float threshold = 0.17f;
    public int flashMode = -1;
    public int sceneMode = -1;
    public float minZoom = 15.0f;
    public float maxZoom = 40.0f;
    public float zoomStep = 10.0f;
    public float aspectHint = 0.3f;
    public float ratioOverride = -1;
    public int imageWidth = 80;
    public int imageHeight = 80;
    public int jpegQuality = 40;
    public float gainOverride = -1;
    public int rotation = 90;
    /**
     * The constructor always calls reloadFromSettings, which replaces this -1 with the config's
     * result limit.
     */
    public int bitrateLimit = -1;

    public int frameBudget = 1000;
    /**
     * 268435456 is 2^28 bytes, which is 256 MiB.
     */
    public long memoryLimit = 268435456L;
    /**
     * Taken once, when this instance is built.
     */
    public long startTimeMillis = System.currentTimeMillis();

    /**
     * Field initializers run in the order they are written, so this must stay above
     * autoWhiteBalance and autoExposure, which read it. If it were declared below them, it would
     * still be null when they read it, and they would throw NullPointerException.
     */
    private CameraConfig settings = DataCenter.getTaskRunner();

    public boolean autoWhiteBalance = settings.isGridEnabled();
    public boolean autoExposure = settings.isSoundEnabled();
    public int sensorMode;
    public int isoLevel;
    public String outputName;
    public float focusDistance;
    public float saturation;
    public float contrast;
    public float brightness;
    public float sharpness;
    public int frameRate;
    public float previewScale;
    public int exposureMode;

    /**
     * Overwrites nine fields with the config's current values, so it can be called again later to
     * pick up outside changes. It does not refresh autoWhiteBalance, autoExposure, sensorMode or
     * isoLevel. Each field is paired with a config getter whose name differs from the field, so
     * keep these pairings in step with the setters below.
     */
    public void reloadFromSettings() {
        frameRate = settings.getDelayMs();
        bitrateLimit = settings.getResultLimit();
        brightness = settings.getSensitivityThreshold();
        contrast = settings.getMinScale();
        saturation = settings.getLensAngle();
        sharpness = settings.getFocalLength();
        exposureMode = settings.getFrameRate();
        focusDistance = settings.getZoomStep();
        previewScale = settings.getPreviewScale();
    }
    public CaptureSettings() {
        settings.isAutoFocusEnabled();
        sensorMode = settings.getCameraId();
        isoLevel = settings.getPreviewType();

        // Runs after sensorMode and isoLevel are set, so construction loads all thirteen
        // config-backed values.
        reloadFromSettings();
    }

    public void setAutoExposure(boolean autoExposure) {
        this.autoExposure = autoExposure;
        settings.setSoundEnabled(autoExposure);
    }

    public void setSensorMode(int sensorMode) {
        this.sensorMode = sensorMode;
        settings.setCameraId(sensorMode);
    }

    public void setIsoLevel(int isoLevel) {
        this.isoLevel = isoLevel;
        settings.setPreviewType(isoLevel);
    }

    public void setAutoWhiteBalance(boolean autoWhiteBalance) {
        this.autoWhiteBalance = autoWhiteBalance;
        settings.setGridEnabled(autoWhiteBalance);
    }

    /**
     * Kept only in memory and never written to the config, so it is null until this is called.
     */
    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public void setFocusDistance(float focusDistance) {
        this.focusDistance = focusDistance;
        settings.setZoomStep(focusDistance);
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        settings.setLensAngle(saturation);
    }

    public void setExposureMode(int exposureMode) {
        this.exposureMode = exposureMode;
        settings.setFrameRate(exposureMode);
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        settings.setMinScale(contrast);
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        settings.setSensitivityThreshold(brightness);
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
        settings.setFocalLength(sharpness);
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        settings.setDelayMs(frameRate);
    }

    public void setPreviewScale(float previewScale) {
        this.previewScale = previewScale;
        settings.setPreviewScale(previewScale);
    }

    /**
     * No field backs this value; it exists only in the config.
     */
    public void setNoiseReduction(boolean enabled) {
        settings.setAutoFocusEnabled(enabled);
    }
}
