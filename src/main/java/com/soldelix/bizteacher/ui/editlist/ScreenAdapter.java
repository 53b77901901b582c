/*
 * Renders filter options as a single-choice list in which each row shows the option title. The row
 * equal to the held selectedItem gets the selected color and background. setSelectedItem only
 * stores the value and does not refresh rows, so the caller must notify the adapter to repaint.
 */
package com.soldelix.bizteacher.ui.editlist;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.TimeFilterModel;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ScreenAdapter extends BaseQuickAdapter<TimeFilterModel, BaseViewHolder> {
    private TimeFilterModel selectedItem;

    public ScreenAdapter(List<? extends TimeFilterModel> data) {
        super(ResourceIds.itemScreenLayout, (List<TimeFilterModel>) data);
    }

    public final TimeFilterModel getSelectedItem() {
        return this.selectedItem;
    }

    public final void setSelectedItem(TimeFilterModel timeFilterModel) {
        this.selectedItem = timeFilterModel;
    }

    @Override
    protected void convert(BaseViewHolder helper, TimeFilterModel item) {
        int i = IdRes.itemTitle;
        helper.setText(i, item.getTitle());
        // Intrinsics.areEqual compares with equals and accepts a null selection, so no row is
        // highlighted until something is selected.
        helper.setTextColor(i, AppUtils.getColor(Intrinsics.areEqual(this.selectedItem, item) ? ColorIds.colorSelected : ColorIds.colorNormal));
        helper.setBackgroundRes(i, Intrinsics.areEqual(this.selectedItem, item) ? DrawableIds.selectedBackground : DrawableIds.normalBackground);
    }
}
