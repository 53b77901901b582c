/*
 * Shows a list of PersonItem avatars, loading each person's cover path into a rounded image view
 * through the app's ImageLoader service; only the avatar is bound, with no name.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;
import com.soldelix.libimage.BaseImageView;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

public class UnnamedGroupAdapter extends BaseQuickAdapter<PersonItem, BaseViewHolder> {

    public UnnamedGroupAdapter() {
        // A null data list leaves the adapter empty until data is supplied.
        super(ResourceIds.item_unnamed_group_avatar, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, PersonItem item) {
        setAvatar(helper, item);
    }

    /**
     * Matches the avatar loading in MissedGroupsBinder.GroupAdapter except for a corner radius of
     * 6 rather than 4.
     */
    private void setAvatar(BaseViewHolder viewHolder, PersonItem personItem) {
        BaseImageView imageView = viewHolder.getView(IdRes.iv_image);
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(personItem.getCoverPath());
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setRadius(6.0f);
        builder.setTransformation(options);
        builder.setTarget(imageView);
        imageLoader.display(builder.build());
    }
}
