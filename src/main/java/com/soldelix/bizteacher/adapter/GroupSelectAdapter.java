/*
 * Shows photos in a selection grid, each with a check icon that reflects whether the presenter's
 * selected list contains that photo. Clicks on the check and the avatar go to the adapter's
 * child-click listener. Payload rebinds redraw only the check icon.
 */
package com.soldelix.bizteacher.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.group.select.GroupSelectPresenter;

import com.soldelix.memory.R;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.List;

/**
 * 照片选择列表适配器
 */

public final class GroupSelectAdapter extends BaseQuickAdapter<PhotoInfo, BaseViewHolder> {

    private GroupSelectPresenter presenter;

    public GroupSelectAdapter(List<? extends PhotoInfo> data, GroupSelectPresenter presenter) {
        // The wildcard list is cast unchecked so that a list of any `PhotoInfo` subtype can back
        // the adapter.
        super(R.layout.item_group_select, (List<PhotoInfo>) data);
        this.presenter = presenter;
    }

    /**
     * Membership uses the selected list's `contains`, so it follows `PhotoInfo` equality and is
     * checked again on every bind.
     */
    private void updateCheckIcon(BaseViewHolder helper, PhotoInfo info) {
        if (presenter.getSelectedPhotos().contains(info)) {
            helper.setImageResource(R.id.check, R.drawable.ic_checked);
        } else {
            helper.setImageResource(R.id.check, R.drawable.ic_unchecked);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, PhotoInfo item) {
        DisplayOptions.Builder options = new DisplayOptions.Builder();
        options.setTag(item.getThumb());
        options.setPlaceholderResId(R.color.image_placeholder);
        options.setTarget(helper.getView(R.id.avatar));
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        imageLoader.display(options.build());

        updateCheckIcon(helper, item);

        helper.addOnClickListener(R.id.check);
        helper.addOnClickListener(R.id.avatar);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, PhotoInfo item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        if (payloads.isEmpty()) {
            return;
        }
        // Each payload triggers the same check-icon refresh, so repeated payloads only redo it;
        // the thumbnail is not reloaded.
        for (Object ignored : payloads) {
            updateCheckIcon(helper, item);
        }
    }
}
