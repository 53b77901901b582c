/*
 * Binds QuickDialogItem rows for a list dialog, showing each name and date, and marks the row
 * equal to selectedItem with a check mark and the selected text color. The divider flag depends
 * only on the row's adapter position.
 */
package com.soldelix.bizteacher.ui.quick;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.QuickDialogItem;

import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.util.AppUtils;

public class QuickPublishDialogAdapter extends BaseQuickAdapter<QuickDialogItem, BaseViewHolder> {
    /**
     * Compared by equals in convert; no row draws as selected while it matches no item.
     */
    private QuickDialogItem selectedItem;
    /**
     * 构造方法
     */

    protected QuickPublishDialogAdapter() {
        super(ResourceIds.item_quick_publish_dialog);
    }

    @Override
    protected void convert(BaseViewHolder helper, QuickDialogItem item) {
        helper.setText(IdRes.nameText, item.getName());
        helper.setText(IdRes.dateText, TextUtils.isEmpty(item.getDate()) ? "" : item.getDate());
        // Selection uses the item's equals method rather than identity, so an equal copy of the
        // selected item also draws as selected.
        if (item.equals(selectedItem)) {
            helper.setGone(IdRes.checkedMark, true);
            helper.setTextColor(IdRes.nameText, AppUtils.getColor(ColorIds.colorSelected));
        } else {
            helper.setGone(IdRes.checkedMark, false);
            helper.setTextColor(IdRes.nameText, AppUtils.getColor(ColorIds.colorNormal));
        }

        // The row at adapter position 6 gets the opposite setGone flag for its divider from every
        // other row.
        if (helper.getAdapterPosition() == 6) {
            helper.setGone(IdRes.divider, false);
        } else {
            helper.setGone(IdRes.divider, true);
        }
    }
}
