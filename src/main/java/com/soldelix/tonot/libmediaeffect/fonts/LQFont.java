/*
 * Holds a font id and version that Gson reads from the JSON keys id and version; the object is
 * read-only afterwards.
 */
package com.soldelix.tonot.libmediaeffect.fonts;

import com.google.gson.annotations.SerializedName;

public final class LQFont {
    @SerializedName("id")
    private String mId = "";

    @SerializedName("version")
    private int mVersion = 0;

    public String getId() {
        return mId;
    }

    public int getVersion() {
        return mVersion;
    }
}
