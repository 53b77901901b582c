/*
 * Header or footer settings read by Gson: a layout name, a brand type, a brand id and a top
 * margin.
 */
package com.soldelix.tonot.libmediaeffect.largePicture;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.libmediaeffect.brand.LQEffectBrand;

public final class LQLPHeaderFooter {

    @SerializedName("layout")
    private String mLayout;
    /**
     * Brand type, brand id and margin keep these defaults (Normal, an empty id, 0) when the JSON
     * omits them, since Gson keeps the initializers of the no-arg constructor.
     */
    @SerializedName("brandType")
    private LQEffectBrand.BrandType mBrandType = LQEffectBrand.BrandType.Normal;
    @SerializedName("brandId")
    private String mBrandId = "";
    @SerializedName("marginTop")
    private float mMarginTop = 0f;

    LQLPHeaderFooter() {
    }

    public String getBrandId() {
        return mBrandId;
    }

    public LQEffectBrand.BrandType getBrandType() {
        return mBrandType;
    }

    public String getLayout() {
        return mLayout;
    }

    public float getMarginTop() {
        return mMarginTop;
    }
}
