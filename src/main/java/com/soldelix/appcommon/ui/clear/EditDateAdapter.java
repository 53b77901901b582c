/*
 * Binds the day rows of the quick-clear photo grid and turns a tap on a row's select label into a
 * select or unselect of that whole day. The two-argument bind fills the day, year-month and
 * lunarText views from the item's timestamp, while the payload bind lets the host refresh only the
 * select label. The click handler reads its item back from the shared adapter list, switches the
 * presenter into select mode before selecting, reports the day's timestamp to SelectListener, and
 * flips the item's selected flag only after that.
 */
package com.soldelix.appcommon.ui.clear;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.tonot.common.utils.DateUtils2;

import app.util.AppUtils;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;
import java.util.List;

public class EditDateAdapter extends ItemViewBinder<EditDateItem, EditDateAdapter.EditDateViewHolder> {
    /**
     * Shared with the activity and the photo binder; setSelectMode on it is called before any day
     * can be selected.
     */
    private QuickClearPresenter presenter;
    private SelectListener listener;

    public EditDateAdapter(QuickClearPresenter presenter, SelectListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    /**
     * Implemented by the host activity, which adds or removes every photo of the given day in the
     * presenter's selected set.
     */
    public interface SelectListener {
        void onClickAllSelect(long timeStamp);

        void onClickAllUnSelect(long timeStamp);
    }

    @Override
    protected EditDateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new EditDateViewHolder(inflater.inflate(LayoutRes.item_edit_date, parent, false));
    }

    @Override
    protected void onBindViewHolder(EditDateViewHolder holder, EditDateItem editDateItem) {
        Context context = holder.itemView.getContext();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(editDateItem.getTimeStamp());
        holder.dateDayText.setText(context.getString(StringRes.strDayFormat, cal.get(Calendar.DAY_OF_MONTH)));
        // Calendar.MONTH is zero-based, so a timestamp in March yields 2 and is shown as 3.
        holder.yearMonthText.setText(context.getString(StringRes.strYearMonthFormat,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1));
        holder.lunarText.setText(AppUtils.getString2(DateUtils2.getWeekOfDay(cal)));
        // Only the label reflects the selected flag; the rest of the row depends only on the
        // timestamp.
        holder.selectText.setText(editDateItem.isSelected() ? StringRes.strSelected : StringRes.strSelect);
    }

    @Override
    protected void onBindViewHolder(EditDateViewHolder holder, EditDateItem editDateItem, List<Object> payloads) {
        // An empty payload list means a full rebind, which the superclass hands to the
        // two-argument onBindViewHolder above.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, editDateItem, payloads);
            return;
        }
        for (Object payload : payloads) {
            // The activity sends payload 1 for day rows after selection changes; it refreshes only
            // the select label, and any other payload is ignored without a full rebind.
            if (payload instanceof Integer) {
                if ((int) payload == 1) {
                    holder.selectText.setText(editDateItem.isSelected() ? StringRes.strSelected : StringRes.strSelect);
                }
            }
        }
    }

    public class EditDateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateDayText;
        private TextView yearMonthText;
        private TextView lunarText;
        private TextView selectText;

        public EditDateViewHolder(View itemView) {
            super(itemView);
            dateDayText = itemView.findViewById(ViewIds.tv_date_day);
            yearMonthText = itemView.findViewById(ViewIds.tv_year_month);
            lunarText = itemView.findViewById(ViewIds.lunar);
            selectText = itemView.findViewById(ViewIds.tv_select);
            selectText.setOnClickListener(this::onSelectClick);
        }

        public void onSelectClick(View view) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or is not laid
            // out yet, so the tap is dropped instead of indexing the list with -1.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The position indexes the whole multi-type list, including the header and photo rows,
            // so the cast relies on this holder only being bound to EditDateItem rows.
            EditDateItem item = (EditDateItem) EditDateAdapter.this.getAdapter().getItems().get(position);
            if (item.isSelected()) {
                selectText.setText(StringRes.strSelect);
                listener.onClickAllUnSelect(item.getTimeStamp());
            } else {
                // Selecting a day first turns on select mode in the presenter; if that call
                // returned false, the label and flag would stay untouched. Unselecting needs no
                // such step.
                if (presenter.setSelectMode(true)) {
                    selectText.setText(StringRes.strSelected);
                    listener.onClickAllSelect(item.getTimeStamp());
                } else {
                    return;
                }
            }
            // Flipped last, so on the unselect path the listener runs while the item still reads
            // as selected.
            item.setSelected(!item.isSelected());
        }
    }
}
