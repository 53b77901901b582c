/*
 * Binds a row of group avatars for a BaseQuickAdapter list, each with a name, a member count badge
 * and a frame that marks the selected group. An item with group id -1 gets a default drawable and
 * no count; others load a circular avatar through the ImageLoader service. Selection changes go
 * through setSelectedGroupId, which sends payload 1 so convertPayloads redraws only the frames;
 * any other payload rebinds only the count badge.
 */
package com.soldelix.bizteacher.ui.editlist;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.QuickPublishAvatarItem;
import com.soldelix.libimage.BaseImageView;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;
import java.util.Objects;

public class EditListGroupAvatarAdapter extends BaseQuickAdapter<QuickPublishAvatarItem, BaseViewHolder> {
    /**
     * Group id whose frame is drawn as selected; starts at 0 until setSelectedGroupId is called.
     */
    private int selectedGroupId;
    /**
     * Pixel size used for the avatar load and the selected frame, from 47dp converted for the
     * screen density.
     */
    private int selectedSize;

    protected EditListGroupAvatarAdapter() {
        super(ResourceIds.item_edit_list_group_avatar);
        selectedSize = AppUtils.dpToPx(47);
    }

    @Override
    protected void convert(BaseViewHolder helper, QuickPublishAvatarItem item) {
        if (item.getGroupId() == -1) {
            ((BaseImageView) helper.getView(IdRes.groupAvatar)).setImageResource(DrawableIds.defaultGroupAvatar);
        } else {
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(item.getPath());
            builder.setWidth(selectedSize);
            builder.setHeight(selectedSize);
            ImageDisplayOptions options = new ImageDisplayOptions();
            options.setCircle(true);
            builder.setTransformation(options);
            builder.setTarget(helper.getView(IdRes.groupAvatar));
            imageLoader.display(builder.build());
        }

        bindCount(helper, item);
        // The count badge is hidden for the default item with group id -1.
        helper.setVisible(IdRes.countText, item.getGroupId() != -1);
        helper.setText(IdRes.nameText, item.getName() == null ? "" : item.getName());
        helper.setImageResource(IdRes.selectBorder, selectedGroupId == item.getGroupId() ? DrawableIds.avatarSelectedFrame : DrawableIds.avatarNormalFrame);

        ConstraintLayout.LayoutParams selectParams = (ConstraintLayout.LayoutParams) helper.getView(IdRes.selectBorder).getLayoutParams();
        // The selected frame takes selectedSize and the others 47dp, converted at bind time.
        if (selectedGroupId == item.getGroupId()) {
            selectParams.width = selectedSize;
            selectParams.height = selectedSize;
        } else {
            selectParams.width = AppUtils.dpToPx(47);
            selectParams.height = AppUtils.dpToPx(47);
        }
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, QuickPublishAvatarItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);

        // Payload 1 refreshes the selection frame, anything else the count badge.
        for (Object payload : payloads) {
            // Objects.equals matches an Integer payload of 1; any other payload, including 2, only
            // refreshes the count.
            if (Objects.equals(1, payload)) {
                helper.setImageResource(IdRes.selectBorder, selectedGroupId == item.getGroupId() ? DrawableIds.avatarSelectedFrame : DrawableIds.avatarNormalFrame);

                View selectView = helper.getView(IdRes.selectBorder);
                ConstraintLayout.LayoutParams selectParams = (ConstraintLayout.LayoutParams) selectView.getLayoutParams();
                if (selectedGroupId == item.getGroupId()) {
                    selectParams.width = selectedSize;
                    selectParams.height = selectedSize;
                } else {
                    selectParams.width = AppUtils.dpToPx(47);
                    selectParams.height = AppUtils.dpToPx(47);
                }
                // The changed params are set back on the view so the new frame size takes effect.
                selectView.setLayoutParams(selectParams);
            } else {
                bindCount(helper, item);
            }
        }
    }

    public void setSelectedGroupId(int selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
        // Payload 1 tells convertPayloads to redraw just the frames on every item, avoiding an
        // avatar reload.
        notifyItemRangeChanged(0, getItemCount(), 1);
    }

    private void bindCount(BaseViewHolder helper, QuickPublishAvatarItem item) {
        helper.setText(IdRes.countText, String.valueOf(item.getCount()));
        // A zero count gets the empty badge background, any other count the normal one.
        helper.setBackgroundRes(IdRes.countText, item.getCount() == 0 ? DrawableIds.countBackgroundEmpty : DrawableIds.countBackground);
    }
}
