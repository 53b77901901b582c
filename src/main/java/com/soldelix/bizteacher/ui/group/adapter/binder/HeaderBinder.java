/*
 * Shows the group list header. Each HeaderItem is inflated from item_group_title, the same layout
 * FooterBinder uses, and its tv_text gets the group_header string, so header and footer differ
 * only in their text.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import com.soldelix.bizteacher.ui.group.adapter.item.HeaderItem;

import me.drakeet.multitype.ItemViewBinder;

public class HeaderBinder extends ItemViewBinder<HeaderItem, HeaderBinder.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(IdRes.tv_text);
        }
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ViewHolder(inflater.inflate(ResourceIds.item_group_title, parent, false));
    }
    /**
     * The text is fixed, so rebinding a recycled holder always resets it to the header string.
     */
    @Override
    protected void onBindViewHolder(ViewHolder h, HeaderItem item) {
        h.text.setText(AppUtils.getString2(StringIds.group_header));
    }
}
