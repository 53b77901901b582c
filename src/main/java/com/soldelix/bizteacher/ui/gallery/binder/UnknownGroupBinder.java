/*
 * Holds GroupAdapter, a grid adapter for GroupedGalleryPhotoItem entries. It loads each photo's
 * thumbnail and shows a check icon whose state follows the item's hidden flag. Whether icons are
 * shown at all comes from an optional GroupStateProvider on the binder, which is read on each
 * bind.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.EmptyItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class UnknownGroupBinder extends ItemViewBinder<EmptyItem, RecyclerView.ViewHolder> {

    /**
     * Payload that makes convertPayloads refresh only the check icon; other payload values are
     * ignored.
     */
    public static final Integer STATE_PAYLOAD = 1;

    /**
     * May be null; shouldShowState then treats icons as shown.
     */
    private GroupStateProvider listener;

    /**
     * Checked means hidden: the icon shows the selected image for items whose hidden flag is set.
     */
    private boolean isItemChecked(GroupedGalleryPhotoItem item) {
        return item.hidden;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, EmptyItem data) {
        throw new AbstractMethodError();
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        throw new AbstractMethodError();
    }

    public interface GroupStateProvider {
        boolean getGroupState();
    }

    /**
     * Inner, not static: the binder field holds the enclosing binder so the icon logic can read
     * its provider and its checked rule.
     */
    public class GroupAdapter extends BaseQuickAdapter<GroupedGalleryPhotoItem, BaseViewHolder> {
        UnknownGroupBinder binder;

        protected GroupAdapter() {
            super(ResourceIds.item_grouped_photo);
            binder = UnknownGroupBinder.this;
        }

        private void loadCover(BaseViewHolder viewHolder, GroupedGalleryPhotoItem data) {
            // Loads the wrapped photo's thumbnail with no corner rounding, unlike the avatar
            // adapters.
            BaseImageView imageView = viewHolder.getView(IdRes.iv_image);
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(data.galleryPhoto.getThumbnail());
            builder.setTarget(imageView);
            imageLoader.display(builder.build());
        }

        private void updateStateIcon(BaseViewHolder viewHolder, GroupedGalleryPhotoItem data) {
            ImageView stateIcon = viewHolder.getView(IdRes.iv_select);
            // The icon is shown unless a provider reports a true group state. It then reflects
            // the hidden flag.
            if (shouldShowState(data)) {
                stateIcon.setVisibility(View.VISIBLE);
                if (binder.isItemChecked(data)) {
                    stateIcon.setImageResource(DrawableIds.ic_selected);
                } else {
                    stateIcon.setImageResource(DrawableIds.ic_unselected);
                }
            } else {
                stateIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * 是否要显示状态
         * @param data Data
         * @return Boolean
         */
        private boolean shouldShowState(GroupedGalleryPhotoItem data) {
            // Checked on every call, so a change in the provider's state takes effect on the next
            // rebind of each cell, such as a STATE_PAYLOAD update.
            return binder.listener == null || !binder.listener.getGroupState();
        }

        @Override
        protected void convert(BaseViewHolder viewHolder, GroupedGalleryPhotoItem data) {
            loadCover(viewHolder, data);
            updateStateIcon(viewHolder, data);

            // Registers the icon for child clicks, so taps on it reach the adapter's item-child
            // click listener rather than its item click listener.
            viewHolder.addOnClickListener(IdRes.iv_select);
        }

        @Override
        protected void convertPayloads(BaseViewHolder helper, GroupedGalleryPhotoItem item, List<Object> payloads) {
            // Empty payloads mean a full rebind of the cover and the icon; with payloads the cover
            // is kept and only STATE_PAYLOAD redraws the icon.
            if (CollectionUtils.isEmpty(payloads)) {
                convert(helper, item);
            } else {
                for (Object o : payloads) {
                    if (o instanceof Integer) {
                        if (o == STATE_PAYLOAD) {
                            updateStateIcon(helper, item);
                        }
                    }
                }
            }
        }
    }

}
