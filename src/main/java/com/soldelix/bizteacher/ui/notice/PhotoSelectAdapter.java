/*
 * Displays the notice's photos in a RecyclerView. An item whose PhotoInfo is null is drawn as the
 * add button, and any other item as a thumbnail with a delete button. The adapter works directly
 * on the list handed to setPhotoList. Delete clicks edit that list in place, while add and
 * thumbnail clicks go to the OnPhotoActionListener.
 */
package com.soldelix.bizteacher.ui.notice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelectAdapter extends RecyclerView.Adapter<PhotoSelectAdapter.PhotoViewHolder> {
    private List<PhotoFeatureItem> photoList = new ArrayList<>();
    private OnPhotoActionListener listener;
    /**
     * Passed as the size of the thumbnail transformation for every bound photo.
     */
    private int thumbSize = 10;

    public PhotoSelectAdapter(OnPhotoActionListener listener) {
        this.listener = listener;
    }

    public List<PhotoFeatureItem> getPhotoList() {
        return photoList;
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // Visibility is set explicitly in both branches because holders are recycled between add
        // slots and photo slots.
        PhotoInfo photoInfo = photoList.get(position).getPhotoInfo();
        if (photoInfo == null) {
            holder.addButton.setVisibility(View.VISIBLE);
            holder.photoContainer.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.addButton.setVisibility(View.GONE);
            holder.photoContainer.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);

            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            // The thumbnail source comes from the photo's thumb rather than its full path.
            builder.setTag(photoInfo.getThumb());
            builder.setPlaceholderResId(DrawableIds.photoPlaceholder);
            ImageDisplayOptions transformation = new ImageDisplayOptions();
            transformation.setSize(thumbSize);
            builder.setTransformation(transformation);
            builder.setTarget(holder.photoContainer);

            imageLoader.display(builder.build());
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.noticePhotoItem, parent, false);
        return new PhotoViewHolder(itemView);
    }

    public void setPhotoList(List<PhotoFeatureItem> photoList) {
        // Keeps the caller's list object itself, so edits made here by delete clicks are seen by
        // anyone holding that list, and getPhotoList returns the same one.
        this.photoList = photoList;
    }

    public interface OnPhotoActionListener {
        void onAdd();

        void onLook(int position);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private View photoContainer;
        private ImageView deleteButton;
        private ImageView addButton;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            photoContainer = itemView.findViewById(IdRes.photo);
            deleteButton = itemView.findViewById(IdRes.delete);
            addButton = itemView.findViewById(IdRes.add);

            photoContainer.setOnClickListener(this::onPhotoClick);
            deleteButton.setOnClickListener(this::onDeleteClick);
            addButton.setOnClickListener(this::onAddClick);
        }

        public void onAddClick(View view) {
            // NO_POSITION means the holder is no longer bound to an item, so the click is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            if (listener != null) {
                listener.onAdd();
            }
        }

        public void onDeleteClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // A full list has no add slot; put one back in front when a photo is removed
            if (getItemCount() == 3 && photoList.get(0).getPhotoInfo() != null) {
                PhotoFeatureItem empty = new PhotoFeatureItem();
                photoList.add(0, empty);
                photoList.remove(position + 1);
                notifyDataSetChanged();
            } else {
                // The removal is announced at its own position, so the RecyclerView can animate
                // the change without rebinding the rest.
                photoList.remove(position);
                notifyItemRemoved(position);
            }
        }

        public void onPhotoClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            if (listener != null) {
                // The adapter position is passed on, so the listener can look up the photo in the
                // shared list.
                listener.onLook(position);
            }
        }
    }
}
