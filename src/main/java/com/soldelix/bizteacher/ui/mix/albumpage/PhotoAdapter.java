/*
 * Binds PhotoInfo rows in a photo selection grid. Each row loads its avatar through the
 * ImageLoader service and shows a selected or unselected icon and an auto-filled marker, both
 * decided by PhotoActionListener. Only the select icon is clickable, and its tap is forwarded to
 * the listener, which owns selection state. A rebind with any payload refreshes the icon and the
 * marker without reloading the image.
 */
package com.soldelix.bizteacher.ui.mix.albumpage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.BaseImageView;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class PhotoAdapter extends ItemViewBinder<PhotoInfo, PhotoAdapter.PhotoViewHolder> {
    private PhotoActionListener callback;

    public PhotoAdapter(PhotoActionListener callback) {
        this.callback = callback;
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {

        private BaseImageView avatarView;
        private ImageView selectView;
        /**
         * Marker shown for photos the listener reports as auto-filled.
         */
        private View autoFilledMark;
        public PhotoViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(IdRes.iv_avatar);
            selectView = itemView.findViewById(IdRes.iv_select);
            autoFilledMark = itemView.findViewById(IdRes.view_auto_filled_mark);
            selectView.setOnClickListener(this::onSelectClick);
        }

        /**
         * Returns null when the holder has no adapter position, so the tap is ignored.
         */
        private PhotoInfo getItem() {
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return null;
            }
            return (PhotoInfo) getAdapter().getItems().get(pos);
        }

        /**
         * The icon is not changed here; it only updates when the adapter is notified and this row
         * is rebound.
         */
        private void onSelectClick(View view) {
            PhotoInfo item = getItem();
            if (item == null) {
                return;
            }
            callback.onSelectClick(item);
        }
    }

    /**
     * INVISIBLE keeps the marker's space, so the row layout does not shift between states.
     */
    private void updateAutoFilledMark(PhotoViewHolder holder, PhotoInfo photoInfo) {
        if (callback.isPhotoAutoFilled(photoInfo)) {
            holder.autoFilledMark.setVisibility(View.VISIBLE);
        } else {
            holder.autoFilledMark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the ImageLoader from ServiceManager on every bind and builds new display options,
     * with the avatar URL as tag and the row's image view as target.
     */
    private void loadAvatar(PhotoViewHolder holder, PhotoInfo photoInfo) {
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(photoInfo.getAvatarUrl());
        builder.setTarget(holder.avatarView);
        loader.display(builder.build());
    }

    private void updateSelectionIcon(PhotoViewHolder holder, PhotoInfo photoInfo) {
        if (callback.isPhotoSelected(photoInfo)) {
            holder.selectView.setImageResource(DrawableIds.ic_photo_selected);
        } else {
            holder.selectView.setImageResource(DrawableIds.ic_photo_unselected);
        }
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder viewHolder, PhotoInfo photoInfo) {
        loadAvatar(viewHolder, photoInfo);
        updateSelectionIcon(viewHolder, photoInfo);
        updateAutoFilledMark(viewHolder, photoInfo);
    }

    /**
     * Without payloads this does a full bind including the image load. With any payload it updates
     * only the icon and the marker.
     */
    @Override
    protected void onBindViewHolder(PhotoViewHolder viewHolder, PhotoInfo item, List<Object> payloads) {
        if (payloads.size() <= 0) {
            onBindViewHolder(viewHolder, item);
        } else {
            updateSelectionIcon(viewHolder, item);
            updateAutoFilledMark(viewHolder, item);
        }
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(ResourceIds.item_photo_select, parent, false);
        return new PhotoViewHolder(view);
    }
}
