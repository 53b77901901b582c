/*
 * Shows combine items as rows with a checkbox, a look icon, a rounded cover image and a name, and
 * records the user's choice in checkedItems, a list shared by the adapter and its holders. Tapping
 * a row toggles that row's entry in the list. When selectionMode is 1, a new check first sends
 * payload 1 to the previously checked row, then empties the list, so the payload bind unticks that
 * row. Tapping the look icon only hands the item to the listener and leaves the selection
 * unchanged. Full binds set each checkbox from list membership, so any change to the list shows
 * once the rows rebind.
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
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Intro:
 * 合照适配器
 */
public class CombineItemAdapter extends ItemListAdapter<CombineItem, CombineItemAdapter.CombineViewHolder> {

    /**
     * onCheck fires after every row tap, whether it checks or unchecks. onLookCheck receives the
     * item whose look icon was tapped.
     */
    public interface CheckListener {
        void onCheck();
        void onLookCheck(CombineItem item);
    }

    public class CombineViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private ImageView lookView;
        private BaseImageView coverView;
        private TextView nameView;

        public CombineViewHolder(View itemView) {
            super(itemView);
            this.checkBox = (CheckBox) itemView.findViewById(IdRes.checkBox);
            this.lookView = (ImageView) itemView.findViewById(IdRes.lookView);
            this.coverView = (BaseImageView)itemView.findViewById(IdRes.coverView);
            this.nameView = (TextView)itemView.findViewById(IdRes.nameText);

            itemView.setOnClickListener(this::onCheckClick);
            this.lookView.setOnClickListener(this::onLookClick);
            this.checkBox.setClickable(false);
        }

        private void onCheckClick(View view) {
            int position = this.getAdapterPosition();
            // NO_POSITION means the holder is being removed or the layout is stale. Ignoring the
            // tap avoids reading the wrong item.
            if(position == RecyclerView.NO_POSITION) return;
            CombineItem item = getItem(position);
            // The displayed state decides the toggle. bind keeps it equal to membership in
            // checkedItems.
            if(this.checkBox.isChecked()) {
                this.checkBox.setChecked(false);
                checkedItems.remove(item);
            }
            else {
                // 单选模式下先取消之前的选中项
                if(selectionMode == 1 && !checkedItems.isEmpty()) {
                    // This finds the first position whose item is in checkedItems; single mode
                    // keeps at most one there. For example, with row 2 checked and row 5 tapped,
                    // row 2 gets payload 1, the list is cleared, and row 5's item is added. When
                    // row 2 later rebinds, its item is no longer in the list, so it unticks.
                    for(int i = 0; i < getItems().size(); i++) {
                        if(checkedItems.contains(getItems().get(i))) {
                            notifyItemChanged(i, 1);
                            break;
                        }
                    }
                    // notifyItemChanged only schedules the rebind, so clearing here still happens
                    // before row 2 is redrawn.
                    checkedItems.clear();
                }
                this.checkBox.setChecked(true);
                checkedItems.add(item);
            }
            if(null != listener) listener.onCheck();
        }

        private void onLookClick(View view) {
            int position = this.getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) return;
            CombineItem item = getItem(position);
            if(null != listener) {
                listener.onLookCheck(item);
            }
        }

        public void bind(CombineItem item) {
            if(checkedItems.contains(item)) {
                checkBox.setChecked(true);
            }
            else {
                this.checkBox.setChecked(false);
            }
            // Rows with an empty user id show the anonymous-name string instead of the nickname.
            String title =  TextUtils.isEmpty(item.getUserId()) ? this.itemView.getContext().getString(StringIds.anonymousName) : item.getNickName();
            this.nameView.setText(title);

            // The cover path is used as the load tag, with corners rounded to radius 10.
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder options = new DisplayOptions.Builder();
            options.setTag(item.getCoverPath());
            ImageDisplayOptions displayOptions = new ImageDisplayOptions();
            displayOptions.setRadius(10.0f);
            options.setTransformation(displayOptions);
            options.setTarget(coverView);
            imageLoader.display(options.build());
        }
    }

    /**
     * Membership is tested with contains and remove, so it depends on CombineItem's equals.
     */
    private List<CombineItem> checkedItems = new ArrayList<>();
    // 1 为单选
    private int selectionMode;
    private CheckListener listener;

    public CombineItemAdapter(int selectionMode, CheckListener listener) {
        this.selectionMode = selectionMode;
        this.listener = listener;
    }

    /**
     * Returns the live list, not a copy. Changes made by the caller appear at the next bind.
     */
    public List<CombineItem> getCheckedItems() {
        return checkedItems;
    }

    public List<CombineItem> getAllItems() {
        return this.getItems();
    }

    @Override
    public void onBindViewHolder(CombineViewHolder holder, int position) {
        CombineItem item = getItem(position);
        holder.bind(item);
    }

    @Override
    public void onBindViewHolder(CombineViewHolder holder, int position, List<Object> payloads) {
        // With no payload, the base class's full bind path runs.
        if(payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // Only the first payload is read, and it must be an Integer or the cast fails. Code 1
            // is the untick signal from onCheckClick. Other codes leave the row as it is.
            int code = (Integer)payloads.get(0);
            if(1 == code) {
                //取消选中
                CombineItem item = getItem(position);
                holder.checkBox.setChecked(checkedItems.contains(item));
            }
        }
    }

    @Override
    public CombineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CombineViewHolder(LayoutInflater.from(parent.getContext()).inflate(ResourceIds.combineLayout, parent, false));
    }

    /**
     * Replaces the list reference without notifying the view, so visible checkboxes change only
     * when rows rebind.
     */
    public void setCheckedItems(List<CombineItem> checkedItems) {
        this.checkedItems = checkedItems;
    }

    /**
     * 更新列表数据
     */
    public void updateItems(List<CombineItem> items) {
        // A full refresh rebinds every row, so checkbox states are re-read from checkedItems.
        this.setItems(items);
        this.notifyDataSetChanged();
    }
}
