/*
 * Binds a header row in a multitype RecyclerView list, showing fixed title and subtitle strings.
 * onCreateViewHolder inflates the header layout, the holder looks up both text views once, and
 * each bind only sets their text.
 */
package com.soldelix.appcommon.ui.clear;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import me.drakeet.multitype.ItemViewBinder;

public class HeaderAdapter extends ItemViewBinder<Integer, HeaderAdapter.HeaderViewHolder> {

    public HeaderAdapter() {
    }

    @Override
    protected void onBindViewHolder(HeaderViewHolder holder, Integer item) {
        // The bound Integer is never read, so every Integer item renders the same header text.
        holder.subtitleView.setText(StringRes.quick_clear_header_subtitle);
        holder.titleView.setText(StringRes.quick_clear_header_title);
    }

    @Override
    protected HeaderViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new HeaderViewHolder(inflater.inflate(LayoutRes.item_quick_clear_header, parent, false));
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;

        /**
         * The lookups happen once per holder, so a recycled row skips findViewById when it is
         * bound again.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.tv_header_title);
            subtitleView = itemView.findViewById(ViewIds.tv_header_subtitle);
        }
    }
}
