/*
 * Binds the day-header rows of the photo grid. Each row shows the day, year and month, and weekday
 * of its item's timestamp, plus a select-all toggle. Tapping the toggle flips the item's flag and
 * tells the listener to select or unselect every photo on that day. The listener can later change
 * the flag itself and post payload 1, which refreshes only the toggle text instead of rebinding
 * the whole row.
 */
package com.soldelix.bizgroup.ui.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.memory.R;
import app.util.AppUtils;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.tonot.common.utils.DateUtils2;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;
import java.util.List;

public class EditDateAdapter extends ItemViewBinder<EditDateItem, EditDateAdapter.EditDateViewHolder> {

    /**
     * Each callback gets the header's timestamp, and the receiver decides which photos fall on
     * that day.
     */
    public interface SelectAllListener {

        void onClickAllSelect(long timeStamp);

        void onClickAllUnSelect(long timeStamp);
    }

    private SelectAllListener listener;
    /**
     * Fixed for each binder instance, so a toggle that is hidden stays hidden on every rebind of
     * every header.
     */
    private boolean hideSelectButton;

    public EditDateAdapter(SelectAllListener listener, boolean hideSelectButton) {
        this.listener = listener;
        this.hideSelectButton = hideSelectButton;
    }

    @Override
    protected EditDateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new EditDateViewHolder(inflater.inflate(R.layout.item_edit_date, parent, false));
    }

    @Override
    protected void onBindViewHolder(EditDateViewHolder holder, EditDateItem item) {
        Context context = holder.itemView.getContext();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.getTimeStamp());
        holder.dayText.setText(context.getString(R.string.date_day, calendar.get(Calendar.DAY_OF_MONTH)));
        // Calendar months count from 0, hence the +1: a timestamp in March gives MONTH 2 and shows
        // 3.
        holder.yearMonthText.setText(context.getString(R.string.date_year_month, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
        holder.lunarText.setText(AppUtils.getString2(DateUtils2.getWeekOfDay(calendar)));
         holder.selectText.setText(item.isSelected() ? R.string.select_all_checked : R.string.select_all_unchecked);
        // INVISIBLE rather than GONE keeps the toggle's space in the row, so the header layout
        // does not shift.
        if(hideSelectButton) {
            holder.selectText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onBindViewHolder(EditDateViewHolder holder, EditDateItem item, List<Object> payloads) {
        // An empty payload list means a full rebind, which super routes back to the two-argument
        // bind above.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
        }  else {
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    // Payload 1 marks a header toggle change, and any other payload value leaves
                    // the row as it is.
                    if ((Integer) payload == 1) {
                        holder.selectText.setText(item.isSelected() ? R.string.select_all_checked : R.string.select_all_unchecked);
                    }
                }
            }
        }
    }

    public class EditDateViewHolder extends RecyclerView.ViewHolder {
        private TextView dayText;
        private TextView yearMonthText;
        private TextView lunarText;
        private TextView selectText;

        public EditDateViewHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.tv_day);
            yearMonthText = itemView.findViewById(R.id.tv_year_month);
            lunarText = itemView.findViewById(R.id.tv_week);
            selectText = itemView.findViewById(R.id.tv_select_all);
            selectText.setOnClickListener(this::onSelectClick);
        }

        public void onSelectClick(View view) {
            int pos = getAdapterPosition();
            // -1 is RecyclerView.NO_POSITION, seen while the row is being removed or is not yet
            // laid out, so the tap is dropped.
            if(pos == -1) {
                return;
            }
            // The holder keeps no reference to its item, so the item is read from the shared
            // adapter list by position.
            EditDateItem item = (EditDateItem) EditDateAdapter.this.getAdapter().getItems().get(pos);
            if (!item.isSelected()) {
                selectText.setText(R.string.select_all_checked);
                listener.onClickAllSelect(item.getTimeStamp());
            } else {
                selectText.setText(R.string.select_all_unchecked);
                listener.onClickAllUnSelect(item.getTimeStamp());
            }
            // The flag flips only after the listener has run, so during the callback the item
            // still holds its old state.
            item.setSelected(!item.isSelected());
        }
    }

}
