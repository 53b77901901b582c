/*
 * Makes a blank full-width row 12 dp tall for each SpaceItem, which puts a gap between the rows
 * around it in the group list.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.group.adapter.item.SpaceItem;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Blank spacer row of the group list; binds nothing.
 */
public class SpaceBinder extends ItemViewBinder<SpaceItem, SpaceBinder.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = new View(parent.getContext());
        // Converts dp to pixels through the screen density, truncating the result. At density
        // 2.75, 12 * 2.75 = 33 px; at density 1.5 it is 18 px.
        int height = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return new ViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, SpaceItem item) {
    }
}
