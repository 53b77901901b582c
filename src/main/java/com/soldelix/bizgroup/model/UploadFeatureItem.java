/*
 * Describes one face feature for upload or query: a feature string, an owner id, and quality, yaw
 * and pitch values, with no checks on any of them.
 */
package com.soldelix.bizgroup.model;

import com.google.gson.annotations.SerializedName;

public class UploadFeatureItem {
    /**
     * Gson reads and writes these fields under short JSON keys, so renaming a Java field is
     * harmless but changing a key breaks the wire format.
     */
    @SerializedName("f")
    private String feature;
    @SerializedName("p")
    private float pitch;
    @SerializedName("q")
    private float quality;
    @SerializedName("id")
    private String userId;
    @SerializedName("y")
    private float yaw;

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFeature() {
        return this.feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public float getQuality() {
        return this.quality;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public float getYaw() {
        return this.yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return this.pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
}
