/*
 * Binds GroupResultDateItem rows as read-only date headers showing month and day plus year, with
 * no selection control or click handling.
 */
package com.soldelix.bizteacher.ui.editlist.photoadapter;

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

public class GuideDateAdapter extends ItemViewBinder<GroupResultDateItem, GuideDateAdapter.GuideDateHolder> {
    @Override
    protected void onBindViewHolder(GuideDateHolder holder, GroupResultDateItem item) {
        Context context = holder.itemView.getContext();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.getTimeStamp());
        // The month is zero-based, hence the +1; all fields are read in the device time zone.
        holder.dayAndMonth.setText(context.getString(StringIds.dateFormat, Integer.valueOf(calendar.get(Calendar.MONTH) + 1), Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH))));
        holder.year.setText(String.valueOf(calendar.get(Calendar.YEAR)));
    }

    @Override
    protected GuideDateHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // The row is inflated without attaching it to the parent, because RecyclerView attaches
        // the row itself.
        return new GuideDateHolder(inflater.inflate(ResourceIds.layoutGuideDate, parent, false));
    }

    @Override
    protected long getItemId(GroupResultDateItem item) {
        // The timestamp doubles as the row's stable ID, so two headers with the same timestamp
        // share an ID. The value is only used when the adapter reports stable IDs.
        return item.getTimeStamp();
    }

    class GuideDateHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per holder and reused across binds of different dates.
         */
        private TextView dayAndMonth;
        private TextView year;

        public GuideDateHolder(View itemView) {
            super(itemView);
            this.dayAndMonth = (TextView) itemView.findViewById(IdRes.tv_day_and_month);
            this.year = (TextView) itemView.findViewById(IdRes.tv_year);
        }
    }
}
