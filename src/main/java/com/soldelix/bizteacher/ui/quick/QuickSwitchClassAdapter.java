/*
 * Binds rows in a class-switch list. Every row inflates the same layout and is styled by its view
 * type. Type 0 has 12sp text in the tag colour with the header line flag set. Type 1 is an
 * indented class row marked by its own membership in the selection. Type 2 is an unindented row
 * whose check flag follows whether the selection is empty. The selection comes from outside
 * through setSelectedItems and is only read while binding, so a caller that changes it must notify
 * the adapter before new check states appear.
 */
package com.soldelix.bizteacher.ui.quick;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.util.AppUtils;

import java.util.List;

/**
 * 快捷切换班级列表Adapter
 */
public class QuickSwitchClassAdapter extends BaseMultiItemQuickAdapter<QuickSwitchClassItem, BaseViewHolder> {

    /**
     * Holds the caller's list by reference and is null until setSelectedItems is called. Type 1
     * rows call contains on it directly, so it must be set before any such row binds.
     */
    private List<QuickSwitchClassItem> selectedItems;

    /**
     * Registers view types 0, 1 and 2 against one item layout, so all visual differences between
     * them come from convert alone.
     */
    public QuickSwitchClassAdapter(List<QuickSwitchClassItem> data) {
        super(data);
        addItemType(0, ResourceIds.item_quick_switch_class);
        addItemType(1, ResourceIds.item_quick_switch_class);
        addItemType(2, ResourceIds.item_quick_switch_class);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, QuickSwitchClassItem quickSwitchClassItem) {
        TextView classNameTv = baseViewHolder.getView(IdRes.tv_name);
        // The cast requires layout_item to sit inside a FrameLayout; any other parent type throws
        // ClassCastException here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) baseViewHolder.getView(IdRes.layout_item).getLayoutParams();
        String name = quickSwitchClassItem.getName();
        // A null name is shown as empty text.
        if (name == null) {
            name = "";
        }
        classNameTv.setText(name);
        // Each case sets margin, padding, text size, colour and both setGone flags, so a recycled
        // holder never keeps styling left over from the item it showed before.
        switch (baseViewHolder.getItemViewType()) {
            case 1:
                // Type 1 rows get a 17dp left margin on top of 15dp text padding. Selection is
                // tested with List.contains, so it depends on how QuickSwitchClassItem defines
                // equals.
                params.setMargins(AppUtils.dpToPx(17.0F), 0, 0, 0);
                classNameTv.setPadding(AppUtils.dpToPx(15.0F), 0, 0, 0);
                classNameTv.setTextSize(13);
                if (this.selectedItems.contains(quickSwitchClassItem)) {
                    baseViewHolder.setGone(IdRes.iv_check, true);
                    classNameTv.setTextColor(AppUtils.getColor(ColorIds.text_selected));
                } else {
                    baseViewHolder.setGone(IdRes.iv_check, false);
                    classNameTv.setTextColor(AppUtils.getColor(ColorIds.text_normal));
                }
                baseViewHolder.setGone(IdRes.header_line, false);
                break;
            case 2:
                params.setMargins(0, 0, 0, 0);
                classNameTv.setPadding(0, 0, 0, 0);
                classNameTv.setTextSize(13);
                classNameTv.setTextColor(AppUtils.getColor(ColorIds.text_normal));
                baseViewHolder.setGone(IdRes.header_line, false);
                // Type 2 passes true for the check flag only when CollectionUtils reports the
                // selection empty. Type 1 works the other way, marking a row when that row itself
                // is selected.
                if (CollectionUtils.isEmpty(this.selectedItems)) {
                    baseViewHolder.setGone(IdRes.iv_check, true);
                } else {
                    baseViewHolder.setGone(IdRes.iv_check, false);
                }
                break;
            case 0:
                params.setMargins(0, 0, 0, 0);
                classNameTv.setPadding(AppUtils.dpToPx(15.0F), 0, 0, 0);
                classNameTv.setTextSize(12);
                baseViewHolder.setGone(IdRes.header_line, true);
                baseViewHolder.setGone(IdRes.iv_check, false);
                classNameTv.setTextColor(AppUtils.getColor(ColorIds.text_tag));
                break;
            default:
                break;
        }
    }

    public List<QuickSwitchClassItem> getSelectedItems() {
        return this.selectedItems;
    }

    public void setSelectedItems(List<QuickSwitchClassItem> list) {
        this.selectedItems = list;
    }
}
