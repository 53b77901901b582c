/*
 * Shows classes as rows of a name plus a check icon and keeps track of which ones are selected.
 * The selection is a HashSet of EntityInfo, so membership depends on EntityInfo's equals and
 * hashCode. getSelectedSet exposes the set live, so the activity can toggle entries and then
 * request a row refresh. Row taps are reported by position to a single listener, and refreshes
 * sent with a payload redraw only the check icon.
 */
package com.soldelix.bizteacher.ui.chooseclass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ViewHolder> {

    private List<EntityInfo> classes = new ArrayList<>();
    private Set<EntityInfo> selectedSet = new HashSet<>();

    /**
     * Returns the set itself, not a copy; callers edit it directly and must notify the adapter
     * afterwards.
     */
    public Set<EntityInfo> getSelectedSet() {
        return selectedSet;
    }

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView checkView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(IdRes.className);
            checkView = itemView.findViewById(IdRes.checkIcon);
            itemView.setOnClickListener(v -> handleClick(v));
        }

        private void handleClick(View v) {
            // NO_POSITION occurs when a row is tapped while its item is being removed or is not
            // yet laid out, so such taps are dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // A listener has to be set before any row is tapped.
            listener.onItemClick(position);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EntityInfo classInfo = classes.get(position);
        holder.nameView.setText(classInfo.getNickname());
        if (selectedSet.contains(classInfo)) {
            holder.checkView.setImageResource(DrawableIds.checkboxChecked);
        } else {
            holder.checkView.setImageResource(DrawableIds.checkboxUnchecked);
        }
    }

    @Override
    public int getItemCount() {
        return classes.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        EntityInfo classInfo = classes.get(position);
        if (selectedSet.contains(classInfo)) {
            holder.checkView.setImageResource(DrawableIds.checkboxChecked);
        } else {
            holder.checkView.setImageResource(DrawableIds.checkboxUnchecked);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.itemChooseClass, parent, false);
        return new ViewHolder(view);
    }

    public void selectAll() {
        // Replaces the set with one that holds every class; payload 1 then redraws only the check
        // icons.
        selectedSet = new HashSet<>(classes);
        notifyItemRangeChanged(0, getItemCount(), 1);
    }

    public void setData(List<EntityInfo> classList, List<EntityInfo> selectList) {
        // Keeps the caller's list itself and sends no notify, so the caller has to refresh the
        // rows.
        this.classes = classList;
        selectedSet = new HashSet<>(selectList);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        listener = onItemClickListener;
    }

    public void clearSelection() {
        // Empties the set in place, so references obtained from getSelectedSet stay valid.
        selectedSet.clear();
        notifyItemRangeChanged(0, getItemCount(), 1);
    }
}
