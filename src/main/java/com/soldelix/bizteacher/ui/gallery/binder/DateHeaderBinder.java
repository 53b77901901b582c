/*
 * Binds a GalleryState into a date header row. The item's timestamp is split with a Calendar into
 * month and day for the title, and the year is shown beside it only when it is not the current
 * year. The header layout contains a checkbox, which the view holder hides once when it is
 * created.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.gallery.item.GalleryState;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;

public class DateHeaderBinder extends ItemViewBinder<GalleryState, DateHeaderBinder.DateViewHolder> {

    /**
     * Read fresh on each bind in the device's default time zone, so a list left open across New
     * Year compares against the new year.
     */
    private int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    static class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView yearText;

        public DateViewHolder(View view) {
            super(view);
            titleText = view.findViewById(IdRes.tv_date);
            yearText = view.findViewById(IdRes.tv_year);
            View checkbox = view.findViewById(IdRes.check_box);
            checkbox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onBindViewHolder(DateViewHolder viewHolder, GalleryState data) {
        Context context = viewHolder.titleText.getContext();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(data.timestamp);
        // Calendar.MONTH counts from zero, hence the +1; a timestamp on 5 March gives the format
        // arguments 3 and 5.
        String title = context.getString(StringIds.date_month_day,
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        viewHolder.titleText.setText(title);
        if (currentYear() != calendar.get(Calendar.YEAR)) {
            viewHolder.yearText.setVisibility(View.VISIBLE);
            viewHolder.yearText.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        } else {
            // INVISIBLE rather than GONE keeps the year's space, so headers for this year and for
            // other years share the same layout.
            viewHolder.yearText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected DateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.item_gallery_date, parent, false);
        return new DateViewHolder(view);
    }
}
