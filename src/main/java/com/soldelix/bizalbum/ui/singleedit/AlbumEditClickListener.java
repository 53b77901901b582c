/*
 * Routes a click on a description row to the activity's content editor for the element captured at
 * construction. The call sits between the monitoring agent's click enter and exit calls, so exit
 * runs only if showContentEditor returns normally.
 */
package com.soldelix.bizalbum.ui.singleedit;

import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import album.storage.ElementRelationInfo;

@NBSInstrumented
final class AlbumEditClickListener implements View.OnClickListener {
    final ElementRelationInfo target;
    final SingleEditActivity activity;

    AlbumEditClickListener(ElementRelationInfo target, SingleEditActivity activity) {
        this.target = target;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        this.activity.showContentEditor(this.target);
        NBSActionInstrumentation.onClickEventExit();
    }
}
