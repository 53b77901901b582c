/*
 * Fills a nested grid with one image per data element, handing each element unchanged to the image
 * loader as its source.
 */
package com.soldelix.bizteacher.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import com.soldelix.memory.R;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.List;

/**
 * NewAddGroupAdapter Item中的Img图
 */

public final class NewAddGroupAvatarAdapter extends BaseQuickAdapter<Object, BaseViewHolder> {
    public NewAddGroupAvatarAdapter(List<? extends Object> data) {
        // The unchecked cast lets a list of any element type back the adapter.
        super(R.layout.item_new_add_group_avatar, (List<Object>) data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item);
        builder.setTarget(helper.getView(R.id.avatar));
        imageLoader.display(builder.build());
    }
}
