/*
 * Shows selectable group avatars with a name and a photo-count tag, outlining the avatar whose
 * group id matches `selectedGroupId`. Full binds draw everything. Partial updates use `Integer`
 * payloads: 1 redraws the selection and any other value redraws the count. `setSelectedGroupId`
 * sends payload 1 to every row.
 */
package com.soldelix.bizteacher.adapter;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.NewPublishAvatarItem;

import com.soldelix.memory.R;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class NewPublishAvatarAdapter extends BaseQuickAdapter<NewPublishAvatarItem, BaseViewHolder> {

    /**
     * Defaults to 0, so until it is set, the row with group id 0 shows as selected.
     */
    public int selectedGroupId;
    /**
     * 42 dp in pixels, used as the selection frame's width and height.
     */
    private int avatarSize;

    public NewPublishAvatarAdapter(List<NewPublishAvatarItem> data) {
        super(R.layout.item_new_publish_avatar, data);
        this.avatarSize = AppUtils.dpToPx(42.0F);
    }

    private void updateCount(BaseViewHolder helper, NewPublishAvatarItem item) {
        // A count of 0 gets the light background and any other count gets the dark tag; for
        // example, a count of 3 shows "3" on the dark tag.
        helper.setBackgroundRes(R.id.tag, item.getCount() == 0 ? R.drawable.bg_purple_light : R.drawable.ic_tag_dark_purple);
        helper.setText(R.id.tag, item.getCount() + "");
    }

    private void updateSelection(BaseViewHolder helper, NewPublishAvatarItem item) {
        if (selectedGroupId == item.getGroupId()) {
            helper.setVisible(R.id.selected_frame, true);
            helper.setTextColor(R.id.name, AppUtils.getColor(R.color.name_selected));
        } else {
            helper.setVisible(R.id.selected_frame, false);
            helper.setTextColor(R.id.name, AppUtils.getColor(R.color.name_normal));
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, NewPublishAvatarItem item) {
        DisplayOptions.Builder options = new DisplayOptions.Builder();
        // Group id 0 shows the bundled default group drawable instead of loading a path.
        options.setTag(item.getGroupId() == 0 ? R.drawable.ic_default_group : item.getPath());
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        imageDisplayOptions.setCornerRadius(7.0F);
        options.setTransformation(imageDisplayOptions);
        options.setTarget(helper.getView(R.id.avatar));
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        imageLoader.display(options.build());

        helper.setVisible(R.id.tag, true);
        helper.setText(R.id.name, item.getName());

        // The frame's existing params are changed in place so that it matches the avatar size.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) helper.getView(R.id.selected_frame).getLayoutParams();
        layoutParams.width = avatarSize;
        layoutParams.height = avatarSize;

        helper.setBackgroundRes(R.id.selected_frame, R.drawable.bg_avatar_selected);

        updateSelection(helper, item);

        updateCount(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, NewPublishAvatarItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // Every payload must be an `Integer`; a payload of any other type throws
        // `ClassCastException` when it is unboxed here.
        for (Integer payload : (List<Integer>) (List) payloads) {
            if (1 == payload) {
                updateSelection(helper, item);
            } else {
                updateCount(helper, item);
            }
        }
    }

    public void setSelectedGroupId(int selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
        // Payload 1 lets each row redraw only its selection instead of reloading its image.
        notifyItemRangeChanged(0, getItemCount(), 1);
    }
}
