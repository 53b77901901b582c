/*
 * Loads one album page's image into a holder's image view. The image is sized to the view's width
 * and height at the moment the runnable runs, and the page's diff is passed on to the request.
 */
package com.soldelix.bizalbum.ui.editshareh5.adapter;

import com.soldelix.bizalbum.model.EditShareAlbumPage;

import album.image.AlbumImageLoader2;
import album.image.DefaultAlbumImageRequest;

final class PageShowRunnable implements Runnable {

    final EditShareImageAdapter.ImageViewHolder holder;

    final EditShareAlbumPage page;

    PageShowRunnable(EditShareImageAdapter.ImageViewHolder imageViewHolder, EditShareAlbumPage editShareAlbumPage) {
        this.holder = imageViewHolder;
        this.page = editShareAlbumPage;
    }

    @Override
    public final void run() {
        // Width and height are read when the runnable runs, not when it is posted, so any layout
        // done in between is reflected in the size.
        DefaultAlbumImageRequest defaultAlbumImageRequest = new DefaultAlbumImageRequest(this.holder.getAvatar(), this.page.getAlbumId(), this.page.getSheetId(), this.page.getPageId(), this.holder.getAvatar().getWidth(), this.holder.getAvatar().getHeight());
        defaultAlbumImageRequest.setDiff(this.page.getDiff());
        // Mask 2 leaves the second argument at its default value.
        AlbumImageLoader2.INSTANCE.display(defaultAlbumImageRequest, true);
    }
}
