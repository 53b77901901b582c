/*
 * Draws one avatar row per QuickPublishAvatarItem in a BaseQuickAdapter list, with a photo or
 * add-avatar icon, a count badge, a name and a frame that marks the selected group. A full bind in
 * convert sets every view. setSelectedGroupId stores the chosen group id and notifies every row
 * with the UPDATE_SELECT_GROUP payload, so convertPayloads redraws only the frame and badge. Both
 * bind paths read selectedGroupId to decide which row draws as selected.
 */
package com.soldelix.bizteacher.ui.quick;

import android.text.TextUtils;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.QuickPublishAvatarItem;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.util.AppUtils;

import java.util.List;
import java.util.Objects;

public class QuickPublishAvatarAdapter extends BaseQuickAdapter<QuickPublishAvatarItem, BaseViewHolder> {
    /**
     * 当前选择
     */
    private int selectedGroupId = -2;

    /**
     * 头像尺寸
     */
    private int avatarSize;

    public QuickPublishAvatarAdapter(List<QuickPublishAvatarItem> data) {
        super(ResourceIds.itemLayout, data);
        // Used as the requested image width and height and as the selected frame size; it is
        // computed from the same 42dp as the unselected frame.
        avatarSize = AppUtils.dpToPx(42);
    }


    @Override
    protected void convert(BaseViewHolder helper, QuickPublishAvatarItem item) {
        // An item with a positive from value and group id 0 shows the fixed add-avatar drawable
        // instead of loading a picture.
        if(item.getFrom() > 0 && item.getGroupId() == 0) {
            helper.setImageResource(IdRes.avatarImage, DrawableIds.drawableAddAvatar);
        } else {
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            // The item path goes in as the tag, and the load is fixed at avatarSize by avatarSize
            // with a corner radius of 7.
            builder.setTag(item.getPath());
            builder.setWidth(avatarSize);
            builder.setHeight(avatarSize);
            ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
            imageDisplayOptions.setRadius(7f);
            builder.setTransformation(imageDisplayOptions);
            builder.setTarget(helper.getView(IdRes.avatarImage));
            imageLoader.display(builder.build());
        }
        helper.setText(IdRes.countText, String.valueOf(item.getCount()));
        // Rows whose group id is -1 hide the count badge, while its text is still set above.
        helper.setVisible(IdRes.countText, item.getGroupId() != -1);
        // An empty name falls back to the default-name string only when from equals 1; any other
        // from value shows an empty name.
        helper.setText(IdRes.nameText, TextUtils.isEmpty(item.getName()) ?
                (item.getFrom() == 1 ? AppUtils.getString(StringIds.defaultName) : "") :
                item.getName());

        View avatarFrame = helper.getView(IdRes.avatarFrame);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) avatarFrame.getLayoutParams();
        // Selected frames take avatarSize, or 42dp when the count is zero; every other row takes
        // 42dp, so rebinding a recycled view resets a size left over from a selected row.
        if (selectedGroupId == item.getGroupId()) {
            helper.setImageResource(IdRes.avatarFrame, DrawableIds.drawableFrameSelected);
            params.width = params.height = item.getCount() == 0 ? AppUtils.dpToPx(42) : avatarSize;
        } else {
            helper.setImageResource(IdRes.avatarFrame, DrawableIds.drawableFrameNormal);
            params.width = params.height = AppUtils.dpToPx(42);
        }

        // The badge background switches to the empty variant when the count is zero, and to the
        // normal variant otherwise.
        helper.setBackgroundRes(IdRes.countText, item.getCount() == 0 ? DrawableIds.drawableCountEmpty : DrawableIds.drawableCountNormal);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, QuickPublishAvatarItem item, List<Object> payloads) {
        // Each payload in the list is handled in turn, so a rebind that carries several payloads
        // applies each one.
        super.convertPayloads(helper, item, payloads);
        for (Object payload:payloads) {
            // Objects.equals matches any payload equal to the Integer 1; any other payload
            // refreshes only the count text.
            if (Objects.equals(UPDATE_SELECT_GROUP, payload)) {
                final View avatarFrame = helper.getView(IdRes.avatarFrame);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) avatarFrame.getLayoutParams();
                if (selectedGroupId == item.getGroupId()) {
                    helper.setImageResource(IdRes.avatarFrame, DrawableIds.drawableFrameSelected);
                    params.width = params.height = item.getCount() == 0 ? AppUtils.dpToPx(42) : avatarSize;
                } else {
                    helper.setImageResource(IdRes.avatarFrame, DrawableIds.drawableFrameNormal);
                    params.width = params.height = AppUtils.dpToPx(42);
                }

                // Setting the params back makes the view request a new layout with the changed
                // width and height.
                avatarFrame.setLayoutParams(params);
            } else {
                helper.setText(IdRes.countText, String.valueOf(item.getCount()));
            }

            // Runs for both payload kinds, so the badge background follows the current count after
            // any partial update.
            helper.setBackgroundRes(IdRes.countText, item.getCount() == 0 ? DrawableIds.drawableCountEmpty : DrawableIds.drawableCountNormal);
        }
    }

    /**
     * 获取当前选择
     * @return id
     */
    public int getSelectedGroupId() {
        return selectedGroupId;
    }

    /**
     * 设置当前选择
     * @param selectedGroupId id
     */
    public void setSelectedGroupId(int selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
        // Passing the payload makes the adapter rebind rows through convertPayloads, so only the
        // frame and badge change and the avatar image is not loaded again.
        notifyItemRangeChanged(0, getItemCount(), UPDATE_SELECT_GROUP);
    }

    /**
     * Shared payload marker: setSelectedGroupId sends it, and convertPayloads compares each
     * payload with it.
     */
    private static final Integer UPDATE_SELECT_GROUP = 0x1;
}
