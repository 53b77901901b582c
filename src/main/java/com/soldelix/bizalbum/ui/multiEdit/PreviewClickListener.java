/*
 * Handles the preview button. For an in-range selected page it starts PreviewRenderTask on a
 * worker thread, which captures the current diff and opens the preview screen. With no pages or an
 * out-of-range index nothing happens.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import android.view.View;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
final class PreviewClickListener implements View.OnClickListener {

    final MultiEditActivity activity;

    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view,this);
        if (activity.getEditPresenter().getSelectIndex() < activity.getEditPresenter().getData().size()) {
            SingleDetailItem item = activity.getEditPresenter().getData().get(activity.getEditPresenter().getSelectIndex());
            ThreadManager.getInstance().execute(new PreviewRenderTask(this, item));
        }

        NBSActionInstrumentation.onClickEventExit();
    }

    PreviewClickListener(MultiEditActivity activity) {
        this.activity = activity;
    }
}
