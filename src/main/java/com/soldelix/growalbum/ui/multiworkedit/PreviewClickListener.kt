/*
 * Click handler for the large single-page preview. It takes the selected detail item, hands it to
 * PreviewSaveTask on a ThreadManager worker so the diff is encoded off the UI thread, and reports
 * a statistics event.
 */
package com.soldelix.growalbum.ui.multiworkedit

import android.view.View
import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.tonot.common.utils.ThreadManager
import app.statistics.StatisticsUploader
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented

@NBSInstrumented
class PreviewClickListener(val activity: MultiWorkEditActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The enter and exit instrumentation calls bracket the handler, and exit also runs when
        // the index check fails.
        NBSActionInstrumentation.onClickEventEnter(v, this)
        if (activity.presenter.selectIndex < activity.presenter.detailItems.size) {
            // The cast throws if the selected entry is not a SingleDetailItem.
            val item = activity.presenter.detailItems[activity.presenter.selectIndex] as SingleDetailItem

            ThreadManager.getInstance().execute(PreviewSaveTask(this, item))
            StatisticsUploader.reportUmengEvent("AlbumSinglePageLargePreview")
        }
        NBSActionInstrumentation.onClickEventExit()
    }
}
