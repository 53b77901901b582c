/*
 * Lists entities by nickname, with every '#' removed, and colors each name's background by whether
 * the entity's uid is in the tags set. A tap on a name looks up the entity at the holder's current
 * position and passes it to the click listener. The entity list and tag set are stored as given in
 * the constructor.
 */
package com.soldelix.bizteacher.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.util.AppUtils;

import java.util.List;
import java.util.Set;

/**
 * Intro:
 *  实体列表
 */
public class EntityListAdapter extends RecyclerView.Adapter<EntityListAdapter.EntityViewHolder> {
    private List<EntityInfo> entities;
    private EntityClickListener listener;
    private Set<String> tags;

    public EntityListAdapter(List<EntityInfo> entities, EntityClickListener listener, Set<String> tags) {
        this.entities = entities;
        this.tags = tags;
        this.listener = listener;
    }

    /**
     * The bounds check returns null for NO_POSITION (-1) or an index past the end, and onItemClick
     * then does nothing.
     */
    public EntityInfo getEntity(int position) {
        if(this.entities != null && position < getItemCount() && position >= 0) {
            return this.entities.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // entities must be non-null once the view asks for the count.
        return this.entities.size();
    }

    @Override
    public void onBindViewHolder(EntityViewHolder holder,  int position) {
        // replace strips every '#', so "#Amy#" shows as "Amy".
        holder.nameView.setText(this.entities.get(position).getNickname().replace("#", ""));
        // Both branches set a color, so a recycled holder never keeps the previous row's tag
        // color.
        if(tags.contains(entities.get(position).getUid())) {
            holder.nameView.setBackgroundColor(AppUtils.getColor(ColorIds.colorTagged));
        } else {
            holder.nameView.setBackgroundColor(AppUtils.getColor(ColorIds.colorDefault));
        }
    }

    @Override
    public EntityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.entityLayout, parent, false);
        return this.new EntityViewHolder(view);
    }

    public class EntityViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        public EntityViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView)itemView.findViewById(IdRes.nameText);
            // Only the name text view takes clicks, not the whole row.
            this.nameView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            EntityInfo entity = getEntity(this.getAdapterPosition());
            if(entity != null) {
                // The listener is called without a null check, so the constructor needs a non-null
                // one.
                listener.onEntityClick(entity);
            }
        }
    }

    public interface EntityClickListener {
        void onEntityClick(EntityInfo item);
    }
}
