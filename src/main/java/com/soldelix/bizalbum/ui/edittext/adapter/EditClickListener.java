/*
 * Click handler for the editable rows that EditTextAdapter builds for element types 100, 101, 103,
 * 104, 112 and 113. A click hands the row position and the whole element to the adapter's
 * ClickListener through onEdit.
 */
package com.soldelix.bizalbum.ui.edittext.adapter;

import android.view.View;

import com.soldelix.bizalbum.model.EditTextItem;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import album.storage.ElementRelationInfo;

@NBSInstrumented
final class EditClickListener implements View.OnClickListener {
    final EditTextAdapter adapter;
    final ElementRelationInfo element;
    final EditTextAdapter.EditTextViewHolder holder;

    EditClickListener(ElementRelationInfo elementRelationInfo, EditTextAdapter editTextAdapter, EditTextAdapter.EditTextViewHolder editTextViewHolder, EditTextItem editTextItem) {
        this.element = elementRelationInfo;
        this.adapter = editTextAdapter;
        this.holder = editTextViewHolder;
    }

    @Override
    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // Unlike the date and zodiac handlers, this passes the full ElementRelationInfo rather
        // than only its child id and type.
        this.adapter.getListener().onEdit(this.holder.getAdapterPosition(), this.element);
        NBSActionInstrumentation.onClickEventExit();
    }
}
