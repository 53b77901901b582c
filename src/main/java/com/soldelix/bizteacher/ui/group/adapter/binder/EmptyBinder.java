/*
 * Inflates layout_empty for each EmptyItem marker. There is no data, so binding leaves the row
 * untouched.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.gallery.item.EmptyItem;
import com.soldelix.memory.R;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Row shown while grouping runs and no group exists yet; inflates the empty layout and binds nothing.
 */
public class EmptyBinder extends ItemViewBinder<EmptyItem, EmptyBinder.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so the inflated root gets layout params from it.
        return new ViewHolder(inflater.inflate(R.layout.layout_empty, parent, false));
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, EmptyItem item) {
    }
}
