/*
 * Constants giving the picker fragment's layout and the grid cell's layout as resource ids from
 * the app's R class.
 */
package com.soldelix.libphoto;

import com.soldelix.memory.R;

public final class PhotoLayoutIds {

    public static final int chooseImageLayout = R.layout.fragment_choose_image;

    public static final int photoItemLayout = R.layout.item_photo;

    public static final int folderItemLayout = R.layout.item_choose_folder;
}
