/*
 * Shows a list of student names in which at most one can be checked at a time. A full bind draws
 * the name, colours it and shows or hides the check icon by whether the item is in checkedItems,
 * then wires the row's click to onItemClick. A payload bind only redraws the checked look. Each
 * click changes checkedItems, redraws every row and hands the listener the same checkedItems list
 * object, so the listener shares this adapter's selection state.
 */
package com.soldelix.bizteacher.ui.unrecognized;

import android.view.View;
import android.widget.FrameLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.BatchNameItem;

import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds BatchNameItem rows to the item_trans_name layout and keeps the single checked name.
 */
public class TransNameAdapter extends BaseQuickAdapter<BatchNameItem, BaseViewHolder> {
    /**
     * Holds zero or one item, because onItemClick always clears it before adding. The list object
     * itself is passed to the listener, so the listener sees every later change.
     */
    private List<BatchNameItem> checkedItems = new ArrayList<>();
    private OnCheckNameListener listener;

    public TransNameAdapter(List<BatchNameItem> data) {
        super(ResourceIds.item_trans_name, data);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final BatchNameItem item) {
        // A null nickname is shown as empty text rather than being passed to setText.
        String nickName = item.getNickName() == null ? "" : item.getNickName();
        helper.setText(IdRes.tv_name, nickName);

        if (checkedItems.contains(item)) {
            helper.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.checked_name));
            helper.setGone(IdRes.iv_check, true);
        } else {
            helper.setGone(IdRes.iv_check, false);
            helper.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.normal_name));
        }

        ((FrameLayout) helper.getView(IdRes.fl_item)).setOnClickListener((view) -> onItemClick(item, helper, view));
    }

    /**
     * Partial refresh: only the name colour and the check icon are updated here, so the text and
     * the click listener set in convert stay as they were.
     */
    @Override
    protected void convertPayloads(final BaseViewHolder helper, final BatchNameItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        if (checkedItems.contains(item)) {
            helper.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.checked_name));
            helper.setGone(IdRes.iv_check, true);
        } else {
            helper.setGone(IdRes.iv_check, false);
            helper.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.normal_name));
        }
    }

    /**
     * Toggles the selection. Clicking the already checked item empties the list, and clicking any
     * other item replaces the old choice. For example, with A checked, a click on B gives [B], and
     * a click on A gives [].
     */
    private void onItemClick(BatchNameItem item, BaseViewHolder holder, View view) {
        if (checkedItems.contains(item)) {
            checkedItems.clear();
        } else {
            checkedItems.clear();
            checkedItems.add(item);
        }
        // Rebinds every row through convert, so the row that lost its check is redrawn as well as
        // the clicked row.
        notifyDataSetChanged();
        if (listener != null) {
            // Reports the live checkedItems list, not a copy, together with the clicked row's
            // adapter position.
            listener.onCheckName(checkedItems, holder.getAdapterPosition());
        }
    }

    public void setOnCheckNameListener(OnCheckNameListener listener) {
        this.listener = listener;
    }

    public interface OnCheckNameListener {
        void onCheckName(List<BatchNameItem> items, int checkedPos);
    }

    /**
     * Empties the selection without redrawing, so the caller must notify the adapter afterwards.
     * The activity calls notifyDataSetChanged right after this.
     */
    public void clearChecked() {
        checkedItems.clear();
    }
}
