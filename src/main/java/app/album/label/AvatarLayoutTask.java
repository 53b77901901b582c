/*
 * Queued load of an edited element's avatar image, posted by AlbumViewHelper.layoutAvatar. It
 * joins the album ids from the edit item with the page and element ids from the relation info,
 * requests the image at the size held in the shared IntRefs, and applies the page diff before
 * display.
 */
package app.album.label;

import android.widget.ImageView;

import com.soldelix.bizalbum.model.EditTextItem;

import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import album.storage.ElementRelationInfo;

import kotlin.jvm.internal.Ref;

final class AvatarLayoutTask implements Runnable {
    final ImageView avatar;
    final EditTextItem editTextItem;
    final ElementRelationInfo item;
    final Ref.IntRef widthRef;
    final Ref.IntRef heightRef;

    AvatarLayoutTask(ImageView imageView, EditTextItem editTextItem, ElementRelationInfo elementRelationInfo, Ref.IntRef widthRef, Ref.IntRef heightRef) {
        this.avatar = imageView;
        this.editTextItem = editTextItem;
        this.item = elementRelationInfo;
        this.widthRef = widthRef;
        this.heightRef = heightRef;
    }

    @Override
    public final void run() {
        // The size comes from the IntRefs, not the view, so the request uses the capped box from
        // layoutAvatar even before layout. This task passes false to display, where the list and
        // single detail tasks pass true.
        AlbumImageRequest albumImageRequest = new AlbumImageRequest(this.avatar, this.editTextItem.getOrderId(), this.editTextItem.getAlbumId(), this.editTextItem.getSheetId(), this.item.getPageId(), this.editTextItem.getUserId(), this.item.getElementId(), this.item.getChildElementId(), null, this.widthRef.element, this.heightRef.element, null, 2304, null);
        albumImageRequest.setDiff(this.editTextItem.getPageInfo().getDiff());
        AlbumImageLoader.INSTANCE.display(albumImageRequest, false);
    }
}
