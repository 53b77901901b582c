/*
 * Shows groups as rows with a checkbox, a name, a school and class line and a center-cropped
 * cover, with at most one row checked at a time. A row tap replaces the stored selection with that
 * row's position and redraws every row. bind reads that position back to set each checkbox.
 * getSelectedGroupId turns the stored position into the group id of that item.
 */
package com.soldelix.bizteacher.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.CombineItem;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.ArrayList;
import java.util.List;

public class CombineGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference: setItems swaps in the caller's list and redraws all rows.
     */
    private List<CombineItem> combineItems = new ArrayList<>();
    // Single selection, stored as the adapter position in text form
    private List<String> selectedPositions = new ArrayList<>();

    /**
     * Parses the stored position and reads that item's group id. With nothing selected, or with a
     * position past the end of the current list, the exception is caught and -1 is returned. After
     * a tap on row 2 it returns combineItems.get(2).getGroupId().
     */
    public int getSelectedGroupId() {
        try {
            CombineItem combineItem =  combineItems.get(Integer.parseInt(selectedPositions.get(0)));
            return combineItem.getGroupId();
        } catch (Exception e) {
            return -1;
        }
    }

    public void setItems(List<CombineItem> combineItems) {
        this.combineItems = combineItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return combineItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CombineItem combineItem = combineItems.get(position);
        // The cast holds because onCreateViewHolder only ever builds CombineViewHolder.
        CombineViewHolder tag = (CombineViewHolder)holder;
        tag.bind(combineItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.item_combine_group, parent, false);
        return new CombineViewHolder(view);
    }

    private class CombineViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private ImageView coverView;
        private TextView nameView;
        private TextView detailView;

        public CombineViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(IdRes.cb_select);
            coverView = itemView.findViewById(IdRes.iv_cover);
            nameView = itemView.findViewById(IdRes.tv_name);
            detailView = itemView.findViewById(IdRes.tv_school);

            itemView.setOnClickListener(v -> onItemClick(v));
            // The checkbox takes no taps of its own, so every tap reaches the row listener and its
            // single-selection logic.
            checkBox.setClickable(false);
        }

        private void onItemClick(View v) {
            // Clearing first leaves at most one entry. notifyDataSetChanged then rebinds every
            // row, so the row checked before is unchecked.
            selectedPositions.clear();
            checkBox.setChecked(true);
            selectedPositions.add(String.valueOf(getAdapterPosition()));
            notifyDataSetChanged();
        }

        public void bind(CombineItem combineItem) {
            String tag = String.valueOf(getAdapterPosition());

            if (selectedPositions.contains(tag)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            if (TextUtils.isEmpty(combineItem.getNickName())) {
                nameView.setText(itemView.getContext().getString(StringIds.unnamed));
            } else {
                nameView.setText(combineItem.getNickName());
            }
            detailView.setText(combineItem.getSchoolName() + combineItem.getClassName());
            // Detail is hidden whenever the school name is empty, even if a class name exists.
            detailView.setVisibility(TextUtils.isEmpty(combineItem.getSchoolName()) ? View.GONE : View.VISIBLE);
            final ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(combineItem.getCoverPath());
            ImageDisplayOptions optionsWrapper = new ImageDisplayOptions();
            optionsWrapper.setCenterCrop(true);
            builder.setTransformation(optionsWrapper);
            builder.setTarget(coverView);
            imageLoader.display(builder.build());
        }
    }

}
