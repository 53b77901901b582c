/*
 * Binds the date header rows of a multitype RecyclerView list. Each GroupResultDateItem's
 * millisecond timestamp goes through the default Calendar and is shown as a localized month/day
 * string plus a separate year string.
 */
package com.soldelix.bizteacher.ui.guide.fragment.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.GroupResultDateItem;

import base.kit.teacher.id;
import base.kit.teacher.layout;
import base.kit.teacher.string;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;

/**
 * One row per GroupResultDateItem, showing its month/day and its year, both taken from the item's
 * timestamp.
 */
public class GuideGroupDateAdapter extends ItemViewBinder<GroupResultDateItem, GuideGroupDateAdapter.DateViewHolder> {

    /**
     * The timestamp doubles as the stable item id, so two date rows with the same timestamp get
     * the same id.
     */
    @Override
    protected long getItemId(GroupResultDateItem tipItem) {
        return tipItem.getTimeStamp();
    }

    @Override
    protected void onBindViewHolder(DateViewHolder holder, GroupResultDateItem tipItem) {
        Context context = holder.itemView.getContext();
        // Calendar.getInstance uses the device's default time zone, so the day shown for a
        // timestamp near midnight depends on that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(tipItem.getTimeStamp());
        // Calendar.MONTH is zero-based, hence the +1: a January timestamp gives 0 and is passed to
        // the format string as 1.
        holder.dateText.setText(context.getString(string.guide_group_date_format,
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
        holder.yearText.setText(String.valueOf(calendar.get(Calendar.YEAR)));
    }

    @Override
    protected DateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new DateViewHolder(inflater.inflate(layout.fragment_guide_group_date_item, parent, false));
    }

    /**
     * Looks up both text views once when the holder is created, so each bind only sets text.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView yearText;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(id.date_text);
            yearText = itemView.findViewById(id.year_text);
        }
    }

}
