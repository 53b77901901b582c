/*
 * Connects the photo picker to the page being edited. A chosen photo becomes resource items for
 * the elements that share the element id last selected in the scene, and SavePhotoTask applies
 * them off the UI thread. Going back from the picker opens an album selection dialog, which is
 * created once and kept on the activity.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import android.app.Dialog;
import android.text.TextUtils;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.ui.selectphoto.SingleSelectPhotoLayout;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;

import album.theme.dialog.AlbumSelectDialog;
import album.image.AlbumResourceItem;
import album.storage.ElementRelationInfo;

import java.util.ArrayList;

public final class PhotoSelectListener implements SingleSelectPhotoLayout.SingleSelectionListener {

    final MultiEditActivity activity;

    PhotoSelectListener(MultiEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPhotoSelected(final PhotoInfo info, final CheckAlbumItem album) {
        // A null photo, or an out-of-range page index, is ignored.
        if (info != null) {
            if (activity.getEditPresenter().getSelectIndex() < activity.getEditPresenter().getData().size()) {
                SingleDetailItem single = activity.getEditPresenter().getData().get(activity.getEditPresenter().getSelectIndex());
                final ArrayList elements = new ArrayList();
                for (ElementRelationInfo element : single.getElementRelationInfos()) {
                    // The presenter title holds the element id stored by selectPhotoElement, so
                    // only elements of that group are considered.
                    if (TextUtils.equals(element.getElementId(), activity.getEditPresenter().getTitle())) {
                        // Photo types 0 to 2 take the photo's md5, path and state. A type-105 date
                        // element in the same group takes the photo's time in its own format.
                        // Other types add nothing.
                        switch (element.getType()) {
                            case 0:
                            case 1:
                            case 2:
                                String childElementId = element.getChildElementId();
                                boolean isFullType = element.isFullType();
                                String md5 = info.getMd5();
                                String path = info.getPath();
                                int state = info.getState();
                                AlbumResourceItem albumResourceItem = new AlbumResourceItem(childElementId, isFullType, md5, path, state);
                                elements.add(albumResourceItem);
                                break;
                            case 105:
                                String dateElementId = element.getChildElementId();
                                boolean dateFullType = element.isFullType();
                                String dateText = DateUtils2.formatDateOrDefault(info.getTime(), element.getFormat());
                                AlbumResourceItem albumResourceItem2 = new AlbumResourceItem(dateElementId, dateFullType, dateText, null, 0, 24, null);
                                elements.add(albumResourceItem2);
                        }
                    }
                }

                // With no matching element, no task starts and no loading dialog is shown.
                if (!elements.isEmpty()) {
                    activity.showLoadingDialog();
                    // The same PhotoInfo is passed twice, as both photo and info.
                    ThreadManager.getInstance().execute(new SavePhotoTask(single, elements, info, this, info, album));
                }
            }

        }
    }

    @Override
    public void onBack() {
        // On first use the dialog is created with the current user id as its starting class. Later
        // calls reuse it and only show it.
        if (activity.mSwitchClassDialog == null) {
            activity.mSwitchClassDialog = new AlbumSelectDialog(activity, new SwitchClassListener(this));
            AlbumSelectDialog dialog = activity.mSwitchClassDialog;
            if (dialog != null) {
                dialog.setClassId(activity.getEditPresenter().getUserId(), false);
            }
        }

        Dialog shownDialog = activity.mSwitchClassDialog;
        if (shownDialog != null) {
            shownDialog.show();
        }
    }
}
