/*
 * Binds PhotoFeatureItem entries into a three-column grid of square cells. Position 0 is always
 * drawn as a header cell from the EffectItem given at construction (cover image and name); every
 * other cell is either an empty placeholder, when the item has no photo info, or a photo thumbnail
 * captioned with its date and weekday. Clicks are registered on child views with
 * addOnClickListener, so the hosting code's child-click handler receives them by view id. After
 * the branch, each cell is sized to itemSize and loses its end margin when it is last in its row.
 */
package com.soldelix.bizteacher.ui.album;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.tonot.common.utils.DateUtils2;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.Calendar;
import java.util.List;

public class SmartAlbumChildAdapter extends BaseQuickAdapter<PhotoFeatureItem, BaseViewHolder> {

    /**
     * Cell edge in pixels: screen width minus 60dp, split over three columns. On a 1080px-wide
     * screen at density 3, 60dp is 180px, so (1080 - 180) / 3 = 300px. It is computed once, when
     * the adapter is created.
     */
    private int itemSize = (AppUtils.getScreenWidth() - AppUtils.dpToPx(60.0F)) / 3;
    /**
     * May be null; the header cell then shows only its action icon, with no cover or name set.
     */
    private EffectItem effectItem;

    public SmartAlbumChildAdapter(List<PhotoFeatureItem> data, EffectItem effectItem) {
        super(ResourceIds.item_smart_album_child, data);
        this.effectItem = effectItem;
    }

    @Override
    protected void convert(BaseViewHolder helper, PhotoFeatureItem item) {
        // Chosen by adapter position, not by the item, so the first data item is always shown as
        // the header and its own content is ignored.
        if (helper.getAdapterPosition() == 0) {
            // In this adapter library setGone(id, true) makes the view visible and false sets it
            // to GONE.
            helper.setGone(IdRes.iv_action, true);
            helper.setImageResource(IdRes.iv_action, DrawableIds.ic_child_header);
            helper.setBackgroundRes(IdRes.iv_action, DrawableIds.bg_child_header);
            helper.addOnClickListener(IdRes.iv_action);
            if (effectItem != null) {
                if (!TextUtils.isEmpty(effectItem.getCover())) {
                    ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    builder.setTag(effectItem.getCover());
                    builder.setPlaceholderResId(DrawableIds.bg_image_placeholder);
                    ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
                    imageDisplayOptions.setRadius(10f);
                    builder.setTransformation(imageDisplayOptions);
                    // The cover is requested at itemSize / 1.2, for example 300 / 1.2 = 250px,
                    // smaller than the cell.
                    builder.setHeight((int) (itemSize / 1.2f));
                    builder.setWidth((int) (itemSize / 1.2f));
                    builder.setTarget(helper.getView(IdRes.iv_cover));
                    imageLoader.load(builder.build());
                }
                if (!TextUtils.isEmpty(effectItem.getName())) {
                    helper.setText(IdRes.tv_name, effectItem.getName());
                    helper.setGone(IdRes.tv_name, true);
                    helper.setGone(IdRes.name_background, true);
                } else {
                    helper.setGone(IdRes.tv_name, false);
                    helper.setGone(IdRes.name_background, false);
                }
            }
        } else if (item.getPhotoInfo() == null) {
            helper.setBackgroundRes(IdRes.iv_action, DrawableIds.bg_image_placeholder);
            helper.setImageResource(IdRes.iv_action, DrawableIds.ic_child_empty);
            helper.setGone(IdRes.iv_icon, false);
            helper.setGone(IdRes.iv_cover, false);
            helper.setGone(IdRes.iv_action, true);
            helper.setGone(IdRes.tv_name, false);
            helper.setGone(IdRes.name_background, false);
            helper.addOnClickListener(IdRes.iv_action);
        } else {
            // Photo cells hide iv_action and show the icon, cover and caption, and both icon and
            // cover are made clickable.
            helper.setGone(IdRes.iv_icon, true);
            helper.setGone(IdRes.tv_name, true);
            helper.setGone(IdRes.name_background, true);
            helper.setGone(IdRes.iv_cover, true);
            helper.setGone(IdRes.iv_action, false);
            ImageView iconView = helper.getView(IdRes.iv_icon);
            helper.addOnClickListener(IdRes.iv_icon);
            helper.addOnClickListener(IdRes.iv_cover);
            iconView.setImageResource(DrawableIds.ic_child_photo);
            // The Calendar exists only to get the weekday; the caption is the formatted date, a
            // space and the weekday string, both from the photo's time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(item.getPhotoInfo().getTime());
            helper.setText(IdRes.tv_name, DateUtils2.formatDate(item.getPhotoInfo().getTime()) + " " + AppUtils.getString2(DateUtils2.getWeekOfDay(calendar)));
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(item.getPhotoInfo().getThumb());
            builder.setPlaceholderResId(DrawableIds.bg_image_placeholder);
            ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
            imageDisplayOptions.setRadius(10f);
            builder.setTransformation(imageDisplayOptions);
            // Unlike the header cover, photo thumbnails load at the full cell size.
            builder.setHeight(itemSize);
            builder.setWidth(itemSize);
            builder.setTarget(helper.getView(IdRes.iv_cover));
            imageLoader.load(builder.build());
        }
        // The cast needs item_root to be the cell's root inside a RecyclerView using a
        // GridLayoutManager; any other layout parameters throw ClassCastException.
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) helper.getView(IdRes.item_root).getLayoutParams();

        // every third item is the last in its row
        if ((helper.getAdapterPosition() + 1) % 3 == 0) {
            // Positions 2, 5, 8 and so on get no end margin and the rest get 7dp; this holds only
            // with three spans and adapter positions that count from the first cell.
            params.setMarginEnd(0);
        } else {
            params.setMarginEnd(AppUtils.dpToPx(7.0F));
        }
        // Width and height are both set on every bind, so every cell is a square of itemSize.
        params.width = params.height = itemSize;

    }
}
