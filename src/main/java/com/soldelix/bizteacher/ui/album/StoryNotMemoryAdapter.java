/*
 * Shows one row per FaceRelationItem: a circular cover image loaded from the item's path, next to
 * the item's name.
 */
package com.soldelix.bizteacher.ui.album;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.FaceRelationItem;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.List;

public class StoryNotMemoryAdapter extends BaseQuickAdapter<FaceRelationItem, BaseViewHolder> {

    private int imageSize;

    public StoryNotMemoryAdapter(List<FaceRelationItem> list) {
        super(ResourceIds.b3, list);
        // Converted from 50dp to pixels once and used as both the width and the height of every
        // image request.
        imageSize = AppUtils.dpToPx(50);
    }

    @Override
    protected void convert(BaseViewHolder helper, FaceRelationItem item) {
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getPath());
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCircle(true);
        builder.setTransformation(options);
        builder.setWidth(imageSize);
        builder.setHeight(imageSize);
        // The load targets the row's image view, and the tag is the item's cover path.
        builder.setTarget(helper.getView(IdRes.d));
        loader.display(builder.build());
        helper.setText(IdRes.t7, item.getName());
    }
}
