/*
 * Shows school names with a check mark on rows whose item is in the selected list.
 * getSelectedItems returns that list itself, so whoever changes it must then notify the adapter.
 * Binds that carry a payload refresh only the check mark. setData swaps both list references
 * without sending any notification.
 */
package com.soldelix.bizalbum.ui.albumprogress.schoolselect;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.NamePYItem;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;

import java.util.ArrayList;
import java.util.List;

public class SchoolListAdapter extends RecyclerView.Adapter<SchoolListAdapter.SchoolViewHolder> {

    private ItemClickListener itemClickListener;
    private List<NamePYItem> items;
    /**
     * Membership is tested with contains, so which rows show a check mark depends on NamePYItem's
     * equality.
     */
    private List<NamePYItem> selectedItems;

    public interface ItemClickListener {

        public void onItemClick(int pos);
    }

    SchoolListAdapter() {
        this.items = new ArrayList<>();
        this.selectedItems = new ArrayList<>();
    }

    public class SchoolViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView checkView;

        public SchoolViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(ResourceIdsPrimary.tv_name);
            this.checkView = (ImageView) itemView.findViewById(ResourceIdsPrimary.iv_check);
            itemView.setOnClickListener(v -> handleClick(v));
        }

        /**
         * Clicks on a row with no position are ignored. itemClickListener must be set before
         * any row can be clicked, since it is called without a null check.
         */
        private void handleClick(View v) {
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            SchoolListAdapter.this.itemClickListener.onItemClick(pos);
        }
    }

    /**
     * Returns the adapter's own list rather than a copy made here, so edits to it show on the next
     * bind.
     */
    public List<NamePYItem> getSelectedItems() {
        return this.selectedItems;
    }

    @Override
    public void onBindViewHolder(SchoolViewHolder holder, int pos) {
        NamePYItem item = this.items.get(pos);
        holder.nameView.setText(item.getName());
        // The check mark is shown or hidden on every bind because holders are reused.
        if (this.selectedItems.contains(item)) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(SchoolViewHolder holder, int position, List<Object> payloads) {
        // Payload binds come from partial change notifications; they only re-evaluate the check
        // mark and leave the name text as it is.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        NamePYItem item = this.items.get(position);
        if (this.selectedItems.contains(item)) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
    }

    @Override
    public SchoolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_school, parent, false);
        return new SchoolViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Both lists are stored as given and not copied here. No change is notified, so the caller
     * must call a notify method afterwards.
     */
    public void setData(List<NamePYItem> items, List<NamePYItem> selectedItems) {
        this.items = items;
        this.selectedItems = selectedItems;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
