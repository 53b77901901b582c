/*
 * Renders a date header row in a multi-type list. Each bound item's timestamp is split into a
 * formatted month/day label and a plain year label. The extra text view is always hidden.
 */
package com.soldelix.bizteacher.ui.group.result;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import com.soldelix.bizteacher.model.GroupResultDateItem;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;

public class GroupResultDateAdapter extends ItemViewBinder<GroupResultDateItem, GroupResultDateAdapter.DateViewHolder> {
    static class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView monthDayText;
        private TextView yearText;
        private TextView extraText;

        public DateViewHolder(View view) {
            super(view);
            monthDayText = view.findViewById(IdRes.tv_month_day);
            yearText = view.findViewById(IdRes.tv_year);
            extraText = view.findViewById(IdRes.tv_extra);
        }
    }

    @Override
    protected DateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new DateViewHolder(inflater.inflate(ResourceIds.item_group_result_date, parent, false));
    }

    @Override
    protected void onBindViewHolder(DateViewHolder holder, GroupResultDateItem item) {
        final Context context = holder.itemView.getContext();
        Calendar cal = Calendar.getInstance();
        // The timestamp is read in the device's default time zone, so the same item can show a
        // different day on devices set to different zones.
        cal.setTimeInMillis(item.getTimeStamp());
        // Calendar.MONTH is zero-based, so one is added: a timestamp falling in March gives MONTH
        // 2 and displays month 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        holder.monthDayText.setText(context.getString(StringIds.month_day_format, month, day));
        holder.yearText.setText(String.valueOf(cal.get(Calendar.YEAR)));
        // This is set on every bind so a recycled holder never keeps a visible extra label.
        holder.extraText.setVisibility(View.GONE);
    }

    @Override
    protected long getItemId(GroupResultDateItem item) {
        // Item ids come straight from the item's hashCode, so two items with equal hash codes get
        // the same id.
        return item.hashCode();
    }
}
