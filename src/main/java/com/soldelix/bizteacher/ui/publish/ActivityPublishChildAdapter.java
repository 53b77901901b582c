/*
 * Binds each photo item into a grid cell with a rounded thumbnail and a check icon. The icon
 * reflects whether the presenter's selected list contains the item, so the selection state lives
 * in the presenter and the adapter only reads it. A full bind resets visibility, registers child
 * clicks and starts the image load. A partial bind with payload 1 redraws only the icon and does
 * not reload the thumbnail.
 */
package com.soldelix.bizteacher.ui.publish;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.DrawableIds;
import app.util.AppUtils;

import java.util.List;

public class ActivityPublishChildAdapter extends BaseQuickAdapter<PhotoFeatureItem, BaseViewHolder> {
    /**
     * Width of one of three columns after 60dp of total spacing is removed. For example, on a
     * 1080px screen at 3x density, 60dp is 180px, so the result is (1080 - 180) / 3 = 300px.
     */
    private int itemWidth = (AppUtils.getScreenWidth() - AppUtils.dpToPx(60f)) / 3;

    private ActivityPublishPresenter presenter;

    public ActivityPublishChildAdapter(ActivityPublishPresenter presenter) {
        super(ResourceIds.itemPublishChildPhoto);
        this.presenter = presenter;
    }

    @Override
    protected void convert(BaseViewHolder helper, PhotoFeatureItem item) {
        // In this adapter library, setGone(id, true) makes the view visible. The check icon and
        // photo are shown and the overlay is hidden on every bind, because recycled holders may
        // carry an older state.
        helper.setGone(IdRes.checkIcon, true);
        helper.setGone(IdRes.photo, true);
        helper.setGone(IdRes.photoOverlay, false);

        ImageView imageView = helper.getView(IdRes.checkIcon);
        // Taps on the icon and the photo go to the adapter's child-click listener, which the
        // owning screen has to set.
        helper.addOnClickListener(IdRes.checkIcon);
        helper.addOnClickListener(IdRes.photo);

        // The presenter's selected list has to be set before the first bind. Membership uses
        // PhotoFeatureItem equality.
        if (presenter.getSelectedItems().contains(item)) {
            imageView.setImageResource(DrawableIds.checkedIcon);
        } else {
            imageView.setImageResource(DrawableIds.uncheckedIcon);
        }
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getPhotoInfo().getThumb());
        builder.setPlaceholderResId(DrawableIds.placeholder);
        // The decode size is smaller than the cell: for a 300px column, 300 / 1.2 gives a 250px
        // square request.
        builder.setWidth((int) (itemWidth / 1.2f));
        builder.setHeight((int) (itemWidth / 1.2f));
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCornerRadius(10.0f);
        builder.setTransformation(options);
        builder.setTarget(helper.getView(IdRes.photo));
        imageLoader.display(builder.build());
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, PhotoFeatureItem item, List<Object> payloads) {
        // An empty payload list changes nothing here.
        if (payloads.isEmpty()) { return; }
        // payload 1 only refreshes the selection icon
        if (1 == (int) payloads.get(0)) {
            ImageView imageView = helper.getView(IdRes.checkIcon);
            if (presenter.getSelectedItems().contains(item)) {
                imageView.setImageResource(DrawableIds.checkedIcon);
            } else {
                imageView.setImageResource(DrawableIds.uncheckedIcon);
            }
        }
    }
}
