/*
 * Builds one publishAllResult statistics event per finished task and queues it on
 * StatisticsUploader. The event carries the resource count, total and per-resource time, origin,
 * target, type and the three retry counters.
 */
package com.soldelix.bizgroup.publish;

import android.text.TextUtils;

import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import app.statistics.StatisticsUploader;

import java.util.HashMap;
import java.util.Map;

public final class PublishReporter {
    public static final PublishReporter INSTANCE = new PublishReporter();

    private PublishReporter() {
    }

    public final void reportAllResult(PublishTask task, Integer errorCode, String errorMsg) {
        // Tasks without a task key are not reported.
        if (task == null || TextUtils.isEmpty(task.getTaskKey())) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The resource count as text, or "0" when the task has no resource list.
        params.put("resourceSize", (task.getResources() != null ? task.getResources().size() : String.valueOf(0)).toString());

        if (task.getStartTime() != 0) {
            long spentTime = System.currentTimeMillis() - task.getStartTime();
            params.put("publishTotalTime", String.valueOf(spentTime));
            if (task.getResources() != null && task.getResources().size() != 0) {
                // Average milliseconds per resource as a float: 3000 ms over 4 resources gives
                // "750.0". An empty list skips this line and its division.
                params.put("avarageTotalTime", String.valueOf((spentTime * 1f) / task.getResources().size()));

            }
        }

        params.put("publishFrom", String.valueOf(task.getPublishFrom()));
        params.put("publishTo", String.valueOf(task.getPublishTo()));
        params.put("type", String.valueOf(task.getType()));
        params.put("retryCount", String.valueOf(task.getRetryCount()));
        params.put("compressRetryCount", String.valueOf(task.getCompressRetryCount()));
        params.put("netRetryCount", String.valueOf(task.getNetRetryCount()));

        StatisticsUploader.INSTANCE.enqueue("publishAllResult", errorCode, errorMsg, null, params);
    }
}
