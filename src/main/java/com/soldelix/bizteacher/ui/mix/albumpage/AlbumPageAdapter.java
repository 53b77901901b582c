/*
 * Binds album page rows in a multitype RecyclerView list, choosing which views to show from the
 * edit type the PageSelectionListener reports (1 page, 2 group, 3 child). Tapping a row in child
 * mode opens MultiWorkEditActivity for that child's page. In the other modes a tap forwards the
 * position to the listener and refreshes every row with PAYLOAD_REFRESH, which the payload bind
 * turns into a selection-only redraw. The edit type and selected index are read from the listener
 * on every bind and click, so the adapter itself keeps no selection state.
 */
package com.soldelix.bizteacher.ui.mix.albumpage;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.widget.CircleProgressDrawable;
import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.bizteacher.ui.mix.PageSelectionListener;
import com.soldelix.growalbum.ui.multiworkedit.MultiWorkEditActivity;
import com.soldelix.libimage.BaseImageView;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class AlbumPageAdapter extends ItemViewBinder<AlbumPageItem, AlbumPageAdapter.AlbumPageViewHolder> {
    /**
     * Passed with range notifications so the payload bind redraws only the selection state and
     * does not reload avatars or recompute progress.
     */
    private static final Integer PAYLOAD_REFRESH = 1;

    /**
     * Looks up the child views once per inflated row and makes the whole row clickable.
     */
    class AlbumPageViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView indexView;
        TextView progressView;
        TextView imageCountView;
        TextView labelCountView;
        BaseImageView thumbView;
        TextView childIndexView;
        View selectionBackgroundView;
        public AlbumPageViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(IdRes.tv_name);
            indexView = itemView.findViewById(IdRes.tv_page_index);
            labelCountView = itemView.findViewById(IdRes.tv_label_count);
            imageCountView = itemView.findViewById(IdRes.tv_image_count);
            progressView = itemView.findViewById(IdRes.tv_progress);
            thumbView = itemView.findViewById(IdRes.iv_avatar);
            childIndexView = itemView.findViewById(IdRes.tv_child_page_index);
            selectionBackgroundView = itemView.findViewById(IdRes.view_selection_background);
            itemView.setOnClickListener(this::onItemClick);
        }

        /**
         * Resolves the bound item from the adapter's current list by adapter position. Returns
         * null when the holder has no position (detached or awaiting layout), so a tap in that
         * window is ignored.
         */
        private AlbumPageItem getItem() {
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return null;
            }
            return (AlbumPageItem) getAdapter().getItems().get(pos);
        }

        /**
         * Child mode starts the edit activity with this item's class id, child name, page row id
         * and album type. Other modes pass the adapter position to the listener and notify every
         * row, so the row that was selected before also loses its highlight.
         */
        private void onItemClick(View view) {
            AlbumPageItem item = getItem();
            if (item == null) {
                return;
            }

            if (isChildType()) {
                StatisticsUploader.reportUmengEvent("AlbumPreviewPage");
                view.getContext().startActivity(MultiWorkEditActivity.newIntent(view.getContext(), 0, item.getClassId(), item.getChildName(), 0, item.getPageRowId(), 100, item.getAlbumType()));
            } else  {
                getCallback().onPageSelected(getAdapterPosition());
                getAdapter().notifyItemRangeChanged(0, getAdapter().getItemCount(), PAYLOAD_REFRESH);
            }
        }
    }

    /**
     * Source of the edit type and the selected index; both are queried on each bind.
     */
    private PageSelectionListener callback;

    public AlbumPageAdapter(PageSelectionListener callback) {
        this.callback = callback;
    }

    /**
     * Image loading is delegated to the item, which receives the target view.
     */
    private void bindAvatar(BaseImageView thumbView, AlbumPageItem item) {
        item.setAvatar(thumbView);
    }

    private void bindProgress(AlbumPageViewHolder holder, AlbumPageItem item) {
        int imageElementCount = item.getImageElementCount();
        int editedImageElementCount = item.getEditedImageElementCount();
        int labelElementCount = item.getLabelElementCount();
        int editedLabelElementCount = item.getEditedLabelElementCount();

        // Percentage of edited elements; a page without elements counts as complete
        int progress;
        if (imageElementCount + labelElementCount > 0) {
            // Integer division truncates; for example, 2 of 3 images and 1 of 1 label edited gives
            // (2+1)*100/4 = 75, and 1 edited of 3 elements gives 33.
            progress = (editedImageElementCount + editedLabelElementCount) * 100 / (imageElementCount + labelElementCount);
        } else {
            progress = 100;
        }

        // Counts are shown as edited/total, for example "2/3".
        holder.imageCountView.setText(editedImageElementCount + "/" + imageElementCount);
        holder.labelCountView.setText(editedLabelElementCount+ "/" + labelElementCount);
        holder.progressView.setText(progress + "%");

        bindProgressDrawable(holder.progressView, progress);
    }

    /**
     * Reuses the left compound drawable when it is already a CircleProgressDrawable, so a recycled
     * row updates the same drawable; any other drawable, or none, is replaced by a new one.
     */
    private void bindProgressDrawable(TextView progressView, int progress) {
        Drawable drawable = progressView.getCompoundDrawables()[0];
        if (drawable == null || !(drawable instanceof CircleProgressDrawable)) {
            drawable = new CircleProgressDrawable();
        }
        ((CircleProgressDrawable)drawable).setProgress(progress);
        progressView.setCompoundDrawables(drawable, null, null, null);

    }

    /**
     * Compares the item's visible-page index, not the adapter position, with the listener's
     * selected index. Both branches set the icon and the background, so a recycled row never keeps
     * another row's highlight.
     */
    private void bindSelection(AlbumPageViewHolder holder, AlbumPageItem item, int position) {
        if (position == getSelectedPosition()) {
            holder.indexView.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.ic_page_index_selected), null, null, null);
            holder.selectionBackgroundView.setBackgroundColor(AppUtils.getColor(ColorIds.page_selected_background));
        } else {
            holder.indexView.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.ic_page_index_normal), null, null, null);
            holder.selectionBackgroundView.setBackgroundColor(AppUtils.getColor(ColorIds.page_normal_background));
        }
    }

    private boolean isPageType() {
        return getEditType() == 1;
    }

    private boolean isGroupType() {
        return getEditType() == 2;
    }

    private boolean isChildType() {
        return getEditType() == 3;
    }

    /**
     * Turns the zero-based index into a one-based label; index 0 is formatted as 1.
     */
    private String formatPageLabel(int pos) {
        return AppUtils.getFormattedString(StringIds.page_index_format, pos + 1);
    }

    private int getSelectedPosition() {
        return getCallback().getSelectedIndex();
    }

    private int getEditType() {
        return getCallback().getType();
    }

    private PageSelectionListener getCallback() {
        return callback;
    }

    /**
     * Group rows hide the name, counts and progress. Page rows hide only the name. Child rows show
     * the child name and progress and move the label to childIndexView without selection styling.
     * Any other type binds only the avatar. This method only ever sets visibility to GONE.
     */
    @Override
    protected void onBindViewHolder(AlbumPageViewHolder holder, AlbumPageItem item) {
        bindAvatar(holder.thumbView, item);

        // The same visible-page index drives both the label text and the selection check.
        final int pos = item.getIndexInVisiblePages();
        if (isGroupType()) {
            holder.nameView.setVisibility(View.GONE);
            holder.labelCountView.setVisibility(View.GONE);
            holder.imageCountView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);

            holder.indexView.setText(formatPageLabel(pos));
            bindSelection(holder, item, pos);
        } else if (isPageType()) {
            holder.nameView.setVisibility(View.GONE);
            bindProgress(holder, item);
            holder.indexView.setText(formatPageLabel(pos));
            bindSelection(holder, item, pos);
        } else if (isChildType()) {
            holder.nameView.setText(item.getChildName());
            bindProgress(holder, item);

            holder.indexView.setVisibility(View.GONE);
            holder.childIndexView.setText(formatPageLabel(pos));
        }
    }

    /**
     * With an empty payload list this does a full bind. Any payload, such as PAYLOAD_REFRESH from
     * a row tap, redraws only the selection.
     */
    @Override
    protected void onBindViewHolder(AlbumPageViewHolder h, AlbumPageItem item, List<Object> payloads) {
        if (payloads.size() <= 0) {
            onBindViewHolder(h, item);
        } else {
            bindSelection(h, item, item.getIndexInVisiblePages());
        }
    }

    @Override
    protected AlbumPageViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = inflater.inflate(ResourceIds.item_album_page, parent, false);
        return new AlbumPageViewHolder(view);
    }

}
