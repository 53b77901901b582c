/*
 * Binds title rows of the speedy-edit list. Each EditTitleItem's title goes into a TextView, and
 * an invite button is shown or hidden based on the item's page type. The view holder wires that
 * button. A click looks up the clicked row's item in the owning adapter, stashes its page info
 * through StashHolder and routes to the single-edit screen, passing the presenter's filter as the
 * class id. The presenter is held only to supply that filter.
 */
package com.soldelix.bizalbum.ui.speedyedit.adapter;

import com.soldelix.memory.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.ui.speedyedit.SpeedEditPresenter;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public final class SpeedEditTitleAdapter extends ItemViewBinder<EditTitleItem, SpeedEditTitleAdapter.TitleViewHolder> {
    /**
     * Non-null, checked at construction. It is read on every invite click, so the classId passed
     * is whatever filter the presenter holds at click time.
     */
    private final SpeedEditPresenter mPresenter;

    public SpeedEditTitleAdapter(SpeedEditPresenter mPresenter) {
        Intrinsics.checkNotNullParameter(mPresenter, "mPresenter");
        this.mPresenter = mPresenter;
    }

    public final SpeedEditPresenter getMPresenter() {
        return this.mPresenter;
    }

    @Override
    protected TitleViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false, so the row takes the parent's layout params but is added to the
        // list by RecyclerView itself.
        View itemView = inflater.inflate(LayoutRes.item_edit_title, parent, false);
        Intrinsics.checkNotNullExpressionValue(itemView, "inflater.inflate(R.layou…dit_title, parent, false)");
        return new TitleViewHolder(itemView);
    }

    @Override
    protected void onBindViewHolder(TitleViewHolder holder, EditTitleItem item) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
        bindContent(holder, item);
    }

    @Override
    protected void onBindViewHolder(TitleViewHolder holder, EditTitleItem item, List<Object> payloads) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(payloads, "payloads");
        // An empty payload list means a full bind and is handed to the base class. Any non-empty
        // payload goes straight to bindContent, so partial and full updates redraw the same two
        // views.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
        } else {
            bindContent(holder, item);
        }
    }

    /**
     * Shared by both bind paths. A null title is shown as an empty string rather than passed to
     * setText.
     */
    public final void bindContent(TitleViewHolder holder, EditTitleItem item) {
        TextView titleView = holder.getTitleView();
        String title = item.getTitle();
        if (title == null) {
            title = "";
        }
        titleView.setText(title);
        // The invite button is only shown for pages whose type is not 0
        holder.getInviteView().setVisibility(item.getPageInfo().getType() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An inner, non-static class, so the click listener can reach the enclosing binder's adapter
     * and presenter.
     */
    public final class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView inviteView;
        private TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(ResourceIdsPrimary.tv_title);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tv_title)");
            this.titleView = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(ResourceIdsPrimary.tv_invite);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.tv_invite)");
            TextView textView = (TextView) findViewById2;
            this.inviteView = textView;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // NO_POSITION is what a row reports while it is being
                    // removed or laid out. Such clicks are dropped instead of indexing the list
                    // with -1.
                    if (TitleViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The position is read at click time rather than cached at bind time, so
                        // the item matches the row's current place in the adapter. Items of other
                        // types at that index are ignored.
                        Object obj = SpeedEditTitleAdapter.this.getAdapter().getItems().get(TitleViewHolder.this.getAdapterPosition());
                        if (obj instanceof EditTitleItem) {
                            // The page info is stashed as a one-element list before the route is
                            // built, so it is in place when navigation starts. Type 2 and the
                            // classId travel as extras.
                            StashHolder.stashItems(CollectionsKt.listOf(((EditTitleItem) obj).getPageInfo()));
                            ARouter.getInstance().build("/album/singleEdit").withInt("type", 2).withString("classId", SpeedEditTitleAdapter.this.getMPresenter().getMFilter()).navigation();
                        }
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
}
