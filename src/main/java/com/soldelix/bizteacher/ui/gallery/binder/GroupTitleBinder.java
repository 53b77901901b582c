/*
 * Binds a GroupSection header in the album list to one title line, joining the section's title and
 * subtitle when a subtitle exists. Binds that carry payloads do not rewrite the title.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.gallery.GroupedChildrenView;
import com.soldelix.bizteacher.ui.gallery.item.GroupSection;

import app.resource.IdRes;
import app.resource.ResourceIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

/**
 * 相册列表 分组标题 header
 */
public class GroupTitleBinder extends ItemViewBinder<GroupSection, GroupTitleBinder.GroupTitleViewHolder> {

    @Override
    protected void onBindViewHolder(GroupTitleViewHolder holder, GroupSection position) {
        String title;
        // With a subtitle, the parts are joined by a middle dot; for example, title "A" and
        // subtitle "B" give "A·B". An empty or null subtitle leaves the title alone.
        if (!TextUtils.isEmpty(position.subtitle)) {
            title = position.title + "·" + position.subtitle;
        } else {
            title = position.title;
        }
        holder.titleText.setText(title);
    }

    @Override
    protected void onBindViewHolder(GroupTitleViewHolder holder, GroupSection item, List<Object> payloads) {
        // An empty payload list triggers the full bind; with any payloads, the text already shown
        // is kept.
        if (payloads.size() <= 0) {
            onBindViewHolder(holder, item);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    if (payload == GroupedChildrenView.PAYLOAD_EDIT_MODE) {

                    }
                }
            }
        }
    }

    @Override
    protected GroupTitleViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.z1, parent, false);
        return new GroupTitleViewHolder(view);
    }

    /**
     * Static, unlike the other holders here, because it reads no binder state.
     */
    public static class GroupTitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;

        public GroupTitleViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(IdRes.t7);
        }
    }
}
