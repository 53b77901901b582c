/*
 * Binds EditDateItem header rows for the edit list, showing the date and a select or deselect
 * label. Tapping the label reports a whole-date select or unselect to the EditListDateListener and
 * then flips the item's own selected flag. Selecting first asks EditListPresenter to enter edit
 * mode and stops if it refuses. Partial rebinds redraw only the label.
 */
package com.soldelix.bizteacher.ui.editlist.photoadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizteacher.ui.editlist.EditListPresenter;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;
import java.util.List;

public class EditListDateAdapter extends ItemViewBinder<EditDateItem, EditListDateAdapter.EditListDateHolder> {
    private EditListDateListener listener;
    private EditListPresenter presenter;

    public interface EditListDateListener {
        void onClickAllSelect(long timeStamp);

        void onClickAllUnSelect(long timeStamp);
    }

    public EditListDateAdapter(EditListPresenter presenter, EditListDateListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    class EditListDateHolder extends RecyclerView.ViewHolder {
        private TextView chooseView;
        private TextView dayAndMonth;
        private TextView year;

        public EditListDateHolder(View itemView) {
            super(itemView);
            this.dayAndMonth = (TextView) itemView.findViewById(IdRes.tv_day_and_month);
            this.year = (TextView) itemView.findViewById(IdRes.tv_year);
            this.chooseView = (TextView) itemView.findViewById(IdRes.choose);
            // The method reference sends label taps to onChooseClick; the rest of the row is not
            // clickable here.
            this.chooseView.setOnClickListener(this::onChooseClick);
        }

        public void onChooseClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The row at this position is cast without a check, so it must be an EditDateItem.
            EditDateItem item = (EditDateItem) EditListDateAdapter.this.getAdapter().getItems().get(position);
            if (!item.isSelected()) {
                // Selecting needs edit mode. If the presenter declines, the tap is dropped and the
                // flag, label and listener are left untouched. Unselecting skips this check.
                if (!EditListDateAdapter.this.presenter.setEditMode(true)) {
                    return;
                }
                // The listener is told before the flag flips, so during the callback the item
                // still reads as unselected.
                EditListDateAdapter.this.listener.onClickAllSelect(item.getTimeStamp());
            } else {
                EditListDateAdapter.this.listener.onClickAllUnSelect(item.getTimeStamp());
            }
            // The flag is flipped in place on the shared item and the label is redrawn directly,
            // without a rebind.
            item.setSelected(!item.isSelected());
            EditListDateAdapter.this.updateCheckState(this, item);
        }
    }

    private void updateCheckState(EditListDateHolder holder, EditDateItem item) {
        // Selected rows show the deselect text and others the select text; the int overload of
        // setText takes the string resource ID.
        holder.chooseView.setText(item.isSelected() ? StringIds.deselect : StringIds.select);
    }

    @Override
    protected void onBindViewHolder(EditListDateHolder holder, EditDateItem item) {
        Context context = holder.itemView.getContext();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.getTimeStamp());
        // Calendar months are zero-based, so the format receives month + 1; all fields come from
        // the device's default time zone.
        holder.dayAndMonth.setText(context.getString(StringIds.dateFormat, Integer.valueOf(calendar.get(Calendar.MONTH) + 1), Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH))));
        holder.year.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        updateCheckState(holder, item);
    }

    @Override
    protected void onBindViewHolder(EditListDateHolder holder, EditDateItem item, List<Object> payloads) {
        // With no payloads, the superclass handling applies unchanged.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        // payload 1 refreshes only the select label
        for (Object payload : payloads) {
            // Payloads other than the Integer 1 are ignored, so a list holding only such values
            // leaves the row as it was.
            if ((payload instanceof Integer) && ((Integer) payload).intValue() == 1) {
                updateCheckState(holder, item);
            }
        }
    }

    @Override
    protected EditListDateHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new EditListDateHolder(inflater.inflate(ResourceIds.layoutEditListDate, parent, false));
    }
}
