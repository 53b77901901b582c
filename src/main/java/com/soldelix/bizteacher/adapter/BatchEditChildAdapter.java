/*
 * Fills a grid of photo thumbnails for batch editing. Each cell hides the select indicator,
 * checkbox and mask, shows the image view and loads the photo's thumbnail through the shared
 * ImageLoader service. The end margin depends on the cell's position, so cells are spaced apart as
 * if the grid had four per row.
 */
package com.soldelix.bizteacher.adapter;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;

import app.util.AppUtils;
import app.resource.IdRes;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

public class BatchEditChildAdapter extends BaseQuickAdapter<PhotoFeatureItem, BaseViewHolder> {

    @Override
    protected void convert(BaseViewHolder helper, PhotoFeatureItem item) {
        helper.setGone(IdRes.selectIndicator, false);
        helper.setGone(IdRes.checkBox, false);
        helper.setGone(IdRes.ivPhoto, true);
        helper.setGone(IdRes.maskView, false);

        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The thumbnail path is the load source. The adapter assumes getPhotoInfo() is non-null.
        builder.setTag(item.getPhotoInfo().getThumb());
        builder.setTarget(helper.getView(IdRes.ivPhoto));
        imageLoader.display(builder.build());

        // The cast needs the container to be laid out by a GridLayoutManager.
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) helper.<FrameLayout>getView(IdRes.flContainer).getLayoutParams();
        // Positions 3, 7, 11 and so on, which are the fourth cell of each row of four, get no end
        // margin. Every other cell gets 1dp, so gaps appear only between columns.
        if ((helper.getAdapterPosition() + 1) % 4 == 0) {
            params.setMarginEnd(0);
        } else {
            params.setMarginEnd(AppUtils.dpToPx(1.0f));
        }
    }

    /**
     * Protected, so instances are created only by subclasses or by code in this package.
     */
    protected BatchEditChildAdapter() {
        super(0);
    }
}
