/*
 * Renders group cards, each with a cover image, a formatted photo count and a nested four-column
 * grid of the group's images. The grid is filled by a `NewAddGroupAvatarAdapter` built over the
 * item's paths.
 */
package com.soldelix.bizteacher.adapter;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.HandleNameItem;
import com.soldelix.libimage.BaseImageView;

import com.soldelix.memory.R;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

public final class NewAddGroupAdapter extends BaseQuickAdapter<HandleNameItem, BaseViewHolder> {

    /**
     * The source object is passed through untyped, so its kind is whatever the image loader
     * accepts as a tag.
     */
    private void loadImage(BaseImageView imageView, Object o) {
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(o);
        builder.setTarget(imageView);
        imageLoader.display(builder.build());
    }

    protected NewAddGroupAdapter() {
        super(R.layout.item_new_add_group_child);
    }

    @Override
    protected void convert(BaseViewHolder helper, HandleNameItem item) {
        BaseImageView imageView = (BaseImageView) helper.getView(R.id.avatar);
        loadImage(imageView, item.getCoverPath());
        helper.setText(R.id.tag, AppUtils.getFormattedString(R.string.photo_count, item.getCount()));
        // A new child adapter and `GridLayoutManager` are created on every bind, so a recycled
        // card never keeps the previous group's images.
        RecyclerView.Adapter<BaseViewHolder> newAddGroupAvatarAdapter = new NewAddGroupAvatarAdapter(item.getPaths());
        RecyclerView recyclerView = (RecyclerView) helper.getView(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 4));
        recyclerView.setAdapter(newAddGroupAvatarAdapter);
        newAddGroupAvatarAdapter.notifyDataSetChanged();
    }
}
