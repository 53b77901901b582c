/*
 * Inflates the class entry layout for each ClassEntryItem and reports each tap on the row to the
 * ClassEntryListener given at construction. The item carries no data, so binding only installs the
 * click handler.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.group.adapter.item.ClassEntryItem;
import com.soldelix.memory.R;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Row that leads to choosing a class; a click is reported to the listener.
 */
public class ClassEntryBinder extends ItemViewBinder<ClassEntryItem, ClassEntryBinder.ViewHolder> {
    public interface ClassEntryListener {
        void onClassClick();
    }

    /**
     * May be null. The click handler checks it on every tap, so a binder built without a listener
     * gives rows that ignore taps.
     */
    private final ClassEntryListener listener;

    public ClassEntryBinder(ClassEntryListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ViewHolder(inflater.inflate(R.layout.layout_class_empty, parent, false));
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, ClassEntryItem item) {
        // Set again on each bind, which replaces the handler the holder had from its earlier use
        // when it is recycled.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClassClick();
            }
        });
    }
}
