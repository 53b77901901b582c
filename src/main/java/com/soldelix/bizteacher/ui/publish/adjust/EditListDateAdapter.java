/*
 * Binds the day header rows of the multitype photo list. Each header shows the month and day of
 * its timestamp, the year, and a select-all button whose text follows the item's selected flag. A
 * tap on the button asks the listener to select or unselect that day's photos, then flips the flag
 * and updates the text. Partial rebinds with payload 1 refresh only the button text.
 */
package com.soldelix.bizteacher.ui.publish.adjust;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.EditDateItem;

import app.core.resource.LayoutIds;
import app.resource.StringIds;
import app.core.resource.ViewIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;
import java.util.List;

public class EditListDateAdapter extends ItemViewBinder<EditDateItem, EditListDateAdapter.DateViewHolder> {

    private OnSelectAllListener listener;

    public EditListDateAdapter(OnSelectAllListener listener) {
        this.listener = listener;
    }

    class DateViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;
        private TextView yearText;
        private TextView selectButton;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(ViewIds.tv_date);
            yearText = itemView.findViewById(ViewIds.tv_year);
            selectButton = itemView.findViewById(ViewIds.tv_select_all);
            selectButton.setOnClickListener(this::onSelectClick);
        }

        public void onSelectClick(View view) {
            int adapterPosition = getAdapterPosition();
            // NO_POSITION means the holder currently has no valid position, so the tap is ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // update adapter and selected items
            EditDateItem item = (EditDateItem) getAdapter().getItems().get(adapterPosition);
            // The listener is called before the flag flips, so it acts on the old state: tapping
            // an unselected header selects all of that day's photos.
            if (!item.isSelected()) {
                listener.onClickAllSelect(item.getTimeStamp());
            } else {
                listener.onClickAllUnSelect(item.getTimeStamp());
            }
            item.setSelected(!item.isSelected());
            updateCheckText(this, item);
        }
    }

    private void updateCheckText(DateViewHolder holder, EditDateItem item) {
        holder.selectButton.setText(item.isSelected() ? StringIds.unselect_all : StringIds.select_all);
    }

    @Override
    protected long getItemId(EditDateItem editListDateItem) {
        // Ids come from hashCode so the list can use stable ids; two headers with equal hash codes
        // get the same id.
        return editListDateItem.hashCode();
    }

    @Override
    protected void onBindViewHolder(DateViewHolder holder, EditDateItem item) {
        Context context = holder.itemView.getContext();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.getTimeStamp());
        // Calendar.MONTH counts from zero, so 1 is added; a March timestamp gives month 3. The
        // fields use the device's default time zone.
        holder.dateText.setText(context.getString(StringIds.month_day, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
        holder.yearText.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        updateCheckText(holder, item);
    }

    @Override
    protected void onBindViewHolder(DateViewHolder holder, EditDateItem item, List<Object> payloads) {
        // Empty payloads need a full bind. Of the non-empty ones, only payload 1 is handled here;
        // other values such as 2 change nothing on a header.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        for (Object payload : payloads) {
            if (payload instanceof Integer && (int) payload == 1) {
                updateCheckText(holder, item);
            }
        }
    }

    @Override
    protected DateViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View v = layoutInflater.inflate(LayoutIds.item_edit_list_date, viewGroup, false);
        return new DateViewHolder(v);
    }

    public interface OnSelectAllListener {
        void onClickAllSelect(long timeStamp);

        void onClickAllUnSelect(long timeStamp);
    }

}
