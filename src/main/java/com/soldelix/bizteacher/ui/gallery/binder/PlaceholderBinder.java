/*
 * Supplies a data-free row for the album list: each Integer item inflates the s1 layout, and
 * nothing is written into it on bind.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.ResourceIds;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 相册列表 placeholder
 */
public class PlaceholderBinder extends ItemViewBinder<Integer, PlaceholderBinder.PlaceholderViewHolder> {

    /**
     * The Integer value is not read; the inflated layout alone forms the row.
     */
    @Override
    protected void onBindViewHolder(PlaceholderViewHolder holder, Integer item) {
        
    }

    @Override
    protected PlaceholderViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.s1, parent, false);
        return new PlaceholderViewHolder(view);
    }

    public class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
