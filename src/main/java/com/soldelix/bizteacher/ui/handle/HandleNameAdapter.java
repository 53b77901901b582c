/*
 * Binds HandleSetNameItem rows to a name label, styled from the view model's selection state. Each
 * row takes one of three looks: a user not selected, a user selected but not current, or the
 * current user. A payload-only rebind restyles the row without resetting its text, so selection
 * changes need no full bind.
 */
package com.soldelix.bizteacher.ui.handle;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.HandleSetNameItem;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class HandleNameAdapter extends BaseQuickAdapter<HandleSetNameItem, BaseViewHolder> {

    /**
     * The adapter only reads the selected user ids and the current child id from this; it never
     * changes them.
     */
    private final HandleNameViewModel viewModel;

    public HandleNameAdapter(List<? extends HandleSetNameItem> data, HandleNameViewModel viewModel) {
        // The unchecked cast lets the wildcard list be passed to the base adapter.
        super(ResourceIds.item_handle_name, (List<HandleSetNameItem>) data);
        Intrinsics.checkParameterIsNotNull(data, "data");
        Intrinsics.checkParameterIsNotNull(viewModel, "viewModel");
        this.viewModel = viewModel;
    }

    @Override
    protected void convert(BaseViewHolder helper, HandleSetNameItem item) {
        Intrinsics.checkParameterIsNotNull(helper, "helper");
        Intrinsics.checkParameterIsNotNull(item, "item");
        int handle = IdRes.tv_name;
        String nickName = item.getNickName();
        // A null nickname is shown as an empty label.
        if (nickName == null) {
            nickName = "";
        }
        helper.setText(handle, nickName);
        applyStyle(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, HandleSetNameItem item, List<Object> payloads) {
        Intrinsics.checkParameterIsNotNull(helper, "helper");
        Intrinsics.checkParameterIsNotNull(item, "item");
        Intrinsics.checkParameterIsNotNull(payloads, "payloads");
        super.convertPayloads(helper, item, payloads);
        // Empty payloads mean a full bind, which the base call has already handed to convert.
        if (payloads.isEmpty()) {
            return;
        }
        applyStyle(helper, item);
    }

    private final void applyStyle(BaseViewHolder holder, HandleSetNameItem item) {
        TextView name = holder.getView(IdRes.tv_name);
        // For example, with selected ids {3, 7} and current child 7, row 7 gets the selected
        // colours, row 3 keeps normal colours with the mark shown, and row 5 has no mark.
        if (viewModel.getSelectedUserIds().contains(item.getChildId())) {
            // The left padding shrinks from 15dp to 5dp to make room for the mark, which setGone
            // with true shows.
            name.setPadding(AppUtils.dpToPx(5.0f), 0, AppUtils.dpToPx(15.0f), 0);
            holder.setGone(IdRes.view_mark, true);
            // The early return keeps the normal styling below from overwriting the selected
            // colours.
            if (Intrinsics.areEqual(viewModel.getSelectedChildId(), item.getChildId())) {
                holder.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.text_selected));
                holder.setBackgroundRes(IdRes.view_mark, DrawableIds.bg_mark_selected);
                holder.setBackgroundColor(IdRes.container, AppUtils.getColor(ColorIds.bg_selected));
                return;
            }
            holder.setBackgroundRes(IdRes.view_mark, DrawableIds.bg_mark_normal);
            holder.setBackgroundColor(IdRes.container, AppUtils.getColor(ColorIds.bg_normal));
            holder.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.text_normal));
            return;
        }
        // Every property the other branches change is reset here, so a recycled row never keeps a
        // selected look.
        holder.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.text_normal));
        name.setPadding(AppUtils.dpToPx(15.0f), 0, AppUtils.dpToPx(15.0f), 0);
        holder.setGone(IdRes.view_mark, false);
        holder.setBackgroundColor(IdRes.container, AppUtils.getColor(ColorIds.bg_normal));
    }
}
