/*
 * Gson model of an element with an ID, labels and images. When a key is absent from the JSON, the
 * field keeps its default of an empty string or empty array rather than null.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.google.gson.annotations.SerializedName;

public final class LQAlbumElement {
    @SerializedName(value = "id")
    private String mId = "";
    @SerializedName(value = "labels")
    private LQAlbumLabel[] mLabels = new LQAlbumLabel[0];
    @SerializedName(value = "images")
    private LQAlbumImage[] mImages = new LQAlbumImage[0];

    public String getId() {
        return mId;
    }
    public LQAlbumImage[] getImages() {
        return mImages;
    }
    public LQAlbumLabel[] getLabels() {
        return mLabels;
    }
}
