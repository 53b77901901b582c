/*
 * Logs any exception thrown by the page-data loading job that loadLayouts hands to ThreadManager,
 * tagged with the presenter name, and reports nothing further to the view.
 */
package com.soldelix.growalbum.ui.modifytemplate;

import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Logger2;

final class LoadDataErrorCallback implements ThreadManager.ExceptionCallback {
    public static final LoadDataErrorCallback INSTANCE = new LoadDataErrorCallback();

    LoadDataErrorCallback() {
    }

    @Override
    public final void onError(Exception exc) {
        Logger2.error("ModifyTemplatePresenter", "loadData error " + exc);
    }
}
