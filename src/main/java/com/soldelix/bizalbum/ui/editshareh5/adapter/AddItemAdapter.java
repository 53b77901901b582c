/*
 * Binds an AddEditItem to a single tappable add row in a MultiType list and reports taps to the
 * listener given at construction, along with the holder's current adapter position. The holder
 * sets up its click handler once, when it is created. Because of that, binding does no per-item
 * work: a full bind reaches the empty two-argument bind, and a bind that carries payloads changes
 * nothing.
 */
package com.soldelix.bizalbum.ui.editshareh5.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.AddEditItem;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public final class AddItemAdapter extends ItemViewBinder<AddEditItem, AddItemAdapter.AddViewHolder> {

    /**
     * Every holder this binder creates shares this listener and reaches it through the enclosing
     * instance, so it must be non-null before any tap arrives.
     */
    private OnAddClickListener listener;

    public interface OnAddClickListener {
        void onAddClick(int position);
    }

    public AddItemAdapter(OnAddClickListener listener) {
        this.listener = listener;
    }

    public final class AddViewHolder extends RecyclerView.ViewHolder {

        private TextView addText;

        public AddViewHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.tv_add);
            TextView textView = (TextView) findViewById;
            this.addText = textView;
            // The position is read when the click happens, not captured here, because a recycled
            // holder may later sit at a different position.
            textView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // NO_POSITION is returned while the holder has no adapter
                    // position (for example, after removal and before the next layout). Such
                    // clicks are dropped.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AddItemAdapter.this.listener.onAddClick(getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    @Override
    protected AddViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.item_add, viewGroup, false);
        return new AddViewHolder(inflate);
    }

    // The add button has no item data to bind.
    @Override
    protected void onBindViewHolder(AddViewHolder addViewHolder, AddEditItem addEditItem) {
    }

    /**
     * Empty payloads mean a full rebind, which the superclass routes to the two-argument bind.
     * Partial updates are ignored because the row shows no data.
     */
    @Override
    protected void onBindViewHolder(AddViewHolder addViewHolder, AddEditItem addEditItem, List<Object> list) {
        if (list.isEmpty()) {
            super.onBindViewHolder(addViewHolder, addEditItem, list);
        }
    }
}
