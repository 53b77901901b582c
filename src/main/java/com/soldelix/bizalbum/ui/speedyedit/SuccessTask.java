/*
 * Posted by SaveElementsTask after a successful save. It re-binds the edited row with the task's
 * payload, and when notifyLinked is set it re-binds once more with payload 5.
 */
package com.soldelix.bizalbum.ui.speedyedit;

final class SuccessTask implements Runnable {
    final SaveElementsTask task;

    SuccessTask(SaveElementsTask saveElementsTask) {
        this.task = saveElementsTask;
    }

    @Override
    public final void run() {
        SpeedyEditActivity.access$getMAdapter$p(this.task.activity).notifyItemChanged(this.task.position, Integer.valueOf(this.task.payload));
        if (this.task.notifyLinked) {
            SpeedyEditActivity.access$getMAdapter$p(this.task.activity).notifyItemChanged(this.task.position, Integer.valueOf(5));
        }
    }
}
