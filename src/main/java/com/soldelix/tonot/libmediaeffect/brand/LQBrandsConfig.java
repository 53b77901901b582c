/*
 * Reads, with Gson, the brand name for each brand type from config.json in a given folder. load
 * returns null after logging when the file can't be read or parsed. fetchBrand maps a
 * LQEffectBrand.BrandType to its "Normal" or "White" entry.
 */
package com.soldelix.tonot.libmediaeffect.brand;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import java.io.FileReader;

@NBSInstrumented
public final class LQBrandsConfig {
    @SerializedName("Normal")
    private String mNormal = "";

    @SerializedName("White")
    private String mWhite = "";

    public String getNormal() {
        return mNormal;
    }

    public String getWhite() {
        return mWhite;
    }

    /**
     * Each constant returns its own field, and a null type throws from the switch. Java requires a
     * return after the switch even when every constant is handled, so the empty string serves as a
     * fallback.
     */
    public String fetchBrand(LQEffectBrand.BrandType type) {
        switch (type) {
            case Normal:
                return mNormal;
            case White:
                return mWhite;
        }
        return "";
    }

    public static LQBrandsConfig load(String path) {
        // The class has only the default constructor, so keys missing from config.json leave their
        // fields as empty strings.
        try (JsonReader reader = new JsonReader(new FileReader(path + "/config.json"))) {
            LQBrandsConfig config = NBSGsonInstrumentation.fromJson(new Gson(), reader, LQBrandsConfig.class);
            return config;
        } catch (Exception e) {
            Logger2.error("LQBrandsConfig", "parse brands config error " + path + " " + e.toString());
        }

        return null;
    }
}
