package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.group.adapter.item.NoStudentItem;
import com.soldelix.memory.R;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Row shown when there is neither a class group nor a child to list; inflates the empty layout and binds nothing.
 */
public class NoStudentBinder extends ItemViewBinder<NoStudentItem, NoStudentBinder.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ViewHolder(inflater.inflate(R.layout.layout_empty, parent, false));
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, NoStudentItem item) {
    }
}
