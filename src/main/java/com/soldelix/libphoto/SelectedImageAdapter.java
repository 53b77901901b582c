/*
 * Backs a RecyclerView row of chosen image file paths, with every cell built in code: a square
 * thumbnail loaded by Glide and a small delete mark in the corner. Tapping the mark removes that
 * path from the adapter's own list, animates the removal and hands the path to the listener.
 * setItems neither notifies nor refreshes, so the caller must refresh the view itself; getItems
 * returns the live list.
 */
package com.soldelix.libphoto;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The row of chosen pictures: each cell shows the picture with a delete mark; tapping the mark
 * removes the path from the row and tells the listener.
 */
public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageAdapter.Holder> {
    /**
     * May be null; a deletion then only changes the row.
     */
    private final SelectionListener listener;
    private List<String> items = new ArrayList<>();

    public SelectedImageAdapter(SelectionListener listener) {
        this.listener = listener;
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        // Copies the list, so later changes to the caller's list do not reach the row. Null
        // becomes an empty list.
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public void reset() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Sizes are in dp scaled by density. At density 3.0 a cell is 192px with 6px side margins,
        // and the mark is 54px.
        float density = parent.getResources().getDisplayMetrics().density;
        int size = (int) (64 * density);
        FrameLayout cell = new FrameLayout(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins((int) (2 * density), 0, (int) (2 * density), 0);
        cell.setLayoutParams(params);
        ImageView thumbnail = new ImageView(parent.getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(thumbnail, new FrameLayout.LayoutParams(size, size));
        TextView delete = new TextView(parent.getContext());
        delete.setText("\u00d7");
        delete.setTextColor(Color.WHITE);
        delete.setBackgroundColor(0x99000000);
        delete.setGravity(Gravity.CENTER);
        int markSize = (int) (18 * density);
        cell.addView(delete, new FrameLayout.LayoutParams(markSize, markSize, Gravity.TOP | Gravity.END));
        return new Holder(cell, thumbnail, delete);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        String path = items.get(position);
        Glide.with(holder.thumbnail).load(new File(path)).centerCrop().into(holder.thumbnail);
        // The holder is stored as the tag, so the shared handler reads the position at tap time
        // rather than the one from binding, which earlier removals can make stale.
        holder.delete.setOnClickListener(this::onDeleteClick);
        holder.delete.setTag(holder);
    }

    private void onDeleteClick(View view) {
        Holder holder = (Holder) view.getTag();
        int position = holder.getAdapterPosition();
        // NO_POSITION shows up while the holder is being removed. The size check drops a tap on an
        // index the list no longer has.
        if (position == RecyclerView.NO_POSITION || position >= items.size()) {
            return;
        }
        String path = items.remove(position);
        // Shifts the later cells without rebinding them all.
        notifyItemRemoved(position);
        if (listener != null) {
            listener.onDeleted(path);
        }
    }

    public interface SelectionListener {
        void onDeleted(String path);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView delete;

        Holder(View itemView, ImageView thumbnail, TextView delete) {
            super(itemView);
            this.thumbnail = thumbnail;
            this.delete = delete;
        }
    }
}
