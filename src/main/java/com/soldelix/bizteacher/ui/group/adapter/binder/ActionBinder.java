/*
 * Binds the marker ActionItem to a plain View that fills the list width and wraps its content
 * height. The View has no children, so the row draws nothing and onBindViewHolder has nothing to
 * set.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.group.adapter.item.ActionItem;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Action row of the group list; the item carries no data, so nothing is bound.
 */
public class ActionBinder extends ItemViewBinder<ActionItem, ActionBinder.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // The view is built in code, so RecyclerView.LayoutParams are set here because no inflate
        // call takes params from the parent.
        View view = new View(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, ActionItem item) {
    }
}
