/*
 * Draws each grouped photo as a center-cropped thumbnail with two overlays driven by the
 * PhotoCallback. The select check shows only while the group state is true, and the album tag
 * shows when the photo is in the album preview. A full bind loads the image and registers the
 * check's click. A payload bind refreshes only the overlays, so selection changes can be pushed
 * without reloading thumbnails.
 */
package com.soldelix.bizteacher.ui.gallery.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.List;

/**
 * Photo grid of one grouped album: thumbnail, a select check (the photo's hidden flag) while the
 * callback reports the select state, and the album-preview tag.
 */
public class GroupedPhotoAdapter extends BaseQuickAdapter<GroupedGalleryPhotoItem, BaseViewHolder> {
    /**
     * Callers can pass this to notifyItemChanged. convertPayloads does not inspect the payload and
     * rebinds the selection for whatever payload arrives.
     */
    public static final Integer PAYLOAD_SELECTION_CHANGED = 101;

    public interface PhotoCallback {
        boolean getGroupState();

        boolean isTriggerFromCamera();

        boolean isPhotoInAlbumPreview(@NonNull GroupedGalleryPhotoItem item);
    }

    private final PhotoCallback callback;
    private GalleryAlbum album;

    public GroupedPhotoAdapter(int layoutResId, PhotoCallback callback) {
        super(layoutResId);
        this.callback = callback;
    }

    public void setGroupState(GalleryAlbum album) {
        this.album = album;
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupedGalleryPhotoItem item) {
        ImageView photo = helper.getView(IdRes.iv_image);
        if (photo != null && item.galleryPhoto != null) {
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(item.galleryPhoto.getThumbnail());
            builder.setScaleType(ImageView.ScaleType.CENTER_CROP);
            builder.setTarget(photo);
            ServiceManager.getInstance().getService(ImageLoader.class).display(builder.build());
        }
        // The click goes through the adapter's child-click mechanism, so taps on iv_select reach
        // the adapter's child-click listener instead of the item click.
        helper.addOnClickListener(IdRes.iv_select);
        bindSelection(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, GroupedGalleryPhotoItem item, List<Object> payloads) {
        bindSelection(helper, item);
    }

    private void bindSelection(BaseViewHolder helper, GroupedGalleryPhotoItem item) {
        ImageView check = helper.getView(IdRes.iv_select);
        if (check != null) {
            if (callback.getGroupState()) {
                check.setVisibility(View.VISIBLE);
                // The checked icon reflects the item's hidden flag: a hidden value of true shows
                // ic_selected.
                check.setImageResource(item.hidden ? DrawableIds.ic_selected : DrawableIds.ic_unselected);
            } else {
                // INVISIBLE rather than GONE keeps the check's space in the layout, so cells do
                // not shift when the group state toggles.
                check.setVisibility(View.INVISIBLE);
            }
        }
        View tag = helper.getView(IdRes.tv_album_tag);
        if (tag != null) {
            tag.setVisibility(callback.isPhotoInAlbumPreview(item) ? View.VISIBLE : View.GONE);
        }
    }
}
