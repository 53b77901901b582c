/*
 * Binds a GroupSection header with three labels and switches their content on the section's
 * expanded flag. Only the expanded state shows the action label, whose taps go to
 * UnnamedGroupsListener.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.gallery.item.GroupSection;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 相册列表中未命名的人群统计header
 */
public class UnnamedHeaderBinder extends ItemViewBinder<GroupSection, UnnamedHeaderBinder.UnnamedHeaderViewHolder> {

    private UnnamedGroupsListener callback;

    public UnnamedHeaderBinder(UnnamedGroupsListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onBindViewHolder(UnnamedHeaderViewHolder holder, GroupSection item) {
        // Expanded: fixed title h, count hidden, action shown. Collapsed: the section title, the
        // subtitle as count text, and the action hidden. Both branches set the visibility of the
        // count and action labels, so a recycled holder never keeps the other state's labels.
        if (item.expanded) {
            holder.titleText.setText(StringIds.h);
            holder.countText.setVisibility(View.GONE);
            holder.actionText.setVisibility(View.VISIBLE);
        } else {
            holder.titleText.setText(item.title);
            holder.countText.setVisibility(View.VISIBLE);
            holder.countText.setText(item.subtitle);
            holder.actionText.setVisibility(View.GONE);
        }
    }

    @Override
    protected UnnamedHeaderViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.r1, parent, false);
        return new UnnamedHeaderViewHolder(view);
    }

    public interface UnnamedGroupsListener {
        void processUnnamedGroups();
    }

    public class UnnamedHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView countText;
        private TextView actionText;

        public UnnamedHeaderViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(IdRes.t7);
            countText = itemView.findViewById(IdRes.r8);
            actionText = itemView.findViewById(IdRes.P6);
            actionText.setOnClickListener(v -> onActionClick(v));
        }

        private void onActionClick(View view) {
            // A null listener is allowed; the tap then does nothing.
            if (callback != null) {
                callback.processUnnamedGroups();
            }
        }
    }
}
