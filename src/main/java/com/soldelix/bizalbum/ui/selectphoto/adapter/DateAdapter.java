/*
 * Binds String items to date header rows: each string is shown unchanged in the row's date
 * TextView.
 */
package com.soldelix.bizalbum.ui.selectphoto.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;

import me.drakeet.multitype.ItemViewBinder;

public final class DateAdapter extends ItemViewBinder<String, DateAdapter.DateViewHolder> {
    @Override
    protected void onBindViewHolder(DateViewHolder holder, String item) {
        holder.getDateView().setText(item);
    }

    @Override
    protected DateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // RecyclerView adds the row itself, so it is inflated with the parent only for layout
        // params and is not attached.
        View view = inflater.inflate(LayoutRes.item_photo_date, parent, false);
        return new DateViewHolder(view);
    }

    public static final class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;

        public DateViewHolder(View view) {
            super(view);
            // The TextView is looked up once per holder, so each bind reuses it instead of
            // searching the row again.
            View findViewById = this.itemView.findViewById(ResourceIdsPrimary.tv_date);
            this.dateView = (TextView) findViewById;
        }

        public final TextView getDateView() {
            return this.dateView;
        }
    }
}
