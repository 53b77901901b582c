/*
 * Reference from a page to its chosen layout resource, keeping only the ID and version; setLayout
 * creates it.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.google.gson.annotations.SerializedName;

public final class LQAlbumPageLayout {
    @SerializedName(value = "id")
    private String mId;
    @SerializedName(value = "version")
    private Integer mVersion;
    LQAlbumPageLayout(String id, int version) {
        mId = id;
        mVersion = version;
    }
    public String getId() {
        return mId;
    }
    public int getVersion() {
        return mVersion;
    }
}
