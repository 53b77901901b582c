/*
 * Binds EditTitleItem rows to an item_edit_title view that holds a title text and an invite text.
 * bindTitle takes the shown text from the item's element relation info when there is one, and from
 * the item's title otherwise, then hides the invite view. Full binds and payload binds both funnel
 * into bindTitle, so a partial update redraws the whole title.
 */
package com.soldelix.growalbum.ui.multiworkedit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditTitleItem;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import album.storage.ElementRelationInfo;
import com.soldelix.memory.R;
import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.List;

public final class EditTitleDelegate extends ItemViewBinder<EditTitleItem, EditTitleDelegate.TitleViewHolder> {

    /**
     * Exposes the adapter this binder is registered with, so the holder's click handler can reach
     * the adapter's item list by position.
     */
    public static final MultiTypeAdapter adapterOf(EditTitleDelegate delegate) {
        return delegate.getAdapter();
    }

    public final class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView inviteView;
        private TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(R.id.tv_title);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tv_title)");
            this.titleView = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(R.id.tv_invite);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.tv_invite)");
            this.inviteView = (TextView) findViewById2;
            this.inviteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    if (TitleViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        MultiTypeAdapter adapter = EditTitleDelegate.adapterOf(EditTitleDelegate.this);
                        Intrinsics.checkNotNullExpressionValue(adapter, "adapter");
                        adapter.getItems().get(TitleViewHolder.this.getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        public final TextView getTitleView() {
            return this.titleView;
        }

        public final TextView getInviteView() {
            return this.inviteView;
        }
    }

    @Override
    protected TitleViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(parent, "parent");
        View inflate = inflater.inflate(R.layout.item_edit_title, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou…dit_title, parent, false)");
        return new TitleViewHolder(inflate);
    }

    @Override
    protected void onBindViewHolder(TitleViewHolder holder, EditTitleItem item) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
        bindTitle(holder, item);
    }

    @Override
    protected void onBindViewHolder(TitleViewHolder holder, EditTitleItem item, List payloads) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(payloads, "payloads");
        // An empty payload list means a full bind, so the base binder handles it; the loop below
        // would run zero times and draw nothing.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        // Payload contents are ignored: each payload triggers the same full bindTitle, so three
        // payloads redraw the title three times with identical results.
        for (Object payload : payloads) {
            bindTitle(holder, item);
        }
    }

    public final void bindTitle(TitleViewHolder helper, EditTitleItem item) {
        Intrinsics.checkNotNullParameter(helper, "helper");
        Intrinsics.checkNotNullParameter(item, "item");
        // Without element info the plain title is shown; a null title becomes an empty string, so
        // the TextView is cleared instead of keeping a recycled row's text.
        if (item.getElementInfo() == null) {
            TextView titleView = helper.getTitleView();
            String title = item.getTitle();
            if (title == null) {
                title = "";
            }
            titleView.setText(title);
        } else {
            ElementRelationInfo elementInfo = item.getElementInfo();
            // The getter is called a second time here, so its result is checked again before use.
            if (elementInfo != null) {
                TextView titleView2 = helper.getTitleView();
                // Edited elements show their md5 text, falling back to the item index when it is empty
                String text;
                // Only edited == 1 selects the md5 path; any other value, such as 0 or 2, shows
                // the item's title. Example: edited 1, md5 empty and index "3" shows 3, while
                // edited 0 shows the title.
                if (elementInfo.getEdited() == 1) {
                    text = elementInfo.getMd5();
                    if (text == null || text.length() == 0) {
                        text = item.getIndex();
                    }
                } else {
                    text = item.getTitle();
                }
                // Either branch can still yield null (a null index or a null title), so this guard
                // makes the shown text empty instead.
                if (text == null) {
                    text = "";
                }
                titleView2.setText(text);
            }
        }
        // GONE is applied on every bind, so a recycled holder never keeps the invite view visible.
        helper.getInviteView().setVisibility(View.GONE);
    }
}
