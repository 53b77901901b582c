/*
 * Renders title rows in the batch-edit list. A row shows the element's md5 text when the element
 * is marked edited and its md5 is non-empty; otherwise it shows the item's index. The invite view
 * is hidden in both cases. Full binds and payload binds both go through showTitle, so a partial
 * update draws the same text as a full bind. The invite view's click handler is set once per
 * holder and looks up the item at the clicked position.
 */
package com.soldelix.growalbum.ui.batchedit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.growalbum.ui.batchedit.BatchEditPresenter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import album.storage.ElementRelationInfo;

import app.modules.resources.Layouts;
import app.modules.resources.ViewIds;

import me.drakeet.multitype.ItemViewBinder;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class EditTitleAdapter extends ItemViewBinder<EditTitleItem, EditTitleAdapter.TitleViewHolder> {

    public final class TitleViewHolder extends RecyclerView.ViewHolder {
        @NotNull
        private TextView inviteView;
        @NotNull
        private TextView titleView;

        public TitleViewHolder(@NotNull View itemView) {
            super(itemView);
            // Both views are found once per holder and kept in fields, so each bind reuses them
            // instead of searching the view tree again.
            this.titleView = (TextView) this.itemView.findViewById(ViewIds.tv_title);
            this.inviteView = (TextView) this.itemView.findViewById(ViewIds.tv_invite);
            this.inviteView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            NBSActionInstrumentation.onClickEventEnter(view, this);
                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                // Looks up the clicked item; the result is not used.
                                EditTitleAdapter.this.getAdapter().getItems().get(getAdapterPosition());
                            }
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
        }

        @NotNull
        public final TextView getInviteView() {
            return this.inviteView;
        }

        @NotNull
        public final TextView getTitleView() {
            return this.titleView;
        }
    }

    public EditTitleAdapter(@NotNull BatchEditPresenter batchEditPresenter) {
    }

    // Shows the element's md5 when it has been edited and has one, otherwise the item index.
    private final void showTitle(TitleViewHolder titleViewHolder, EditTitleItem editTitleItem) {
        String md5;
        TextView titleView = titleViewHolder.getTitleView();
        ElementRelationInfo elementInfo = editTitleItem.getElementInfo();
        // Edited must equal exactly 1; any other value, or a null element, falls to the index
        // title. For example, edited 1 with an empty md5 still shows the index.
        if (elementInfo != null && elementInfo.getEdited() == 1) {
            ElementRelationInfo elementInfo2 = editTitleItem.getElementInfo();
            // The element is re-read and null-checked on each access rather than held in one
            // local.
            md5 = elementInfo2 != null ? elementInfo2.getMd5() : null;
            if (md5 != null && md5.length() != 0) {
                ElementRelationInfo elementInfo3 = editTitleItem.getElementInfo();
                md5 = elementInfo3 != null ? elementInfo3.getMd5() : null;
                // A null md5 is turned into empty text before it reaches setText.
                if (md5 == null) {
                    md5 = "";
                }
                titleView.setText(md5);
                // Both paths set the invite view to GONE, so it is hidden after every bind of
                // a title row.
                titleViewHolder.getInviteView().setVisibility(View.GONE);
                return;
            }
        }
        // Index fallback, used when the element is missing, not edited, or has an empty md5.
        md5 = editTitleItem.getIndex();
        // A null index is shown as empty text.
        if (md5 == null) {
            md5 = "";
        }
        titleView.setText(md5);
        titleViewHolder.getInviteView().setVisibility(View.GONE);
    }

    @Override
    protected void onBindViewHolder(@NotNull TitleViewHolder titleViewHolder, @NotNull EditTitleItem editTitleItem) {
        showTitle(titleViewHolder, editTitleItem);
    }

    @Override
    protected void onBindViewHolder(@NotNull TitleViewHolder titleViewHolder, @NotNull EditTitleItem editTitleItem, @NotNull List<Object> list) {
        // An empty payload list means a full rebind; the base class routes it to the two-argument
        // onBindViewHolder, which calls showTitle.
        if (list.isEmpty()) {
            super.onBindViewHolder(titleViewHolder, editTitleItem, list);
            return;
        }
        // Payload entries are not inspected; each one runs the same redraw, so one payload or
        // several end with the same title.
        for (Object next : list) {
            showTitle(titleViewHolder, editTitleItem);
        }
    }

    @Override
    @NotNull
    protected TitleViewHolder onCreateViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View inflate = inflater.inflate(Layouts.activity_batch_edit_title, parent, false);
        return new TitleViewHolder(inflate);
    }
}
