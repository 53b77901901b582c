/*
 * Shows batch names in a list where a row can carry a letter header and a tap reports the row's
 * position. Items come from the ItemListAdapter base through setItems and getItem, and
 * replaceItems swaps them and then redraws every row. Each bind asks positionOfLetter for the
 * first row with the same letter, so the header marks the start of each run of equal letters.
 */
package com.soldelix.bizteacher.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.List;

public class BatchNameAdapter extends ItemListAdapter<BatchNameItem, BatchNameAdapter.BatchNameViewHolder> {

    private OnBatchNameClickListener listener;
    /**
     * Shared by all holders, so a tap on one row can block a quick tap on another row.
     */
    private long lastClickTime = 0;

    public BatchNameAdapter() {
        super();
    }

    /**
     * Scans from the top and returns the first index whose first letter matches ignoring case, or
     * -1 when none does. letter must not be null. Every bind calls this, so binding one row costs
     * a pass over the list up to that letter.
     */
    public int positionOfLetter(String letter) {
        for (int i = 0; i < getItemCount(); i++) {
            if (letter.equalsIgnoreCase(getItem(i).getFirstLetter())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(BatchNameViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public void onBindViewHolder(BatchNameViewHolder holder, int position, List<Object> payloads) {
        // Only a bind without payloads goes through the superclass path to the full bind. A row
        // notified with a payload keeps what it already shows.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public BatchNameAdapter.BatchNameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.item_batch_name, parent, false);
        return new BatchNameViewHolder(view);
    }

    public void setListener(OnBatchNameClickListener listener) {
        this.listener = listener;
    }

    public void replaceItems(List<BatchNameItem> newItems) {
        setItems(newItems);
        notifyDataSetChanged();
    }

    public class BatchNameViewHolder extends RecyclerView.ViewHolder {

        private TextView letterView;
        private TextView nameView;


        public BatchNameViewHolder(View itemView) {
            super(itemView);
            letterView = itemView.findViewById(IdRes.tv_letter);
            nameView = itemView.findViewById(IdRes.tv_name);

            itemView.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View v) {
            if (listener == null) {
                return;
            }
            // Ignore clicks that follow within 300 ms
            if ((System.currentTimeMillis() - lastClickTime) > 300) {
                listener.onBatchNameClick(getAdapterPosition());
            }
            lastClickTime = System.currentTimeMillis();
        }

        public void bind(final BatchNameItem batchNameItem) {
            String letter = batchNameItem.getFirstLetter();
            // Only the first item of each letter shows the letter header
            if (getAdapterPosition() == positionOfLetter(letter)) {
                letterView.setVisibility(View.VISIBLE);
                letterView.setText(batchNameItem.getFirstLetter().toUpperCase());
            } else {
                letterView.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(batchNameItem.getNickName())) {
                nameView.setText(itemView.getContext().getString(StringIds.unnamed));
            } else {
                nameView.setText(batchNameItem.getNickName());
            }
        }

    }

    public interface OnBatchNameClickListener {
        void onBatchNameClick(int position);
    }
}
