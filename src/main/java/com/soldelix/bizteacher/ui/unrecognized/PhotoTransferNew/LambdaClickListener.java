/*
 * Adapts a one-argument Kotlin function to View.OnClickListener. Each click passes the clicked
 * view to the function, bracketed by the NBS instrumentation enter and exit calls so the click is
 * recorded.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew;

import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import kotlin.jvm.functions.Function1;

@NBSInstrumented
final class LambdaClickListener implements View.OnClickListener {
    private final Function1 callback;

    LambdaClickListener(Function1 function1) {
        this.callback = function1;
    }

    @Override
    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        this.callback.invoke(view);
        NBSActionInstrumentation.onClickEventExit();
    }
}
