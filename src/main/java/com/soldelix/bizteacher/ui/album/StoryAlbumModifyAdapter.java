/*
 * Renders a selectable photo grid mixed with group header rows. Photo rows show a select icon and
 * a rounded thumbnail sized for three columns. Header rows show a title whose wording depends on
 * the group id, plus a select-all toggle text. Child click listeners are registered on the toggle,
 * the image and the header button, so the owner's item-child click callback receives those taps.
 * convertPayloads updates only the select icon or only the header texts, avoiding a full rebind.
 */
package com.soldelix.bizteacher.ui.album;

import android.text.TextUtils;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.share.ResultChecker;
import com.soldelix.bizteacher.model.StoryAlbumModifyItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.List;

public class StoryAlbumModifyAdapter extends BaseMultiItemQuickAdapter<StoryAlbumModifyItem, BaseViewHolder> {

    /**
     * Edge length in pixels of one grid cell, used as both the width and the height of each
     * thumbnail request.
     */
    private int itemWidth;

    public StoryAlbumModifyAdapter(List<StoryAlbumModifyItem> list) {
        super(list);
        addItemType(StoryAlbumModifyItem.PHOTO, ResourceIds.k0);
        addItemType(StoryAlbumModifyItem.HEAD, ResourceIds.j0);
        // Screen width minus 34dp of spacing, split into three columns; on a 1080px screen at
        // density 3 this is (1080 - 102) / 3 = 326px.
        itemWidth = (AppUtils.getScreenWidth() - AppUtils.dpToPx(34f)) / 3;
    }

    @Override
    protected void convert(BaseViewHolder helper, StoryAlbumModifyItem item) {
        switch (helper.getItemViewType()) {
            case StoryAlbumModifyItem.PHOTO:
                ImageView selectView = helper.getView(IdRes.G);
                ImageView imageView = helper.getView(IdRes.d);
                helper.addOnClickListener(IdRes.G);
                helper.addOnClickListener(IdRes.d);
                selectView.setImageResource(item.isSelect() ? DrawableIds.B : DrawableIds.C);
                // With no photo info, no load is issued and the image view shows the placeholder.
                if (item.getPhotoFeatureItem() != null && item.getPhotoFeatureItem().getPhotoInfo() != null) {
                    ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    // The thumbnail path is the tag the loader uses to fetch the image.
                    builder.setTag(item.getPhotoFeatureItem().getPhotoInfo().getThumb());
                    builder.setPlaceholderResId(DrawableIds.L);
                    ImageDisplayOptions options = new ImageDisplayOptions();
                    options.setRadius(10f);
                    builder.setTransformation(options);
                    builder.setHeight(itemWidth);
                    // Decoding at the cell size keeps bitmaps no larger than the grid needs.
                    builder.setWidth(itemWidth);
                    builder.setTarget(imageView);
                    loader.display(builder.build());
                } else {
                    // Cancels any load still pending for this recycled view, so that load cannot
                    // later replace the placeholder.
                    ServiceManager.getInstance().getService(ImageLoader.class).cancelFor(imageView);
                    imageView.setImageResource(DrawableIds.L);
                }
                break;
            case StoryAlbumModifyItem.HEAD:
                // Positive ids are named groups: the description view is made visible, and the
                // title combines the group title with the photo count.
                if (item.getGroupId() > 0) {
                    helper.setGone(IdRes.v6, true);
                    helper.setText(IdRes.f9, AppUtils.getFormattedString(StringIds.f9, item.getTitle() == null ? "" : item.getTitle(), item.getCount()));
                    helper.setText(IdRes.v6, item.getDesc() != null ? item.getDesc() : "");
                } else if (ResultChecker.isSuccessCode(item.getGroupId())) {
                    helper.setGone(IdRes.v6, false);
                    helper.setText(IdRes.f9, AppUtils.getFormattedString(StringIds.d9, item.getCount()));
                    helper.addOnClickListener(IdRes.u8);
                } else if (item.getGroupId() == -1) {
                    helper.setGone(IdRes.v6, false);
                    helper.addOnClickListener(IdRes.u8);
                    helper.setText(IdRes.f9, AppUtils.getFormattedString(StringIds.g9, item.getCount()));
                }
                // The header button switches between two labels depending on whether every photo
                // in the group is selected.
                helper.setText(IdRes.u8, !item.isSelectAll() ? StringIds.B2 : StringIds.E2);
                helper.addOnClickListener(IdRes.u8);
                break;
            default:
                break;
        }
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, StoryAlbumModifyItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        if (!CollectionUtils.isEmpty(payloads)) {
            // Only the first payload is inspected, and it must be a String; "count" means a
            // photo's selection changed.
            if (TextUtils.equals((String) payloads.get(0), "count")) {
                ImageView selectView = helper.getView(IdRes.G);
                selectView.setImageResource(item.isSelect() ? DrawableIds.B : DrawableIds.C);
            } else if (TextUtils.equals((String) payloads.get(0), "group_count")) {
                if (item.getGroupId() > 0) {
                    helper.setGone(IdRes.v6, true);
                    helper.setText(IdRes.f9, AppUtils.getFormattedString(StringIds.f9, item.getTitle() == null ? "" : item.getTitle(), item.getCount()));
                    helper.setText(IdRes.v6, item.getDesc() != null ? item.getDesc() : "");
                } else if (ResultChecker.isSuccessCode(item.getGroupId())) {
                    helper.setGone(IdRes.v6, false);
                    helper.setText(IdRes.f9, AppUtils.getFormattedString(StringIds.d9, item.getCount()));
                } else if (item.getGroupId() == -1) {
                    helper.setGone(IdRes.v6, false);
                    helper.setText(IdRes.f9, AppUtils.getFormattedString(StringIds.g9, item.getCount()));
                }

                helper.setText(IdRes.u8, !item.isSelectAll() ? StringIds.B2 : StringIds.E2);
            }
        }
    }
}
