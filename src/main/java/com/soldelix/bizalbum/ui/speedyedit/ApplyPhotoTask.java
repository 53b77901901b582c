/*
 * Applies one picked photo to the selected page and is run through ThreadManager by
 * SpeedyEditActivity.applyPhotoToItem. It re-encodes the page with the resource list that method
 * built. On a non-empty result it stores the new diff, updates and saves each photo and date
 * element, then posts the row refresh and page save to the UI thread. An empty result changes
 * nothing in the page. It then only closes the loading dialog and shows the save-failed toast on
 * the UI thread.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import android.text.TextUtils;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import com.soldelix.memory.R;
import album.image.AlbumRenderManager;
import album.storage.ElementRelationInfo;

import java.util.ArrayList;

final class ApplyPhotoTask implements Runnable {
    /**
     * The selected list item. run casts it to EditTextItem on every access, so it must be a page
     * row.
     */
    final Object element;
    /**
     * AlbumResourceItem entries from applyPhotoToItem: one for each photo slot of type 0 to 2 and
     * one for each type 105 element.
     */
    final ArrayList resources;
    final PhotoInfo photoInfo;
    final SpeedyEditActivity activity;
    final CheckAlbumItem checkAlbumItem;
    /**
     * Supplies the md5, path, size and time written into elements; photoInfo is read only for its
     * state.
     */
    final PhotoInfo sourcePhoto;

    ApplyPhotoTask(Object obj, ArrayList arrayList, PhotoInfo photoInfo, SpeedyEditActivity speedyEditActivity, CheckAlbumItem checkAlbumItem, PhotoInfo sourcePhoto) {
        this.element = obj;
        this.resources = arrayList;
        this.photoInfo = photoInfo;
        this.activity = speedyEditActivity;
        this.checkAlbumItem = checkAlbumItem;
        this.sourcePhoto = sourcePhoto;
    }

    @Override
    public final void run() {
        AlbumRenderManager albumRenderManager = AlbumRenderManager.INSTANCE;
        String albumId = ((EditTextItem) this.element).getAlbumId();
        String userId = ((EditTextItem) this.element).getUserId();
        String sheetId = ((EditTextItem) this.element).getSheetId();
        String pageId = ((EditTextItem) this.element).getPageInfo().getPageId();
        String diff = ((EditTextItem) this.element).getPageInfo().getDiff();
        CheckAlbumItem checkAlbumItem = this.checkAlbumItem;
        // Without an album item, such as a tap in the smart layout, encodePage gets group id -1.
        int groupId = checkAlbumItem != null ? checkAlbumItem.getGroupId() : -1;
        String encodePage = albumRenderManager.encodePage(albumId, userId, sheetId, pageId, this.resources, diff, false, groupId);
        // The encoded string also serves as the success flag. Null or empty means the page could
        // not be encoded and no element is touched.
        if (!TextUtils.isEmpty(encodePage)) {
            ((EditTextItem) this.element).getPageInfo().setDiff(encodePage);
            for (ElementRelationInfo elementRelationInfo : ((EditTextItem) this.element).getElementRelationInfos()) {
                int type = elementRelationInfo.getType();
                // Types 0, 1 and 2 are the photo slots, the same ones applyPhotoToItem put in the
                // resource list. Types other than these and 105 are neither changed nor saved.
                if (type == 0 || type == 1 || type == 2) {
                    // A photo in state 4 clears md5 and path instead of copying them and leaves
                    // the element's local width and height as they were.
                    if (this.photoInfo.getState() != 4) {
                        elementRelationInfo.setMd5(this.sourcePhoto.getMd5());
                        elementRelationInfo.setPath(this.sourcePhoto.getPath());
                        elementRelationInfo.setLocalWidth(this.sourcePhoto.getWidth());
                        elementRelationInfo.setLocalHeight(this.sourcePhoto.getHeight());
                        elementRelationInfo.setEdited(1);
                    } else {
                        elementRelationInfo.setMd5("");
                        elementRelationInfo.setPath("");
                        elementRelationInfo.setEdited(1);
                    }
                    SpeedyEditActivity.access$getMPresenter$p(this.activity).saveElement(elementRelationInfo);
                } else if (type == 105) {
                    elementRelationInfo.setMd5(DateUtils2.formatDateOrDefault(this.sourcePhoto.getTime(), elementRelationInfo.getFormat()));
                    elementRelationInfo.setEdited(1);
                    SpeedyEditActivity.access$getMPresenter$p(this.activity).saveElement(elementRelationInfo);
                }
            }
            // The runnable reads the presenter's selected index when it runs, not when the task
            // was made. Payloads 1 and 2 go to whichever row is selected then, and the page info
            // is saved after the refresh.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    SpeedyEditActivity.access$getMAdapter$p(activity)
                            .notifyItemChanged(SpeedyEditActivity.access$getMPresenter$p(activity).getSelectIndex(), Integer.valueOf(1));
                    SpeedyEditActivity.access$getMAdapter$p(activity)
                            .notifyItemChanged(SpeedyEditActivity.access$getMPresenter$p(activity).getSelectIndex(), Integer.valueOf(2));
                    SpeedyEditActivity.access$getMPresenter$p(activity).savePageInfo(((EditTextItem) element).getPageInfo());
                    activity.dismissLoadingDialog();
                }
            });
            return;
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                activity.dismissLoadingDialog();
                ToastHelper.getInstance().showShortToast(activity, R.string.save_failed);
            }
        });
    }
}
