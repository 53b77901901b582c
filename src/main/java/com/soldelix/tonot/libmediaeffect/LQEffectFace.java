/*
 * Gson-mapped face slot of an effect: a name, empty by default, and a blend mode that stays
 * SrcOver unless the JSON's blend key gives SrcAtTop.
 */
package com.soldelix.tonot.libmediaeffect;

import com.google.gson.annotations.SerializedName;

public final class LQEffectFace {
    @SerializedName("name")
    private String mName = "";
    @SerializedName("blend")
    private BlendModel mBlendModel = BlendModel.SrcOver;

    public enum BlendModel {
        SrcOver,
        SrcAtTop,
    }

    public BlendModel getBlendModel() {
        return mBlendModel;
    }

    public String getName() {
        return mName;
    }
}
