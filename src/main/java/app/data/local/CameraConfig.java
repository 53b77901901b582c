/*
 * Exposes camera settings as typed getters and setters over a BaseConfig store created with the
 * name cameraconfig and a Looper. Each setting sits under a fixed integer key, and each getter
 * passes its default as the second argument. The int and boolean setters call commit right after
 * storing, while the float setters only call setFloat.
 */
package app.data.local;

import android.os.Looper;

import app.data.base.BaseConfig;

public class CameraConfig extends BaseConfig {
    public CameraConfig(CommonDatabaseHelper helper, Looper looper) {
        super(helper, "cameraconfig", looper);
    }

    public int getCameraId() {
        // Each key number here belongs to exactly one setting, and a setting's getter and setter
        // must pass the same key.
        return getInt(2, 1);
    }

    public int getPreviewType() {
        return getInt(4, 0);
    }

    public boolean isGridEnabled() {
        return getBoolean(1, true);
    }

    public boolean isAutoFocusEnabled() {
        return getBoolean(3, true);
    }

    public float getSensitivityThreshold() {
        return getFloat(35, 0.0015f);
    }

    public float getLensAngle() {
        return getFloat(37, 45.0f);
    }

    public int getDelayMs() {
        return getInt(34, 500);
    }

    public float getMinScale() {
        return getFloat(36, 0.2f);
    }

    public float getZoomStep() {
        return getFloat(41, 0.15f);
    }

    public int getFrameRate() {
        return getInt(40, 40);
    }

    public float getFocalLength() {
        return getFloat(38, 65.0f);
    }

    public int getResultLimit() {
        // No setter in this class writes key 39, so this class never changes what is stored there.
        return getInt(39, -1);
    }

    public float getPreviewScale() {
        return getFloat(42, 1.0f);
    }

    public boolean isSoundEnabled() {
        return getBoolean(43, true);
    }

    public void setCameraId(int id) {
        setInt(2, id);
        commit();
    }

    public void setPreviewType(int type) {
        setInt(4, type);
        commit();
    }

    public void setGridEnabled(boolean enable) {
        setBoolean(1, enable);
        commit();
    }

    public void setAutoFocusEnabled(boolean enable) {
        setBoolean(3, enable);
        commit();
    }

    public void setSensitivityThreshold(float threshold) {
        // Unlike setDelayMs and the boolean setters, no commit follows; the value is only passed
        // to setFloat.
        setFloat(35, threshold);
    }

    public void setLensAngle(float angle) {
        setFloat(37, angle);
    }

    public void setDelayMs(int delays) {
        setInt(34, delays);
        commit();
    }

    public void setMinScale(float scale) {
        setFloat(36, scale);
    }

    public void setZoomStep(float step) {
        setFloat(41, step);
    }

    public void setFrameRate(int frameRate) {
        setInt(40, frameRate);
        commit();
    }

    public void setFocalLength(float Length) {
        setFloat(38, Length);
    }

    public void setPreviewScale(float scale) {
        setFloat(42, scale);
    }

    public void setSoundEnabled(boolean enable) {
        setBoolean(43, enable);
        commit();
    }
}
