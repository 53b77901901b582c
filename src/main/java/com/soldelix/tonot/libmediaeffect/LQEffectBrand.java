/*
 * Holds a brand's name, horizontal and vertical alignment and colour type as read from JSON by
 * Gson under the keys given in the annotations. Each field starts with a default, centered and
 * Normal, which stays in place when its key is absent.
 */
package com.soldelix.tonot.libmediaeffect;

import com.google.gson.annotations.SerializedName;

public final class LQEffectBrand {
    @SerializedName("name")
    private String mName = "";

    @SerializedName("alignX")
    private AlignX mAlignX = AlignX.Center;

    @SerializedName("alignY")
    private AlignY mAlignY = AlignY.Center;

    @SerializedName("type")
    private Type mType = Type.Normal;

    enum AlignY {
        Center,
        Top,
        Bottom
    }

    enum AlignX {
        Center,
        Left,
        Right
    }

    enum Type {
        Normal,
        White,
        Black,
    }

    public String getName() {
        return mName;
    }

    public AlignX getAlignX() {
        return mAlignX;
    }

    public AlignY getAlignY() {
        return mAlignY;
    }

    public Type getType() {
        return mType;
    }
}
