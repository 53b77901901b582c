/*
 * Binds the add-entry row of a multitype list. It inflates a layout whose avatar image is the
 * row's touch target, and each tap is forwarded as the row's adapter position to the listener
 * given at construction. The row shows no item data, so binding does nothing.
 */
package com.soldelix.growalbum.ui.batchedit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.growalbum.model.BatchEditAddItem;
import com.soldelix.growalbum.ui.batchedit.BatchEditPresenter;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import app.modules.resources.Layouts;
import app.modules.resources.ViewIds;

import me.drakeet.multitype.ItemViewBinder;

import org.jetbrains.annotations.NotNull;

public final class AddItemAdapter extends ItemViewBinder<BatchEditAddItem, AddItemAdapter.AddItemViewHolder> {
    /**
     * Receives the tapped position; it is set once in the constructor and reached from the view
     * holder through getListener.
     */
    private final OnAddClickListener listener;

    public final class AddItemViewHolder extends RecyclerView.ViewHolder {
        private BaseImageView avatar;

        public AddItemViewHolder(@NotNull View itemView) {
            super(itemView);
            View view = itemView.findViewById(ViewIds.avatar);
            this.avatar = (BaseImageView) view;
            // The click listener is attached once, when the holder is created, not on each bind,
            // so it reads the position at click time rather than capturing one.
            this.avatar.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // The enter and exit calls bracket the handling for the
                            // instrumentation agent; exit runs whether or not the click is
                            // forwarded.
                            NBSActionInstrumentation.onClickEventEnter(view, this);
                            // getAdapterPosition() returns NO_POSITION while the holder is not
                            // bound to a position, for example during removal. Such clicks are
                            // dropped rather than reported as -1.
                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                AddItemAdapter.this.getListener().onAddClick(getAdapterPosition());
                            }
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
        }
    }

    public interface OnAddClickListener {
        void onAddClick(int position);
    }

    public AddItemAdapter(@NotNull BatchEditPresenter batchEditPresenter, @NotNull OnAddClickListener listener) {
        this.listener = listener;
    }

    @Override
    @NotNull
    protected AddItemViewHolder onCreateViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the returned view itself; the parent is
        // passed so the layout's params are resolved against it.
        View view = inflater.inflate(Layouts.activity_batch_edit_add, parent, false);
        return new AddItemViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NotNull AddItemViewHolder viewHolder, @NotNull BatchEditAddItem item) {
        // The add item carries no data to bind.
    }

    public final OnAddClickListener getListener() {
        return listener;
    }
}
