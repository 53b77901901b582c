/*
 * Backs a sectioned gallery list with two kinds of row. Header rows, view type 1, carry a
 * GalleryState and show its date plus a select-all label. Photo rows, view type 2, carry a
 * GalleryPhotoItem and show its thumbnail plus a selection icon. Both kinds take their selection
 * state from one MultiSelectionChecker, which has an overload for each. A partial update with
 * payload 1 redraws only a photo row's icon and does not start a new thumbnail load.
 */
package com.soldelix.bizteacher.ui.art.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.art.artdata.ArtItemEntity;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.DateUtils2;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class ArtGalleryMultiAdapter extends BaseMultiItemQuickAdapter<ArtItemEntity, BaseViewHolder> {
    /**
     * May be null, and then neither the select-all text nor the photo icons are bound, and none of
     * their click listeners are registered.
     */
    private final ArtGalleryMultiAdapter.MultiSelectionChecker checker;

    @Override
    protected void convert(BaseViewHolder helper, ArtItemEntity item) {
        int viewType = helper.getItemViewType();
        // Any view type other than 1 or 2 binds nothing. A null entity passes null down, and each
        // bind method returns on null.
        if (viewType != 1) {
            if (viewType == 2) {
                this.bindPhotoImage(helper, item != null ? item.getArt() : null);
                this.bindPhotoSelection(helper, item != null ? item.getArt() : null);
            }
        } else {
            this.bindName(helper, item != null ? item.getGroup() : null);
            this.bindSelectAll(helper, item != null ? item.getGroup() : null);
        }

    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, ArtItemEntity item, List<Object> payloads) {
        Iterator<Object> iterator = payloads.iterator();

        // payload 1 marks a selection change
        while (iterator.hasNext()) {
            // Each payload is compared with equals against a boxed Integer 1, so a Long or another
            // number type with value 1 does not match. If the entity has no art,
            // bindPhotoSelection returns without changing the row.
            if (Objects.equals(iterator.next(), 1)) {
                this.bindPhotoSelection(helper, item != null ? item.getArt() : null);
            }
        }

    }

    private final void bindName(BaseViewHolder helper, GalleryState item) {
        if (item != null) {
            helper.setText(IdRes.tvTime, DateUtils2.formatMonthDay(item.timestamp));
        }

    }

    private final void bindPhotoImage(BaseViewHolder helper, GalleryPhotoItem item) {
        if (item != null) {
            BaseImageView image = helper.getView(IdRes.ivImage);
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
            builder.setTag(item.getThumbnail());
            builder.setTarget(image);
            imageLoader.load(builder.build());
            helper.addOnClickListener(IdRes.ivImage);
        }

    }

    private final void bindSelectAll(BaseViewHolder helper, GalleryState item) {
        if (item != null) {
            if (this.checker == null) {
                return;
            }

            // The click is registered whenever a checker exists. The label then shows unselect-all
            // while the checker reports the group selected, and select-all otherwise.
            helper.addOnClickListener(IdRes.tvSelectAll);
            View view = helper.getView(IdRes.tvSelectAll);
            boolean selected = this.checker.isSelected(item);
            this.setSelectAllText((TextView) view, selected);
        }

    }

    private final void bindPhotoSelection(BaseViewHolder helper, GalleryPhotoItem item) {
        if (item != null) {
            if (this.checker == null) {
                return;
            }

            // Layouts without ivSelect are tolerated. Its click is registered only when the icon
            // exists, so a missing icon means no selection click.
            ImageView icon = (ImageView) helper.itemView.findViewById(IdRes.ivSelect);
            if (icon == null) {
                return;
            }

            helper.addOnClickListener(IdRes.ivSelect);
            boolean selected = this.checker.isSelected(item);
            this.setSelectedIcon(icon, selected);
        }

    }

    public final void setSelectedIcon(ImageView iv, boolean selected) {
        if (selected) {
            iv.setImageResource(DrawableIds.icSelected);
        } else {
            iv.setImageResource(DrawableIds.icUnselected);
        }

    }

    public final void setSelectAllText(TextView tv, boolean selected) {
        tv.setText(selected ? StringIds.unselectAll : StringIds.selectAll);
    }

    public ArtGalleryMultiAdapter(List<ArtItemEntity> data, MultiSelectionChecker checker) {
        super(data);
        this.checker = checker;
        // Type 1 maps to the header layout and type 2 to the photo layout.
        // BaseMultiItemQuickAdapter picks the layout from the type each entity reports, and
        // convert reads that type back from the holder.
        this.addItemType(1, ResourceIds.itemArtGalleryHeader);
        this.addItemType(2, ResourceIds.itemArtGalleryPhoto);
    }

    public interface MultiSelectionChecker {
        boolean isSelected(GalleryState item);

        boolean isSelected(GalleryPhotoItem item);
    }
}
