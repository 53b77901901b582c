/*
 * Queued load of a page thumbnail for a list detail item, posted by AlbumViewHelper.loadAvatar.
 * When it runs, it sizes the request from the avatar view's current width and height, sends the
 * page and user ids with no element ids, and displays with the flag set to true.
 */
package app.album.label;

import android.widget.ImageView;

import com.soldelix.bizalbum.model.ListDetailItem;

import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;

final class ListDetailTask implements Runnable {
    final ListDetailItem item;
    final ImageView avatar;

    ListDetailTask(ListDetailItem listDetailItem, ImageView imageView) {
        this.item = listDetailItem;
        this.avatar = imageView;
    }

    @Override
    public final void run() {
        // The sizes read here are 0 if the view has not been laid out by the time the task runs.
        AlbumImageRequest albumImageRequest = new AlbumImageRequest(this.avatar, this.item.getOrderId(), this.item.getAlbumId(), this.item.getSheetId(), this.item.getPageInfo().getPageId(), this.item.getUserId(), null, null, null, this.avatar.getWidth(), this.avatar.getHeight(), null, 2496, null);
        albumImageRequest.setDiff(this.item.getPageInfo().getDiff());
        AlbumImageLoader.INSTANCE.display(albumImageRequest, true);
    }
}
