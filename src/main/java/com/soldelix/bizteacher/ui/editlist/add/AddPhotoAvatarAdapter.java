/*
 * Binds avatar items in a grid. Each row shows a type-0 "add" icon or a circular image loaded from
 * the item's path, plus a new-count badge and a selection icon. Changing the selected group sends
 * a payload so that only the badge and status views rebind, not the images.
 */
package com.soldelix.bizteacher.ui.editlist.add;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.AddPhotoAvatarItem;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class AddPhotoAvatarAdapter extends BaseQuickAdapter<AddPhotoAvatarItem, BaseViewHolder> {
    /**
     * Starts at -2, so no row appears selected unless an item's group id is also -2.
     */
    private int selectedGroupId = -2;
    /**
     * 42dp in pixels, computed once and used as both the load width and height for every avatar.
     */
    private int avatarSize = AppUtils.dpToPx(42.0F);

    public AddPhotoAvatarAdapter(List<AddPhotoAvatarItem> data) {
        super(ResourceIds.addPhotoAvatarItem, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, AddPhotoAvatarItem item) {
        if (item.getType() == 0) {
            helper.setImageResource(IdRes.avatar, DrawableIds.addAvatar);
        } else {
            // Other types are loaded through the ImageLoader service, cropped to a circle at
            // avatarSize, and tagged with the path.
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(item.getPath());
            builder.setWidth(avatarSize);
            builder.setHeight(avatarSize);
            ImageDisplayOptions transformation = new ImageDisplayOptions();
            transformation.setCircle(true);
            builder.setTransformation(transformation);
            builder.setTarget(helper.getView(IdRes.avatar));
            imageLoader.display(builder.build());
        }
        helper.setText(IdRes.newCount, "+" + item.getNewCount());
        // A zero or negative new count hides the badge, even though its text was set.
        helper.setVisible(IdRes.newCount, item.getNewCount() > 0);
        helper.getView(IdRes.status);
        if (selectedGroupId != item.getGroupId()) {
            helper.setImageResource(IdRes.status, DrawableIds.unselected);
        } else {
            helper.setImageResource(IdRes.status, DrawableIds.selected);
        }
        // The badge background depends on the total count rather than the new count: a count of
        // zero picks the empty style.
        helper.setBackgroundRes(IdRes.newCount, item.getCount() == 0 ? DrawableIds.emptyCountBackground : DrawableIds.newCountBackground);
    }

    @Override
    protected void convertPayloads(BaseViewHolder viewHolder, AddPhotoAvatarItem item, List<Object> payloads) {
        super.convertPayloads(viewHolder, item, payloads);
        Iterator<Object> it = payloads.iterator();
        while (it.hasNext()) {
            // Payload 1 redraws only the selection icon. Any other payload refreshes the badge
            // text instead. Badge visibility is reapplied for every payload.
            if (Objects.equals(1, it.next())) {
                if (selectedGroupId != item.getGroupId()) {
                    viewHolder.setImageResource(IdRes.status, DrawableIds.unselected);
                } else {
                    viewHolder.setImageResource(IdRes.status, DrawableIds.selected);
                }
            } else {
                viewHolder.setText(IdRes.newCount, "+" + item.getNewCount());
            }
            viewHolder.setVisible(IdRes.newCount, item.getNewCount() > 0);
        }
    }

    public void setSelectedGroupId(int groupId) {
        selectedGroupId = groupId;
        // Payload 1 makes every row take the status-only branch of convertPayloads, which avoids
        // reloading the avatar images.
        notifyItemRangeChanged(0, getItemCount(), 1);
    }
}
