/*
 * Shows avatar images followed by one add tile at the end, and puts a count of the avatars left
 * over on the eighth tile. The caller sets the URL list, the total count and the listener. None of
 * these setters notifies the adapter, so the caller must redraw it. A tap reports the tile's
 * position and whether it was the add tile.
 */
package com.soldelix.bizteacher.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

public class OverflowAvatarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be set before layout, because getItemCount reads its size.
     */
    private List<String> items;
    private OnSelectChangeListener listener;
    /**
     * The full number of avatars, which can exceed the shown items; it drives the overflow label.
     */
    private int totalCount;

    public OverflowAvatarAdapter() {
    }

    // One extra trailing item for the add entry
    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setListener(OnSelectChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OverflowViewHolder tag = (OverflowViewHolder)holder;
        tag.bind();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.item_overflow_avatar, parent, false);
        return new OverflowViewHolder(view);
    }

    private class OverflowViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView overflowLabel;
        /**
         * True only for the add tile, whose position equals items.size(). It is passed to the
         * listener on a tap.
         */
        private boolean selected;

        public OverflowViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(IdRes.iv_avatar);
            overflowLabel = itemView.findViewById(IdRes.tv_more);

            imageView.setOnClickListener(v -> onImageClick(v));
        }

        private void onImageClick(View v) {
            // There is no null check, so setListener must come before the first tap.
            listener.onSelectChanged(getAdapterPosition(), selected);
        }

        public void bind() {
            selected = getAdapterPosition() == items.size();
            final ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            // The add tile loads the ic_add drawable id as its tag, and every other tile loads the
            // URL at its position.
            builder.setTag(selected ? Integer.valueOf(DrawableIds.ic_add) : items.get(getAdapterPosition()));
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

    public interface OnSelectChangeListener {
        void onSelectChanged(int position, boolean selected);
    }

}
