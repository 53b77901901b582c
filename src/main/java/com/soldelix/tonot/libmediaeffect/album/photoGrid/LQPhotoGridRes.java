/*
 * Bundles a face image with a name and an info string, all set once in the constructor and only
 * read afterwards through the getters.
 */
package com.soldelix.tonot.libmediaeffect.album.photoGrid;

import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;

public class LQPhotoGridRes {
    private LQFaceImage mImageRes = null;
    private String mName = null;
    private String mInfo = null;

    public LQPhotoGridRes(LQFaceImage imageRes, String name, String info) {
        // Throwing here guarantees that every getter returns a non-null value.
        if (imageRes == null || name == null || info == null)
            throw new AssertionError("LQPhotoGridRes create with null");

        this.mImageRes = imageRes;
        this.mName = name;
        this.mInfo = info;
    }

    public String getName() {
        return mName;
    }

    public String getInfo() {
        return mInfo;
    }

    public LQFaceImage getImageRes() {
        return mImageRes;
    }
}
