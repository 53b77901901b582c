/*
 * Sends a summary publish request built from the task: every resource ID in order, plus the task
 * type, privacy, users, comment and class IDs, waiting until the service responds.
 */
package com.soldelix.bizgroup.publish.task;

import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SummaryPublishHelper extends BasePublishHelper {
    public SummaryPublishHelper(TimelineService service) {
        super(service);
    }

    @Override
    public BaseResponse publish(PublishTask task) {
        List<String> resources = new ArrayList<>();

        for (PublishResource res: task.getResources()) {
            resources.add(res.getResourceId());
        }
        TimelineService.NewPublishRequest request = new TimelineService.NewPublishRequest();
        request.t = task.getType();
        // A privacy value of 0 sets pi to true; any other value sets it to false.
        request.pi = (task.getPrivacy() == 0);
        request.u = task.getUsers();
        request.cmt = task.getContent();
        request.res = resources;
        // Class IDs are added only when the list is non-empty, with duplicates removed and order
        // kept.
        if (task.getClassIds() != null && task.getClassIds().size() != 0) {
            request.cids = new LinkedHashSet<>(task.getClassIds());
        }
        return service.newPublishSummary(request).blockingFirst();
    }
}
