/*
 * Inflates item_group_divider for each DividerItem in a multitype list. The item holds no data, so
 * binding does nothing and every divider looks the same.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.ResourceIds;

import com.soldelix.bizteacher.ui.group.adapter.item.DividerItem;

import me.drakeet.multitype.ItemViewBinder;

public class DividerBinder extends ItemViewBinder<DividerItem, DividerBinder.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The parent is passed only for layout params, and attachment is left to the RecyclerView.
     */
    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ViewHolder(inflater.inflate(ResourceIds.item_group_divider, parent, false));
    }

    @Override
    protected void onBindViewHolder(ViewHolder h, DividerItem item) {

    }
}
