/*
 * Binds a GalleryAlbum row that holds a nested three-column photo grid plus an optional album
 * preview toggle. The binder also serves as the grid adapter's PhotoCallback, so the adapter's
 * queries about group state, camera trigger and preview membership are passed on to
 * GroupedPhotoCallback. A full bind checks the preview, hands the album's photos to the adapter
 * through a diff and stores the album on the holder. Payload binds only repaint the grid for count
 * changes or recheck the preview. A photo tap adjusts totalCount before the callback toggles
 * selection, then notifies both the outer and the inner list.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.diff.BaseQuickDiffCallback;
import com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivity;
import com.soldelix.bizteacher.ui.gallery.adapter.GroupedPhotoAdapter;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.widget.ChildRecyclerView;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class GroupedPhotoBinder extends ItemViewBinder<GalleryAlbum, GroupedPhotoBinder.GroupedPhotoViewHolder> implements GroupedPhotoAdapter.PhotoCallback {

    /**
     * Shared with GroupSummaryBinder. Payloads are compared by reference, so senders pass this
     * exact constant.
     */
    public static final Integer PAYLOAD_COUNT_CHANGED = 1;
    private GroupedPhotoCallback callback;
    /**
     * A single decoration instance is added to every holder's grid.
     */
    private SpacingItemDecoration spacingDecoration;

    public GroupedPhotoBinder(GroupedPhotoCallback callback) {
        this.callback = callback;
        this.spacingDecoration = new SpacingItemDecoration();
    }

    /**
     * The hidden flag counts as selected. onChildItemClick reads it before the toggle to decide
     * whether totalCount goes down or up.
     */
    private boolean isChildSelected(@NonNull GroupedGalleryPhotoItem item) {
        return item.hidden;
    }

    @Override
    public boolean getGroupState() {
        return callback.getGroupState();
    }

    @Override
    public boolean isTriggerFromCamera() {
        return callback.isTriggerFromCamera();
    }

    @Override
    public boolean isPhotoInAlbumPreview(@NonNull GroupedGalleryPhotoItem item) {
        return callback.isPhotoInAlbumPreview(item);
    }

    @Override
    protected void onBindViewHolder(GroupedPhotoViewHolder holder, GalleryAlbum item) {
        // Copied on every bind, including payload binds, so the holder follows the callback's
        // current group state.
        holder.groupState = callback.getGroupState();

        updateAlbumPreview(holder, item);

        holder.childAdapter.setGroupState(item);
        // Items match when they share the same galleryPhoto object, groupId and score. Because
        // areContentsTheSame always returns false, every matched item is still reported as changed
        // and rebound.
        holder.childAdapter.setNewDiffData(new BaseQuickDiffCallback<GroupedGalleryPhotoItem>(item.photoEntries) {
            @Override
            protected boolean areItemsTheSame(@NonNull GroupedGalleryPhotoItem oldItem, @NonNull GroupedGalleryPhotoItem newItem) {
                return oldItem.galleryPhoto == newItem.galleryPhoto
                        && oldItem.groupId == newItem.groupId
                        && oldItem.score == newItem.score;
            }

            @Override
            protected boolean areContentsTheSame(@NonNull GroupedGalleryPhotoItem oldItem, @NonNull GroupedGalleryPhotoItem newItem) {
                return false;
            }
        });
        resetViewHolder(holder);
        // Stored last; the preview and photo click handlers read the album from here.
        holder.item = item;
    }

    @Override
    protected void onBindViewHolder(GroupedPhotoViewHolder holder, GalleryAlbum item, List<Object> payloads) {
        // Empty payloads fall back to the full bind. The count payload repaints every grid cell
        // with the same payload, the preview payload reruns updateAlbumPreview, and other payloads
        // change only groupState.
        if (CollectionUtils.isEmpty(payloads)) {
            onBindViewHolder(holder, item);
        } else {
            holder.groupState = callback.getGroupState();
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    if (payload == PAYLOAD_COUNT_CHANGED) {
                        holder.childAdapter.notifyItemRangeChanged(0, holder.childAdapter.getItemCount(), payload);
                    }
                    if (payload == GroupedGalleryActivity.PAYLOAD_ALBUM_PREVIEW_CHANGED) {
                        updateAlbumPreview(holder, item);
                    }
                }
            }
        }
    }

    private void resetViewHolder(GroupedPhotoViewHolder holder) {
    }

    @Override
    protected GroupedPhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.x1, parent, false);
        return new GroupedPhotoViewHolder(view);
    }

    /**
     * Visibility changes only on transitions: enabling shows the toggle and hides the hint, and
     * disabling hides both. While the preview stays enabled, the image is requested from the
     * callback on every bind. Only a transition sets previewChanged.
     */
    private void updateAlbumPreview(@NonNull GroupedPhotoViewHolder holder, @NonNull GalleryAlbum item) {
        String rawAlbumTitle = item.getRawTitle();
        String albumGroupId = item.getName();

        boolean previewChanged = false;

        if (!TextUtils.isEmpty(rawAlbumTitle)
                && !TextUtils.isEmpty(albumGroupId)
                && callback.isAlbumPreviewEnabled(albumGroupId, rawAlbumTitle)) {
            if (holder.albumPreviewToggle.getVisibility() != View.VISIBLE) {
                previewChanged = true;

                holder.albumPreviewToggle.setVisibility(View.VISIBLE);
                holder.albumPreviewHint.setVisibility(View.GONE);
            }
            callback.inflateAlbumPreview(holder.albumPreviewImage, albumGroupId, rawAlbumTitle);
        } else if (holder.albumPreviewToggle.getVisibility() == View.VISIBLE) {
            previewChanged = true;

            holder.albumPreviewToggle.setVisibility(View.GONE);
            holder.albumPreviewHint.setVisibility(View.GONE);
        }

        // Posted to the grid's queue, so the repaint with PAYLOAD_ALBUM_PREVIEW_VIEW_CHANGED runs
        // after this bind returns and covers every cell the adapter holds at that time.
        if (previewChanged) {
            holder.childRecycler.post(() -> holder.childAdapter.notifyItemRangeChanged(0,
                    holder.childAdapter.getItemCount(),
                    GroupedGalleryActivity.PAYLOAD_ALBUM_PREVIEW_VIEW_CHANGED));
        }
    }

    public interface GroupedPhotoCallback {
        boolean getGroupState();
        void onPhotoClick(@NonNull GalleryAlbum item, int position);
        void notifyDataSetChanged(int index, int payloadsId, Object payload);
        void toggleSelect(@NonNull GalleryAlbum einfo, @Nullable GroupedGalleryPhotoItem info);
        boolean isTriggerFromCamera();
        boolean isPhotoInAlbumPreview(@NonNull GroupedGalleryPhotoItem item);
        boolean isAlbumPreviewEnabled(@NonNull String albumGroupId, @NonNull String albumTitle);
        void onAlbumPreviewClick(@NonNull String albumGroupId, @NonNull String albumTitle);
        void inflateAlbumPreview(@NonNull BaseImageView imageView, @NonNull String albumGroupId, @NonNull String albumTitle);
    }

    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing = AppUtils.dpToPx(2.0f);

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Only cells spanning one column get 2dp on the left and bottom. Wider cells and views
            // outside a GridLayoutManager get no offset. Example: in the three-column grid, each
            // photo sits 2dp from its left neighbour and from the row below.
            if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
                if (((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize() == 1) {
                    outRect.set(spacing, 0, 0, spacing);
                }
            }
        }
    }

    public class GroupedPhotoViewHolder extends RecyclerView.ViewHolder {
        public GroupedPhotoAdapter childAdapter;
        private ChildRecyclerView childRecycler;
        public GalleryAlbum item;
        private View albumPreviewToggle;
        private View albumPreviewHint;
        private BaseImageView albumPreviewImage;
        public boolean groupState;

        public GroupedPhotoViewHolder(View itemView) {
            super(itemView);
            childRecycler = itemView.findViewById(IdRes.p4);
            albumPreviewToggle = itemView.findViewById(IdRes.q);
            albumPreviewHint = itemView.findViewById(IdRes.I9);
            albumPreviewImage = itemView.findViewById(IdRes.e1);

            childRecycler.setFocusable(false);
            childRecycler.setLayoutManager(new GridLayoutManager(itemView.getContext(), 3));
            childRecycler.addItemDecoration(spacingDecoration);
            // The binder itself is passed as the adapter's PhotoCallback, so the grid's state
            // queries go through the forwarding methods above.
            childAdapter = new GroupedPhotoAdapter(ResourceIds.w1, GroupedPhotoBinder.this);
            childAdapter.setOnItemClickListener((adapter, view, position) -> onPhotoItemClick(adapter, view, position));
            childAdapter.setOnItemChildClickListener((adapter, view, position) -> onChildItemClick(adapter, view, position));
            childRecycler.setAdapter(childAdapter);
            albumPreviewToggle.setOnClickListener(v -> onPreviewClick(v));
        }

        private void onPreviewClick(View view) {
            if (item == null) {
                return;
            }
            // updateAlbumPreview makes the toggle visible only when both values are non-empty and
            // the callback enables the preview.
            String rawAlbumTitle = item.getRawTitle();
            String albumGroupId = item.getName();
            callback.onAlbumPreviewClick(albumGroupId, rawAlbumTitle);
        }

        private void onChildItemClick(BaseQuickAdapter adapter, View view, int position) {
            StatisticsUploader.reportUmengEvent("GroupedGalleryChildSelectOne");
            // Clicks on non-photo items, and clicks before an album is bound, are ignored.
            Object item = adapter.getItem(position);
            if (!(item instanceof GroupedGalleryPhotoItem) || this.item == null) {
                return;
            }
            GroupedGalleryPhotoItem photoItem = (GroupedGalleryPhotoItem) item;
            // Order matters: totalCount is adjusted from the current hidden flag before
            // toggleSelect runs, so a hidden photo lowers it by one and any other photo raises it
            // by one. The outer row at version minus one then gets the count payload, and the
            // tapped cell is repainted.
            if (isChildSelected(photoItem)) {
                this.item.totalCount--;
            } else {
                this.item.totalCount++;
            }

            callback.notifyDataSetChanged(this.item.version - 1, 1, PAYLOAD_COUNT_CHANGED);
            callback.toggleSelect(this.item, photoItem);
            adapter.notifyItemChanged(position, PAYLOAD_COUNT_CHANGED);
        }

        private void onPhotoItemClick(BaseQuickAdapter adapter, View view, int position) {
            StatisticsUploader.reportUmengEvent("GroupedGalleryPhotoDetail");
            // Forwards the tapped position within the grid together with the holder's album.
            callback.onPhotoClick(item, position);
        }
    }

}
