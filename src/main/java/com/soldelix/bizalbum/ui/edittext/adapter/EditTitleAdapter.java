/*
 * Binds EditTitleItem header rows in the same MultiType list. Each row shows the item's title and,
 * for pages whose type is non-zero, an invite button. Tapping invite looks up the item at the
 * tapped position, stashes its page info and opens the single-edit route, with route arguments
 * taken from the shared EditTextPresenter. Full and partial binds both end in bindTitle.
 */
package com.soldelix.bizalbum.ui.edittext.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.ui.edittext.EditTextPresenter;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import album.storage.PageRelationInfo;

import kotlin.collections.CollectionsKt;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.List;

public final class EditTitleAdapter extends ItemViewBinder<EditTitleItem, EditTitleAdapter.EditTitleViewHolder> {
    /**
     * Shared with EditTextAdapter. Only its title and common flag are read here, and only when
     * invite is tapped.
     */
    private final EditTextPresenter presenter;

    public final class EditTitleViewHolder extends RecyclerView.ViewHolder {
        private TextView inviteView;
        private TextView titleView;

        public EditTitleViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(ResourceIdsPrimary.tv_title);
            this.titleView = (TextView) findViewById;
            View findViewById2 = view.findViewById(ResourceIdsPrimary.tv_invite);
            this.inviteView = (TextView) findViewById2;
            // The item is fetched from the adapter when the click happens, not captured at bind
            // time, so it matches the row's current position.
            this.inviteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view2) {
                    NBSActionInstrumentation.onClickEventEnter(view2, this);
                    if (EditTitleViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        MultiTypeAdapter adapter = EditTitleAdapter.this.getAdapter();
                        Object obj = adapter.getItems().get(EditTitleViewHolder.this.getAdapterPosition());
                        // The instanceof check guards against the position now holding a row of
                        // another type.
                        if (obj instanceof EditTitleItem) {
                            // The page info is handed over through StashHolder as a one-element
                            // list before navigation. The route extras carry only type 2, the
                            // presenter's title as classId, and the is_common flag.
                            StashHolder.stashItems(CollectionsKt.arrayListOf(new PageRelationInfo[]{((EditTitleItem) obj).getPageInfo()}));
                            ARouter.getInstance().build("/album/singleEdit").withInt("type", 2).withString("classId", EditTitleAdapter.this.getPresenter().getTitle()).withBoolean("is_common", EditTitleAdapter.this.getPresenter().getCommon()).navigation();
                        }
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        public final TextView getInviteView() {
            return this.inviteView;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }
    }

    public EditTitleAdapter(EditTextPresenter editTextPresenter) {
        this.presenter = editTextPresenter;
    }

    public final EditTextPresenter getPresenter() {
        return this.presenter;
    }

    @Override
    protected void onBindViewHolder(EditTitleViewHolder editTitleViewHolder, EditTitleItem editTitleItem) {
        bindTitle(editTitleViewHolder, editTitleItem);
    }

    @Override
    protected void onBindViewHolder(EditTitleViewHolder editTitleViewHolder, EditTitleItem editTitleItem, List<Object> list) {
        if (list.isEmpty()) {
            super.onBindViewHolder(editTitleViewHolder, editTitleItem, list);
            return;
        }
        for (Object obj : list) {
            bindTitle(editTitleViewHolder, editTitleItem);
        }
    }

    @Override
    protected EditTitleViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(LayoutRes.edit_title, viewGroup, false);
        return new EditTitleViewHolder(inflate);
    }

    /**
     * Sets only the title text and the invite button's visibility from the item, so repeated calls
     * give the same row.
     */
    public final void bindTitle(EditTitleViewHolder editTitleViewHolder, EditTitleItem editTitleItem) {
        editTitleViewHolder.getTitleView().setText(editTitleItem.getTitle());
        // The invite button is shown only when the page info's type is non-zero.
        editTitleViewHolder.getInviteView().setVisibility(editTitleItem.getPageInfo().getType() != 0 ? View.VISIBLE : View.GONE);
    }
}
