/*
 * Wraps a loaded LQMediaEffect and its scene folder path, and gives Java access to data held in
 * the effect's native context: parameters, config bytes, image resources and volume. Parameters
 * are read once, at construction, by parsing JSON bytes from native code with Gson. The other
 * reads go to native code on every call. The face image provider and the map from brand type to
 * path are attached afterwards by the caller and kept for later lookups.
 */
package com.soldelix.tonot.libmediaeffect;

import com.google.gson.Gson;
import com.soldelix.tonot.libmediaeffect.brand.LQEffectBrand;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

@NBSInstrumented
public final class LQEffectPackage {
    /**
     * Stays null when the effect had no native context at construction, and getParams then returns
     * null.
     */
    private LQEffectParams mParams;
    private LQMediaEffect mEffect;
    private String mPackagePath;
    private LQFaceImageResProvider mFaceImageResProvider;
    private Map<LQEffectBrand.BrandType, String> mBrandsPath = new HashMap<>();

    public LQEffectPackage(LQMediaEffect e, String packagePath) {
        mEffect = e;
        mPackagePath = packagePath;
        // Parameters are only available once the native effect context exists
        if (0 != mEffect.getContext()) {
            byte[] bytes = GetEffectParams(mEffect.getContext());
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            // Decoded with the platform default charset, which is UTF-8 on Android.
            InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream);
            Gson gson = new Gson();
            try {
                mParams = NBSGsonInstrumentation.fromJson(gson, inputStreamReader, LQEffectParams.class);
            } catch (Exception ex) {
                Log.error("LQEffectPackage", "parse effect params error " + ex);
                mParams = new LQEffectParams();
            }
        }
    }

    public void setFaceImageResProvider(LQFaceImageResProvider p) {
        mFaceImageResProvider = p;
    }

    public LQFaceImageResProvider getFaceImageResProvider() {
        return mFaceImageResProvider;
    }

    public String getPackagePath() {
        return mPackagePath;
    }

    public LQEffectParams getParams() {
        return mParams;
    }

    /**
     * Returns null without calling native code when the effect is not valid; getEffectConfig and
     * setVolume use the same guard.
     */
    public byte[] getImageRes(String imageName, String path) {
        if (mEffect.isValid()) {
            return GetImageRes(mEffect.getContext(), imageName, path);
        }
        return null;
    }

    public byte[] getEffectConfig() {
        if (mEffect.isValid()) {
            return GetEffectConfig(mEffect.getContext());
        }
        return null;
    }

    public void setVolume(float volume) {
        if (mEffect.isValid()) {
            SetVolume(mEffect.getContext(), volume);
        } else {
            Log.error("LQEffectPacket", "failed to set volume because effect null");
        }
    }

    /**
     * Native entry points; each one takes the effect's native context handle.
     */
    private static native byte[] GetEffectParams(long context);
    private static native byte[] GetEffectConfig(long context);
    private static native byte[] GetImageRes(long context, String imageName, String path);
    private static native void SetVolume(long context, float volume);

    /**
     * Stores the caller's map itself, replacing the default empty map, so later changes to that
     * map show up here.
     */
    public void setBrandsPath(Map<LQEffectBrand.BrandType, String> brandsPath) {
        mBrandsPath = brandsPath;
    }

    /**
     * Returns null for a brand type that has no entry.
     */
    public String getBrandsPath(LQEffectBrand.BrandType type) {
        return mBrandsPath.get(type);
    }
}
