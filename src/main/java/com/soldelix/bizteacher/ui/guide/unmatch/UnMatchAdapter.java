/*
 * Binds CombineItem rows showing a checkbox, a nickname and a rounded cover image, and keeps the
 * list of rows the user has ticked. A tap on a row flips its checkbox and adds the item to the
 * selection list or takes it out. Binding sets each checkbox from that list, so recycled views
 * show the right state. The activity reads the same list to decide what to remove and clears it
 * afterwards.
 */
package com.soldelix.bizteacher.ui.guide.unmatch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import java.util.ArrayList;
import java.util.List;

public class UnMatchAdapter extends ItemListAdapter<CombineItem, UnMatchAdapter.ItemViewHolder> {

    /**
     * Holds the selected items themselves, not their positions, compared by equals. The getter
     * hands out the live list, and the activity clears it through that list.
     */
    private List<CombineItem> selectedItems = new ArrayList<>();

    public List<CombineItem> getSelectedItems() {
        return selectedItems;
    }

    //=============================================
    // RecyclerView override methods
    //=============================================

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // With no payloads, the base method does a full bind through the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        ((Integer) payloads.get(0)).intValue();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.item_un_match, parent, false);
        return new ItemViewHolder(view);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;

        private BaseImageView avatarView;

        private TextView nameView;

        public ItemViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(IdRes.checkbox);
            avatarView = view.findViewById(IdRes.iv_cover);
            nameView = view.findViewById(IdRes.tv_name);

            // The whole row handles taps. The checkbox is made unclickable so that every tap goes
            // through toggleSelection and the checkbox never drifts from selectedItems.
            view.setOnClickListener(this::toggleSelection);
            checkBox.setClickable(false);
        }

        private void toggleSelection(View view) {
            int position = getAdapterPosition();
            // While a layout is pending or the row is being removed, there is no position, so the
            // tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            CombineItem item = getItem(position);
            // The checkbox's current state decides the direction. Bind keeps it in step with
            // selectedItems.
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
                selectedItems.remove(item);
            } else {
                checkBox.setChecked(true);
                selectedItems.add(item);
            }
        }

        public void bind(CombineItem item) {
            // Both branches set the checkbox, because a recycled holder may still show the
            // previous row's state.
            if (selectedItems.contains(item)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            nameView.setText(item.getNickName());
            ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(item.getCoverPath());
            builder.setErrorResId(DrawableIds.ic_image_error);
            ImageDisplayOptions options = new ImageDisplayOptions();
            // Covers get a corner radius of 10, and the error drawable is shown when a cover fails
            // to load.
            options.setRadius(10);
            builder.setTransformation(options);
            builder.setTarget(avatarView);
            loader.display(builder.build());
        }
    }

    public void refreshItems(List<CombineItem> items) {
        // setItems replaces the whole list, and notifyDataSetChanged then redraws every row.
        setItems(items);
        notifyDataSetChanged();
    }

}
