/*
 * Binds GroupResultDateItem header rows that show a date as month and day plus year, with a
 * select-all or deselect-all label. Tapping the label sends the row's timestamp and current
 * select-all flag to AddPhotoPresenter.selectItem. The adapter never flips the flag itself. The
 * label only changes when the item is updated and the row is rebound, either fully or with any
 * payload.
 */
package com.soldelix.bizteacher.ui.editlist.add;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.GroupResultDateItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Calendar;
import java.util.List;

public final class GroupDateAdapter extends ItemViewBinder<GroupResultDateItem, GroupDateAdapter.GroupDateHolder> {
    private final AddPhotoPresenter presenter;

    public GroupDateAdapter(AddPhotoPresenter mPresenter) {
        this.presenter = mPresenter;
    }

    @Override
    protected void onBindViewHolder(GroupDateHolder holder, GroupResultDateItem item) {
        View view = holder.itemView;
        Context context = view.getContext();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.getTimeStamp());
        // The month is zero-based, so 7 March passes 3 and 7 to the format. The date follows the
        // device's default time zone.
        holder.getDayAndMonth().setText(context.getString(StringIds.dateFormat, Integer.valueOf(calendar.get(Calendar.MONTH) + 1), Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH))));
        holder.getYear().setText(String.valueOf(calendar.get(Calendar.YEAR)));
        // A full bind shows the label every time, whatever visibility the recycled view last had.
        holder.getChooseView().setVisibility(View.VISIBLE);
        updateSelectLabel(holder, item);
    }

    @Override
    protected void onBindViewHolder(GroupDateHolder holder, GroupResultDateItem item, List<Object> list) {
        super.onBindViewHolder(holder, item, list);
        // The superclass handling runs first in every case; a non-empty payload then also
        // refreshes the label.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        updateSelectLabel(holder, item);
    }

    /**
     * Only the item's select-all flag drives the text, so the label stays in step only as long as
     * the presenter keeps that flag current.
     */
    private final void updateSelectLabel(GroupDateHolder holder, GroupResultDateItem item) {
        if (item.isSelectAll()) {
            holder.getChooseView().setText(AppUtils.getString(StringIds.deselectAll));
        } else {
            holder.getChooseView().setText(AppUtils.getString(StringIds.selectAll));
        }
    }

    @Override
    protected GroupDateHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.layoutPhotoDate, parent, false);
        return new GroupDateHolder(view);
    }

    public final AddPhotoPresenter getPresenter() {
        return this.presenter;
    }

    @NBSInstrumented
    public final class GroupDateHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView chooseView;
        private final TextView dayAndMonth;
        private final TextView year;

        public GroupDateHolder(View itemView) {
            super(itemView);
            // The three views are looked up once per holder and reused across every bind.
            this.dayAndMonth = (TextView) itemView.findViewById(IdRes.tv_day_and_month);
            this.year = (TextView) itemView.findViewById(IdRes.tv_year);
            this.chooseView = (TextView) itemView.findViewById(IdRes.choose);
            // Only the label is clickable; taps on the date texts are not handled here.
            this.chooseView.setOnClickListener(this);
        }

        public final TextView getChooseView() {
            return this.chooseView;
        }

        public final TextView getDayAndMonth() {
            return this.dayAndMonth;
        }

        public final TextView getYear() {
            return this.year;
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The item is fetched by current adapter position and type-checked, so a tap on a
            // position that now holds another row type is ignored.
            Object item = GroupDateAdapter.this.getAdapter().getItems().get(position);
            if (item == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if (item instanceof GroupResultDateItem) {
                AddPhotoPresenter presenter = GroupDateAdapter.this.getPresenter();
                GroupResultDateItem groupResultDateItem = (GroupResultDateItem) item;
                // The flag is passed as it was before the tap; deciding what to select or clear is
                // left to the presenter.
                presenter.selectItem(groupResultDateItem.getTimeStamp(), groupResultDateItem.isSelectAll());
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }
}
