/*
 * Gson model of a sheet file loaded by LQAlbum.loadSheet, holding a typed, named list of pages.
 * findPage returns the first page whose id equals the given id, or null.
 */
package com.soldelix.tonot.libmediaeffect.album_D;

import com.google.gson.annotations.SerializedName;

@Deprecated
public final class LQAlbumSheet {
    @SerializedName("type")
    private Type mType = Type.Normal;
    @SerializedName("id")
    private String mId = "";
    @SerializedName("name")
    private String mName = "";
    @SerializedName("pages")
    private LQAlbumPage[] mPages = new LQAlbumPage[0];

    public final String getId() {
        return mId;
    }

    public final String getName() {
        return mName;
    }

    public final LQAlbumPage[] getPages() {
        return mPages;
    }

    public final Type getType() {
        return mType;
    }

    /**
     * Gson matches these constants by their exact names, and a missing "type" key leaves Normal.
     */
    public enum Type {
        Normal,
        Cover,
        Wide
    }

    public final LQAlbumPage findPage(String id) {
        for (LQAlbumPage page : mPages) {
            if (id.compareTo(page.getId()) == 0) {
                return page;
            }
        }

        return null;
    }
}
