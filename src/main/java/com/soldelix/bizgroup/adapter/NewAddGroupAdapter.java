/*
 * Shows a list of arbitrary objects as rounded-corner images. Each item is handed unchanged to the
 * shared image loader as its source tag, so the loader decides how to resolve it.
 */
package com.soldelix.bizgroup.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.LayoutRes;
import com.soldelix.bizgroup.ViewIdRes;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class NewAddGroupAdapter extends BaseQuickAdapter<Object, BaseViewHolder> {

    public NewAddGroupAdapter(List<Object> items) {
        // Each row is inflated from item_new_add_group and filled in convert.
        super(LayoutRes.item_new_add_group, items);
    }

    @Override
    protected void convert(BaseViewHolder holder, Object item) {

        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item);

        ImageDisplayOptions options = new ImageDisplayOptions();
        // A fixed radius of 3 for every image, unlike the field-based radius used for effect
        // covers.
        options.setCornerRadius(3.0F);
        builder.setTransformation(options);
        builder.setTarget(holder.getView(ViewIdRes.iv_new_add_group));
        loader.display(builder.build());
    }
}
