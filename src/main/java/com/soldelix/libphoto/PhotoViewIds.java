/*
 * Exposes the app's R.id values under the names the photo package's code uses, so that its views
 * are looked up by these constants. The private constructor leaves only the static fields.
 */
package com.soldelix.libphoto;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class PhotoViewIds {

    public static final int duration = R.id.duration;
    public static final int finish = R.id.finish;
    public static final int folderSpinner = R.id.folderSpinner;
    public static final int gallery = R.id.gallery;
    public static final int leftPanel = R.id.leftPanel;
    public static final int overlay = R.id.overlay;
    public static final int photoList = R.id.photoList;
    public static final int publish = R.id.publish;
    public static final int rightPanel = R.id.rightPanel;
    public static final int selected = R.id.selected;
    public static final int selectedList = R.id.selectedList;
    public static final int thumbnail = R.id.thumbnail;
    public static final int tiledPhoto = R.id.tiledPhoto;

    private PhotoViewIds() {
    }
}
