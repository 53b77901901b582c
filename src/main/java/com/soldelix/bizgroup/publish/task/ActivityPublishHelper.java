/*
 * Turns a publish task into a notice request and sends it through the activity endpoint, waiting
 * for the first response. Resource IDs are copied in task order, while notice type, content and
 * class IDs pass through from the task unchanged.
 */
package com.soldelix.bizgroup.publish.task;

import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import java.util.ArrayList;
import java.util.List;

public class ActivityPublishHelper extends BasePublishHelper {

    public ActivityPublishHelper(TimelineService service) {
        super(service);
    }

    @Override
    public BaseResponse publish(PublishTask task) {
        List<String> resources = new ArrayList<>();
        for (PublishResource res: task.getResources()) {
            resources.add(res.getResourceId());
        }
        TimelineService.PublishNoticeRequest request = new TimelineService.PublishNoticeRequest();
        request.t = task.getNoticeType();
        request.ct = task.getContent();
        request.c = task.getClassIds();
        request.res = resources;
        // blockingFirst holds the calling thread until the service emits its first response.
        return service.newPublishActivity(request).blockingFirst();
    }
}
