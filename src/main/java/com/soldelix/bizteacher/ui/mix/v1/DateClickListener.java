/*
 * Handles clicks on the date views created by MixElementEditor.addElementViews: it reports the
 * tapped element to the editor's listener, then opens the date picker for it, with instrumentation
 * enter and exit around both steps.
 */
package com.soldelix.bizteacher.ui.mix.v1;

import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import album.storage.ElementRelationInfo;

@NBSInstrumented
final class DateClickListener implements View.OnClickListener {
    final ElementRelationInfo element;
    final MixElementEditor editor;

    DateClickListener(ElementRelationInfo element, MixElementEditor editor, ViewGroup vg) {
        this.element = element;
        this.editor = editor;
    }

    @Override
    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // Needs setListener to have been called on the editor, or this throws.
        MixElementEditor.getListener(editor).onItemClick(element);
        MixElementEditor.handleDateClick(editor, element);
        NBSActionInstrumentation.onClickEventExit();
    }
}
