/*
 * Applies a picked photo to the current page on a worker thread. It builds a page diff from the
 * prepared resource items, using the chosen album's group when there is one. On success it stores
 * the diff on the page, updates the matching elements and their sheet records, then refreshes the
 * rows and persists the page on the UI thread. With no scene or an empty diff it only shows a
 * failure toast. The loading dialog is closed on each of these paths.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import android.text.TextUtils;
import android.view.View;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.widget.AlbumTextView;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import app.resources.ids.ResourceIdsSecondary;
import album.image.AlbumRenderManager;
import album.storage.ElementRelationInfo;

import java.util.ArrayList;

final class SavePhotoTask implements Runnable {

    /**
     * The page captured when the photo was chosen, not necessarily the one selected when this
     * runs.
     */
    final SingleDetailItem item;

    /**
     * Resource items that PhotoSelectListener built, one for each matching element.
     */
    final ArrayList elements;

    /**
     * Read only for its state; PhotoSelectListener passes the same object as info.
     */
    final PhotoInfo photo;

    final PhotoSelectListener listener;

    /**
     * Supplies the md5, path, size and time written onto the elements.
     */
    final PhotoInfo info;

    /**
     * May be null; the diff is then built with group -1, the same value saveEditedElements uses.
     */
    final CheckAlbumItem album;

    @Override
    public final void run() {
        int groupId = -1;
        CheckAlbumItem checkAlbumItem = album;
        if (checkAlbumItem != null) {
            groupId = checkAlbumItem.getGroupId();
        }
        if (listener.activity.getEditPresenter().getScene() == null) {
            listener.activity.runOnUiThread(new Runnable() {
                public final void run() {
                    listener.activity.dismissLoadingDialog();
                    ToastHelper.getInstance().showShortToast(listener.activity, ResourceIdsSecondary.str_edit_failed);
                }
            }
            );
        } else {
            AlbumRenderManager albumRenderManager = AlbumRenderManager.INSTANCE;
            LQAlbumScene scene = listener.activity.getEditPresenter().getScene();
            String childId = item.getChildId();
            String elementDiff = albumRenderManager.buildPageDiff(scene, childId, elements, false, groupId);
            CharSequence diffText = elementDiff;
            boolean isEmpty;
            // A null or zero-length diff counts as a failure.
            if (diffText != null && diffText.length() != 0) {
                isEmpty = false;
            } else {
                isEmpty = true;
            }

            if (isEmpty) {
                listener.activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        listener.activity.dismissLoadingDialog();
                        ToastHelper.getInstance().showShortToast(listener.activity, ResourceIdsSecondary.str_edit_failed);
                    }
                }
                );
            } else {
                // The diff and state are set on the page info right away, but the page is
                // persisted later on the UI thread.
                item.getPageInfo().setDiff(elementDiff);
                item.getPageInfo().setState(1);
                for (ElementRelationInfo element : item.getElementRelationInfos()) {
                    // Elements are matched by the element id now in the presenter title, as when
                    // the items were built.
                    if (TextUtils.equals(element.getElementId(), listener.activity.getEditPresenter().getTitle())) {
                        switch (element.getType()) {
                            case 0:
                            case 1:
                            case 2:
                                // State 4 clears the photo from the element
                                if (photo.getState() != 4) {
                                    element.setMd5(info.getMd5());
                                    element.setPath(info.getPath());
                                    element.setLocalWidth(info.getWidth());
                                    element.setLocalHeight(info.getHeight());
                                    element.setEdited(1);
                                } else {
                                    // A cleared photo still counts as edited, so it adds to the
                                    // progress subtitle.
                                    element.setMd5("");
                                    element.setPath("");
                                    element.setEdited(1);
                                }

                                listener.activity.getEditPresenter().updateSheet(element);
                                break;
                            case 105:
                                // Date elements store the formatted photo time in md5, the same
                                // text as the resource item built for them.
                                element.setMd5(DateUtils2.formatDateOrDefault(info.getTime(), element.getFormat()));
                                element.setEdited(1);
                                listener.activity.getEditPresenter().updateSheet(element);
                        }
                    }
                }

                listener.activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        // The index runs from 0 through childCount, where getChildAt returns null.
                        // Only AlbumTextView rows are refreshed here.
                        int childCount = listener.activity.mLlDesc.getChildCount();
                        if (0 <= childCount) {
                            int index = 0;

                            while (true) {
                                View view = listener.activity.mLlDesc.getChildAt(index);
                                if (view != null && view instanceof AlbumTextView) {
                                    ((AlbumTextView) view).refresh();
                                }

                                if (index == childCount) {
                                    break;
                                }

                                ++index;
                            }
                        }

                        // The page is persisted after the rows refresh, and the dialog closes
                        // last.
                        listener.activity.getEditPresenter().updatePage(item.getPageInfo());
                        listener.activity.dismissLoadingDialog();
                    }
                }
                );
            }
        }

    }

    SavePhotoTask(SingleDetailItem item, ArrayList elements, PhotoInfo photo, PhotoSelectListener listener, PhotoInfo info, CheckAlbumItem album) {
        this.item = item;
        this.elements = elements;
        this.photo = photo;
        this.listener = listener;
        this.info = info;
        this.album = album;
    }
}
