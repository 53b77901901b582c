/*
 * Describes one album page as Gson reads it from a sheet's json: its layout, resource, theme,
 * type, tag and the elements placed on it. findElement scans the elements in order and returns the
 * first one whose id equals the given id, or null when none matches.
 */
package com.soldelix.tonot.libmediaeffect.album_D;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumElement;

/**
 * There is no explicit constructor, so Gson keeps the initial values for missing keys. An absent
 * "elements" key yields an empty array, not null.
 */
@Deprecated
public final class LQAlbumPage {
    @SerializedName("id")
    private String mId = "";
    @SerializedName("layout")
    private String mLayout = "";
    @SerializedName("res")
    private String mRes = "";
    @SerializedName("name")
    private String mName = "";
    @SerializedName("theme")
    private String mTheme = "";
    @SerializedName("type")
    private Type mType = Type.Normal;
    @SerializedName("tag")
    private int mTag = 0;
    @SerializedName("elements")
    private LQAlbumElement[] mElements = new LQAlbumElement[0];

    public final LQAlbumElement[] getElements() {
        return mElements;
    }

    public final String getId() {
        return mId;
    }

    public final String getLayout() {
        return mLayout;
    }

    public final String getName() {
        return mName;
    }

    public final String getRes() {
        return mRes;
    }

    public final String getTheme() {
        return mTheme;
    }

    public final Type getType() {
        return mType;
    }

    public final int getTag() {
        return mTag;
    }

    public final LQAlbumElement findElement(String id) {
        for (LQAlbumElement element : mElements) {
            // compareTo returns 0 only for equal strings, so this is an exact, case-sensitive
            // match. The id passed in must be non-null.
            if (id.compareTo(element.getId()) == 0) {
                return element;
            }
        }

        return null;
    }

    public enum Type {
        Normal,
        ShareAble,
        ShareReadyOnly
    }
}
