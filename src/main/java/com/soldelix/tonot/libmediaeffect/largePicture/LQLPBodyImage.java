/*
 * Holds one image slot of a body layout as read from JSON by Gson: its id plus the slot's width
 * and height, exposed through read-only getters.
 */
package com.soldelix.tonot.libmediaeffect.largePicture;

import com.google.gson.annotations.SerializedName;

public final class LQLPBodyImage {

    @SerializedName("id")
    private String mId;
    @SerializedName("width")
    private int mWidth;
    @SerializedName("height")
    private int mHeight;

    LQLPBodyImage() {
    }

    public int getHeight() {
        return mHeight;
    }

    public String getId() {
        return mId;
    }

    public int getWidth() {
        return mWidth;
    }
}
