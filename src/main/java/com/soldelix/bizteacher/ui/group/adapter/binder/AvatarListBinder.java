/*
 * Binds AvatarListItem rows, each holding its own horizontal nested RecyclerView of avatars driven
 * by an UnNameAvatarAdapter. Binding swaps the nested adapter's data and then posts onItemAttached
 * to the row view, so the listener runs on a later main-thread pass after the bind has returned. A
 * tap on a nested avatar becomes onAvatarSelected with that avatar's group id.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.chad.library.adapter.base.BaseQuickAdapter;

import app.resource.IdRes;
import app.resource.ResourceIds;

import com.soldelix.bizteacher.ui.group.adapter.item.AvatarItem;
import com.soldelix.bizteacher.ui.group.adapter.item.AvatarListItem;

import me.drakeet.multitype.ItemViewBinder;

import java.util.ArrayList;

public class AvatarListBinder extends ItemViewBinder<AvatarListItem, AvatarListBinder.AvatarListHolder> {
    public interface AvatarListListener {
        void onAvatarSelected(int groupId);

        void onItemAttached(View itemView);
    }

    /**
     * May be null; both callbacks are then skipped.
     */
    private AvatarListListener listener;

    public AvatarListBinder(AvatarListListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onBindViewHolder(AvatarListHolder holder, AvatarListItem item) {
        holder.avatarAdapter.setNewData(item.getItems());
        // Each bind queues one more callback, so a holder rebound before the post runs reports the
        // same row view more than once.
        holder.itemView.post(() -> notifyListReady(holder));
    }

    private void notifyListReady(AvatarListHolder holder) {
        if (listener != null) {
            listener.onItemAttached(holder.itemView);
        }
    }

    @Override
    protected AvatarListHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.item_avatar_list, parent, false);
        return new AvatarListHolder(view);
    }

    public class AvatarListHolder extends RecyclerView.ViewHolder {
        RecyclerView avatarList;
        UnNameAvatarAdapter avatarAdapter;

        public AvatarListHolder(View itemView) {
            super(itemView);
            avatarList = itemView.findViewById(IdRes.rv_avatar_list);
            // Created empty; every bind replaces its data with the item's list.
            avatarAdapter = new UnNameAvatarAdapter(new ArrayList<>());
            avatarList.setAdapter(avatarAdapter);
            // Clicks are handled by the holder, which closes over the binder's listener field.
            avatarAdapter.setOnItemClickListener(this::onAvatarClicked);
            avatarList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            ((SimpleItemAnimator) avatarList.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        private void onAvatarClicked(BaseQuickAdapter adapter, View view, int position) {
            if (listener == null) {
                return;
            }
            // The bounds check skips clicks whose position no longer fits the adapter's current
            // data, for example after setNewData shrank the list.
            if (position >= 0 && position < avatarAdapter.getData().size()) {
                AvatarItem item = avatarAdapter.getData().get(position);
                listener.onAvatarSelected(item.getGroupId());
            }
        }
    }
}
