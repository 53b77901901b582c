/*
 * Binds a timestamped date item to a day-header row in a MultiType list. The row shows the month
 * and day through a format string and the year as plain digits, and its badge is hidden. The
 * holder looks up its views once and reuses them on each bind.
 */
package com.soldelix.bizteacher.ui.publish.handle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.GroupResultDateItem;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;

public class GroupDateAdapter extends ItemViewBinder<GroupResultDateItem, GroupDateAdapter.GroupDateViewHolder> {

    /**
     * The id comes from the item's hashCode, so items with equal hash codes share an id.
     */
    @Override
    protected long getItemId(GroupResultDateItem item) {
        return item.hashCode();
    }

    @Override
    protected GroupDateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup group) {
        View view = inflater.inflate(ResourceIds.date_header_item, group, false);
        return new GroupDateViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(GroupDateViewHolder holder, GroupResultDateItem item) {
        Context context = holder.itemView.getContext();
        // Calendar.getInstance uses the device's default time zone, so the shown day follows local
        // time. MONTH is zero-based, hence the +1: a timestamp in March gives 2 and displays 3.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.getTimeStamp());
        holder.dateText.setText(context.getString(StringIds.month_day_format, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
        holder.yearText.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        holder.badgeView.setVisibility(View.GONE);
    }

    static class GroupDateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView yearText;
        private TextView badgeView;

        public GroupDateViewHolder(View view) {
            super(view);
            dateText = (TextView) view.findViewById(IdRes.date);
            yearText = (TextView) view.findViewById(IdRes.year);
            badgeView = (TextView) view.findViewById(IdRes.badge);
        }
    }
}
