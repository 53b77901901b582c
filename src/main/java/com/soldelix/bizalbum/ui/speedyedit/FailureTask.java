/*
 * Posted to the UI thread by SaveElementsTask when encoding fails. It shows the save-failed toast
 * and re-binds the edited row with the task's payload so the old content shows again.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import com.soldelix.tonot.uibase.tools.ToastHelper;

import com.soldelix.memory.R;
final class FailureTask implements Runnable {
    final SaveElementsTask task;

    FailureTask(SaveElementsTask saveElementsTask) {
        this.task = saveElementsTask;
    }

    @Override
    public final void run() {
        ToastHelper.getInstance().showShortToast(this.task.activity, R.string.save_failed);
        SpeedyEditActivity.access$getMAdapter$p(this.task.activity).notifyItemChanged(this.task.position, Integer.valueOf(this.task.payload));
    }
}
