/*
 * Lists the persons of a batch with letter headers, a rounded cover and a selection mode read from
 * selectedKeys. A full bind sets the header and the cover and then calls updateSelection. A bind
 * with any payload reruns only updateSelection, so a caller can refresh names, detail and icons
 * with notifyItemChanged and a payload. Taps on the row, the check icon and the delete icon each
 * go to a different listener callback. None of these handlers checks for a null listener, so
 * setListener must run before rows can be tapped.
 */
package com.soldelix.bizteacher.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.BatchNamePersonItem;
import com.soldelix.tonot.common.utils.MiscUtils;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.ArrayList;
import java.util.List;

public class BatchNamePersonAdapter extends ItemListAdapter<BatchNamePersonItem, BatchNamePersonAdapter.BatchNamePersonViewHolder> {

    private OnBatchNamePersonActionListener listener;
    // Selected adapter positions in text form
    private List<String> selectedKeys = new ArrayList<>();

    public BatchNamePersonAdapter() {
        super();
    }

    public List<BatchNamePersonItem> getPersonItems() {
        return getItems();
    }

    public List<String> getSelectedKeys() {
        return selectedKeys;
    }

    /**
     * Returns the first index whose first letter equals letter ignoring case, or -1 if none does.
     * The row at that index is the one that shows the header.
     */
    public int positionOfLetter(String letter) {
        for (int i = 0; i < getItemCount(); i++) {
            if (letter.equalsIgnoreCase(getItem(i).getFirstLetter())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(BatchNamePersonViewHolder holder, int position) {
        final BatchNamePersonItem batchNamePerson;
        batchNamePerson = getItem(position);
        // With letters b, c, c, row 2 gets 1 back from positionOfLetter, so it hides its header.
        if (position == positionOfLetter(batchNamePerson.getFirstLetter())) {
            holder.letterView.setVisibility(View.VISIBLE);
            holder.letterView.setText(batchNamePerson.getFirstLetter().toUpperCase());
        } else {
            holder.letterView.setVisibility(View.GONE);
        }
        // The cover path is the image tag, drawn into coverView with corner radius 10. The loader
        // is looked up from ServiceManager on every bind.
        final ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(batchNamePerson.getCoverPath());
        ImageDisplayOptions optionsWrapper = new ImageDisplayOptions();
        optionsWrapper.setRadius(10.0f);
        builder.setTransformation(optionsWrapper);
        builder.setTarget(holder.coverView);
        imageLoader.display(builder.build());
        // Name and detail are set inside updateSelection rather than here, so the payload path
        // refreshes them together with the icons.
        updateSelection(holder, position);
    }

    @Override
    public void onBindViewHolder(BatchNamePersonViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // Any non-empty payload, whatever its value, redraws only the name, the detail and the
            // icons. The header and the cover stay as they were.
            updateSelection(holder, position);
        }
    }

    @Override
    public BatchNamePersonAdapter.BatchNamePersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.item_batch_name_person, parent, false);
        return new BatchNamePersonViewHolder(view);
    }

    public void setListener(OnBatchNamePersonActionListener listener) {
        this.listener = listener;
    }

    public void replaceItems(List<BatchNamePersonItem> newItems) {
        setItems(newItems);
        notifyDataSetChanged();
    }

    public class BatchNamePersonViewHolder extends RecyclerView.ViewHolder {

        private ImageView checkView;
        private ImageView coverView;
        private ImageView deleteView;
        private TextView letterView;
        private TextView nameView;
        private TextView detailView;


        public BatchNamePersonViewHolder(View itemView) {
            super(itemView);
            letterView = itemView.findViewById(IdRes.tv_letter);
            coverView = itemView.findViewById(IdRes.iv_cover);
            checkView = itemView.findViewById(IdRes.iv_check);
            deleteView = itemView.findViewById(IdRes.iv_delete);
            nameView = itemView.findViewById(IdRes.tv_name);
            detailView = itemView.findViewById(IdRes.tv_school);

            itemView.setOnClickListener(v -> onItemClick(v));
            checkView.setOnClickListener(v -> onCheckViewClick(v));
            deleteView.setOnClickListener(v -> onDeleteViewClick(v));
        }

        private void onItemClick(View v) {
            int position = getAdapterPosition();
            // During layout changes getAdapterPosition can report NO_POSITION. Returning here
            // keeps getItem from being asked for index -1.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onBatchNamePersonClick(position);
        }

        private void onCheckViewClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            BatchNamePersonItem item = getItem(position);
            // Only a named person triggers onDeleteClick. For an unnamed person the icon shows
            // ic_delete_disabled and a tap does nothing. The callback gets no position, so the
            // listener must find its target another way.
            if (item != null && !TextUtils.isEmpty(item.getNickName())) {
                listener.onDeleteClick();
            }
        }

        private void onDeleteViewClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            BatchNamePersonItem item = getItem(position);
            listener.onLookClick(item.getCoverPath());
        }
    }

    public interface OnBatchNamePersonActionListener {
        void onBatchNamePersonClick(int position);
        void onDeleteClick();
        void onLookClick(String coverPath);
    }

    /**
     * Draws a row in one of two states. Unselected: the name or the unnamed text, detail only for
     * a named person, and both icons hidden. Selected: both icons shown; an unnamed person gets
     * the unnamed_selected text, no detail and the disabled icon, while a named person gets
     * ic_delete. Detail is the school name followed by the class name, passed to
     * MiscUtils.truncate with 10.
     */
    private void updateSelection(final BatchNamePersonViewHolder holder, int position) {
        final BatchNamePersonItem batchPersonItem = getItem(position);
        // The test is on the row number as text, so row 3 counts as selected when the list holds
        // "3".
        if (!selectedKeys.contains(String.valueOf(position))) {
            if (TextUtils.isEmpty(batchPersonItem.getNickName())) {
                holder.nameView.setText(StringIds.unnamed);
                holder.detailView.setVisibility(View.GONE);
            } else {
                holder.nameView.setText(batchPersonItem.getNickName());
                holder.detailView.setText(MiscUtils.truncate(batchPersonItem.getSchoolName() + batchPersonItem.getClassName(), 10));
                holder.detailView.setVisibility(View.VISIBLE);
            }
            holder.checkView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
        } else {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.checkView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(batchPersonItem.getNickName())) {
                holder.nameView.setText(StringIds.unnamed_selected);
                holder.detailView.setVisibility(View.GONE);
                holder.checkView.setImageResource(DrawableIds.ic_delete_disabled);
            } else {
                holder.checkView.setImageResource(DrawableIds.ic_delete);
                holder.nameView.setText(batchPersonItem.getNickName());
                holder.detailView.setText(MiscUtils.truncate(batchPersonItem.getSchoolName() + batchPersonItem.getClassName(), 10));
                holder.detailView.setVisibility(View.VISIBLE);
            }
        }
    }
}
