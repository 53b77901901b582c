/*
 * Binds BatchEditAddItem rows in a multitype list to an inflated item_edit_add view whose avatar
 * image acts as an add button. Each AddViewHolder wires the avatar click to the OnAddClickListener
 * supplied at construction and passes the holder's current adapter position. Binding does no
 * per-item work, so every add row looks the same and only the click position tells them apart.
 */
package com.soldelix.growalbum.ui.multiworkedit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.growalbum.model.BatchEditAddItem;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;

public final class BatchEditAddDelegate extends ItemViewBinder<BatchEditAddItem, BatchEditAddDelegate.AddViewHolder> {
    /**
     * Required and fixed for the binder's lifetime; the constructor rejects null before storing it
     * and reports the parameter as mListener.
     */
    private final OnAddClickListener listener;

    public BatchEditAddDelegate(OnAddClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "mListener");
        this.listener = listener;
    }

    public final OnAddClickListener getListener() {
        return this.listener;
    }

    public interface OnAddClickListener {
        void onAddClick(int position);
    }

    public final class AddViewHolder extends RecyclerView.ViewHolder {
        private BaseImageView avatarView;

        public AddViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            // The layout must contain a view with id avatar; if it is missing, the not-null check
            // fails here rather than later in the click path.
            View findViewById = itemView.findViewById(R.id.avatar);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.avatar)");
            this.avatarView = (BaseImageView) findViewById;
            this.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // NO_POSITION: the holder is being removed or not yet laid out, so there is
                    // no position to report and the click is dropped.
                    if (AddViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The position is read at click time rather than captured at creation, so
                        // a holder recycled to another row reports the row it currently shows.
                        BatchEditAddDelegate.this.getListener().onAddClick(AddViewHolder.this.getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    @Override
    protected AddViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false, so the RecyclerView, not the inflater, adds the row to the
        // parent.
        View inflate = inflater.inflate(R.layout.item_edit_add, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou…_edit_add, parent, false)");
        return new AddViewHolder(inflate);
    }

    @Override
    protected void onBindViewHolder(AddViewHolder holder, BatchEditAddItem item) {
        // Nothing is set per item: the avatar click listener installed in the holder constructor
        // is all the row needs.
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
    }

}
