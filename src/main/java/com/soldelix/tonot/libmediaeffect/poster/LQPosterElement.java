/*
 * Holds one poster element parsed from JSON: an id plus its image and label lists. Keys absent
 * from the JSON keep the empty defaults below, since Gson fills an object made through the
 * implicit no-argument constructor.
 */
package com.soldelix.tonot.libmediaeffect.poster;

import com.google.gson.annotations.SerializedName;

public final class LQPosterElement {
    @SerializedName("id")
    private String mId = "";
    @SerializedName("images")
    private LQPosterImage[] mImages = new LQPosterImage[0];
    @SerializedName("labels")
    private LQPosterLabel[] mLabels = new LQPosterLabel[0];

    public String getId() {
        return this.mId;
    }

    public LQPosterImage[] getImages() {
        return this.mImages;
    }

    public LQPosterLabel[] getLabels() {
        return this.mLabels;
    }
}
