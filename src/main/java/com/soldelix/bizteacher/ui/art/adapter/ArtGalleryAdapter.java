/*
 * Shows gallery photos row by row, loading each image through the shared ImageLoader service and
 * drawing a selected or unselected icon from an optional SelectionChecker. A full bind loads the
 * image and the icon. A partial update that carries SELECTION_PAYLOAD redraws only the icon, so a
 * selection change does not reload the image.
 */
package com.soldelix.bizteacher.ui.art.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.libimage.BaseImageView;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.List;

public class ArtGalleryAdapter extends BaseQuickAdapter<GalleryPhotoItem, BaseViewHolder> {
    public interface SelectionChecker {
        boolean isSelected(GalleryPhotoItem item);
    }

    /**
     * Payload callers pass to a partial item notify so that convertPayloads redraws just the
     * selection icon. It is compared by int value, so any Integer equal to it matches.
     */
    public static int SELECTION_PAYLOAD = 1;
    /**
     * Null when the one-argument constructor is used, and then the selection icon is never
     * touched.
     */
    private SelectionChecker checker;

    public ArtGalleryAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    public ArtGalleryAdapter(int layoutResId, SelectionChecker checker) {
        super(layoutResId);
        this.checker = checker;
    }

    @Override
    protected void convert(BaseViewHolder helper, GalleryPhotoItem item) {
        bindImage(helper, item);
        refreshSelection(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, GalleryPhotoItem item, List<Object> payloads) {
        // Payloads other than SELECTION_PAYLOAD are ignored, so such an update leaves the row as
        // it was.
        for (Object ob : payloads) {
            if (ob instanceof Integer) {
                if (((Integer) ob).intValue() == SELECTION_PAYLOAD) {
                    refreshSelection(helper, item);
                }
            }
        }
    }

    private void bindImage(BaseViewHolder helper, GalleryPhotoItem item) {
        BaseImageView image = helper.getView(IdRes.ivImage);
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The item name is the key handed to the loader. Taps on the image go to the adapter's
        // item child click listener.
        builder.setTag(item.getName());
        builder.setTarget(image);
        imageLoader.load(builder.build());
        helper.addOnClickListener(IdRes.ivImage);
    }

    private void refreshSelection(BaseViewHolder helper, GalleryPhotoItem item) {
        if (checker == null) {
            return;
        }
        boolean selected = checker.isSelected(item);
        setSelectedIcon(helper, selected);
    }

    /**
     * The icon is looked up with findViewById and the method returns when the layout has none, so
     * layouts without a select icon can share this adapter.
     */
    public void setSelectedIcon(BaseViewHolder helper, boolean isSelected) {
        ImageView icon = (ImageView) helper.itemView.findViewById(IdRes.ivSelect);
        if (icon == null) {
            return;
        }
        if (isSelected) {
            icon.setImageResource(DrawableIds.icSelected);
        } else {
            icon.setImageResource(DrawableIds.icUnselected);
        }
    }
}
