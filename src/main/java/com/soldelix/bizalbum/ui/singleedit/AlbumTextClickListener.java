/*
 * Routes a click on a description row to the activity's date picker for the captured element. The
 * call sits between the monitoring agent's click enter and exit calls, and pickDate shows a
 * TimePickerDialog that writes the chosen date back.
 */
package com.soldelix.bizalbum.ui.singleedit;

import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import album.storage.ElementRelationInfo;

@NBSInstrumented
final class AlbumTextClickListener implements View.OnClickListener {
    final ElementRelationInfo target;
    final SingleEditActivity activity;

    AlbumTextClickListener(ElementRelationInfo target, SingleEditActivity activity) {
        this.target = target;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        this.activity.pickDate(this.target);
        NBSActionInstrumentation.onClickEventExit();
    }
}
