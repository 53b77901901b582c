package com.soldelix.tonot.libmediaeffect;

import com.google.gson.u.c_2;

/**
 * Unless set otherwise, a brand has an empty name, is centered on both axes and has the Normal
 * type.
 */
public final class LQEffectBrand {
    @c_2("name")
    private String mName = "";

    @c_2("alignX")
    private AlignX mAlignX = AlignX.Center;

    @c_2("alignY")
    private AlignY mAlignY = AlignY.Center;

    @c_2("type")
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
