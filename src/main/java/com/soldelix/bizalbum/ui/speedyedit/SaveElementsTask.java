/*
 * Does the background part of SpeedyEditActivity.saveElements. It encodes the page with the edited
 * resources in map. A non-empty diff is stored on the page, the matching elements are updated and
 * saved, SuccessTask is posted and the page info is saved. An empty result posts FailureTask and
 * changes nothing. The map is keyed by child element id, so each element is handled at most once.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import android.text.TextUtils;

import com.soldelix.bizalbum.model.EditTextItem;

import album.image.AlbumRenderManager;
import album.image.AlbumResourceItem;
import album.storage.ElementRelationInfo;

import java.util.ArrayList;
import java.util.HashMap;

final class SaveElementsTask implements Runnable {
    final SpeedyEditActivity activity;
    final HashMap map;
    final EditTextItem item;
    final int position;
    final int payload;
    /**
     * When set, SuccessTask also sends payload 5; onDateSelected sets it for birthday dates that
     * may fill related labels.
     */
    final boolean notifyLinked;

    SaveElementsTask(SpeedyEditActivity speedyEditActivity, HashMap hashMap, EditTextItem editTextItem, int position, int payload, boolean notifyLinked) {
        this.activity = speedyEditActivity;
        this.map = hashMap;
        this.item = editTextItem;
        this.position = position;
        this.payload = payload;
        this.notifyLinked = notifyLinked;
    }

    @Override
    public final void run() {
        // The map values become the resource list, so their order follows the HashMap and not the
        // page.
        ArrayList arrayList = new ArrayList(this.map.values());
        AlbumRenderManager albumRenderManager = AlbumRenderManager.INSTANCE;
        String albumId = this.item.getAlbumId();
        String userId = this.item.getUserId();
        String sheetId = this.item.getSheetId();
        String pageId = this.item.getPageInfo().getPageId();
        String diff = this.item.getPageInfo().getDiff();
        // The group id is fixed at -1, unlike ApplyPhotoTask, which takes it from the album item.
        String encodePage = albumRenderManager.encodePage(albumId, userId, sheetId, pageId, arrayList, diff, false, -1);
        if (TextUtils.isEmpty(encodePage)) {
            this.activity.runOnUiThread(new FailureTask(this));
            return;
        }
        this.item.getPageInfo().setDiff(encodePage);
        for (ElementRelationInfo elementRelationInfo : this.item.getElementRelationInfos()) {
            if (this.map.containsKey(elementRelationInfo.getChildElementId())) {
                AlbumResourceItem albumResourceItem = (AlbumResourceItem) this.map.get(elementRelationInfo.getChildElementId());
                // Full-type elements, and ids mapped to null, are saved without a new md5. The
                // others take the resource text as md5 and are marked edited.
                if (!(elementRelationInfo.isFullType() || albumResourceItem == null)) {
                    elementRelationInfo.setMd5(albumResourceItem.getMd5());
                    elementRelationInfo.setEdited(1);
                }
                SpeedyEditActivity.access$getMPresenter$p(this.activity).saveElement(elementRelationInfo);
            }
        }
        // SuccessTask is posted before savePageInfo runs on this thread, so the row can redraw
        // before the page is stored.
        this.activity.runOnUiThread(new SuccessTask(this));
        SpeedyEditActivity.access$getMPresenter$p(this.activity).savePageInfo(this.item.getPageInfo());
    }
}
