/*
 * Shows group covers as tiles, each with a tick icon, so that several can be picked at once.
 * Picked items are kept in selectedItems and matched with contains, which uses equals. A tap on
 * the icon toggles membership and swaps the icon at once, with no rebind. A bind with payload 1
 * refreshes only the icon, so a caller that changes selectedItems can notify with 1 to redraw just
 * the ticks.
 */
package com.soldelix.bizteacher.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.person.dialog.GroupSelectDialog;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.ArrayList;
import java.util.List;

public class CombineSelectAdapter extends ItemListAdapter<CombineItem, CombineSelectAdapter.CombineSelectViewHolder> {

    /**
     * Read only when a holder is created, to decide whether the tick shows; it is never called
     * here.
     */
    private GroupSelectDialog.GroupSelectListener listener;
    private List<CombineItem> selectedItems = new ArrayList<>();

    public CombineSelectAdapter(GroupSelectDialog.GroupSelectListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Returns the list itself, so adding or removing items changes which tiles are drawn ticked on
     * their next bind.
     */
    public List<CombineItem> getSelectedItems() {
        return this.selectedItems;
    }

    @Override
    public void onBindViewHolder(CombineSelectViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public void onBindViewHolder(CombineSelectViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // The first payload must be an Integer or the cast fails. Any value other than 1
            // leaves the tile as it is.
            int change = (int) payloads.get(0);
            if (1 == change) {
                CombineItem class3DItem = getItem(position);
                if (selectedItems.contains(class3DItem)) {
                    holder.checkView.setImageResource(DrawableIds.ic_checked);
                } else {
                    holder.checkView.setImageResource(DrawableIds.ic_unchecked);
                }
            }
        }
    }

    @Override
    public CombineSelectAdapter.CombineSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.item_combine_select, parent, false);
        return new CombineSelectViewHolder(view);
    }

    public void replaceItems(List<CombineItem> newItems) {
        setItems(newItems);
        notifyDataSetChanged();
    }

    public class CombineSelectViewHolder extends RecyclerView.ViewHolder {

        private BaseImageView coverView;
        private ImageView checkView;

        public CombineSelectViewHolder(View itemView) {
            super(itemView);
            checkView = itemView.findViewById(IdRes.iv_select);
            coverView = itemView.findViewById(IdRes.iv_cover);

            checkView.setOnClickListener(v -> onCheckClick(v));

            // Visibility is fixed when the holder is created, so a null listener hides the tick on
            // every tile this adapter makes.
            checkView.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        }

        private void onCheckClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            CombineItem combineItem = (CombineItem) getItem(position);
            // A picked item is removed and shown unchecked; any other item is added and shown
            // checked. add runs only when contains is false, so no duplicates build up.
            if (selectedItems.contains(combineItem)) {
                selectedItems.remove(combineItem);
                checkView.setImageResource(DrawableIds.ic_unchecked);
            } else {
                selectedItems.add(combineItem);
                checkView.setImageResource(DrawableIds.ic_checked);
            }
        }

        public void bind(final CombineItem class3DItem) {
            if (selectedItems.contains(class3DItem)) {
                checkView.setImageResource(DrawableIds.ic_checked);
            } else {
                checkView.setImageResource(DrawableIds.ic_unchecked);
            }
            final ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(class3DItem.getCoverPath());
            ImageDisplayOptions optionsWrapper = new ImageDisplayOptions();
            // The cover path is the image tag, drawn with corner radius 10.
            optionsWrapper.setRadius(10.0f);
            builder.setTransformation(optionsWrapper);
            builder.setTarget(coverView);
            imageLoader.display(builder.build());
        }

    }
}
