package com.soldelix.libphoto;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class PhotoDrawableIds {

    public static final int selectedIcon = R.drawable.selected_icon;
    public static final int unselectedIcon = R.drawable.unselected_icon;

    private PhotoDrawableIds() {
    }
}
