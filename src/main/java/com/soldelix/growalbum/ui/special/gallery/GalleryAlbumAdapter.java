/*
 * Binds GalleryAlbumItem rows into a draggable list. Rows of type 1 are header rows showing a
 * title and a select button. Rows of type 2 are photo cells showing either a square thumbnail or
 * an add placeholder, plus a selection icon. Nothing is cached here: every bind asks the presenter
 * for the current select mode and selected items. Partial rebinds with payload 1 or 2 refresh only
 * the selection-related views and leave the picture alone.
 */
package com.soldelix.growalbum.ui.special.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.growalbum.model.GalleryAlbumItem;
import com.soldelix.libimage.BaseImageView;

import app.resource2.DrawableRes;
import app.resource2.IdRes;
import app.resource2.LayoutRes;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.util.AppUtils;

import java.util.List;
import java.util.Objects;

/**
 * The presenter is shared with the screen, so selection changes made there show up on the next
 * bind or payload refresh.
 */
public final class GalleryAlbumAdapter extends BaseItemDraggableAdapter<GalleryAlbumItem, BaseViewHolder> {
    private final GalleryAlbumPresenter presenter;
    private final ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
    private int thumbSize;

    public GalleryAlbumAdapter(List<? extends GalleryAlbumItem> data, GalleryAlbumPresenter presenter) {
        // The cast turns the wildcard list into the element type the base adapter expects.
        super(LayoutRes.ITEM_GALLERY_ALBUM, (List<GalleryAlbumItem>) data);
        this.presenter = presenter;
        // The size is read once at construction. For example, a 1080-pixel-wide screen gives 1080
        // / 4 = 270.
        this.thumbSize = AppUtils.getScreenWidth() / 4;
    }

    /**
     * Membership uses the list's contains, so it relies on GalleryAlbumItem's equals and scans the
     * whole selection on every call.
     */
    private final void updateSelectIcon(BaseViewHolder helper, GalleryAlbumItem item) {
        ((ImageView) helper.getView(IdRes.countIcon)).setImageResource(this.presenter.getSelectedItems().contains(item) ? DrawableRes.iconSelected : DrawableRes.iconUnselected);
    }

    /**
     * The select button is the inverse of the count icon: hidden while select mode is on and shown
     * when it is off.
     */
    private final void updateSelectVisibility(BaseViewHolder helper) {
        TextView select = (TextView) helper.getView(IdRes.selectView);
        if (this.presenter.isSelectMode()) {
            select.setVisibility(View.GONE);
            return;
        }
        select.setVisibility(View.VISIBLE);
    }

    private final void updateCountVisibility(BaseViewHolder helper) {
        ImageView it = (ImageView) helper.getView(IdRes.countIcon);
        if (this.presenter.isSelectMode()) {
            it.setVisibility(View.VISIBLE);
            return;
        }
        it.setVisibility(View.GONE);
    }

    /**
     * Only types 1 and 2 are handled; an item of any other type changes no view.
     */
    protected void convert(BaseViewHolder helper, GalleryAlbumItem item) {
        BaseImageView picture;
        picture = (BaseImageView) helper.getView(IdRes.avatar);
        TextView addView = (TextView) helper.getView(IdRes.tvAdd);
        ImageView countView = (ImageView) helper.getView(IdRes.countIcon);
        int type = item.getType();
        if (type != 1) {
            if (type == 2) {
                // false shows the group, which the header branch hides with true.
                helper.setGone(IdRes.group, false);
                updateCountVisibility(helper);
                updateSelectIcon(helper, item);
                // Without a PhotoInfo the cell shows the add placeholder instead of a picture.
                if (item.getPhotoInfo() != null) {
                    picture.setVisibility(View.VISIBLE);
                    ImageLoader loader = this.imageLoader;
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    PhotoInfo photoInfo = item.getPhotoInfo();
                    // The thumb value goes in as the tag, and thumbSize is used for both
                    // dimensions, so each request is square.
                    builder.setTag(photoInfo.getThumb());
                    builder.setHeight(this.thumbSize);
                    builder.setWidth(this.thumbSize);
                    builder.setTarget(picture);
                    loader.display(builder.build());
                    addView.setVisibility(View.GONE);
                    return;
                }
                picture.setVisibility(View.GONE);
                addView.setVisibility(View.VISIBLE);
            }
        } else {
            // Header rows register the select view for child clicks and hide every photo-only
            // view, so a recycled photo cell does not leak its picture into a header.
            helper.setText(IdRes.titleText, item.getTitle());
            updateSelectVisibility(helper);
            helper.addOnClickListener(IdRes.selectView);
            helper.setGone(IdRes.group, true);
            picture.setVisibility(View.GONE);
            addView.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles only payloads 1 and 2, and each payload in the list is handled in turn, so [1, 2]
     * applies both updates.
     */
    protected void convertPayloads(BaseViewHolder helper, GalleryAlbumItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        if (payloads.isEmpty()) {
            return;
        }
        for (Object payload : payloads) {
            // Objects.equals matches only a boxed Integer 1; a Long 1 would fall through to
            // neither branch.
            if (Objects.equals(payload, 1)) {
                if (item.getType() == 2) {
                    updateCountVisibility(helper);
                    updateSelectIcon(helper, item);
                } else if (item.getType() == 1) {
                    updateSelectVisibility(helper);
                }
            } else if (Objects.equals(payload, 2) && item.getType() == 2) {
                updateSelectIcon(helper, item);
            }
        }
    }
}
