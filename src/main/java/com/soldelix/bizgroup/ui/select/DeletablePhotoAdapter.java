/*
 * Shows photo thumbnails in a RecyclerView, with a delete button and a hint view on each row. The
 * caller hands in the list with setPhotos and reads it back with getPhotos, and both refer to the
 * same list object. A delete click shrinks that list in place before it tells the
 * PhotoDeleteListener. Binding loads each thumbnail through the ImageLoader service and sets the
 * hint from the row position and viewMode.
 */
package com.soldelix.bizgroup.ui.select;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;

import app.base.face.AppIds;
import app.base.face.AppLayouts;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.service.ServiceManager;

import java.util.ArrayList;
import java.util.List;

public class DeletablePhotoAdapter extends RecyclerView.Adapter<DeletablePhotoAdapter.DeletablePhotoViewHolder> {

    /**
     * Starts empty. setPhotos swaps in the caller's list by reference, so a removal here also
     * changes the list the caller holds.
     */
    private List<PhotoFeatureItem> photos = new ArrayList<>();
    private PhotoDeleteListener deleteListener;
    /**
     * Stays 0 unless setViewMode changes it, and only 0 turns on the position-based hint.
     */
    private int viewMode;

    public DeletablePhotoAdapter(PhotoDeleteListener listener){
        this.deleteListener = listener;
    }

    public class DeletablePhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbView;
        private ImageView deleteView;
        private View hintView;

        public DeletablePhotoViewHolder(@NonNull View view){
            super(view);
            hintView = view.findViewById(AppIds.v_hint);
            thumbView = view.findViewById(AppIds.iv_thumb);
            deleteView = view.findViewById(AppIds.iv_delete);

            deleteView.setOnClickListener(this::onDeleteClick);
        }

        public void onDeleteClick(View view){
            int position = this.getAdapterPosition();
            // -1 is RecyclerView.NO_POSITION, returned while the holder has no settled position;
            // photos.remove(-1) would throw.
            if (position == -1) {
                return;
            }
            // The item is removed and the adapter notified before the listener runs, so the
            // listener sees the list without the item. The rows after it move up and are rebound,
            // so the hint follows their new positions.
            PhotoFeatureItem feature = photos.remove(position);
            notifyItemRemoved(position);
            // Example: with 5 photos and position 2 deleted, 4 remain, so positions 2 and 3 are
            // marked changed (count 4 - 2 = 2).
            notifyItemRangeChanged(position, photos.size() - position);
            if (deleteListener != null){
                deleteListener.onDeleted(feature);
            }
        }
    }

    public List<PhotoFeatureItem> getPhotos(){
        return photos;
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(@NonNull DeletablePhotoViewHolder holder, int position) {
        PhotoInfo featureItem = photos.get(position).getPhotoInfo();
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(featureItem.getThumb());
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setRadius(10F);
        builder.setTransformation(options);
        builder.setTarget(holder.thumbView);
        // The load uses the thumbnail path as its tag and this row's ImageView as its target, and
        // the image gets a corner radius of 10.
        imageLoader.load(builder.build());

        // Example: in mode 0 the 31st photo (position 30) and every later one show the hint, while
        // positions 0 to 29 hide it.
        if (viewMode == 0){
            if (position >= 30)
                holder.hintView.setVisibility(View.VISIBLE);
            else
                holder.hintView.setVisibility(View.GONE);
        } else {
            holder.hintView.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public DeletablePhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new DeletablePhotoViewHolder(inflater.inflate(AppLayouts.item_deletable_photo, parent,false));
    }

    public void setPhotos(List<PhotoFeatureItem> features){
        this.photos = features;
    }

    public void setViewMode(int mode){
        this.viewMode = mode;
    }

    public interface PhotoDeleteListener {
        void onDeleted(PhotoFeatureItem item);
    }
}
