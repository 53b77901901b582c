/*
 * Callbacks PhotoBinder uses to report photo taps, selection taps and long presses, and to ask
 * about edit mode and album-preview membership.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.view.View;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;

public interface PhotoListener {

    void onPhotoClick(GalleryPhotoItem item, View view);

    boolean inEditMode();

    void onSelectClick(GalleryPhotoItem item);

    void onPhotoLongClick(View view, GalleryPhotoItem item, int position);

    /**
     * 判断是不是专辑预览
     * @return Boolean
     */
    boolean isPhotoInAlbumPreview(GalleryPhotoItem item);

}
