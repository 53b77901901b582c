/*
 * Click handler for the text-style rows that bindCurrentPage adds for types 100, 101, 103, 104,
 * 112 and 113. Between the monitoring agent's click enter and exit hooks, it opens the text input
 * dialog for the element it was built with.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import android.view.View;

import album.storage.ElementRelationInfo;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
final class TextEditClickListener implements View.OnClickListener {

    final ElementRelationInfo elementInfo;

    final MultiEditActivity activity;

    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view,this);
        activity.showTextEditor(elementInfo);
        NBSActionInstrumentation.onClickEventExit();
    }

    TextEditClickListener(ElementRelationInfo elementInfo, MultiEditActivity activity) {
        this.elementInfo = elementInfo;
        this.activity = activity;
    }
}
