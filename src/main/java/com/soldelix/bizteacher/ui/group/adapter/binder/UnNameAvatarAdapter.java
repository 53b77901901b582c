/*
 * Lists AvatarItem entries in item_unname_avatar rows with the BaseQuickAdapter library. Each row
 * loads the item's cover path into iv_avatar with a 10 radius transformation and shows the student
 * count as "+n".
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.group.adapter.item.AvatarItem;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.List;

public final class UnNameAvatarAdapter extends BaseQuickAdapter<AvatarItem, BaseViewHolder> {
    /**
     * Accepts lists typed with any AvatarItem subclass through an unchecked cast to the base
     * adapter's element type.
     */
    public UnNameAvatarAdapter(List<? extends AvatarItem> data) {
        super(ResourceIds.item_unname_avatar, (List<AvatarItem>) data);
    }

    @Override
    protected void convert(BaseViewHolder helper, AvatarItem item) {
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder imageBuilder = new DisplayOptions.Builder();
        imageBuilder.setTag(item.getCoverPath());
        ImageDisplayOptions displayOptions = new ImageDisplayOptions();
        displayOptions.setRadius(10.0F);
        imageBuilder.setTransformation(displayOptions);
        imageBuilder.setTarget(helper.getView(IdRes.iv_avatar));
        imageLoader.load(imageBuilder.build());
        // Passes true to setGone only when the student count is above 0. The text is set either
        // way, for example "+0" for zero.
        helper.setGone(IdRes.tv_count, item.getStudentCount() > 0);
        helper.setText(IdRes.tv_count, "+" + item.getStudentCount());
    }
}
