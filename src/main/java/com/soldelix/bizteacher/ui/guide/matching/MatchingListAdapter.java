/*
 * Shows a list of CombineItem entries as rows with a nickname, a rounded image and a cover flag,
 * and passes row taps to an ItemCheckListener. The base adapter holds the items. replaceItems
 * swaps them and redraws every row, while a partial update with payload 1 redraws only the cover
 * part of a row. Both bind paths share bindCover, which loads the image through the ImageLoader
 * service.
 */
package com.soldelix.bizteacher.ui.guide.matching;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.uibase.adapter.BaseRecyclerAdapter;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class MatchingListAdapter extends BaseRecyclerAdapter<CombineItem, MatchingListAdapter.ViewHolder> {
    /**
     * May be null, in which case taps do nothing.
     */
    private ItemCheckListener checkListener;

    public MatchingListAdapter(ItemCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private BaseImageView photoView;
        private TextView nameView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.coverView = itemView.findViewById(IdRes.iv_cover_flag);
            this.photoView = itemView.findViewById(IdRes.iv_avatar);
            this.nameView = itemView.findViewById(IdRes.tv_name);
            itemView.setOnClickListener(v -> onItemClicked(v));
        }

        private void onItemClicked(View v) {
            // The position is NO_POSITION while the row is being removed or before layout settles,
            // so the click is dropped rather than reading an invalid index.
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            CombineItem item = getItem(pos);
            if (checkListener != null) {
                checkListener.onCheck(item);
            }
        }

        public void bindItem(CombineItem item) {
            nameView.setText(item.getNickName());
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.item_matching_list, parent, false);
        return new ViewHolder(view);
    }

    public void replaceItems(List<CombineItem> items) {
        setItems(items);
        // Signals a full change, so every visible row is rebound, not only the rows that differ.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CombineItem item = getItem(position);
        holder.bindItem(item);
        bindCover(item, holder);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payload this is a normal bind, so the base class handles it.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        // Only the first payload is read, and it must be an Integer or the cast throws. Type 1
        // rebinds just the cover and leaves the nickname as it is; any other type leaves the row
        // untouched.
        int type = (int) payloads.get(0);
        if (type == 1) {
            CombineItem item = getItem(position);
            bindCover(item, holder);
        }
    }

    private void bindCover(CombineItem item, ViewHolder holder) {
        // The cover flag is visible only when the item has a cover path; an empty or null path
        // hides it.
        holder.coverView.setVisibility(TextUtils.isEmpty(item.getCoverPath()) ? View.GONE : View.VISIBLE);
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The cover path is passed as the load tag, and a placeholder drawable and a corner radius
        // of 10 are applied to the image loaded into photoView.
        builder.setTag(item.getCoverPath());
        builder.setPlaceholderResId(DrawableIds.cover_placeholder);
        ImageDisplayOptions displayOptions = new ImageDisplayOptions();
        displayOptions.setCornerRadius(10.0F);
        builder.setTransformation(displayOptions);
        builder.setTarget(holder.photoView);
        imageLoader.load(builder.build());
    }

    public interface ItemCheckListener {
        void onCheck(CombineItem item);
    }

}
