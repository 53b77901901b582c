package com.soldelix.libphoto;

/**
 * Toolbar menu resource; the fragment looks up the folder spinner inside it.
 */
public final class PhotoTitleIds {

    public static final int titleRes = R.menu.photo_menu;
}
