/*
 * Lists EditDetailClassItem names as class chips and gives the row at selectedPosition a selected
 * background; a payload update swaps only that background.
 */
package com.soldelix.bizteacher.ui.editdetail;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.EditDetailClassItem;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.List;

public class EditDetailClassAdapter extends BaseQuickAdapter<EditDetailClassItem, BaseViewHolder> {
    /**
     * Defaults to 0, so the first row shows as selected until setSelectedPosition changes it.
     */
    private int selectedPosition;

    /**
     * No data list is passed here; only the row layout is set.
     */
    protected EditDetailClassAdapter() {
        super(ResourceIds.item_edit_detail_class);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, EditDetailClassItem editDetailClassItem) {
        TextView textView = (TextView) baseViewHolder.getView(IdRes.tv_name);
        // A null name is shown as an empty string.
        textView.setText(editDetailClassItem.getName() != null ? editDetailClassItem.getName() : "");
        if (this.selectedPosition == baseViewHolder.getAdapterPosition()) {
            textView.setBackgroundResource(DrawableIds.bg_class_selected);
        } else {
            textView.setBackgroundResource(DrawableIds.bg_class_normal);
        }
    }

    @Override
    protected void convertPayloads(BaseViewHolder baseViewHolder, EditDetailClassItem editDetailClassItem, List<Object> list) {
        // Whatever the payload holds, the text is left alone and only the background is
        // recomputed.
        super.convertPayloads(baseViewHolder, editDetailClassItem, list);
        TextView textView = (TextView) baseViewHolder.getView(IdRes.tv_name);
        if (this.selectedPosition == baseViewHolder.getAdapterPosition()) {
            textView.setBackgroundResource(DrawableIds.bg_class_selected);
        } else {
            textView.setBackgroundResource(DrawableIds.bg_class_normal);
        }
    }

    /**
     * Only stores the index; rows change background once the caller notifies them.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
