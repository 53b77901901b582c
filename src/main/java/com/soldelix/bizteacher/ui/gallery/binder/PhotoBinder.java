/*
 * Binds a GalleryPhotoItem into a photo grid cell: the thumbnail, overlays for video duration,
 * face count, highlight, star, favorite, selection and album tag, and two containers whose
 * visibility follows those overlays. A full bind sets everything. A bind with payloads refreshes
 * only the overlays named by the payload constants and then recomputes the containers. Clicks,
 * selection taps and long presses look up the current item by adapter position and pass it to the
 * PhotoListener, which also answers whether edit mode is on and whether a photo is in the album
 * preview.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.statistics.StatisticsUploader;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class PhotoBinder extends ItemViewBinder<GalleryPhotoItem, PhotoBinder.PhotoViewHolder> {

    /**
     * Payload codes sent with partial updates; each one picks the overlays that onBindViewHolder
     * with payloads refreshes. PAYLOAD_ALL redoes every overlay but not the thumbnail.
     */
    public static final Integer PAYLOAD_ALL = 0;
    public static final Integer PAYLOAD_SELECT = 1;
    public static final Integer PAYLOAD_COUNT = 2;
    public static final Integer PAYLOAD_FLAG = 3;
    public static final Integer PAYLOAD_ALBUM = 4;

    /**
     * Consulted during binding as well as on clicks, so it must be set before the first bind.
     */
    private PhotoListener listener;

    public PhotoBinder(PhotoListener listener) {
        this.listener = listener;
    }

    /**
     * Inner, not static, so it can read the binder's adapter items and listener; it also serves as
     * its own long-click listener.
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        private BaseImageView photo;

        private View selectionOverlay;

        private ImageView selectCheck;

        private View editOverlay;

        private ImageView favoriteIcon;

        private View badgeContainer;

        private ImageView highlightIcon;

        private TextView countText;

        private TextView durationText;

        private TextView albumTag;

        public PhotoViewHolder(View view) {
            super(view);
            photo = view.findViewById(IdRes.iv_image);
            selectionOverlay = view.findViewById(IdRes.view_selection_overlay);
            selectCheck = view.findViewById(IdRes.iv_select);
            editOverlay = view.findViewById(IdRes.view_edit_overlay);
            favoriteIcon = view.findViewById(IdRes.iv_favorite);
            badgeContainer = view.findViewById(IdRes.view_badge_container);
            highlightIcon = view.findViewById(IdRes.iv_highlight);
            countText = view.findViewById(IdRes.tv_count);
            durationText = view.findViewById(IdRes.tv_duration);
            ConstraintLayout layout = view.findViewById(IdRes.cl_root);
            albumTag = view.findViewById(IdRes.tv_album_tag);
            // Row taps and check taps are routed separately, so tapping the check reaches
            // onSelectClick rather than onPhotoClick.
            view.setOnClickListener(view1 -> onItemClick(view1));
            selectCheck.setOnClickListener(view12 -> onSelectClick(view12));
            view.setOnLongClickListener(this);
        }

        /**
         * 是否显示了视频时长、人数或高光标记
         * @return Boolean
         */
        private boolean hasTextBadge() {
            // Read by bindActions, so it is only accurate after the duration, count and highlight
            // bindings have run.
            return durationText.getVisibility() == View.VISIBLE
                    || countText.getVisibility() == View.VISIBLE
                    || highlightIcon.getVisibility() == View.VISIBLE;
        }

        private GalleryPhotoItem currentItem() {
            // NO_POSITION arises when the holder's item has been removed or the adapter changed
            // before the next layout; callers treat the null as a dropped event.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return null;
            } else {
                return (GalleryPhotoItem) PhotoBinder.this.getAdapter().getItems().get(position);
            }
        }

        private void onItemClick(View view) {
            dispatchPhotoClick(view);
        }

        private void onSelectClick(View view) {
            dispatchSelectClick(view);
        }

        private void dispatchPhotoClick(View view) {
            GalleryPhotoItem item = currentItem();
            if (item == null) {
                return;
            }
            listener.onPhotoClick(item, view);
        }

        private void dispatchSelectClick(View view) {
            GalleryPhotoItem item = currentItem();
            if (item == null) {
                return;
            }
            listener.onSelectClick(item);
        }

        @Override
        public boolean onLongClick(View view) {
            // The event is reported before the item lookup, so a long press is counted even when
            // no item is found.
            StatisticsUploader.reportUmengEvent("GalleryLongClickPhoto");
            GalleryPhotoItem item = currentItem();
            if (item == null) {
                // false leaves the press unconsumed when there is no item to report.
                return false;
            }
            listener.onPhotoLongClick(view, item, getAdapterPosition());
            return true;
        }

        /**
         * 是否显示了选择框或顶部标记
         * @return boolean
         */
        public boolean hasSelectIndicator() {
            return selectCheck.getVisibility() == View.VISIBLE
                    || editOverlay.getVisibility() == View.VISIBLE
                    || favoriteIcon.getVisibility() == View.VISIBLE;
        }
    }

    @Override
    protected long getItemId(GalleryPhotoItem item) {
        // Derives the id from uniqueKey when it is present, else from the thumbnail; the int
        // hashCode is widened to a long.
        if (!TextUtils.isEmpty(item.uniqueKey)) {
            return item.uniqueKey.hashCode();
        } else {
            return item.getThumbnail().hashCode();
        }
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder viewHolder, GalleryPhotoItem item) {
        // Order matters: bindActions reads the visibilities that bindAll has just set.
        bindImage(viewHolder, item);
        bindAll(viewHolder, item);
        bindActions(viewHolder, item);
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder viewHolder, GalleryPhotoItem data, List<Object> payloads) {
        super.onBindViewHolder(viewHolder, data, payloads);
        // No payloads means a full bind that includes the thumbnail; otherwise only the overlays
        // each payload names are refreshed and the thumbnail is left as it is.
        if (CollectionUtils.isEmpty(payloads)) {
            onBindViewHolder(viewHolder, data);
        } else {
            // Several payloads can arrive together when updates are merged; each is handled in
            // turn, and values that are not Integer or that match no constant are skipped.
            for (Object obj : payloads) {
                if (obj instanceof Integer) {
                    if (obj == PAYLOAD_ALL) {
                        bindAll(viewHolder, data);
                    } else if (obj == PAYLOAD_SELECT) {
                        bindSelectState(viewHolder, data);
                        bindAlbumTag(viewHolder, data);
                    } else if (obj == PAYLOAD_COUNT) {
                        bindCount(viewHolder, data);
                        bindHighlight(viewHolder, data);
                    } else if (obj == PAYLOAD_FLAG) {
                        bindFavorite(viewHolder, data);
                    } else if (obj == GroupItemBinder.PAYLOAD_EDIT_MODE || obj == PAYLOAD_ALBUM) {
                        bindAlbumTag(viewHolder, data);
                    }
                }
            }
            // Runs after all payloads so the selection overlay and badge container match the
            // overlays just updated.
            bindActions(viewHolder, data);
        }
    }

    /**
     * displayMode 0 crops the thumbnail to fill the cell; any other value fits the whole image
     * inside the cell.
     */
    private void bindImage(PhotoViewHolder viewHolder, GalleryPhotoItem item) {
        ImageView.ScaleType type;
        if (item.displayMode == 0) {
            type = ImageView.ScaleType.CENTER_CROP;
        } else {
            type = ImageView.ScaleType.FIT_CENTER;
        }
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getThumbnail());
        builder.setScaleType(type);
        builder.setTarget(viewHolder.photo);
        imageLoader.display(builder.build());
    }

    private void bindSelectState(PhotoViewHolder viewHolder, GalleryPhotoItem item) {
        // Edit mode is read from the listener at bind time, so the check appears or vanishes only
        // after a rebind such as a PAYLOAD_SELECT, PAYLOAD_ALL or full update.
        if (listener.inEditMode()) {
            viewHolder.selectCheck.setVisibility(View.VISIBLE);

            if (item.selected) {
                viewHolder.selectCheck.setImageResource(DrawableIds.ic_selected);
            } else {
                viewHolder.selectCheck.setImageResource(DrawableIds.ic_unselected);
            }
        } else {
            viewHolder.selectCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 绑定多人人数显示
     * @param viewHolder ViewHolder
     * @param item Item
     */
    private void bindCount(PhotoViewHolder viewHolder, GalleryPhotoItem item) {
        // Shown only for two or more faces; one face or none hides the count.
        if (item.getFaceCount() > 1) {
            viewHolder.countText.setVisibility(View.VISIBLE);
            int count = item.getFaceCount();
            if (count < 0) {
                count = 0;
            }
            viewHolder.countText.setText(String.valueOf(count));
        } else {
            viewHolder.countText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The star flag drives editOverlay, which also counts toward the selection overlay in
     * bindActions.
     */
    private void bindStar(PhotoViewHolder viewHolder, GalleryPhotoItem item) {
        if (item.isStar()) {
            viewHolder.editOverlay.setVisibility(View.VISIBLE);
        } else {
            viewHolder.editOverlay.setVisibility(View.INVISIBLE);
        }
    }

    private void bindAlbumTag(PhotoViewHolder viewHolder, GalleryPhotoItem item) {
        // inAlbum takes priority, so the listener is only asked about items not already in an
        // album.
        if (item.inAlbum) {
            viewHolder.albumTag.setVisibility(View.VISIBLE);
            viewHolder.albumTag.setText(StringIds.album_tag_in_album);
        } else if (listener.isPhotoInAlbumPreview(item)) {
            viewHolder.albumTag.setVisibility(View.VISIBLE);
            viewHolder.albumTag.setText(StringIds.album_tag_preview);
        } else {
            viewHolder.albumTag.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 绑定视频时长
     * @param viewHolder PhotoViewHolder
     * @param item 照片对象
     */
    private void bindDuration(PhotoViewHolder viewHolder, GalleryPhotoItem item) {
        if (item.video) {
            viewHolder.durationText.setVisibility(View.VISIBLE);
            // Whole seconds by integer division: 65999 ms gives 65 seconds, shown as 01:05.
            viewHolder.durationText.setText(DateUtils.formatElapsedTime(item.durationMillis / 1000));
        } else {
            viewHolder.durationText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets every overlay but not the thumbnail or the two containers; callers follow it with
     * bindActions.
     */
    private void bindAll(PhotoViewHolder viewHolder, GalleryPhotoItem data) {
        bindDuration(viewHolder, data);
        bindSelectState(viewHolder, data);
        bindStar(viewHolder, data);
        bindCount(viewHolder, data);
        bindFavorite(viewHolder, data);
        bindHighlight(viewHolder, data);
        bindAlbumTag(viewHolder, data);
    }

    private void bindHighlight(PhotoViewHolder viewHolder, GalleryPhotoItem data) {
        if (data.highlight) {
            viewHolder.highlightIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.highlightIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must run after the overlay bindings. The selection overlay shows when the check, star
     * overlay or favorite icon is visible, and the badge container shows when the duration, count
     * or highlight is visible.
     */
    private void bindActions(PhotoViewHolder viewHolder, GalleryPhotoItem item) {
        if (viewHolder.hasSelectIndicator()) {
            viewHolder.selectionOverlay.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectionOverlay.setVisibility(View.INVISIBLE);
        }

        if (viewHolder.hasTextBadge()) {
            viewHolder.badgeContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void bindFavorite(PhotoViewHolder viewHolder, GalleryPhotoItem item) {
        // A starred item hides the favorite icon even when favorite is set, so it shows the star
        // overlay in its place.
        if (item.favorite && !item.isStar()) {
            viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.favoriteIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.item_gallery_photo, parent, false);
        return new PhotoViewHolder(view);
    }

}
