/*
 * Shows names as a toggle list whose selection is kept in the adapter's own list and matched by
 * BatchNameItem equality. Tapping a row's container adds or removes its item, re-binds only that
 * row and hands the live selection list to the listener.
 */
package com.soldelix.bizteacher.ui.batch;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.BatchNameItem;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class BatchVideoNameAdapter extends BaseQuickAdapter<BatchNameItem, BaseViewHolder> {
    private List<BatchNameItem> selectedItems;
    private BatchVideoNameSelectionListener selectionListener;

    public interface BatchVideoNameSelectionListener {
        void onSelectionChanged(List<BatchNameItem> selectedItems);
    }

    public BatchVideoNameAdapter(List<BatchNameItem> data) {
        super(ResourceIds.layoutItemName, data);
        selectedItems = new ArrayList<>();
    }

    private void onItemClick(BatchNameItem item, BaseViewHolder helper, View v) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }
        // Position is read at tap time, so it stays correct even if rows moved since this holder
        // was bound.
        notifyItemChanged(helper.getAdapterPosition());
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedItems);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, BatchNameItem item) {
        // A null nickname is shown as empty text.
        helper.setText(IdRes.tvName, item.getNickName() == null ? "" : item.getNickName());
        if (selectedItems.contains(item)) {
            helper.setTextColor(IdRes.tvName, AppUtils.getColor(ColorIds.colorSelected));
            helper.setGone(IdRes.ivChecked, true);
        } else {
            helper.setGone(IdRes.ivChecked, false);
            helper.setTextColor(IdRes.tvName, AppUtils.getColor(ColorIds.colorNormal));
        }

        helper.getView(IdRes.flContainer).setOnClickListener(v -> {
            onItemClick(item, helper, v);
        });
    }

    public void setSelectionListener(BatchVideoNameSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Returns the live list itself; changes made through it alter what the adapter shows as
     * selected on the next bind.
     */
    public List<BatchNameItem> getSelectedItems() {
        return selectedItems;
    }
}
