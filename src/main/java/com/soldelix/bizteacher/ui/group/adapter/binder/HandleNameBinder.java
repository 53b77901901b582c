/*
 * Binds HandleNameItem2 rows. The title is a formatted count with the count's digits coloured, and
 * a badge shows only while the item is loaded. Full binds and payload updates both paint through
 * bindCount. Tapping the row's container records an analytics event and opens HandleNameActivity.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import com.soldelix.bizteacher.ui.group.adapter.item.HandleNameItem2;
import com.soldelix.bizteacher.ui.handle.HandleNameActivity;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class HandleNameBinder extends ItemViewBinder<HandleNameItem2, HandleNameBinder.HandleNameHolder> {
    private void bindCount(HandleNameHolder holder, HandleNameItem2 item) {
        SpannableString spannableString = new SpannableString(AppUtils.getFormattedString(StringIds.handle_name_count, item.getPosition()));
        // Colours characters starting at index 2 for the length of the count's decimal text; for
        // example, position 12 spans [2,4). The colour lines up with the number only when the
        // formatted string has exactly two characters before it.
        spannableString.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight)), 2, String.valueOf(item.getPosition()).length() + 2, 0);
        holder.titleView.setText(spannableString);
        // Visibility is set in both branches because a recycled holder may still carry the
        // previous row's badge state.
        if (item.isLoaded()) {
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onBindViewHolder(HandleNameHolder holder, HandleNameItem2 item) {
        bindCount(holder, item);
    }

    @Override
    protected void onBindViewHolder(HandleNameHolder holder, HandleNameItem2 item, List<Object> payloads) {
        // The MultiType base always delegates to the two-argument bind, so an empty payload paints
        // once through it. A nonempty payload makes bindCount run a second time with the same
        // values.
        super.onBindViewHolder(holder, item, payloads);
        if (CollectionUtils.isEmpty(payloads)) {
            return;
        }
        bindCount(holder, item);
    }

    @Override
    protected HandleNameHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.item_handle_name, parent, false);
        return new HandleNameHolder(view);
    }


    @NBSInstrumented
    public class HandleNameHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View container;
        TextView titleView;
        TextView badgeView;

        public HandleNameHolder(View itemView) {
            super(itemView);
            // Taps are caught on this inner container, not on the whole item view.
            container = itemView.findViewById(IdRes.layout_handle_name);
            container.setOnClickListener(this);
            titleView = itemView.findViewById(IdRes.tv_handle_name_title);
            badgeView = itemView.findViewById(IdRes.tv_handle_name_badge);
        }

        @Override
        public void onClick(View v) {
            // Navigation happens on every click; there is no adapter-position check, as this
            // handler needs no item data.
            NBSActionInstrumentation.onClickEventEnter(v, this);
            StatisticsUploader.reportUmengEvent("GroupHomeHandleName");
            Context context = v.getContext();
            Intent intent = HandleNameActivity.newIntent(context);
            context.startActivity(intent);
            NBSActionInstrumentation.onClickEventExit();
        }
    }
}
