/*
 * Holds an album item's progress and blank settings as read from JSON by Gson. When a key is
 * absent, the defaults Required and EmptyAble apply.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.google.gson.annotations.SerializedName;

public class LQAlbumItem {

    @SerializedName("progress")
    private Progress mProgress = Progress.Required;

    @SerializedName("blank")
    private Blank mBlank = Blank.EmptyAble;

    public Blank getBlank() {
        return mBlank;
    }

    public Progress getProgress() {
        return mProgress;
    }

    public enum Progress {
        Required,
        Optional
    }

    public enum Blank {
        EmptyAble,
        NonEmpty
    }
}
