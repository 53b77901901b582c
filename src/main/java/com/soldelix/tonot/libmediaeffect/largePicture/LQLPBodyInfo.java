/*
 * Describes one body layout as read by Gson: a layout name, its image slots and two margins. The
 * combiner groups these layouts by slot count and tells them apart by layout name.
 */
package com.soldelix.tonot.libmediaeffect.largePicture;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class LQLPBodyInfo {

    @SerializedName("layout")
    private String mLayout;
    @SerializedName("images")
    private ArrayList<LQLPBodyImage> mImages;
    /**
     * Both margins stay 0 when the JSON omits them, because Gson builds the object through the
     * no-arg constructor and keeps the field initializers.
     */
    @SerializedName("marginHeader")
    private float mMarginHeader = 0f;
    @SerializedName("marginBody")
    private float mMarginBody = 0f;

    LQLPBodyInfo() {
    }

    public ArrayList<LQLPBodyImage> getImages() {
        return mImages;
    }

    public String getLayout() {
        return mLayout;
    }

    public float getMarginBody() {
        return mMarginBody;
    }

    public float getMarginHeader() {
        return mMarginHeader;
    }
}
