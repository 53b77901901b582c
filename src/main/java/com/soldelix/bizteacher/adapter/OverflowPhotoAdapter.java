/*
 * Uses the same tile layout as the avatar strip but over PhotoFeatureItem entries: one thumbnail
 * for each photo, one add tile after them, and a count on the eighth tile when totalCount exceeds
 * 8. setItems, setTotalCount and setListener only store their values, so the caller must notify
 * the adapter itself. A tap passes the position and the add-tile flag to
 * PhotoOnSelectChangeListener.
 */
package com.soldelix.bizteacher.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.util.AppUtils;

import java.util.List;

public class OverflowPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemCount adds one to this list's size, so the list must be set before the RecyclerView
     * asks for a count.
     */
    private List<PhotoFeatureItem> items;
    private PhotoOnSelectChangeListener listener;
    /**
     * The total photo count given by the caller, kept apart from items.size().
     */
    private int totalCount;

    public OverflowPhotoAdapter() {
    }

    // One extra trailing item for the add entry
    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    public void setItems(List<PhotoFeatureItem> items) {
        this.items = items;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setListener(PhotoOnSelectChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoOverflowViewHolder tag = (PhotoOverflowViewHolder)holder;
        tag.bind();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.item_overflow_avatar, parent, false);
        return new PhotoOverflowViewHolder(view);
    }

    private class PhotoOverflowViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView overflowLabel;
        /**
         * Set again on every bind: true for the tile at items.size(), which is the add tile.
         */
        private boolean selected;

        public PhotoOverflowViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(IdRes.iv_avatar);
            overflowLabel = itemView.findViewById(IdRes.tv_more);

            imageView.setOnClickListener(v -> onImageClick(v));
        }

        private void onImageClick(View v) {
            // There is no null check, so the listener must be set before tiles can be tapped.
            listener.onSelectChanged(getAdapterPosition(), selected);
        }

        public void bind() {
            selected = getAdapterPosition() == items.size();
            final ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            // A photo tile uses the thumbnail from the item's photo info as its image tag; the add
            // tile uses the ic_add drawable id.
            builder.setTag(selected ? Integer.valueOf(DrawableIds.ic_add) : items.get(getAdapterPosition()).getPhotoInfo().getThumb());
            ImageDisplayOptions optionsWrapper = new ImageDisplayOptions();
            optionsWrapper.setRadius(10.0f);
            builder.setTransformation(optionsWrapper);
            builder.setTarget(imageView);
            imageLoader.display(builder.build());

            // The eighth item shows how many more there are
            if (totalCount > 8 && getAdapterPosition() == 7) {
                overflowLabel.setVisibility(View.VISIBLE);
                overflowLabel.setText(AppUtils.getFormattedString(StringIds.more_count, totalCount - 7));
            } else {
                overflowLabel.setVisibility(View.GONE);
            }
        }
    }

    public interface PhotoOnSelectChangeListener {
        void onSelectChanged(int position, boolean selected);
    }

}
