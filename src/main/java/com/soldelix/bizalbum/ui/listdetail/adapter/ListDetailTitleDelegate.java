/*
 * Renders a title row in a multi-type RecyclerView. onCreateViewHolder inflates the row, and the
 * holder looks up its one TextView once. Every bind path ends in bindTitle, which writes the
 * item's name into that view.
 */
package com.soldelix.bizalbum.ui.listdetail.adapter;

import com.soldelix.memory.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.ListDetailTitleItem;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ListDetailTitleDelegate extends me.drakeet.multitype.ItemViewBinder<ListDetailTitleItem, ListDetailTitleDelegate.TitleViewHolder> {

    /**
     * Caches the title TextView so binds skip the view-tree search; a layout without that id fails
     * here through the not-null check.
     */
    public final class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public TitleViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View findViewById = view.findViewById(ResourceIdsPrimary.tv_title);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tv_title)");
            this.titleView = (TextView) findViewById;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }
    }

    @Override
    protected void onBindViewHolder(TitleViewHolder titleViewHolder, ListDetailTitleItem listDetailTitleItem) {
        Intrinsics.checkNotNullParameter(titleViewHolder, "holder");
        Intrinsics.checkNotNullParameter(listDetailTitleItem, "item");
        bindTitle(titleViewHolder, listDetailTitleItem);
    }

    @Override
    protected void onBindViewHolder(TitleViewHolder titleViewHolder, ListDetailTitleItem listDetailTitleItem, List<Object> payloads) {
        Intrinsics.checkNotNullParameter(titleViewHolder, "holder");
        Intrinsics.checkNotNullParameter(listDetailTitleItem, "item");
        Intrinsics.checkNotNullParameter(payloads, "payloads");
        if (payloads.isEmpty()) {
            super.onBindViewHolder(titleViewHolder, listDetailTitleItem, payloads);
        } else {
            bindTitle(titleViewHolder, listDetailTitleItem);
        }
    }

    /**
     * Both bind overloads call this, so any change to how the title is shown belongs here.
     */
    public final void bindTitle(TitleViewHolder titleViewHolder, ListDetailTitleItem listDetailTitleItem) {
        Intrinsics.checkNotNullParameter(titleViewHolder, "helper");
        Intrinsics.checkNotNullParameter(listDetailTitleItem, "item");
        titleViewHolder.getTitleView().setText(listDetailTitleItem.getName());
    }

    @Override
    protected TitleViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // attachToRoot is false because the RecyclerView attaches rows itself; the parent is
        // passed only to resolve the row's layout params.
        View inflate = layoutInflater.inflate(LayoutRes.list_title_item, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou…ist_title, parent, false)");
        return new TitleViewHolder(inflate);
    }
}
