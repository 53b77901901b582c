/*
 * Handles clicks on the option views for types 106, 108 and 109 created by
 * MixElementEditor.addElementViews, reporting the element to the editor's listener and then
 * opening the option picker, bracketed by instrumentation enter and exit calls.
 */
package com.soldelix.bizteacher.ui.mix.v1;

import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import album.storage.ElementRelationInfo;

@NBSInstrumented
final class TextInputClickListener implements View.OnClickListener {
    final ElementRelationInfo element;
    final MixElementEditor editor;

    TextInputClickListener(ElementRelationInfo element, MixElementEditor editor, ViewGroup vg) {
        this.element = element;
        this.editor = editor;
    }

    @Override
    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // The element is reported before the picker opens; if no listener was set, this throws.
        MixElementEditor.getListener(editor).onItemClick(element);
        MixElementEditor.handleTextInputClick(editor, element);
        NBSActionInstrumentation.onClickEventExit();
    }
}
