/*
 * Binds each SingleDetailItem to the single-detail item layout, where the only bound part is an
 * avatar image loaded from the item through AlbumViewHelper. A partial refresh with payload 0
 * rebinds just that avatar.
 */
package com.soldelix.bizalbum.ui.singledetail;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.album.label.AlbumViewHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.libimage.BaseImageView;

import java.util.List;

/**
 * 单订单详情数据
 * */
public final class SingleDetailAdapter extends BaseQuickAdapter<SingleDetailItem, BaseViewHolder> {
    public SingleDetailAdapter(List<? extends SingleDetailItem> mData) {
        super(LayoutRes.ITEM_SINGLE_DETAIL, (List<SingleDetailItem>) mData);
    }

    @Override
    protected void convert(BaseViewHolder helper, SingleDetailItem item) {
        bindAvatar(helper, item);
    }

    private void bindAvatar(BaseViewHolder holder, SingleDetailItem item) {
        BaseImageView avatar = holder.getView(ResourceIdsPrimary.avatar);
        // Clearing first stops a recycled holder from showing the previous item's image while
        // loading, or when the item has no page.
        avatar.setImageBitmap(null);
        if (item.getPageInfo() == null) {
            return;
        }
        AlbumViewHelper.INSTANCE.loadAvatar(avatar, null, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, SingleDetailItem item, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.convertPayloads(helper, item, payloads);
        } else {
            for (Object payload : payloads) {
                // Only an Integer 0 payload matches, so other payloads are ignored, and the null
                // check keeps a null entry from being dereferenced.
                if (payload != null && payload.equals(0)) {
                    bindAvatar(helper, item);
                }
            }

        }
    }
}
