/*
 * Listener for the album selection dialog. A class change opens the class-switch route for a
 * result, using SWITCH_CLASS, and onActivityResult feeds the result back into the dialog. A chosen
 * album goes straight to the photo picker.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import album.theme.dialog.AlbumSelectDialog;

import com.soldelix.bizgroup.model.CheckAlbumItem;

public final class SwitchClassListener implements AlbumSelectDialog.OnAlbumSelectListener {

    final PhotoSelectListener listener;

    SwitchClassListener(PhotoSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClassChanged(String classId) {
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/switchClass").withString("classId", classId).navigation(listener.activity, MultiEditActivity.SWITCH_CLASS);
    }

    @Override
    public void onItemSelected(CheckAlbumItem item, String name) {
        listener.activity.mSelectPhotoView.setAlbum(item, name);
    }
}
