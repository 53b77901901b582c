/*
 * Gson model of a brand placement: its name, horizontal and vertical alignment, and its type,
 * which LQBrandsConfig.fetchBrand maps to a configured brand entry. Missing keys leave Center,
 * Center, Normal and an empty name.
 */
package com.soldelix.tonot.libmediaeffect.brand;

import com.google.gson.annotations.SerializedName;

public final class LQEffectBrand {
    @SerializedName("name")
    private String mName = "";
    @SerializedName("alignX")
    private AlignX mAlignX = AlignX.Center;
    @SerializedName("alignY")
    private AlignY mAlignY = AlignY.Center;

    @SerializedName("type")
    private BrandType mType = BrandType.Normal;

    public enum AlignX {
        Center,
        Left,
        Right,
    }

    public enum AlignY {
        Center,
        Top,
        Bottom
    }

    public enum BrandType {
        Normal,
        White
    }

    public AlignX getAlignX() {
        return mAlignX;
    }

    public AlignY getAlignY() {
        return mAlignY;
    }

    public String getName() {
        return mName;
    }

    public BrandType getType() {
        return mType;
    }
}
