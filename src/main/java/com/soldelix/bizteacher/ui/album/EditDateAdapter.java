/*
 * Binds a date-header row for the album list. It turns the item's timestamp into a Calendar and
 * fills the day, year/month and weekday text views, then hides the divider. onCreateViewHolder
 * inflates the row, and the holder looks up its four text views once, so each bind only sets text.
 */
package com.soldelix.bizteacher.ui.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.tonot.common.utils.DateUtils2;

import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;

public class EditDateAdapter extends ItemViewBinder<EditDateItem, EditDateAdapter.EditDateViewHolder> {

    @Override
    protected void onBindViewHolder(EditDateViewHolder helper, EditDateItem item) {
        Context context = helper.itemView.getContext();
        Calendar calendar = Calendar.getInstance();
        // The timestamp is read in the device's default time zone, so the shown day can differ
        // between zones.
        calendar.setTimeInMillis(item.getTimeStamp());

        helper.dayView.setText(context.getString(StringIds.ub, calendar.get(Calendar.DATE)));
        // Calendar.MONTH counts from zero, so a March timestamp yields 2 and is shown as 3.
        helper.yearMonthView.setText(context.getString(StringIds.vb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
        // The field held in lunarView is filled with the weekday string that
        // DateUtils2.getWeekOfDay picks for this date.
        helper.lunarView.setText(AppUtils.getString2(DateUtils2.getWeekOfDay(calendar)));
        // INVISIBLE keeps the divider's space in the layout, unlike GONE, so header rows keep the
        // same height.
        helper.dividerView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected EditDateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(ResourceIds.c1, parent, false);
        return new EditDateViewHolder(itemView);
    }

    public class EditDateViewHolder extends RecyclerView.ViewHolder {
        private TextView dayView;
        private TextView yearMonthView;
        private TextView lunarView;
        private TextView dividerView;

        public EditDateViewHolder(View itemView) {
            super(itemView);
            dayView = (TextView) itemView.findViewById(IdRes.s6);
            yearMonthView = (TextView) itemView.findViewById(IdRes.z9);
            lunarView = (TextView) itemView.findViewById(IdRes.w9);
            dividerView = (TextView) itemView.findViewById(IdRes.o);
        }
    }
}
