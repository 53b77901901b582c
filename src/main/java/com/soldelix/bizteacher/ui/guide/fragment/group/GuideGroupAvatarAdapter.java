/*
 * Binds the list of groups into avatar cells for a horizontal strip, where a group id of -1 marks
 * an "all" entry that shows a label instead of an avatar and count. Each cell's frame drawable and
 * frame size depend on whether its group id equals selectedGroupId. setSelectedGroupId stores the
 * new id and rebinds every row with payload 1, which convertPayloads handles by updating only the
 * frame and not reloading the image. Any other payload re-binds only the photo count.
 */
package com.soldelix.bizteacher.ui.guide.fragment.group;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.GroupItem;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GuideGroupAvatarAdapter extends BaseQuickAdapter<GroupItem, BaseViewHolder> {
    /**
     * Pixel sizes converted once from dp in the constructor: 37dp for the selected frame and 34dp
     * for every other frame.
     */
    private int selectedAvatarSize;
    private int normalAvatarSize;

    /**
     * Starts at -1, the same id the "all" entry carries, so that entry is drawn as selected until
     * setSelectedGroupId is called.
     */
    private int selectedGroupId = -1;

    public GuideGroupAvatarAdapter(int layoutResId) {
        super(layoutResId, new ArrayList<>());
        selectedAvatarSize = AppUtils.dpToPx(37.0F);
        normalAvatarSize = AppUtils.dpToPx(34.0F);
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupItem item) {
        int id = item.getGroupId();
        // The "all" entry has no cover, so its avatar is hidden and it shows allLabel in place of
        // a count.
        if (id == -1) {
            helper.setVisible(IdRes.avatar, false);
        } else {
            helper.setVisible(IdRes.avatar, true);
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(item.getCoverPath());
            // The image is always requested at the selected size, whether or not this cell is
            // selected.
            builder.setWidth(selectedAvatarSize);
            builder.setHeight(selectedAvatarSize);
            ImageDisplayOptions dis = new ImageDisplayOptions();
            dis.setRadius(6f);
            builder.setTransformation(dis);
            builder.setTarget(helper.getView(IdRes.avatar));
            imageLoader.load(builder.build());
        }
        bindCount(helper, item);
        // The count badge appears only on real groups; allLabel is its exact opposite for the -1
        // entry.
        helper.setVisible(IdRes.photoCount, item.getGroupId() != -1);
        helper.setVisible(IdRes.allLabel, item.getGroupId() == -1);
        helper.setImageResource(IdRes.avatarFrame, selectedGroupId == item.getGroupId() ? DrawableIds.avatarFrameSelected : DrawableIds.avatarFrameNormal);

        // The frame grows to the selected size for the matching id and otherwise uses the normal
        // size.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) helper.getView(IdRes.avatarFrame).getLayoutParams();
        if (selectedGroupId == item.getGroupId()) {
            layoutParams.width = layoutParams.height = selectedAvatarSize;
        } else {
            layoutParams.width = layoutParams.height = normalAvatarSize;
        }
    }

    private void bindCount(BaseViewHolder helper, GroupItem item) {
        helper.setText(IdRes.photoCount, String.valueOf(item.getCount()));
        // A count of zero gets its own background, so empty groups look different from groups with
        // photos.
        helper.setBackgroundRes(IdRes.photoCount, item.getCount() == 0 ? DrawableIds.bgCountEmpty : DrawableIds.bgCount);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, GroupItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        for (Object obj : payloads) {
            if (Objects.equals(1, obj)) {
                helper.setImageResource(IdRes.avatarFrame, selectedGroupId == item.getGroupId() ? DrawableIds.avatarFrameSelected : DrawableIds.avatarFrameNormal);
                View view = helper.getView(IdRes.avatarFrame);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                if (selectedGroupId == item.getGroupId()) {
                    layoutParams.width = layoutParams.height = selectedAvatarSize;
                } else {
                    layoutParams.width = layoutParams.height = normalAvatarSize;
                }
                // Setting the params back is what makes an already laid-out view take the new
                // width and height.
                view.setLayoutParams(layoutParams);
            } else {
                bindCount(helper, item);
            }
        }
    }

    /**
     * Every row is rebound, because both the old and the new selection must change. For example,
     * moving from -1 to group 5 shrinks the "all" frame to 34dp and grows group 5's frame to 37dp.
     */
    public void setSelectedGroupId(int selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
        notifyItemRangeChanged(0, getItemCount(), 1);
    }
}
