/*
 * Binds ToolItem rows of two view types into a list. Type 1 rows are section titles showing only
 * the name text, and type 2 rows show the name beside an icon.
 */
package com.soldelix.memory.teacher.ui.tool;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.model.ToolItem;

public class ToolListAdapter extends BaseMultiItemQuickAdapter<ToolItem, BaseViewHolder> {
    @Override
    protected void convert(BaseViewHolder helper, ToolItem item) {
        // The row type selects which views to fill; any other type falls through with nothing
        // bound.
        switch (helper.getItemViewType()) {
            case 1:
                helper.setText(R.id.tv_name, item.getNameId());
                break;
            case 2:
                helper.setText(R.id.tv_content, item.getNameId());
                helper.setImageResource(R.id.iv_icon, item.getIconId());
                break;
        }
    }

    protected ToolListAdapter() {
        // Starts without data. Each type number is mapped to its layout here, before any items are
        // set.
        super(null);
        addItemType(1, R.layout.item_tool_title);
        addItemType(2, R.layout.item_tool);
    }
}
