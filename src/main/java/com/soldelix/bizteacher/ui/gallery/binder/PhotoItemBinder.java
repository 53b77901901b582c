/*
 * Binds GroupedGalleryPhotoItem cells: a thumbnail, a video duration label, an overlay for
 * auto-filled items and a check icon shown in edit mode. The PhotoActionListener passed at
 * construction both answers whether edit mode is on and receives taps and long presses, together
 * with the item and its adapter position. A full bind runs the four bind steps. A payload bind
 * refreshes only the check icon, and only for GroupedChildrenView.PAYLOAD_EDIT_MODE.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import com.soldelix.bizteacher.ui.gallery.GroupedChildrenView;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.libimage.BaseImageView;

import java.util.List;

public class PhotoItemBinder extends me.drakeet.multitype.ItemViewBinder<GroupedGalleryPhotoItem, PhotoItemBinder.PhotoViewHolder> {

    private final PhotoActionListener listener;

    public PhotoItemBinder(PhotoActionListener listener) {
        this.listener = listener;
    }

    /**
     * The checked state is read from the item's hidden flag.
     */
    private boolean isSelected(GroupedGalleryPhotoItem item) {
        return item.hidden;
    }

    private void bindImage(PhotoViewHolder holder, GroupedGalleryPhotoItem item) {
        // Items with sortKey 0 are cropped to fill the cell, and any other sortKey fits the whole
        // image inside it.
        ImageView.ScaleType scaleType = (item.galleryPhoto.sortKey == 0) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER;
        BaseImageView image = holder.image;
        // The ImageLoader service is looked up on each bind, with the thumbnail as the load tag
        // and the holder's image as the target.
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        imageLoader.display(new DisplayOptions.Builder()
                .setTag(item.galleryPhoto.getThumbnail())
                .setScaleType(scaleType)
                .setTarget(image)
                .build());
    }

    private void bindBadges(PhotoViewHolder holder, GroupedGalleryPhotoItem item) {
        // Both corner badges are hidden on every full bind, so a recycled cell does not keep a
        // badge from an earlier item.
        holder.topLeftBadge.setVisibility(View.INVISIBLE);
        holder.topRightBadge.setVisibility(View.INVISIBLE);
        if (item.autoFilled) {
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOverlay.setVisibility(View.INVISIBLE);
        }
    }

    private void bindEditMode(PhotoViewHolder holder, GroupedGalleryPhotoItem item) {
        ImageView checkIcon = holder.checkIcon;
        // Outside edit mode the check icon is INVISIBLE, which keeps its space. Edit-mode payload
        // binds reach the icon only through this method.
        if (listener.inEditMode()) {
            checkIcon.setVisibility(View.VISIBLE);
            if (isSelected(item)) {
                checkIcon.setImageResource(DrawableIds.ic_checked);
            } else {
                checkIcon.setImageResource(DrawableIds.ic_unchecked);
            }
        } else {
            checkIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void bindDuration(PhotoViewHolder holder, GroupedGalleryPhotoItem item) {
        View durationLayout = holder.durationLayout;
        if (item.galleryPhoto.video) {
            durationLayout.setVisibility(View.VISIBLE);
            TextView durationText = holder.durationText;
            // The duration comes from photoInfo when present, otherwise from durationMillis.
            // Milliseconds become seconds, so 65,000 ms becomes 65 and shows as 01:05. A value of
            // 0 or less hides the text but keeps the video layout visible.
            long duration = item.galleryPhoto.photoInfo == null ? item.galleryPhoto.durationMillis : item.galleryPhoto.photoInfo.getDuration();
            if (duration > 0) {
                durationText.setText(DateUtils.formatElapsedTime(duration / 1000));
                durationText.setVisibility(View.VISIBLE);
            } else {
                durationText.setVisibility(View.GONE);
            }
        } else {
            durationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, GroupedGalleryPhotoItem item) {
        bindImage(holder, item);
        bindBadges(holder, item);
        bindDuration(holder, item);
        bindEditMode(holder, item);
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, GroupedGalleryPhotoItem item, List<Object> payloads) {
        // An empty payload list means a full bind. Payloads other than the edit-mode Integer are
        // ignored and leave the cell as it is.
        if (payloads.size() <= 0) {
            onBindViewHolder(holder, item);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    if (payload == GroupedChildrenView.PAYLOAD_EDIT_MODE) {
                        bindEditMode(holder, item);
                    }
                }
            }
        }
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(ResourceIds.item_grouped_photo, parent, false);
        return new PhotoViewHolder(itemView);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public BaseImageView image;
        public View topLeftBadge;
        public View topRightBadge;
        public ImageView checkIcon;
        public View selectedOverlay;
        public View durationLayout;
        public TextView durationText;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(IdRes.image);
            topLeftBadge = itemView.findViewById(IdRes.top_left_badge);
            topRightBadge = itemView.findViewById(IdRes.top_right_badge);
            checkIcon = itemView.findViewById(IdRes.check_icon);
            selectedOverlay = itemView.findViewById(IdRes.selected_overlay);
            durationLayout = itemView.findViewById(IdRes.duration_layout);
            durationText = itemView.findViewById(IdRes.duration_text);
            // Listeners are attached once per holder and look up the item at event time through
            // getItem.
            itemView.setOnClickListener(v -> onItemClick(v));
            itemView.setOnLongClickListener(v -> onItemLongClick(v));
        }

        private GroupedGalleryPhotoItem getItem() {
            int adapterPosition = getAdapterPosition();
            // NO_POSITION, returned while the holder is being removed or adapter changes are
            // pending, makes both click handlers skip the event.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return null;
            }
            Object item = PhotoItemBinder.this.getAdapter().getItems().get(adapterPosition);
            return (GroupedGalleryPhotoItem) item;
        }

        private void onItemClick(View v) {
            GroupedGalleryPhotoItem item = getItem();
            if (item == null) {
                return;
            }
            // getAdapterPosition is read again here, after getItem has already checked it.
            listener.onPhotoClick(item, v, getAdapterPosition());
        }

        private boolean onItemLongClick(View v) {
            GroupedGalleryPhotoItem item = getItem();
            if (item == null) {
                return false;
            }
            listener.onPhotoLongClick(item, v, getAdapterPosition());
            // Returning true consumes the long press so no ordinary click follows. With no item it
            // returns false and the event passes on.
            return true;
        }

    }

    /**
     * Implemented by the owner of the grid. inEditMode is queried on every full bind and every
     * edit-mode payload, and the two callbacks run only with a non-null item.
     */
    public interface PhotoActionListener {
        boolean inEditMode();

        void onPhotoClick(GroupedGalleryPhotoItem item, View v, int adapterPosition);

        void onPhotoLongClick(GroupedGalleryPhotoItem item, View v, int adapterPosition);
    }

}
