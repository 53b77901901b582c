/*
 * Receives choices from the class selection dialog that PhotoSelectListener opens. Picking an
 * album hands it and its name to the photo panel. Changing the class opens the switch-class route
 * for a result with request code 101, which onActivityResult matches to set the new class on the
 * same dialog.
 */
package com.soldelix.bizalbum.ui.singleedit;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizgroup.model.CheckAlbumItem;

import album.theme.dialog.AlbumSelectDialog;

import kotlin.jvm.internal.Intrinsics;

public final class SwitchClassListener implements AlbumSelectDialog.OnAlbumSelectListener {
    final PhotoSelectListener listener;

    SwitchClassListener(PhotoSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(CheckAlbumItem item, String name) {
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(name, "name");
        SingleEditActivity.access$getMSelectPhotoView$p(this.listener.activity).setAlbum(item, name);
    }

    @Override
    public void onClassChanged(String classId) {
        Intrinsics.checkNotNullParameter(classId, "classId");
        ARouter.getInstance().build("/biz/switchClass").withString("classId", classId).navigation(this.listener.activity, 101);
    }
}
