/*
 * Binds ThemeItem rows showing a theme name and two "current/max" counters, one for photos and one
 * for text. Each counter uses the highlight color when its current count equals a positive max,
 * and is hidden when current plus max is zero.
 */
package com.soldelix.bizalbum.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizalbum.model.ThemeItem;

import app.resources.ids.ColorIds;
import app.core.album.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import app.util.AppUtils;

import java.util.List;

public final class ThemeListAdapter extends BaseQuickAdapter<ThemeItem, BaseViewHolder> {

    public ThemeListAdapter(List<ThemeItem> mData) {
        super(LayoutRes.themeListItem, mData);
    }

    @Override
    protected void convert(BaseViewHolder helper, ThemeItem item) {
        helper.setText(ResourceIdsPrimary.themeNameText, item.getName());
        // Highlight needs max above zero and current equal to max: 3 of 5 gives normal, 5 of 5
        // highlight, 0 of 0 normal.
        if (item.getPhotoMax() <= 0 || item.getPhotoMax() != item.getPhotoCurrent()) {
            helper.setTextColor(ResourceIdsPrimary.photoCountText, AppUtils.getColor(ColorIds.normal));
        } else {
            helper.setTextColor(ResourceIdsPrimary.photoCountText, AppUtils.getColor(ColorIds.highlight));
        }
        if (item.getTextMax() <= 0 || item.getTextMax() != item.getTextCurrent()) {
            helper.setTextColor(ResourceIdsPrimary.textCountText, AppUtils.getColor(ColorIds.normal));
        } else {
            helper.setTextColor(ResourceIdsPrimary.textCountText, AppUtils.getColor(ColorIds.highlight));
        }
        // Passing true keeps the counter visible; 0 of 0 sums to zero and hides it, while 6 of 5
        // stays visible in the normal color.
        helper.setGone(ResourceIdsPrimary.photoCountText, item.getPhotoCurrent() + item.getPhotoMax() > 0);
        helper.setGone(ResourceIdsPrimary.textCountText, item.getTextCurrent() + item.getTextMax() > 0);
        // The format receives current first and max second for both counters.
        helper.setText(ResourceIdsPrimary.photoCountText, AppUtils.getFormattedString(ResourceIdsSecondary.photoCountFormat, Integer.valueOf(item.getPhotoCurrent()), Integer.valueOf(item.getPhotoMax())));
        helper.setText(ResourceIdsPrimary.textCountText, AppUtils.getFormattedString(ResourceIdsSecondary.textCountFormat, Integer.valueOf(item.getTextCurrent()), Integer.valueOf(item.getTextMax())));
    }
}
