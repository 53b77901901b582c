/*
 * Renders the summary row for an album entry: a title, a selected-count label, a photo-total label
 * with an optional icon, a status action, and right padding that makes room for an album preview.
 * A full bind runs all four update methods, while payload binds rerun only the count or the
 * padding, keyed by shared Integer constants from the photo binder and the activity. Taps on the
 * labels go back through GroupSummaryCallback, which also supplies the group state that hides
 * counts and icons, and decides whether a preview is enabled.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivity;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GalleryEntry;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.unrecognized.UnrecognizedActivity;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.resource.DrawableIds;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;

import me.drakeet.multitype.ItemViewBinder;

import java.util.ArrayList;
import java.util.List;

public class GroupSummaryBinder extends ItemViewBinder<GalleryEntry, GroupSummaryBinder.GroupSummaryViewHolder> {

    private GroupSummaryCallback callback;
    private int extraPadding;

    public GroupSummaryBinder(GroupSummaryCallback callback) {
        this.callback = callback;

        // Converted once from dp to pixels; it becomes the row's right padding while the album
        // preview is enabled, reserving that width on the right side.
        extraPadding = AppUtils.dpToPx(126.8f);
    }

    @Override
    protected void onBindViewHolder(GroupSummaryViewHolder holder, GalleryEntry item) {
        holder.item = item;
        updateChildCount(holder, item);
        updateSelectionIcon(holder, item);
        updateStatusLabel(holder, item);

        updateAlbumPreviewPadding(holder, item);
    }

    @Override
    protected void onBindViewHolder(GroupSummaryViewHolder holder, GalleryEntry item, List<Object> payloads) {
        // No payloads means a full rebind. Otherwise each Integer payload is matched by reference
        // against the shared constants and only the matching part is refreshed; any other payload
        // is ignored, with no fallback to a full bind.
        if (CollectionUtils.isEmpty(payloads)) {
            onBindViewHolder(holder, item);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    if (payload == GroupedPhotoBinder.PAYLOAD_COUNT_CHANGED) {
                        updateChildCount(holder, item);
                    }
                    if (payload == GroupedGalleryActivity.PAYLOAD_ALBUM_PREVIEW_CHANGED) {
                        updateAlbumPreviewPadding(holder, item);
                    }
                }
            }
        }
    }

    @Override
    protected GroupSummaryViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.u1, parent, false);
        return new GroupSummaryViewHolder(view);
    }

    private void updateAlbumPreviewPadding(GroupSummaryViewHolder holder, @NonNull GalleryEntry item) {
        String rawAlbumTitle = item.item.getRawTitle();
        String albumGroupId = item.item.getName();

        // Padding and divider change together. With a non-empty title and name and the preview
        // enabled by the callback, the row gets extraPadding on the right and no divider. Any
        // other case resets padding to zero and shows the divider, so a recycled holder drops the
        // earlier state.
        if (!TextUtils.isEmpty(rawAlbumTitle)
                && !TextUtils.isEmpty(albumGroupId)
                && callback.isAlbumPreviewEnabled(albumGroupId, rawAlbumTitle)) {
            holder.itemView.setPadding(0, 0, extraPadding, 0);
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.itemView.setPadding(0, 0, 0, 0);
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    private void updateStatusLabel(GroupSummaryViewHolder holder, GalleryEntry item) {
        // The header check comes first, so an entry that is both header and selectable shows E.
        // Entries that are neither hide the label.
        if (item.isHeader()) {
            holder.actionText.setVisibility(View.VISIBLE);
            holder.actionText.setText(StringIds.E);
        } else if (item.isSelectable()) {
            holder.actionText.setVisibility(View.VISIBLE);
            holder.actionText.setText(StringIds.ya);
        } else {
            holder.actionText.setVisibility(View.GONE);
        }
    }

    private void updateChildCount(GroupSummaryViewHolder holder, GalleryEntry item) {
        int selected = item.getPosition();
        int total = item.item.photoEntries.size();
        holder.titleText.setText(item.getTitle());
        // INVISIBLE rather than GONE keeps the label's space while group state is on. Otherwise T2
        // is used once the position reaches the photo count and p3 below it; for example, position
        // 3 of 3 photos formats T2 with 3.
        if (callback.getGroupState()) {
            holder.countText.setVisibility(View.INVISIBLE);
        } else {
            holder.countText.setVisibility(View.VISIBLE);
            if (selected >= total) {
                holder.countText.setText(AppUtils.getFormattedString(StringIds.T2, selected));
            } else {
                holder.countText.setText(AppUtils.getFormattedString(StringIds.p3, selected));
            }
        }
    }

    private void updateSelectionIcon(GroupSummaryViewHolder holder, GalleryEntry item) {
        if (item.isHeader()) {
            holder.extraText.setVisibility(View.GONE);
        } else {
            holder.extraText.setVisibility(View.VISIBLE);
            // Shows the album's total photo count. The right-side drawable is cleared in group
            // state and set to q0 otherwise, so each bind leaves it in a known state.
            holder.extraText.setText(AppUtils.getFormattedString(StringIds.F4, item.item.photoEntries.size()));
            if (callback.getGroupState()) {
                holder.extraText.setCompoundDrawables(null, null, null, null);
            } else {
                holder.extraText.setCompoundDrawables(null, null, AppUtils.getDrawable(DrawableIds.q0), null);
            }
        }
    }

    public interface GroupSummaryCallback {
        boolean getGroupState();

        void toggleSelectList(GalleryAlbum einfo);

        void showChildPhotos(GalleryAlbum einfo, boolean selected);

        void onUnNamedGroupSetName(int count);

        void notifyDataSetChanged(int position, int itemCount, Object payload);

        boolean isAlbumPreviewEnabled(@NonNull String albumGroupId, @NonNull String albumTitle);
    }

    public class GroupSummaryViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView extraText;
        private TextView countText;
        private TextView actionText;
        private View divider;
        private GalleryEntry item;

        public GroupSummaryViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(IdRes.t7);
            extraText = itemView.findViewById(IdRes.i9);
            countText = itemView.findViewById(IdRes.u8);
            actionText = itemView.findViewById(IdRes.P6);
            divider = itemView.findViewById(IdRes.I9);

            countText.setOnClickListener(v -> onCountClick(v));
            extraText.setOnClickListener(v -> onExtraClick(v));
            actionText.setOnClickListener(v -> onActionClick(v));
        }

        /**
         * A header entry opens UnrecognizedActivity, and a selectable entry asks the callback to
         * name the group, passing the entry's count. Other entries do nothing.
         */
        private void onActionClick(View view) {
            if (item == null) {
                return;
            }
            if (item.isHeader()) {
                openUnrecognizedPage(view);
            } else if (item.isSelectable()) {
                callback.onUnNamedGroupSetName(item.getCount());
            }
        }

        /**
         * Toggles selection for the whole album and refreshes this row's count at once. It then
         * asks the owner to notify two rows, starting at the entry's index, with the count payload
         * only.
         */
        private void onCountClick(View view) {
            StatisticsUploader.reportUmengEvent("GroupedGalleryChildSelect");
            if (item == null) {
                return;
            }
            callback.toggleSelectList(item.item);
            updateChildCount(this, item);
            callback.notifyDataSetChanged(item.index, 2, GroupedPhotoBinder.PAYLOAD_COUNT_CHANGED);
        }

        private void onExtraClick(View view) {
            StatisticsUploader.reportUmengEvent("GroupedGalleryChildTotal");
            if (item == null) {
                return;
            }
            // Ignored in group state, matching updateSelectionIcon, which removes the drawable
            // then.
            if (callback.getGroupState()) {
                return;
            }
            callback.showChildPhotos(item.item, true);
        }

        private void openUnrecognizedPage(View view) {
            StatisticsUploader.reportUmengEvent("GroupedGalleryUnknown");
            // Nothing opens when the album has no photos. Photos without photoInfo are skipped, so
            // the list can be shorter than the album even though it is sized for the full album.
            if (item != null && !CollectionUtils.isEmpty(item.item.photoEntries)) {
                List<PhotoFeatureItem> selections = new ArrayList<>(item.item.photoEntries.size());
                for (GroupedGalleryPhotoItem photo : item.item.photoEntries) {
                    if (photo.galleryPhoto.photoInfo == null) {
                        continue;
                    }
                    PhotoFeatureItem fitem = new PhotoFeatureItem();
                    fitem.setPhotoInfo(photo.galleryPhoto.photoInfo);
                    selections.add(fitem);
                }
                Context context = view.getContext();
                context.startActivity(UnrecognizedActivity.newIntent(context, 1, selections, new ArrayList<>()));
            }
        }
    }
}
