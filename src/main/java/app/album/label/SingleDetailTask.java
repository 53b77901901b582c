/*
 * Queued load of a page image for a single detail item, posted by AlbumViewHelper.loadAvatar. It
 * keeps the view's current width and derives the height from the page's height/width ratio, so the
 * request follows the page's shape rather than the view's box. The child id fills the slot that
 * the list task fills with the user id.
 */
package app.album.label;

import android.widget.ImageView;

import com.soldelix.bizalbum.model.SingleDetailItem;

import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;

import kotlin.jvm.internal.Intrinsics;

final class SingleDetailTask implements Runnable {
    final SingleDetailItem item;
    final ImageView avatar;

    SingleDetailTask(SingleDetailItem singleDetailItem, ImageView imageView) {
        this.item = singleDetailItem;
        this.avatar = imageView;
    }

    @Override
    public final void run() {
        float ratio;
        // The ratio falls back to 1, a square request, when either page side is zero or negative.
        if (this.item.getPageInfo().getWidth() > 0 && this.item.getPageInfo().getHeight() > 0) {
            ratio = (this.item.getPageInfo().getHeight() * 1.0f) / this.item.getPageInfo().getWidth();
        } else {
            ratio = 1.0f;
        }
        // A zero width, as before layout, gives a 0x0 request whatever the ratio.
        int width = this.avatar.getWidth();
        // The height follows the width and the page ratio. A 1000x1500 page gives a ratio of 1.5,
        // so a 200x200 avatar requests 200x300.
        int height = (int) (((float) width) * ratio);
        ImageView imageView = this.avatar;
        String orderId = this.item.getOrderId();
        // Each check throws if the item lacks that id; only the page id is passed on without a
        // check.
        Intrinsics.checkNotNullExpressionValue(orderId, "it.orderId");
        String albumId = this.item.getAlbumId();
        Intrinsics.checkNotNullExpressionValue(albumId, "it.albumId");
        String sheetId = this.item.getSheetId();
        Intrinsics.checkNotNullExpressionValue(sheetId, "it.sheetId");
        String pageId = this.item.getPageInfo().getPageId();
        String childId = this.item.getChildId();
        Intrinsics.checkNotNullExpressionValue(childId, "it.childId");
        AlbumImageRequest albumImageRequest = new AlbumImageRequest(imageView, orderId, albumId, sheetId, pageId, childId, null, null, null, width, height, null, 2496, null);
        albumImageRequest.setDiff(this.item.getPageInfo().getDiff());
        AlbumImageLoader.INSTANCE.display(albumImageRequest, true);
    }
}
