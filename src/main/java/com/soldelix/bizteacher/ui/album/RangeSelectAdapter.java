/*
 * Binds photo path strings into square cells, each a quarter of the screen wide, and marks a
 * start-to-end range across them. A tap on a cell passes its adapter position to the listener
 * given to the constructor. Each holder gets that listener when it is bound. The range lives in
 * startPosition and endPosition, which change only through the setters. updateItemState compares
 * each holder's adapter position with both values. Cells show new values only when rebound. A
 * rebind with a non-empty payload redraws just the mask and label and does not reload the image.
 */
package com.soldelix.bizteacher.ui.album;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class RangeSelectAdapter extends ItemViewBinder<String, RangeSelectAdapter.PhotoViewHolder> {
    /**
     * Screen width divided by four, used as both decode width and height; a 1080 px wide screen
     * gives 270 px cells.
     */
    private int itemSize;
    private int startPosition;
    private int endPosition;
    private OnRangeClickListener listener;

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView photoView;
        private ImageView maskView;
        private TextView labelView;
        /**
         * Copied from the adapter on each bind, so it is null until the first bind and earlier
         * taps do nothing.
         */
        private OnRangeClickListener listener;
        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(IdRes.iv_photo);
            maskView = itemView.findViewById(IdRes.iv_mask);
            labelView = itemView.findViewById(IdRes.tv_label);
            itemView.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View v) {
            if (listener != null) {
                // RecyclerView reports NO_POSITION (-1) here while the item is being removed, and
                // that value is passed on unchanged.
                listener.onClickStartAndEnd(getAdapterPosition());
            }
        }
    }

    public RangeSelectAdapter(OnRangeClickListener listener) {
        this.listener = listener;
        itemSize = AppUtils.getScreenWidth() / 4;
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new PhotoViewHolder(inflater.inflate(ResourceIds.item_range_photo, parent, false));
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, String item) {
        holder.listener = listener;
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder displayBuilder = new DisplayOptions.Builder();
        // The path doubles as the display tag, so the loader can tell this request apart from one
        // for another path on a recycled view.
        displayBuilder.setTag(item);
        displayBuilder.setPlaceholderResId(DrawableIds.photo_placeholder);
        displayBuilder.setHeight(itemSize);
        displayBuilder.setWidth(itemSize);
        displayBuilder.setTarget(holder.photoView);
        imageLoader.display(displayBuilder.build());

        updateItemState(holder);
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, String item, List<Object> payloads) {
        // With no payload, the superclass falls back to the two-argument bind, which reloads the
        // image; with any payload only the range state is redrawn.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }

        updateItemState(holder);
    }

    private void updateItemState(PhotoViewHolder holder) {
        // A start of zero, the default, means no range, so position 0 can never be a start. With
        // start 3 and end 7, cell 3 is labelled start, cells 4 to 6 are masked, cell 7 is labelled
        // end, and all others are cleared.
        if (startPosition > 0) {
            if (holder.getAdapterPosition() == startPosition) {
                holder.maskView.setVisibility(View.VISIBLE);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setText(StringIds.range_start);
            } else {
                if (endPosition > startPosition) {
                    if (holder.getAdapterPosition() > startPosition && holder.getAdapterPosition() < endPosition) {
                        holder.maskView.setVisibility(View.VISIBLE);
                        holder.labelView.setVisibility(View.GONE);
                    } else if (holder.getAdapterPosition() == endPosition) {
                        holder.maskView.setVisibility(View.VISIBLE);
                        holder.labelView.setVisibility(View.VISIBLE);
                        holder.labelView.setText(StringIds.range_end);
                    } else {
                        holder.maskView.setVisibility(View.GONE);
                        holder.labelView.setVisibility(View.GONE);
                    }
                } else {
                    holder.maskView.setVisibility(View.GONE);
                    holder.labelView.setVisibility(View.GONE);
                }
            }
        } else {
            holder.maskView.setVisibility(View.GONE);
            holder.labelView.setVisibility(View.GONE);
        }
    }

    /**
     * Neither setter refreshes any view; bound cells keep their old marks until they are rebound.
     */
    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public interface OnRangeClickListener {
        void onClickStartAndEnd(int position);
    }
}
