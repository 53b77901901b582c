/*
 * Adapter for the row of template groups that highlights the group whose id matches the stored
 * selected id. A full bind sets the title and background. A partial bind with any payload
 * refreshes only the background, so a selection change can be redrawn without rebinding text.
 */
package com.soldelix.camera.ui.template;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.ids.ColorIds;
import app.ids.ViewIds;
import app.resource.DrawableIds;
import app.resource.ResourceIds;
import app.util.AppUtils;

import java.util.List;

public class TemplateGroupAdapter extends BaseQuickAdapter<TemplateGroup, BaseViewHolder> {
    private String selectedId;
    /**
     * A null selectedId matches no group, so every group then gets the plain fill colour.
     */
    private boolean isSelected(TemplateGroup item) {
        return item.getId().equals(selectedId);
    }
    private void bindTitle(BaseViewHolder holder, TemplateGroup group) {
        TextView titleLabel = holder.getView(ViewIds.title);
        titleLabel.setText(group.getName());
    }

    private void bindBackground(BaseViewHolder holder, TemplateGroup group) {
        TextView titleLabel = holder.getView(ViewIds.title);
        if (isSelected(group)) {
            titleLabel.setBackgroundResource(DrawableIds.bg_item_selected);
        } else {
            titleLabel.setBackgroundColor(AppUtils.getColor(ColorIds.fill));
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, TemplateGroup item) {
        bindTitle(helper, item);
        bindBackground(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, TemplateGroup item, List<Object> payloads) {
        // An empty payload list means a full rebind.
        if (payloads.size() <= 0) {
            convert(helper, item);
            return;
        }
        bindBackground(helper, item);
    }

    protected TemplateGroupAdapter() {
        super(ResourceIds.item_template_group);
    }
}
