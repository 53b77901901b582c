/*
 * Gson-mapped output settings of an effect: scale mode, output size, frame rate, and the lists of
 * brand and face slots. Fields keep their defaults (Fill, 720x1280, 24 FPS, empty lists) when the
 * JSON leaves them out. The renderer paces frames from the FPS and sizes its frame bitmap from the
 * output size.
 */
package com.soldelix.tonot.libmediaeffect;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.libmediaeffect.brand.LQEffectBrand;

import java.util.ArrayList;
import java.util.List;

public final class LQEffectParams {
    enum ScaleMode {
        Fill,
        FitWidth,
        FitHeight,
    }
    @SerializedName("ScaleMode")
    private ScaleMode mScaleMode = ScaleMode.Fill;

    @SerializedName("outWidth")
    private int mOutWidth = 720;
    @SerializedName("outHeight")
    private int mOutHeight = 1280;

    /**
     * The renderer divides 1000 by this to get the frame duration in milliseconds; 24 gives 41.
     */
    @SerializedName("FPS")
    private int mFPS = 24;

    @SerializedName("brands")
    private List<LQEffectBrand> mBrands = new ArrayList<>();

    @SerializedName("faces")
    private List<LQEffectFace> mFaces = new ArrayList<>();

    public List<LQEffectBrand> getBrands() {
        return mBrands;
    }

    public int getFPS() {
        return mFPS;
    }

    public List<LQEffectFace> getFaces() {
        return mFaces;
    }

    public int getOutHeight() {
        return mOutHeight;
    }

    public int getOutWidth() {
        return mOutWidth;
    }

    public ScaleMode getScaleMode() {
        return mScaleMode;
    }
}
