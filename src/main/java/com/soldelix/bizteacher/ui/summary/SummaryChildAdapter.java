/*
 * Binds a summary entry's photo grid: an item with no PhotoInfo renders as the add tile, and each
 * other item shows its thumbnail as a rounded image. The owner must call setPhotoCount with the
 * total before binding, because the ninth cell uses it to show how many photos remain past it.
 * BaseViewHolder.setGone(id, true) makes a view visible and false hides it.
 */
package com.soldelix.bizteacher.ui.summary;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

public class SummaryChildAdapter extends BaseQuickAdapter<PhotoFeatureItem, BaseViewHolder> {

    /**
     * Cell width for three columns with 60dp of horizontal space taken out. At 1080px wide and 3
     * pixels per dp this is (1080 - 180) / 3 = 300, and the image is loaded at 300 / 1.2 = 250.
     */
    private int itemSize;
    private int photoCount;

    public SummaryChildAdapter() {
        super(ResourceIds.item_summary_child);
        itemSize = (AppUtils.getScreenWidth() - AppUtils.dpToPx(60.0F)) / 3;
    }

    @Override
    protected void convert(BaseViewHolder helper, PhotoFeatureItem item) {
        if (item.getPhotoInfo() == null) {
            helper.setGone(IdRes.iv_photo, false);
            helper.setGone(IdRes.iv_add, true);
            // The owning adapter tells taps on the add tile apart by the iv_add id.
            helper.addOnClickListener(IdRes.iv_add);
        } else {
            helper.setGone(IdRes.iv_photo, true);
            helper.setGone(IdRes.iv_add, false);
            helper.addOnClickListener(IdRes.photo_container);
            helper.addOnClickListener(IdRes.iv_photo);

            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(item.getPhotoInfo().getThumb());
            builder.setPlaceholderResId(DrawableIds.photo_placeholder);
            builder.setWidth((int) (itemSize / 1.2f));
            builder.setHeight((int) (itemSize / 1.2f));
            ImageDisplayOptions options = new ImageDisplayOptions();
            options.setCornerRadius(10.0F);
            builder.setTransformation(options);
            builder.setTarget(helper.getView(IdRes.iv_photo));
            imageLoader.display(builder.build());
        }

        // 超过9张时在第9张上显示剩余数量
        if (photoCount > 9 && helper.getAdapterPosition() == 8) {
            helper.setGone(IdRes.tv_more_count, true);
            helper.setText(IdRes.tv_more_count, AppUtils.getFormattedString(StringIds.more_photo_count_format, photoCount - 8));
        } else {
            helper.setGone(IdRes.tv_more_count, false);
        }
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }
}
