/*
 * Binds an EditDateItem into a date row. Its timestamp is loaded into a Calendar in the device's
 * default time zone. The day of month, the year with month, and the weekday are written into text
 * views that DateViewHolder looks up once, when the row is inflated. The choose view is hidden on
 * every bind.
 */
package com.soldelix.growalbum.ui.special.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.tonot.common.utils.DateUtils2;

import app.resource2.IdRes;
import app.resource2.LayoutRes;
import app.resource2.ResourceIds;
import app.util.AppUtils;

import java.util.Calendar;

public final class EditDateAdapter extends me.drakeet.multitype.ItemViewBinder<EditDateItem, EditDateAdapter.DateViewHolder> {

    @Override
    protected void onBindViewHolder(DateViewHolder holder, EditDateItem item) {
        View view = holder.itemView;
        Context context = view.getContext();
        // A new Calendar per bind means no date state carries over from one row to the next.
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(item.getTimeStamp());
        TextView dayView = holder.getDayView();
        dayView.setText(context.getString(ResourceIds.share_day, Integer.valueOf(instance.get(Calendar.DAY_OF_MONTH))));
        TextView yearMonthView = holder.getYearMonthView();
        // Calendar.MONTH counts from zero, hence the +1: a March timestamp gives 2 and is shown as
        // 3, next to the year in the share_format_date pattern.
        yearMonthView.setText(context.getString(ResourceIds.share_format_date, Integer.valueOf(instance.get(Calendar.YEAR)), Integer.valueOf(instance.get(Calendar.MONTH) + 1)));
        holder.getWeekView().setText(AppUtils.getString2(DateUtils2.getWeekOfDay(instance)));
        // INVISIBLE rather than GONE keeps the view's space, so every row keeps the same layout.
        holder.getChooseView().setVisibility(View.INVISIBLE);
    }

    @Override
    protected DateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(LayoutRes.item_edit_date, viewGroup, false);
        return new DateViewHolder(view);
    }

    /**
     * Caches the four text views found in the constructor, so binds avoid repeated findViewById
     * lookups.
     */
    public final class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView dayView;
        private TextView yearMonthView;
        private TextView weekView;
        private TextView chooseView;

        public final TextView getChooseView() {
            return chooseView;
        }

        public final TextView getDayView() {
            return dayView;
        }

        public final TextView getWeekView() {
            return weekView;
        }

        public final TextView getYearMonthView() {
            return yearMonthView;
        }

        public DateViewHolder(View itemView) {
            super(itemView);
            this.dayView = (TextView) itemView.findViewById(IdRes.tv_day);
            this.yearMonthView = (TextView) itemView.findViewById(IdRes.tv_year_and_month);
            this.weekView = (TextView) itemView.findViewById(IdRes.tv_week);
            this.chooseView = (TextView) itemView.findViewById(IdRes.choose);
        }
    }
}
