/*
 * Routes a click on a description row to the activity's option picker for the captured element.
 * The call sits between the monitoring agent's click enter and exit calls, and showInputDialog
 * opens an OptionPickerDialog whose choice is applied to the scene.
 */
package com.soldelix.bizalbum.ui.singleedit;

import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import album.storage.ElementRelationInfo;

@NBSInstrumented
final class AlbumTextInputListener implements View.OnClickListener {
    final ElementRelationInfo target;
    final SingleEditActivity activity;

    AlbumTextInputListener(ElementRelationInfo target, SingleEditActivity activity) {
        this.target = target;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        this.activity.showInputDialog(this.target);
        NBSActionInstrumentation.onClickEventExit();
    }
}
