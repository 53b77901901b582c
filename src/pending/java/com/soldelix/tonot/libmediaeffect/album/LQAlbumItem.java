package com.soldelix.tonot.libmediaeffect.album;

import com.google.gson.u.c_2;

/**
 * Unless set otherwise, an item is Required for progress and may be left empty.
 */
public class LQAlbumItem {

    @c_2("progress")
    private Progress mProgress = Progress.Required;

    @c_2("blank")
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
