/*
 * Shows photo thumbnails in cards, with one card highlighted at selectedPosition. A tap only
 * reports its position to OnItemClickListener. The highlight moves only when setSelectedPosition
 * is called, which notifies the old and new rows with a payload so that only their card
 * backgrounds are redrawn. The item list comes in through the constructor and is held by
 * reference.
 */
package com.soldelix.bizteacher.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class PhotoFeatureAdapter extends RecyclerView.Adapter<PhotoFeatureAdapter.PhotoFeatureViewHolder> {

    private List<PhotoFeatureItem> items;
    private PhotoFeatureAdapter.OnItemClickListener listener;
    /**
     * Starts at 0, so the first card is highlighted before any selection is made.
     */
    private int selectedPosition = 0;

    public PhotoFeatureAdapter(List<PhotoFeatureItem> items) {

        this.items = items;
    }

    @Override
    public void onBindViewHolder(PhotoFeatureViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PhotoFeatureViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // Any non-empty payload takes this path and repaints only the background; the
            // thumbnail is not loaded again.
            if (selectedPosition == position) {
                holder.cardView.setBackgroundResource(DrawableIds.bg_selected);
            } else {
                holder.cardView.setBackgroundResource(ColorIds.card_normal);
            }
        }
    }

    @Override
    public PhotoFeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.item_photo_feature, parent, false);
        return new PhotoFeatureViewHolder(view);
    }

    public void setOnItemClickListener(PhotoFeatureAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        // The old row must be notified before the field changes, or its highlight would never be
        // cleared. Going from 0 to 3, rows 0 and 3 are queued. When they rebind, selectedPosition
        // is 3, so row 0 goes back to card_normal and row 3 gets bg_selected.
        notifyItemChanged(selectedPosition, 1);
        this.selectedPosition = position;
        notifyItemChanged(position, 1);
    }

    public class PhotoFeatureViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private CardView cardView;

        public PhotoFeatureViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(IdRes.card_view);
            imageView = itemView.findViewById(IdRes.iv_photo);

            imageView.setOnClickListener(v -> onImageClick(v));
        }

        private void onImageClick(View v) {
            // There is no null check, so setOnItemClickListener must run before cards can be
            // tapped.
            listener.onItemClick(getAdapterPosition());
        }

        public void bind(PhotoFeatureItem photoFeatureItem) {
            final ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(photoFeatureItem.getPhotoInfo().getThumb());
            ImageDisplayOptions optionsWrapper = new ImageDisplayOptions();
            optionsWrapper.setRadius(10.0f);
            builder.setTransformation(optionsWrapper);
            builder.setTarget(imageView);
            imageLoader.display(builder.build());
            // A full bind reads the same field, so a recycled card takes on the current highlight.
            if (selectedPosition == getAdapterPosition()) {
                cardView.setBackgroundResource(DrawableIds.bg_selected);
            } else {
                cardView.setBackgroundResource(ColorIds.card_normal);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
