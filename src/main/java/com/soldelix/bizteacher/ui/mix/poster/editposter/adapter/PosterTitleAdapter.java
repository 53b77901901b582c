/*
 * Renders PosterTitleItem rows in a multitype list. onCreateViewHolder inflates item_poster_title,
 * and each holder caches the title TextView. Both bind paths end in bindTitle, which copies the
 * item's title into that view. A payload bind with entries rebinds the title without reading the
 * payloads; an empty payload list falls back to the superclass.
 */
package com.soldelix.bizteacher.ui.mix.poster.editposter.adapter;

import com.soldelix.memory.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.PosterTitleItem;

import app.resource2.IdRes;
import app.resource2.LayoutRes;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public final class PosterTitleAdapter extends ItemViewBinder<PosterTitleItem, PosterTitleAdapter.TitleViewHolder> {
    /**
     * An inner class, so each holder keeps a reference to its adapter.
     */
    public final class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public TitleViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View findViewById = view.findViewById(IdRes.tv_title);
            // If the layout lacks tv_title, the holder fails at construction instead of later at
            // bind time.
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tv_title)");
            this.titleView = (TextView) findViewById;
            // tv_invite must also exist in the layout, because the check below throws otherwise.
            View findViewById2 = view.findViewById(IdRes.tv_invite);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.tv_invite)");
            TextView inviteView = (TextView) findViewById2;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }
    }

    public final void bindTitle(TitleViewHolder titleViewHolder, PosterTitleItem posterTitleItem) {
        titleViewHolder.getTitleView().setText(posterTitleItem.getTitle());
    }

    @Override
    protected void onBindViewHolder(TitleViewHolder titleViewHolder, PosterTitleItem posterTitleItem) {
        Intrinsics.checkNotNullParameter(titleViewHolder, "holder");
        Intrinsics.checkNotNullParameter(posterTitleItem, "item");
        bindTitle(titleViewHolder, posterTitleItem);
    }

    @Override
    protected TitleViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = layoutInflater.inflate(LayoutRes.item_poster_title, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou\u2026dit_title, parent, false)");
        return new TitleViewHolder(inflate);
    }

    @Override
    protected void onBindViewHolder(TitleViewHolder titleViewHolder, PosterTitleItem posterTitleItem, List<Object> list) {
        Intrinsics.checkNotNullParameter(titleViewHolder, "holder");
        Intrinsics.checkNotNullParameter(posterTitleItem, "item");
        Intrinsics.checkNotNullParameter(list, "payloads");
        // Empty payloads mean a full bind, which the superclass carries out.
        if (list.isEmpty()) {
            super.onBindViewHolder(titleViewHolder, posterTitleItem, list);
            return;
        }
        // Each payload entry triggers the same rebind, so three payloads set the same title three
        // times.
        for (Object obj : list) {
            bindTitle(titleViewHolder, posterTitleItem);
        }
    }
}
