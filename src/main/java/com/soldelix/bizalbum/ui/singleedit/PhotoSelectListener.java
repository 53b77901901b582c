/*
 * Handles the photo picker panel of the edit screen. A picked photo becomes one render item per
 * element whose element id equals the presenter's current theme, and that list goes to
 * PhotoUpdateTask on a worker thread. The back action opens a class selection dialog that is built
 * once and then reused.
 */
package com.soldelix.bizalbum.ui.singleedit;

import android.app.Dialog;

import com.soldelix.bizalbum.ui.selectphoto.SingleSelectPhotoLayout;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;

import album.theme.dialog.AlbumSelectDialog;
import album.image.AlbumResourceItem;
import album.storage.ElementRelationInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;

public final class PhotoSelectListener implements SingleSelectPhotoLayout.SingleSelectionListener {
    final SingleEditActivity activity;

    PhotoSelectListener(SingleEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPhotoSelected(PhotoInfo info, CheckAlbumItem album) {
        // A null photo does nothing, and so does an element list that is null or empty.
        if (info != null) {
            Collection<ElementRelationInfo> elementRelationInfos = SingleEditActivity.access$getMPresenter$p(this.activity).getDetailItem().getElementRelationInfos();
            if (!(elementRelationInfos == null || elementRelationInfos.isEmpty())) {
                final ArrayList list = new ArrayList();
                for (ElementRelationInfo elementRelationInfo : SingleEditActivity.access$getMPresenter$p(this.activity).getDetailItem().getElementRelationInfos()) {
                    // The theme is the element id stored by showElementPhoto, so only the children
                    // of the tapped photo element are collected.
                    if (Intrinsics.areEqual(elementRelationInfo.getElementId(), SingleEditActivity.access$getMPresenter$p(this.activity).getTheme())) {
                        switch (elementRelationInfo.getType()) {
                            case 0:
                            case 1:
                            case 2:
                                // Types 0, 1 and 2 carry the photo itself: its md5, path and
                                // state.
                                AlbumResourceItem item = new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), info.getMd5(), info.getPath(), info.getState());
                                list.add(item);
                                break;
                            case 105:
                                // Type 105 carries text instead: the photo time formatted with the
                                // element's own format.
                                String result = DateUtils2.formatDateOrDefault(info.getTime(), elementRelationInfo.getFormat());
                                AlbumResourceItem item2 = new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), result, null, 0, 24, null);
                                list.add(item2);
                                break;
                        }
                    }
                }
                // With no matching element, no dialog is shown and no task is queued. The photo is
                // passed twice, so the task's info and photoInfo fields hold the same object.
                if (!list.isEmpty()) {
                    this.activity.showLoadingDialog();
                    ThreadManager.getInstance().execute(new PhotoUpdateTask(list, info, this, album, info));
                }
            }
        }
    }

    @Override
    public void onBack() {
        // The dialog is created only on the first back action and reused afterwards, so setClassId
        // with false runs once, with the presenter's theme id.
        if (this.activity.switchClassDialog == null) {
            this.activity.switchClassDialog = new AlbumSelectDialog(this.activity, new SwitchClassListener(this));
            AlbumSelectDialog dialog = this.activity.switchClassDialog;
            if (dialog != null) {
                dialog.setClassId(SingleEditActivity.access$getMPresenter$p(this.activity).getThemeId(), false);
            }
        }
        Dialog dialog2 = this.activity.switchClassDialog;
        if (dialog2 != null) {
            dialog2.show();
        }
    }
}
