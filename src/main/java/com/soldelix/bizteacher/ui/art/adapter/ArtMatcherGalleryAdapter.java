/*
 * Binds one entry of a horizontal strip, and the entry either holds a photo or is an empty slot.
 * With a photo, the thumbnail is loaded and the add-art placeholder is hidden. Without one, the
 * image view is hidden and the placeholder is shown and made clickable. In both cases an optional
 * ArtChecker decides whether the remove flag is visible.
 */
package com.soldelix.bizteacher.ui.art.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.libimage.BaseImageView;

import app.resource.IdRes;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

public class ArtMatcherGalleryAdapter extends BaseQuickAdapter<GroupedGalleryPhotoItem, BaseViewHolder> {
    public interface ArtChecker {
        boolean isArt(GroupedGalleryPhotoItem match);
    }

    private ArtChecker checker;

    public ArtMatcherGalleryAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    public ArtMatcherGalleryAdapter(int layoutResId, ArtChecker checker) {
        super(layoutResId);
        this.checker = checker;
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupedGalleryPhotoItem item) {
        bindItem(helper, item);
    }

    private void bindItem(BaseViewHolder helper, GroupedGalleryPhotoItem item) {
        if (item.galleryPhoto != null) {
            // BaseViewHolder.setGone shows the view when passed true and sets it GONE when passed
            // false, so here the image is shown.
            helper.setGone(IdRes.ivImage, true);
            bindPlaceholder(helper, item);
            bindImage(helper, item);
            bindArtFlag(helper, item);
        } else {
            bindPlaceholder(helper, item);
            bindArtFlag(helper, item);
            helper.setGone(IdRes.ivImage, false);
            // Taps on the placeholder reach the item child click listener, which can tell them
            // apart from remove taps by view id.
            helper.addOnClickListener(IdRes.layoutAddArt);
        }
    }

    private void bindPlaceholder(BaseViewHolder helper, GroupedGalleryPhotoItem item) {
        // Layouts without the placeholder are skipped. Otherwise the placeholder is visible
        // exactly when the entry has no photo.
        if (helper.getView(IdRes.layoutAddArt) != null) {
            helper.setGone(IdRes.layoutAddArt, item.galleryPhoto == null);
        }
    }

    private void bindImage(BaseViewHolder helper, GroupedGalleryPhotoItem item) {
        BaseImageView image = helper.getView(IdRes.ivImage);
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        builder.setTag(item.galleryPhoto.getThumbnail());
        builder.setTarget(image);
        imageLoader.load(builder.build());
    }

    private void bindArtFlag(BaseViewHolder helper, GroupedGalleryPhotoItem item) {
        // With no checker, the flag keeps the visibility set in the layout and gets no click
        // listener.
        if (checker == null) {
            return;
        }

        View flag = helper.itemView.findViewById(IdRes.ivRemoveArt);
        if (flag == null) {
            return;
        }
        helper.addOnClickListener(IdRes.ivRemoveArt);

        boolean isArt = checker.isArt(item);
        if (isArt) {
            flag.setVisibility(View.VISIBLE);
        } else {
            flag.setVisibility(View.GONE);
        }
    }
}
