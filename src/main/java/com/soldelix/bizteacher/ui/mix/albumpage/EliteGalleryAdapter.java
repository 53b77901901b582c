/*
 * Binds date header rows in a gallery list. Each header shows the month and day of the item's
 * timestamp, shows the year only outside the current year, and has a select-all label whose text
 * comes from SelectionListener. Tapping that label reports the header's timestamp and position to
 * the listener, then rebinds the row with PAYLOAD_REFRESH, which updates only the label. A second
 * constructor lets callers supply a different header layout.
 */
package com.soldelix.bizteacher.ui.mix.albumpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.EliteGalleryStateItem;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.statistics.StatisticsUploader;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;
import java.util.List;

public class EliteGalleryAdapter extends ItemViewBinder<EliteGalleryStateItem, EliteGalleryAdapter.GalleryHeaderViewHolder> {
    /**
     * Any non-empty payload list makes the payload bind refresh only the select-all label.
     */
    public static final Integer PAYLOAD_REFRESH = 1;
    private SelectionListener listener;
    /**
     * Layout inflated for each header; the one-argument constructor uses
     * item_elite_gallery_header.
     */
    private int layoutRes;

    class GalleryHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;
        private TextView yearView;
        private TextView selectAllView;
        public GalleryHeaderViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(IdRes.tv_date);
            yearView = itemView.findViewById(IdRes.tv_year);
            selectAllView = itemView.findViewById(IdRes.tv_select_all);
            selectAllView.setOnClickListener(this::onSelectAllClick);
        }

        /**
         * Returns null when the holder has no adapter position, so the click handler ignores the
         * tap.
         */
        private EliteGalleryStateItem getItem() {
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return null;
            }

            return (EliteGalleryStateItem) getAdapter().getItems().get(pos);
        }

        /**
         * The statistics event is sent before the position check, so it is counted even when the
         * tap is ignored. The listener runs before the row is notified, so the rebind reads the
         * updated all-selected state.
         */
        private void onSelectAllClick(View view) {
            StatisticsUploader.reportUmengEvent("SelectPhotoSelectAll");
            EliteGalleryStateItem item = getItem();
            if (item == null) {
                return;
            }
            listener.onSelectAll(item.timeStamp, getAdapterPosition());
            getAdapter().notifyItemChanged(getAdapterPosition(), PAYLOAD_REFRESH);
        }
    }

    private int getCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Outside edit mode the label is always select_photo. In edit mode it shows cancel_select_all
     * when every photo for that timestamp is selected, and select_all otherwise.
     */
    private void bindSelectState(GalleryHeaderViewHolder holder, EliteGalleryStateItem item) {
        if (!listener.inEditMode()) {
            holder.selectAllView.setText(StringIds.select_photo);
        } else {
            if (listener.isPhotoAllSelected(item.timeStamp)) {
                holder.selectAllView.setText(StringIds.cancel_select_all);
            } else {
                holder.selectAllView.setText(StringIds.select_all);
            }
        }
    }

    @Override
    protected void onBindViewHolder(GalleryHeaderViewHolder holder, EliteGalleryStateItem item) {
        Context context = holder.dateView.getContext();

        // Calendar.getInstance uses the default time zone, so the day shown is the device-local
        // date of the timestamp.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(item.timeStamp);

        // Calendar.MONTH is zero-based, so January (0) is displayed as 1.
        holder.dateView.setText(context.getString(StringIds.month_day_format,  (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH)));

        // The year is only shown for dates outside the current year
        int currentYear = getCurrentYear();
        if (currentYear != cal.get(Calendar.YEAR)) {
            holder.yearView.setVisibility(View.VISIBLE);
            holder.yearView.setText(String.valueOf(cal.get(Calendar.YEAR)));
        } else {
            // INVISIBLE rather than GONE keeps the year's space in the layout, so the date stays
            // in the same position.
            holder.yearView.setVisibility(View.INVISIBLE);
        }

        bindSelectState(holder, item);
    }

    @Override
    protected void onBindViewHolder(GalleryHeaderViewHolder h, EliteGalleryStateItem item, List<Object> payloads) {
        if (payloads.size() <= 0) {
            onBindViewHolder(h, item);
            return;
        }

        bindSelectState(h, item);
    }

    /**
     * Selection state lives in the listener and is keyed by the header's timestamp.
     */
    public interface SelectionListener {
        void onSelectAll(long timeStamp, int position);
        boolean isPhotoAllSelected(long timeStamp);
        boolean inEditMode();
    }

    public EliteGalleryAdapter(SelectionListener listener) {
        this(listener, ResourceIds.item_elite_gallery_header);
    }

    public EliteGalleryAdapter(SelectionListener listener, int layoutRes) {
        this.listener = listener;
        this.layoutRes = layoutRes;
    }


    @Override
    protected GalleryHeaderViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(layoutRes, parent, false);
        return new GalleryHeaderViewHolder(view);
    }
}
