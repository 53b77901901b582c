/*
 * Holds the toolbar menu resource that the picker fragment installs through setToolbarMenu.
 */
package com.soldelix.libphoto;

import com.soldelix.memory.R;

public final class PhotoTitleIds {

    public static final int titleRes = R.menu.photo_menu;
}
