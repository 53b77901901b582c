/*
 * Worker-thread half of applying a picked photo to the page. It turns the prepared items into a
 * page diff with AlbumRenderManager, stores that diff on the presenter's page info, copies the
 * photo data into each element of the current theme and saves each one through the presenter.
 * Failures go back to the UI thread as a dismissed dialog and a toast, and the page info save is
 * posted there too.
 */
package com.soldelix.bizalbum.ui.singleedit;

import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import com.soldelix.memory.R;
import album.image.AlbumRenderManager;
import album.storage.ElementRelationInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

final class PhotoUpdateTask implements Runnable {
    /**
     * photoInfo and info receive the same object from PhotoSelectListener; info is read only for
     * its state, and photoInfo for the data copied into elements.
     */
    final PhotoInfo photoInfo;
    final PhotoSelectListener listener;
    final PhotoInfo info;
    /**
     * Render items built by PhotoSelectListener, one per matched element; the listener queues the
     * task only when this list is not empty.
     */
    final ArrayList list;
    final CheckAlbumItem albumItem;

    PhotoUpdateTask(ArrayList list, PhotoInfo info, PhotoSelectListener listener, CheckAlbumItem albumItem, PhotoInfo photoInfo) {
        this.list = list;
        this.info = info;
        this.listener = listener;
        this.albumItem = albumItem;
        this.photoInfo = photoInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CheckAlbumItem checkAlbumItem = this.albumItem;
        // Without an album, the group id passed to buildPageDiff is -1, the same value
        // applyElementChanges uses.
        int groupId = checkAlbumItem != null ? checkAlbumItem.getGroupId() : -1;
        // The scene can be cleared by UnloadSceneTask or onStop between the pick and this run, so
        // it is checked first; in that case the loading dialog is dismissed before the toast.
        if (SingleEditActivity.access$getMPresenter$p(this.listener.activity).getAlbumScene() == null) {
            this.listener.activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    PhotoUpdateTask.this.listener.activity.dismissLoadingDialog();
                    ToastHelper.getInstance().showShortToast(PhotoUpdateTask.this.listener.activity, R.string.got_it);
                }
            });
            return;
        }
        AlbumRenderManager albumRenderManager = AlbumRenderManager.INSTANCE;
        LQAlbumScene albumScene = SingleEditActivity.access$getMPresenter$p(this.listener.activity).getAlbumScene();
        // The scene is read again here, so this check throws if the scene was cleared after the
        // test above.
        Intrinsics.checkNotNull(albumScene);
        String childId = SingleEditActivity.access$getMPresenter$p(this.listener.activity).getDetailItem().getChildId();
        Intrinsics.checkNotNullExpressionValue(childId, "mPresenter.item.childId");
        String buildPageDiff = albumRenderManager.buildPageDiff(albumScene, childId, this.list, false, groupId);
        // A null or empty diff leaves the page info and the elements untouched.
        if (buildPageDiff == null || buildPageDiff.length() == 0) {
            this.listener.activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    PhotoUpdateTask.this.listener.activity.dismissLoadingDialog();
                    ToastHelper.getInstance().showShortToast(PhotoUpdateTask.this.listener.activity, R.string.got_it);
                }
            });
        } else {
            // The new diff is stored together with state 1, the same pair that saveSceneDiff and
            // applyElementChanges write.
            SingleEditActivity.access$getMPresenter$p(this.listener.activity).getDetailItem().getPageInfo().setDiff(buildPageDiff);
            SingleEditActivity.access$getMPresenter$p(this.listener.activity).getDetailItem().getPageInfo().setState(1);
            for (final ElementRelationInfo elementRelationInfo : SingleEditActivity.access$getMPresenter$p(this.listener.activity).getDetailItem().getElementRelationInfos()) {
                if (Intrinsics.areEqual(elementRelationInfo.getElementId(), SingleEditActivity.access$getMPresenter$p(this.listener.activity).getTheme())) {
                    switch (elementRelationInfo.getType()) {
                        case 0:
                        case 1:
                        case 2:
                            // Unless the photo's state is 4, the element takes the photo's md5,
                            // path and size; with state 4, md5 and path are cleared instead.
                            // Either way the element is marked edited.
                            if (this.info.getState() != 4) {
                                elementRelationInfo.setMd5(this.photoInfo.getMd5());
                                elementRelationInfo.setPath(this.photoInfo.getPath());
                                elementRelationInfo.setLocalWidth(this.photoInfo.getWidth());
                                elementRelationInfo.setLocalHeight(this.photoInfo.getHeight());
                                elementRelationInfo.setEdited(1);
                            } else {
                                elementRelationInfo.setMd5("");
                                elementRelationInfo.setPath("");
                                elementRelationInfo.setEdited(1);
                            }
                            // The element is saved with the page's theme converted to a string.
                            SingleEditActivity.access$getMPresenter$p(this.listener.activity).updateElement(elementRelationInfo, String.valueOf(SingleEditActivity.access$getMPresenter$p(this.listener.activity).getDetailItem().getPageInfo().getTheme()));
                            break;
                        case 105:
                            // For type 105, the formatted date is stored in the md5 field, which
                            // applyElementChanges also uses for text values.
                            elementRelationInfo.setMd5(DateUtils2.formatDateOrDefault(this.photoInfo.getTime(), elementRelationInfo.getFormat()));
                            elementRelationInfo.setEdited(1);
                            SingleEditActivity.access$getMPresenter$p(this.listener.activity).updateElement(elementRelationInfo, String.valueOf(SingleEditActivity.access$getMPresenter$p(this.listener.activity).getDetailItem().getPageInfo().getTheme()));
                            break;
                    }
                    // An updatePageInfo call is posted to the UI thread once for every element
                    // whose element id matches the theme, including types the switch leaves alone.
                    this.listener.activity.runOnUiThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            SingleEditActivity.access$getMPresenter$p(PhotoUpdateTask.this.listener.activity).updatePageInfo();
                        }
                    });
                }
            }
        }
    }
}
