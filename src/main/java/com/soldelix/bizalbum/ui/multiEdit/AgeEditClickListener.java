/*
 * Click handler for the age-style rows that bindCurrentPage adds for types 106, 108 and 109.
 * Between the monitoring agent's click enter and exit hooks, it opens the option picker for the
 * element it was built with.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import android.view.View;

import album.storage.ElementRelationInfo;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
final class AgeEditClickListener implements View.OnClickListener {

    final ElementRelationInfo elementInfo;

    final MultiEditActivity activity;

    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view,this);
        activity.showAgeEditor(elementInfo);
        NBSActionInstrumentation.onClickEventExit();
    }

    AgeEditClickListener(ElementRelationInfo elementInfo, MultiEditActivity activity) {
        this.elementInfo = elementInfo;
        this.activity = activity;
    }
}
