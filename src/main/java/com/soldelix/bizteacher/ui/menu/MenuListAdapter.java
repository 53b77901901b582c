/*
 * Binds each menu item to one cell inflated from the menu_list_item layout, showing its image and
 * its name.
 */
package com.soldelix.bizteacher.ui.menu;

import com.soldelix.memory.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.MenuListItem;

import java.util.List;

/**
 * 菜单列表adapter
 */

public class MenuListAdapter extends BaseQuickAdapter<MenuListItem, BaseViewHolder> {

    public MenuListAdapter(List<MenuListItem> data) {
        super(R.layout.menu_list_item, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MenuListItem item) {
        // setImageResource treats the item's id as a drawable resource id, so every item must
        // carry a valid drawable here.
        helper.setImageResource(R.id.avatar, item.getId());
        helper.setText(R.id.tv_name, item.getName());
    }
}
